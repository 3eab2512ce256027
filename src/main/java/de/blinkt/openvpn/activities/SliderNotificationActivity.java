/*
 * Shows SliderNotificationManager's static notification list in a vertical RecyclerView.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.adapter.SliderNotificationAdapter;
import de.blinkt.openvpn.views.SliderNotificationManager;

/**
 * Lists the filtered slider notifications as cards; the adapter finishes it when the last card
 * closes.
 */
public class SliderNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider_notification);
        RecyclerView notifications = findViewById(R.id.rv_notifications);
        notifications.setLayoutManager(new LinearLayoutManager(this));
        // The list is read from a static field when the screen opens, so it shows whatever that
        // list holds at that moment. An empty list shows no cards.
        notifications.setAdapter(new SliderNotificationAdapter(this, SliderNotificationManager.notificationItems));
    }
}
