package com.mitavio.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import de.blinkt.openvpn.MyFirebaseMessagingService;
import de.blinkt.openvpn.Storage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

    /**
     * Posts the handler's action to the main looper, from any thread.
     */
    public static void runOnUi(final Handler handler) {
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.action();
            }
        });
    }

    public static void removeProfile(Context context) {
        MyFirebaseMessagingService.removeProfile(context);
    }

    /**
     * True when the given version is above this app's version code, 6085.
     */
    public static boolean requireForceUpdate(long version) {
        return version > 6085;
    }

    /**
     * Stores the messaging token once it arrives. A failed request leaves the stored token as it
     * is.
     */
    public static void fetchFCMToken(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    new Storage(context).setFcmToken(task.getResult());
                }
            }
        });
    }

    /**
     * Replaces every character of the URL's host but the dots with '*', so "http://10.0.0.1:80"
     * shows as "http://**.*.*.*:80". A URL without a host is returned as it is.
     */
    public static String maskIPForDisplay(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return url;
        }
        return url.replace(host, host.replaceAll("[^.]", "*"));
    }

    /**
     * Off the UI thread, requests each URL of the comma-separated list in turn and broadcasts
     * "broadcast_internet_status" with "internet_status" true as soon as one answers, false when
     * none does. An empty list sends nothing.
     */
    public void checkInternetAccess(final Activity activity, String sampleFiles) {
        if (sampleFiles.trim().isEmpty()) {
            return;
        }
        final String[] urls = sampleFiles.split(",");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean online = false;
                for (String url : urls) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url.trim()).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        connection.getResponseCode();
                        connection.disconnect();
                        online = true;
                        break;
                    } catch (IOException e) {
                        // this one did not answer; try the next
                    }
                }
                Intent intent = new Intent("broadcast_internet_status");
                intent.setPackage(activity.getPackageName());
                intent.putExtra("internet_status", online);
                activity.sendBroadcast(intent);
            }
        }).start();
    }
}
