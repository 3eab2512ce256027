/*
 * Checks how ExecutorActivity reacts to the stored mandatory version. A version above the app's
 * 6085 starts InAppUpdateActivity flagged as mandatory, which offers only the store update. The
 * current version starts nothing, and an update screen started without the flag ends with a
 * no-update toast.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.blinkt.openvpn.AppHost;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InAppUpdateActivityTest extends AppHost {

    @Test
    public void storedMandatoryVersionOpensTheStoreUpdate() throws Exception {
        addProfile("tcp");
        // 6086 is one above the version the main screen shows, 6085.
        new Storage(app).setMandatoryVersion(6086);
        Robolectric.buildActivity(ExecutorActivity.class).setup();

        Intent update = started(InAppUpdateActivity.class);
        assertTrue(update.getBooleanExtra(InAppUpdateActivity.MANDATORY_UPDATE, false));
        InAppUpdateActivity activity = Robolectric.buildActivity(InAppUpdateActivity.class, update).setup().get();
        // A mandatory update hides the in-app download area and shows only the store route.
        waitFor(() -> activity.findViewById(R.id.lyt_update_from_store).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_in_app_update).getVisibility());
        assertEquals("Update QY VPN", ((TextView) activity.findViewById(R.id.tv_app_update_heading)).getText().toString());
        activity.findViewById(R.id.btn_update_from_store).performClick();
        // The store button opens the market details link for the app's package.
        started(intent -> "market://details?id=com.secure.qyvpn".equals(intent.getDataString()));
    }

    @Test
    public void currentVersionOpensNothingAndAnOptionalCheckFindsNoUpdate() throws Exception {
        addProfile("tcp");
        // This equals the current version, so no update is due.
        new Storage(app).setMandatoryVersion(6085);
        Robolectric.buildActivity(ExecutorActivity.class).setup();
        // Drains every started activity to check that none is the update screen.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(intent.getComponent()).contains("InAppUpdateActivity"));
        }

        // Started without the mandatory flag, the screen runs its own check, finds nothing and
        // finishes.
        InAppUpdateActivity activity = Robolectric.buildActivity(InAppUpdateActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertEquals("No Update Available", ShadowToast.getTextOfLatestToast());
    }
}
