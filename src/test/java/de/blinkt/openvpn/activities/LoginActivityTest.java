/*
 * Tests LoginActivity against a local verify server and against pushed messages. login points the
 * verify URL at that server before building the activity. push builds a RemoteMessage from key and
 * value pairs and feeds it to MyFirebaseMessagingService, the way a Firebase Cloud Messaging
 * message arrives. A typed or linked key is sent to the server. A success push stores the key,
 * servers, mandatory version and validity, then finishes login with result 202. A failure push
 * shows its reason.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mitavio.stub.VerifyServer;

import de.blinkt.openvpn.AppHost;
import de.blinkt.openvpn.MyFirebaseMessagingService;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class LoginActivityTest extends AppHost {

    private LoginActivity login(Intent intent) throws Exception {
        remoteConfig("s4_verifyUrl", startVerifyServer());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fresh service instance handles each message.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void typedKeyIsRefusedWithTheServersTextInRed() throws Exception {
        LoginActivity login = login(new Intent());
        ((TextView) login.findViewById(R.id.secret_key)).setText("TYPED-KEY");
        Button send = login.findViewById(R.id.send_key);
        send.performClick();
        // The send button stays disabled while the request is in flight.
        assertTrue(!send.isEnabled());

        TextView response = login.findViewById(R.id.server_response);
        // The server's refusal reason is shown as is, in red, and sending is enabled again.
        waitFor(() -> VerifyServer.REASON.equals(response.getText().toString()));
        assertEquals(Color.RED, response.getCurrentTextColor());
        assertTrue(send.isEnabled());
        String request = verifyServer.requests.get(0);
        // The request carries device, fixed code and flavour values, with the typed key last.
        assertTrue(request, request.startsWith("/version4-verify?device=") && request.endsWith("&code=mode&flavour=qy&key=TYPED-KEY"));
        // Exactly one request is made for the tap.
        assertEquals(1, verifyServer.requests.size());
    }

    @Test
    public void emptyKeySendsNothing() throws Exception {
        LoginActivity login = login(new Intent());
        login.findViewById(R.id.send_key).performClick();
        // No event signals that nothing was sent, so a short sleep gives any request time to
        // arrive before checking that none did.
        Thread.sleep(500);

        assertEquals(View.GONE, login.findViewById(R.id.lyt_server_response).getVisibility());
        assertTrue(verifyServer.requests.isEmpty());
    }

    @Test
    public void keyFromALinkIsSent() throws Exception {
        LoginActivity login = login(new Intent().putExtra(LoginActivity.SECRET_KEY, "LINK-KEY"));

        // A key from a link hides the input area and is sent without a tap.
        assertEquals(View.GONE, login.findViewById(R.id.lyt_secret_key_input_area).getVisibility());
        waitFor(() -> !verifyServer.requests.isEmpty());
        assertTrue(verifyServer.requests.get(0).endsWith("key=LINK-KEY"));
    }

    @Test
    public void pushedAuthSuccessStoresTheKeyAndEndsLoginWith202() throws Exception {
        LoginActivity login = login(new Intent());
        // server_encrypted is given as plain host:443, which getServer returns undecoded, so the
        // stored list holds host.
        push("authSuccess", "true", "remainingValidity", "86400000", "key", "PUSH-KEY",
                "server_encrypted", "host:443", "vari_nirbandham", "6090");
        // Runs the main-thread work the push posted before login is inspected.
        shadowOf(login.getMainLooper()).idle();

        assertTrue(login.isFinishing());
        assertEquals(202, shadowOf(login).getResultCode());
        Storage storage = new Storage(app);
        assertEquals("PUSH-KEY", storage.secretKey());
        assertEquals("host", storage.getStunnelServers().get(0).host);
        assertEquals(6090, storage.getMandatoryVersion());
        long endTime = app.getSharedPreferences("AUTH", 0).getLong("end_time", 0);
        // end_time is now plus the pushed 86,400,000 ms (one day), allowing a minute for the time
        // the test takes.
        assertTrue(Math.abs(endTime - System.currentTimeMillis() - 86400000) < 60000);
        assertTrue(app.getSharedPreferences("AUTH", 0).getBoolean("is_authenticated", false));
    }

    @Test
    public void pushedAuthFailureShowsItsReason() throws Exception {
        LoginActivity login = login(new Intent());
        push("authSuccess", "false", "loginFailureReason", "Key already used");
        shadowOf(login.getMainLooper()).idle();

        // A failure push leaves login open.
        assertTrue(!login.isFinishing());
        assertEquals("Key already used", ((TextView) login.findViewById(R.id.server_response)).getText().toString());
    }
}
