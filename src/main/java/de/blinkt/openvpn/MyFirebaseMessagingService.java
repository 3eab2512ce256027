/*
 * Handles Firebase Cloud Messaging data messages. For each message with data it records the auth
 * outcome and broadcasts it within the app, stores a mandatory-version value and checks a restart
 * flag. When that flag is true it removes every VPN profile, stops the VPN service and exits the
 * process. On successful auth it saves an expiry time in the "AUTH" SharedPreferences, puts the
 * server list and key into Storage, and logs an analytics event with the key and device id. The
 * static stopVpn, triggerRebirth and removeProfile methods work with any Context.
 */
package de.blinkt.openvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String AUTH_SUCCESS = "auth_success";
    public static final String STUNNEL_SERVERS = "stunnel_servers";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Only the "restart" entry decides this; the result of handleUpdation is discarded.
        boolean restartVPN = false;
        if (data != null) {
            handleAuth(data);
            handleUpdation(data);
            restartVPN = explicitRestart(data);
        }
        if (restartVPN) {
            removeProfile(this);
            triggerRebirth(this);
        }

    }

    private void handleAuth(Map<String, String> data) {
        String authSuccess = data.get("authSuccess");
        Storage storage = new Storage(this);
        // Boolean.valueOf returns true only for "true", ignoring case, and false for null, so a
        // missing entry takes the failure branch and unboxing cannot fail.
        Boolean success = Boolean.valueOf(authSuccess);
        if(success) {
            SharedPreferences sp = getSharedPreferences("AUTH", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("is_authenticated", true);
            // With remainingValidity "3600000" and current time T, end_time becomes T + 3600000,
            // one hour later. A missing or non-numeric value throws NumberFormatException here,
            // before commit, so nothing is saved and nothing is broadcast.
            editor.putLong("end_time", System.currentTimeMillis() + Long.valueOf(data.get("remainingValidity")));
            // commit writes synchronously, so the values are stored before the broadcast below
            // goes out.
            editor.commit();
            // localhost:4000 matches the accept port of the first section StunnelConfigGenerator
            // writes.
            storage.setServers("localhost:4000");
            storage.setStunnelServers(data.get("server_encrypted"));
            storage.setSecretKey(data.get("key"));
            invalidateKey(data.get("key"));
            broadcastAuthStatus(null, data.get("server_encrypted"), true);
        } else {
            broadcastAuthStatus(data.get("loginFailureReason"), null, false);
        }
    }


    /**
     * Only reports the key in an analytics event; nothing here changes the key itself.
     */
    private void invalidateKey(String key) {
        Storage storage = new Storage(this);
        Bundle bundle = new Bundle();
        bundle.putString("action", "keyinvalidate");
        bundle.putString("key", key);
        bundle.putString("deviceId", storage.getDeviceId());
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

    }

    /**
     * setPackage limits delivery to receivers in this app; on success the message extra is null,
     * on failure the server list is null.
     */
    private void broadcastAuthStatus(String message, String stunnelServers, boolean status) {
            Intent intent = new Intent();
            intent.setAction("com.mitavio.newlife");
            intent.setPackage(getPackageName());

            //Here we will be adding the required data to the intent
            intent.putExtra("auth_status_message", message);
            intent.putExtra(AUTH_SUCCESS, status);
            intent.putExtra(STUNNEL_SERVERS, stunnelServers);
            //And now broadcast the intent out
            this.sendBroadcast(intent);

    }


    /**
     * A missing entry and any value other than "true", ignoring case, both give false.
     */
    private boolean explicitRestart(Map<String, String> data) {
        try {
            String restart = data.get("restart");
            if (restart != null) {
                return Boolean.valueOf(restart);
            }
        } catch (Throwable e) { }
        return false;
    }


    /**
     * A missing or non-numeric value throws inside the try and is ignored, leaving the stored
     * version unchanged. "6090" stores 6090 and returns true; "6000" stores 6000 and returns
     * false; 6085 equals the LAST_MANDATORY_VERSION default.
     */
    private boolean handleUpdation(Map<String, String> data) {
        try {
            long version = Long.valueOf(data.get(Configuration.LAST_MANDATORY_VERSION));
            Storage storage = new Storage(this);
            storage.setMandatoryVersion(version);
            if (version > 6085) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * bindService returns at once, and the stop call happens later in onServiceConnected; the 5000
     * ms sleep holds the caller so the process does not exit before that callback has had the
     * time.
     */
    public static void stopVpn(final Context context) {
        Intent stopIntent = new Intent(context, OpenVPNService.class);
        stopIntent.setAction(OpenVPNService.START_SERVICE);

        context.bindService(stopIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IOpenVPNServiceInternal binder = IOpenVPNServiceInternal.Stub.asInterface(service);
                try {
                    if(binder != null) {
                        binder.stopVPN(false);
                    }
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                } catch (NullPointerException e) {
                    Toast.makeText(context, "No Rebirth required", Toast.LENGTH_SHORT).show();
                }
                // Unbinds right after the stop call, so this connection does not keep the service
                // bound.
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);

        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * exit(0) ends the whole process once stopVpn has returned.
     */
    public static void triggerRebirth(Context context) {
        stopVpn(context);
        Runtime.getRuntime().exit(0);
    }

    public static void removeProfile(Context context) {
        Collection<VpnProfile> profiles = ProfileManager.getInstance(context).getProfiles();
        if (profiles == null) {
            return;
        }
        // The loop runs over a copy, so removals from the manager's collection do not disturb the
        // iteration.
        for (VpnProfile profile : new ArrayList<>(profiles)) {
            ProfileManager.getInstance(context).removeProfile(context, profile);
        }
    }
}
