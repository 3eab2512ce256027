/*
 * Covers how LaunchActivity picks the first screen. With no valid stored key, it starts
 * LoginActivity for a result and shows its own purchase screen when login is cancelled. With a
 * valid key, it opens ExecutorActivity, finishes, stores the auth mode and schedules AuthMonitor.
 * An activation link forwards its key to LoginActivity.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import de.blinkt.openvpn.AppHost;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class LaunchActivityTest extends AppHost {

    private LaunchActivity launch(Intent intent) {
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
    }

    @Test
    public void withoutKeyLoginOpensAndBackingOutShowsThePurchaseScreen() throws Exception {
        LaunchActivity launch = launch(new Intent());
        Intent login = started(LoginActivity.class);

        // Cancelling login returns control to LaunchActivity, which then reveals its main screen.
        shadowOf(launch).receiveResult(login, Activity.RESULT_CANCELED, null);
        waitFor(() -> launch.findViewById(R.id.screen_main).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, launch.findViewById(R.id.btn_buy_rewarded_credit).getVisibility());
        // No remote config file: the defaults keep key activation and help hidden.
        assertEquals(View.GONE, launch.findViewById(R.id.btn_enter_secret_key).getVisibility());
        assertEquals(View.GONE, launch.findViewById(R.id.lyt_help).getVisibility());
    }

    @Test
    public void remoteConfigShowsKeyActivationAndHelp() throws Exception {
        // These two flags reveal key activation, the OR label between the two options, and the
        // help area.
        remoteConfig("enable_secret_key_activation", true, "enable_support_widget_on_main_screen", true);
        LaunchActivity launch = launch(new Intent());
        shadowOf(launch).receiveResult(started(LoginActivity.class), Activity.RESULT_CANCELED, null);

        waitFor(() -> launch.findViewById(R.id.btn_enter_secret_key).getVisibility() == View.VISIBLE
                && launch.findViewById(R.id.lyt_help).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, launch.findViewById(R.id.tv_label_OR).getVisibility());
    }

    @Test
    public void validKeyOpensTheMainScreenAndSchedulesAuthMonitor() throws Exception {
        // A key with one more minute of validity still counts as valid.
        storeKey("KEY-1", 60_000);
        LaunchActivity launch = launch(new Intent());

        started(ExecutorActivity.class);
        assertTrue(launch.isFinishing());
        // The auth mode is stored before the handover to the main screen.
        assertEquals(222, new Storage(app).getAuthMode());

        // After 60 s of main-looper time, the scheduled job has queued the AuthMonitor service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(AuthMonitor.class.getName(), job.getComponent().getClassName());
    }

    @Test
    public void expiredKeyOpensLogin() throws Exception {
        // A key that ended a second ago counts as missing, so login opens and the launcher stays.
        storeKey("KEY-1", -1000);
        LaunchActivity launch = launch(new Intent());

        started(LoginActivity.class);
        assertTrue(!launch.isFinishing());
    }

    @Test
    public void linkWithKeyOpensLoginWithThatKey() throws Exception {
        // The key is taken from the key query parameter of the activation link.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.secure.qyvpn://activate?key=LINK-KEY")));

        assertEquals("LINK-KEY", started(LoginActivity.class).getStringExtra(LoginActivity.SECRET_KEY));
    }
}
