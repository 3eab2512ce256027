/*
 * Gets the VPN permission if it is still missing, then starts OpenVPNService for the profile UUID
 * that the launching intent carries. A refusal is reported through VpnStatus instead. The activity
 * finishes itself on both paths, so it never stays on screen.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Asks for the VPN permission when it is not yet given, then starts OpenVPNService for the profile
 * whose UUID the intent carries.
 */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    private static final int START_VPN_PROFILE = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare returns null when the permission is already held, and the result path is then
        // called directly with RESULT_OK, so both cases end in onActivityResult.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, START_VPN_PROFILE);
        } else {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == RESULT_OK) {
                Intent startVpn = new Intent(this, OpenVPNService.class);
                // The UUID comes from this activity's own intent and not from data, because data
                // is null on the direct path.
                startVpn.putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY));
                startService(startVpn);
            } else {
                // A refused permission dialog ends here: the state is logged and listeners see
                // LEVEL_NOTCONNECTED.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
            finish();
        }
    }
}
