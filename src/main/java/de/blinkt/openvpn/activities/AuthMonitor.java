/*
 * Background job that decides whether the device may keep its VPN profile, choosing a check by the
 * auth mode stored through Storage. The work runs on a new thread: key mode pings a remote verify
 * URL, invalid mode tears down at once, and ads mode compares the clock with the stored reward end
 * time. Tearing down removes the profile and stops the VPN through MyFirebaseMessagingService.
 * disable then clears is_authenticated in the AUTH preferences and sets the mode to key auth, so
 * later key checks do nothing until the flag is set again.
 */
package de.blinkt.openvpn.activities;

import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.MyFirebaseMessagingService;
import de.blinkt.openvpn.Storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AuthMonitor extends JobService {

    private static final String TAG = "AUTH_MONITOR";
    public static final String SECRET_KEY = "secret_key";
    public static final String IS_AUTHENTICATED = "is_authenticated";
    /**
     * The %s takes the secret key, and the result is appended to the remote-config verify base
     * URL.
     */
    private static String verifyUrlTemplate = "/version2-ping?key=%s";

    public static final int AUTH_MODE_INVALID = 0;
    public static final int AUTH_MODE_KEY = 222;
    public static final int AUTH_MODE_GOOGLE_PLAY_SUBSCRIPTION = 333;
    public static final int AUTH_MODE_ADS = 444;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // The network ping must not run on the calling thread, so every check runs on a new
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Storage storage = new Storage(AuthMonitor.this);
                    int authMode = storage.getAuthMode();
                    // Subscription mode and any unknown value match no case, so nothing is checked
                    // for them.
                    switch (authMode) {
                        case AUTH_MODE_KEY:
                            handleKeyAuth();
                            break;
                        case AUTH_MODE_INVALID:
                            handleInvalidAuth();
                            break;
                        case AUTH_MODE_ADS:
                            handleRewardedValidity();
                            break;
                    }
                } catch (Throwable t) {
                    // Failures, including an IOException from the ping, are only printed, so a
                    // network error never tears the profile down.
                    t.printStackTrace();
                }

                // Asks for a reschedule after every run, whether the check passed or failed.
                jobFinished(jobParameters, true);
            }
        }).start();

        // true tells the dispatcher the work continues until jobFinished is called.
        return true;
    }

    private void handleRewardedValidity() {
        Storage storage = new Storage(this);
        // With a stored end time of 1000 and a clock of 1500 the period has lapsed; unlike the
        // other paths, the auth mode is left unchanged here.
        if (System.currentTimeMillis() > storage.getRewardedValidity()) {
            removeProfileAndStopVpn();
        }
    }

    private void handleInvalidAuth() {
        MyFirebaseMessagingService.removeProfile(this);
        MyFirebaseMessagingService.stopVpn(this);
        disable();
    }

    public void handleKeyAuth() throws IOException {
        String key = getSecretKey();
        // Runs only when a key is stored and the flag is still set, so after disable this method
        // does nothing.
        if (key != null && isAuthenticated()) {
            String verifyUrl = Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL) + verifyUrlTemplate;
            URL url = new URL(String.format(verifyUrl, key));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Connection", "close");
            // Tags socket traffic from this thread with a fixed value so network statistics can
            // attribute it.
            TrafficStats.setThreadStatsTag(61453);
            int code = connection.getResponseCode();
            AuthResponse authResponse;
            try {
                // Codes above 300 are read from the error stream; 300 and below are read from the
                // input stream. An error with an empty body has no error stream and reads as empty.
                if (code > 300) {
                    InputStream error = connection.getErrorStream();
                    if (error == null) error = new ByteArrayInputStream(new byte[0]);
                    authResponse = new AuthResponse(code, Helper.readStream(error));
                    error.close();
                } else {
                    InputStream in = connection.getInputStream();
                    authResponse = new AuthResponse(code, Helper.readStream(in));
                    in.close();
                }
            } finally {
                // Disconnects even if reading the body throws.
                connection.disconnect();
            }

            // Only an exact 200 passes, so a 204 or 403 reply removes the profile and disables.
            if (!authResponse.passed) {
                MyFirebaseMessagingService.removeProfile(this);
                MyFirebaseMessagingService.stopVpn(this);
                disable();
            }
        }
    }

    private void removeProfileAndStopVpn() {
        MyFirebaseMessagingService.removeProfile(this);
        MyFirebaseMessagingService.stopVpn(this);
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false means the job is not retried when the system stops it early.
        return false;
    }

    String getSecretKey() {
        SharedPreferences preferences = getSharedPreferences("AUTH", MODE_PRIVATE);
        return preferences.getString(SECRET_KEY, null);
    }

    boolean isAuthenticated() {
        SharedPreferences preferences = getSharedPreferences("AUTH", MODE_PRIVATE);
        return preferences.getBoolean(IS_AUTHENTICATED, false);
    }

    void disable() {
        SharedPreferences preferences = getSharedPreferences("AUTH", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_AUTHENTICATED, false);
        // The mode goes through Storage with apply, while the flag is written by this editor's
        // commit.
        new Storage(this).setAuthMode(AUTH_MODE_KEY);
        editor.commit();
    }
}
