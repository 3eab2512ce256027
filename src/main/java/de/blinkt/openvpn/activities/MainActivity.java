package de.blinkt.openvpn.activities;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class MainActivity {

    /**
     * The whole days left until end_time in the "AUTH" preferences, e.g. "29 Days".
     */
    public static String calculateDays(Context context) {
        long endTime = context.getSharedPreferences("AUTH", 0).getLong("end_time", 0);
        return TimeUnit.MILLISECONDS.toDays(endTime - System.currentTimeMillis()) + " Days";
    }
}
