/*
 * Drives the no-ad rewarded path under Robolectric: from the main screen the rewarded-credit
 * button opens WatchAdsActivity, closing the ad must finish it with AD_REWARD_PASSED after a
 * delay, and handing that result back must show a countdown of about thirty minutes on
 * ExecutorActivity.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.blinkt.openvpn.AppHost;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WatchAdsActivityTest extends AppHost {

    @Test
    public void withNoAdTheFallbackGrantsThirtyMinutesAndTheMainScreenCountsDown() throws Exception {
        addProfile("tcp");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Login is cancelled first, and the test then waits for screen_main before it clicks
        // anything there.
        shadowOf(launch).receiveResult(started(LoginActivity.class), Activity.RESULT_CANCELED, null);
        waitFor(() -> launch.findViewById(R.id.screen_main).getVisibility() == View.VISIBLE);
        launch.findViewById(R.id.btn_buy_rewarded_credit).performClick();

        Intent watchAd = started(WatchAdsActivity.class);
        WatchAdsActivity ads = Robolectric.buildActivity(WatchAdsActivity.class, watchAd).setup().get();
        // The listener is static, so the test fires the close callback itself; the ad stub never
        // fills, so no real ad could close.
        WatchAdsActivity.videoAdListener.onRewardedVideoAdClosed();
        assertEquals(View.VISIBLE, ads.findViewById(R.id.cv_reward_status).getVisibility());
        // After fourteen seconds the activity must still be open, so finishing sooner fails the
        // test; waitFor then allows the rest of the delay.
        Thread.sleep(14000);
        assertTrue(!ads.isFinishing());
        waitFor(ads::isFinishing);
        assertEquals(WatchAdsActivity.AD_REWARD_PASSED, shadowOf(ads).getResultCode());
        assertEquals(444, new Storage(app).getAuthMode());

        // The result is handed to the launcher by hand, with the same intent that started the ads
        // screen.
        shadowOf(launch).receiveResult(watchAd, WatchAdsActivity.AD_REWARD_PASSED, null);
        ExecutorActivity main = bringUp(ExecutorActivity.class);
        String remaining = ((TextView) main.findViewById(R.id.remaining)).getText().toString();
        // Only 00:29:00 to 00:30:00 match, e.g. 00:29:58, so the grant may be read up to a minute
        // late; the label line is optional.
        assertTrue(remaining, remaining.matches("00:(29:[0-5]\\d|30:00)(\n REMAINING VALIDITY)?"));
    }
}
