/*
 * Reads the file that the launching intent's Uri names, line by line, stores it as a new profile
 * through ProfileManager, and then finishes.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Imports the .ovpn file that the intent's Uri names as a profile named after the file.
 */
public class ConfigConverter extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            StringBuilder config = new StringBuilder();
            Scanner scanner = new Scanner(in);
            while (scanner.hasNextLine()) {
                // Scanner strips line ends, so a '\n' is put back after each line:
                // "client\r\nproto tcp" becomes "client\nproto tcp\n".
                config.append(scanner.nextLine()).append('\n');
            }
            // Only a trailing ".ovpn" is dropped: "work.ovpn" gives "work", and "work.conf" stays
            // as it is.
            String name = uri.getLastPathSegment().replaceAll("\\.ovpn$", "");
            ProfileManager.getInstance(this).addProfile(new VpnProfile(name, config.toString()));
        } catch (IOException e) {
            // A failed read or a failed profile write is only logged; the activity still finishes
            // below.
            VpnStatus.logException(e);
        }
        finish();
    }
}
