package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import de.blinkt.openvpn.MyFirebaseMessagingService;

/**
 * Stops the running VPN through the service binder and shows the main screen as disconnected.
 */
public class DisconnectVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getApplicationContext();
        // stopVpn waits for the binding, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyFirebaseMessagingService.stopVpn(context);
            }
        }).start();
        ExecutorActivity.stopButtonTriggered();
        finish();
    }
}
