package de.blinkt.openvpn.model;

import java.util.ArrayList;

/**
 * The remote config's slider_notifications JSON, read with Gson.
 */
public class SliderNotification {
    private ArrayList<NotificationItem> notifications;

    public ArrayList<NotificationItem> getNotifications() {
        return notifications;
    }
}
