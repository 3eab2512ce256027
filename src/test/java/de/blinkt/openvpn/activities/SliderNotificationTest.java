/*
 * Checks the slider notifications fed through the slider_notifications remote config key. item
 * builds one notification in the JSON shape the app filters on. mainWith stores the list, adds a
 * profile and builds ExecutorActivity, which opens SliderNotificationActivity for unread items.
 * The tests cover closing cards, the main screen's shutter for items already read, the update
 * action that opens InAppUpdateActivity, and filtering by package, version, country and activation
 * mode.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.blinkt.openvpn.AppHost;
import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.adapter.SliderNotificationAdapter;
import de.blinkt.openvpn.views.SliderNotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SliderNotificationTest extends AppHost {

    /**
     * versionCodeOperator compares the app's version with versionCodes, and countryCodes is a
     * one-element array. content holds what the card shows plus its action.
     */
    private static JSONObject item(String title, String type, String operator, String versions, String country,
                                   String packageName, String mode, JSONObject action) throws Exception {
        return new JSONObject().put("packageName", packageName).put("versionCodeOperator", operator)
                .put("versionCodes", versions).put("countryCodes", new JSONArray().put(country)).put("activationMode", mode)
                .put("content", new JSONObject().put("type", type).put("title", title).put("message", "Message of " + title).put("action", action));
    }

    /**
     * These defaults match this app: any version above 6000, all countries, this package and
     * secret_key activation.
     */
    private static JSONObject item(String title, String type, JSONObject action) throws Exception {
        return item(title, type, ">", "6000", "ALL", "com.secure.qyvpn", "secret_key", action);
    }

    private ExecutorActivity mainWith(JSONObject... items) throws Exception {
        remoteConfig("slider_notifications", new JSONObject().put("notifications", new JSONArray(items)).toString());
        addProfile("tcp");
        return Robolectric.buildActivity(ExecutorActivity.class).setup().get();
    }

    /**
     * Only the first card in the RecyclerView is read, and each test leaves one matching item.
     */
    private static View card(SliderNotificationActivity slider) {
        return ((RecyclerView) slider.findViewById(R.id.rv_notifications)).getChildAt(0);
    }

    @Test
    public void unreadOpensTheCardsClosingTheLastFinishesAndThenTheShutterShows() throws Exception {
        mainWith(item("Welcome", "info", new JSONObject().put("type", "none")));
        SliderNotificationActivity slider = bringUp(SliderNotificationActivity.class);
        View card = card(slider);
        assertEquals("Welcome", ((TextView) card.findViewById(R.id.slider_notification_title)).getText().toString());
        // An action of type none leaves the card without an action button.
        assertEquals(View.GONE, card.findViewById(R.id.btn_slider_notification_action).getVisibility());
        card.findViewById(R.id.btn_close_notification).performClick();
        // Closing the only card finishes the slider.
        assertTrue(slider.isFinishing());
        // Drains the activities started so far, so the loop below sees only those from the new
        // screen.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        // On the second start the item is read, so it shows in the shutter and the slider is not
        // started again.
        ExecutorActivity again = Robolectric.buildActivity(ExecutorActivity.class).setup().get();
        View shutter = again.findViewById(R.id.lyt_notification_container);
        assertEquals("Welcome", ((TextView) shutter.findViewById(R.id.tv_notification_title)).getText().toString());
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(intent.getComponent()).contains("SliderNotificationActivity"));
        }
    }

    @Test
    public void aReadItemOfAnotherTypeStillGetsTheShutter() throws Exception {
        // By the second main screen the item counts as read; being of type notice rather than
        // info, it still shows in the shutter.
        mainWith(item("Notice", "notice", new JSONObject().put("type", "none")));
        ExecutorActivity again = Robolectric.buildActivity(ExecutorActivity.class).setup().get();
        assertEquals("Notice", ((TextView) again.findViewById(R.id.tv_notification_title)).getText().toString());
    }

    @Test
    public void criticalUpdateActionOpensTheApkUpdate() throws Exception {
        // A critical item whose update action carries an APK URL.
        mainWith(item("Update", "critical", new JSONObject().put("type", "update").put("actionURL", "https://updates.example/app.apk")));
        SliderNotificationActivity slider = bringUp(SliderNotificationActivity.class);
        card(slider).findViewById(R.id.btn_slider_notification_action).performClick();

        Intent update = started(InAppUpdateActivity.class);
        // The APK URL reaches InAppUpdateActivity as an extra.
        assertEquals("https://updates.example/app.apk", update.getStringExtra(SliderNotificationAdapter.APK_URL));
        assertTrue(slider.isFinishing());
    }

    @Test
    public void onlyItemsForThisPackageVersionCountryAndModeAreKept() throws Exception {
        JSONObject none = new JSONObject().put("type", "none");
        // Each of the first four items fails exactly one filter: package, version operator,
        // country or activation mode. The last item matches 6085 through the equals operator on a
        // comma-separated list.
        mainWith(item("other package", "info", ">", "6000", "ALL", "com.other.app", "secret_key", none),
                item("older only", "info", "<", "6000", "ALL", "com.secure.qyvpn", "secret_key", none),
                item("other country", "info", ">", "6000", "IN", "com.secure.qyvpn", "secret_key", none),
                item("other mode", "info", ">", "6000", "ALL", "com.secure.qyvpn", "google_play", none),
                item("this version", "warning", "=", "6080,6085", "ALL", "com.secure.qyvpn", "secret_key", none));
        // The slider is brought up only after the remote config holds the list, so filtering sees
        // it.
        waitFor(() -> !Configuration.remoteConfig.getString("slider_notifications").isEmpty());

        SliderNotificationActivity slider = bringUp(SliderNotificationActivity.class);
        // After filtering, only the one matching item remains in the manager's static list.
        assertEquals(1, SliderNotificationManager.notificationItems.size());
        assertEquals("this version", ((TextView) card(slider).findViewById(R.id.slider_notification_title)).getText().toString());
    }
}
