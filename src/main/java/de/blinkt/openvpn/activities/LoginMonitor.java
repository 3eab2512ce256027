/*
 * On receiving its broadcast, calls MyFirebaseMessagingService.removeProfile and then
 * triggerRebirth with the application context, in that order.
 */
package de.blinkt.openvpn.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.MyFirebaseMessagingService;

public class LoginMonitor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyFirebaseMessagingService.removeProfile(context);
        MyFirebaseMessagingService.triggerRebirth(context.getApplicationContext());
    }
}
