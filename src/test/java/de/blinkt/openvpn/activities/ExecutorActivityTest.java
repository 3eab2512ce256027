/*
 * Exercises the main screen, ExecutorActivity, built with Robolectric after profiles, a stored key
 * and remote config are set through the AppHost helpers. The tests cover the server tag, version,
 * validity, and the support and log buttons. They also cover the first-start import and the
 * profile refresh through ConfigConverter, and the network toggle that marks a profile through a
 * VpnStatus state listener. The last test checks that a destroyed screen ignores later VPN states,
 * byte counts and status broadcasts.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.blinkt.openvpn.AppHost;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExecutorActivityTest extends AppHost {

    private ExecutorActivity main() {
        return Robolectric.buildActivity(ExecutorActivity.class).setup().get();
    }

    private static String text(ExecutorActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServerTagVersionValidityHelpAndLog() throws Exception {
        // 29 days and 12 hours are 708 hours, and 708 × 3,600,000 ms is about 2.55e9, past the int
        // limit, so the L literal makes the product long. The view shows 29, so the day count is
        // rounded down.
        storeKey("KEY", (29 * 24 + 12) * 3600_000L);
        // The server tag is stored double-encoded like the server list, and the support widget and
        // log button are switched on.
        remoteConfig("vari_ennam_v2", Helper.doubleEncoder("Dubai 1"), "enable_support_widget_on_login", true,
                "whatsapp_support_contact", "911234", "log_enable", true);
        addProfile("tcp");
        VpnStatus.logWarning("a logged line");
        ExecutorActivity main = main();

        waitFor(() -> text(main, R.id.tv_server_tag).equals("Dubai 1"));
        assertEquals("6085", text(main, R.id.tv_app_version));
        assertEquals(" Validity 29 Days", text(main, R.id.remaining));
        waitFor(() -> main.findViewById(R.id.btn_support).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_support).performClick();
        // The support button opens a link built from the configured contact number.
        started(intent -> "https://wa.me/911234".equals(intent.getDataString()));
        main.findViewById(R.id.btn_log).performClick();
        // LogWindow lists lines logged through VpnStatus, including the one logged before the
        // screen was built.
        LogWindow log = bringUp(LogWindow.class);
        assertTrue(((TextView) log.findViewById(R.id.tv_log)).getText().toString().contains("a logged line"));
    }

    @Test
    public void withoutRemoteConfigTheDefaultsShow() throws Exception {
        addProfile("tcp");
        ExecutorActivity main = main();

        // Without remote config, the tag shows the default begin.
        waitFor(() -> text(main, R.id.tv_server_tag).equals("begin"));
        assertEquals(View.GONE, main.findViewById(R.id.btn_log).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_support).getVisibility());
    }

    @Test
    public void firstStartImportsTheProfileAndRefreshReplacesTheProfiles() throws Exception {
        ExecutorActivity main = main();
        // With no profile stored, the main screen starts ConfigConverter, which finishes as soon
        // as it is brought up.
        assertTrue(bringUp(ConfigConverter.class).isFinishing());
        // The refresh button is enabled again only once the import has run.
        waitFor(() -> main.findViewById(R.id.btn_refresh).isEnabled());
        // The latest dialog is the loader overlay, which ends on its success message and is no
        // longer showing.
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertEquals("All profiles are configured", ((TextView) overlay.findViewById(com.secure.qyvpn.R.id.tv_loader_message)).getText().toString());
        assertTrue(!overlay.isShowing());

        // Clearing the static singleton makes ProfileManager load again from storage, so the check
        // sees what was saved rather than a cached list.
        setStatic(ProfileManager.class, "instance", null);
        Collection<VpnProfile> profiles = ProfileManager.getInstance(app).getProfiles();
        assertEquals(1, profiles.size());
        VpnProfile imported = profiles.iterator().next();
        assertTrue(imported.getName().startsWith("tcp.ovpn"));
        // The imported config points its remote at localhost port 4000.
        assertTrue(imported.getConfig().contains("remote localhost 4000\n"));

        // The extra profile named old must be gone after refresh, which shows the list is replaced
        // rather than added to.
        addProfile("old");
        main.findViewById(R.id.btn_refresh).performClick();
        bringUp(ConfigConverter.class);
        waitFor(() -> main.findViewById(R.id.btn_refresh).isEnabled());
        profiles = ProfileManager.getInstance(app).getProfiles();
        assertEquals(1, profiles.size());
        assertTrue(profiles.iterator().next().getName().startsWith("tcp.ovpn"));
    }

    @Test
    public void networkToggleMarksTheProfileNamedForIt() throws Exception {
        addProfile("tcp");
        VpnProfile du = addProfile("du-tcp");
        List<String> marked = new ArrayList<>();
        // Records the UUIDs passed to setConnectedVPN; state updates are ignored.
        VpnStatus.addStateListener(new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            }

            @Override
            public void setConnectedVPN(String uuid) {
                marked.add(uuid);
            }
        });
        ExecutorActivity main = main();

        main.findViewById(R.id.tgle_network).performClick();
        // Turning the toggle on marks the profile named du-tcp, not the plain tcp one.
        assertEquals(List.of(du.getUUIDString()), marked);
        // A newly built screen shows the toggle checked, so the choice outlives the activity.
        assertTrue(((ToggleButton) main().findViewById(R.id.tgle_network)).isChecked());
        // Turning it off marks nothing new.
        main.findViewById(R.id.tgle_network).performClick();
        assertEquals(1, marked.size());
    }

    @Test
    public void aDestroyedMainScreenHearsNoMoreStatesBytesOrStatusBroadcasts() throws Exception {
        addProfile("tcp");
        ActivityController<ExecutorActivity> controller = Robolectric.buildActivity(ExecutorActivity.class).setup();
        ExecutorActivity main = controller.get();
        // These values are captured before destruction and must be unchanged after the events
        // below.
        String speed = text(main, R.id.tv_download_speed);
        String status = text(main, R.id.vpnstatus);
        // The screen goes through the normal teardown before any events are sent.
        controller.pause().stop().destroy();

        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        VpnStatus.updateByteCount(300000, 300000);
        app.sendBroadcast(new Intent("broadcast_vpn_status").putExtra("vpn_status", "late"));
        // Delivers the broadcast and any posted UI work before the views are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(speed, text(main, R.id.tv_download_speed));
        assertEquals(status, text(main, R.id.vpnstatus));
    }
}
