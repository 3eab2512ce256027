/*
 * Collects a secret key, either from the launching intent's extras or typed by the user, and
 * checks it with a remote server using the device's ANDROID_ID as device id. startAuth disables
 * the send button and runs the Connector background task, which calls a verify URL and, when that
 * passes, stores servers, reseller, key and an expiry time. Connector then calls a second URL and
 * commits the auth preferences and schedules a job only when that call also passes. The activity
 * finishes with result 200 after a passing verify, or with 202 when a "com.mitavio.newlife"
 * broadcast reports success; a failure on either path re-enables the button and shows the message.
 * The receiver is registered in onStart and unregistered in onStop, so broadcasts are handled only
 * while the activity is started.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.gms.common.util.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.MyFirebaseMessagingService;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class LoginActivity extends Activity implements View.OnClickListener {

    private static final int REQUEST_PHONE_STATE = 1001;
    /**
     * Intent extra read in onStart; when it holds a value, the input area is hidden and
     * authentication starts at once with that value.
     */
    public static final String SECRET_KEY = "secret_key";
    /**
     * Extra from which the broadcast receiver reads the status text shown on failure.
     */
    public static final String AUTH_STATUS_MESSAGE = "auth_status_message";
    LinearLayout lytSecretKeyInputArea;

    /**
     * Handles the broadcast registered in onStart. A missing success flag counts as false, so only
     * an explicit true sets result 202 and closes the screen; otherwise the send button is enabled
     * again and the message is shown as is.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String authMessage =  intent.getStringExtra(AUTH_STATUS_MESSAGE);
            boolean authSuccess = intent.getBooleanExtra(MyFirebaseMessagingService.AUTH_SUCCESS, false);
            if(authSuccess)
            {
                LoginActivity.this.setResult(202);
                finish();
            }
            else
            {
                Button sendKeyButton = findViewById(R.id.send_key);
                sendKeyButton.setEnabled(true);
                TextView serverResponse = findViewById(R.id.server_response);
                serverResponse.setText(authMessage);
            }
        }
    };

    /**
     * Card around the server response text, made visible when authentication starts.
     */
    CardView lytServerResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout);

        lytServerResponse = findViewById(R.id.lyt_server_response);

        TextView serverResponse = findViewById(R.id.server_response);
        // Starts with an empty status line; startAuth and the failure paths fill it later.
        serverResponse.setText("");

        Button sendKeyButton = findViewById(R.id.send_key);
        sendKeyButton.setOnClickListener(this);

        TextView tvAppVersion = findViewById(R.id.tv_app_version_code);
        lytSecretKeyInputArea = findViewById(R.id.lyt_secret_key_input_area);
        tvAppVersion.setText(String.valueOf(6085));
    }


    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mitavio.newlife");
        // Registered on every start and matched by unregisterReceiver in onStop, so the two calls
        // must stay paired.
        registerReceiver(broadcastReceiver, intentFilter);
        Bundle extras = getIntent().getExtras();
        // Without extras nothing starts here and the input area keeps the visibility from the
        // layout.
        if(extras!=null) {
            String secretKey = extras.getString(SECRET_KEY);
            if(secretKey!=null)
            {
                lytSecretKeyInputArea.setVisibility(View.GONE);
                startAuth(secretKey, Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID));
            }
            else
            {
                lytSecretKeyInputArea.setVisibility(View.VISIBLE);
                // Extras exist but carry no key, so the user must type it in.
                Toast.makeText(this, "KEY MISSING",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on onStart having run first.
        unregisterReceiver(broadcastReceiver);
    }


    @Override
    public void onClick(View view) {
        try {
            // A failure while hiding the keyboard is only logged, so it never blocks the
            // authentication attempt.
            hideKeyboard(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView passwordText = findViewById(R.id.secret_key);
        String secretKey = passwordText.getText().toString();

        // Empty input is ignored without feedback; any other text, whitespace included, is sent as
        // the key.
        if (secretKey != null && !secretKey.equals("")) {
            startAuth(secretKey, Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        }
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, a new View is created so that getWindowToken has an object to be
        // called on instead of null.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void startAuth(String key, String deviceId) {
        Button sendKeyButton = findViewById(R.id.send_key);
        // The button stays disabled until onPostExecute or the receiver reports a failure, which
        // keeps a second Connector from starting while one runs.
        sendKeyButton.setEnabled(false);

        TextView serverResponse = findViewById(R.id.server_response);
        lytServerResponse.setVisibility(View.VISIBLE);
        // Shows the masked base URL, read from remote config, while the request runs.
        serverResponse.setText("Starting Authentication : "+Utils.maskIPForDisplay(Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL)));

        new Connector().execute(key, deviceId);
    }


    /**
     * Takes params[0] as the key and params[1] as the device id, runs both HTTP calls off the UI
     * thread, reports progress 1 between them and delivers the verify result to onPostExecute.
     */
    private class Connector extends AsyncTask<String, Integer, AuthResponse> {

        /**
         * 60 * 60 * 24 * 30 = 2,592,000 seconds.
         */
        public static final long SECONDS_30_DAYS = 60 * 60 * 24 * 30L;
        /**
         * Read from remote config when the Connector is created and inserted as is between the
         * device and flavour parameters.
         */
        String midParam = Configuration.getRemoteConfig().getString(Configuration.BOGUS_PARAM);
        /**
         * Format order is device then key; updateKeyTemplate below takes key then device, so the
         * String.format arguments must match each template.
         */
        String verifyUrlTemplate = "/version4-verify?device=%s&"+midParam+"&flavour=qy&key=%s";
        String updateKeyTemplate = "/version2-useKey?key=%s&device=%s";

        @Override
        protected AuthResponse doInBackground(String... params) {
            String baseUrl = Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL);
            // The base URL is prepended here rather than in the field initializers; an AsyncTask
            // instance can only be executed once, so this prefixing happens once per instance.
            verifyUrlTemplate = baseUrl + verifyUrlTemplate;
            updateKeyTemplate = baseUrl + updateKeyTemplate;

            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences mPref = getSharedPreferences("AUTH", 0);
            Storage storage = new Storage(LoginActivity.this);
            String deviceId = params[1];
            // The device id is saved before verification, so it is stored even when the key is
            // rejected.
            storage.setDeviceId(deviceId);
            verifyAsync(params[0],deviceId);
            // For example, device "abc" and key "K1" request base + "/version4-verify?device=abc&"
            // + midParam + "&flavour=qy&key=K1".
            AuthResponse authResponse = request(String.format(verifyUrlTemplate, deviceId, params[0]));

            // A failed verify returns before any preference, server or key is written.
            if (!authResponse.passed)
                return authResponse;

            // Progress value 1 is the only one onProgressUpdate reacts to.
            publishProgress(1);

            SharedPreferences.Editor mPrefEdit = mPref.edit();
            mPrefEdit.putBoolean("is_authenticated", true);
            storage.setAuthMode(AuthMonitor.AUTH_MODE_KEY);
            long timeRemainingInMilliSeconds = authResponse.validity();
            long time = System.currentTimeMillis();
            // The expiry is now plus the returned validity; for example now 1,000,000 and validity
            // 60,000 give an end_time of 1,060,000.
            time = time+timeRemainingInMilliSeconds;
            mPrefEdit.putLong("end_time", time);
            // These Storage writes happen before the second request and stay in place even if it
            // fails; only the editor commit below depends on it.
            storage.setServers("localhost:4000");
            storage.setStunnelServers(authResponse.getServer());
            storage.reseller(authResponse.getReseller());

            storage.setSecretKey(params[0]);

            AuthResponse finalResponse = request(String.format(updateKeyTemplate, params[0],deviceId));
            // is_authenticated and end_time are persisted, and the job scheduled with the key,
            // only when the useKey call also passes.
            if (finalResponse.passed) {
                mPrefEdit.commit();
                Helper.scheduleJob(LoginActivity.this,params[0]);
            }
            // Returns the verify response, not the final one, so onPostExecute reports success
            // even if the second call failed.
            return authResponse;
        }

        @Override
        protected void onPostExecute(AuthResponse authResponse) {
            // On failure the screen stays open with the server text in red and the button enabled
            // for another try.
            if (!authResponse.passed) {
                TextView serverResponse = findViewById(R.id.server_response);
                serverResponse.setTextColor(Color.RED);
                serverResponse.setText(authResponse.response());
                Button sendKeyButton = findViewById(R.id.send_key);
                sendKeyButton.setEnabled(true);
                return;
            }
            sendAnalytics(authResponse);
            setResult(200);
            finish();
        }

        private void sendAnalytics(AuthResponse authResponse) {
            // A validity below 5 skips the purchase analytics event while still finishing with
            // result 200.
            if(authResponse.validity() < 5) return;

            Bundle payload = new Bundle();
            payload.putString("Reseller","activated_"+Configuration.RESELLER);
            payload.putString("Purchase","activated");
            FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("ecommerce_purchase",payload);

        }

        private void verifyAsync(String key, String deviceId) {
            Bundle payload = new Bundle();
            payload.putString("key",key);
            payload.putString("flavour","qy");
            Storage storage = new Storage(LoginActivity.this);
            // Without an FCM token nothing is logged; otherwise the token is split at 70
            // characters, so a 150-character token is sent as parts of 70 and 80 characters.
            if(Strings.isEmptyOrWhitespace(storage.getFcmToken())) return;
            String fcmToken = storage.getFcmToken();
            payload.putString("fcmToken1",fcmToken.substring(0,70));
            payload.putString("fcmToken2",fcmToken.substring(70));
            payload.putString("deviceId",deviceId);
            FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("ecommerce_purchase",payload);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                TextView serverResponse = findViewById(R.id.server_response);
                serverResponse.setTextColor(Color.RED);
                serverResponse.setText("Verification passed. Saving the key...");
            }
        }

        private AuthResponse request(String urlString) {
            try {
                URL url = new URL(urlString);
                HttpURLConnection mConnect = (HttpURLConnection) url.openConnection();
                mConnect.setRequestProperty("Connection", "close");
                mConnect.setConnectTimeout(10000);
                // Tags traffic on this background thread for TrafficStats attribution of the
                // socket opened by getResponseCode.
                TrafficStats.setThreadStatsTag(0xf00d);

                int code = mConnect.getResponseCode();

                InputStream inputStream;
                // Status codes below 300, such as 200 or 204, read the normal body; codes such as
                // 404 or 500 read the error stream.
                if (code < 300) {
                    inputStream = mConnect.getInputStream();
                } else {
                    inputStream = mConnect.getErrorStream();
                }

                AuthResponse authResponse = new AuthResponse(code,readStream(inputStream));
                inputStream.close();
                mConnect.disconnect();
                return authResponse;
            } catch (IOException e) {
                // Any IOException becomes status 0 with this message, which onPostExecute shows to
                // the user.
                return new AuthResponse(0,"Please wait. Trying alternative server");
            }
        }

        private String readStream(InputStream inputStream) {
            Scanner scanner = new Scanner(inputStream);
            StringBuilder stringBuilder = new StringBuilder();
            while (scanner.hasNextLine()) {
                // Lines are joined without separators, so a body of "a\nb" becomes "ab".
                stringBuilder.append(scanner.nextLine());
            }
            scanner.close();
            return stringBuilder.toString();
        }
    }
}
