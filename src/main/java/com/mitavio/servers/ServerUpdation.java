/*
 * Replaces the VPN profiles held by ProfileManager with one imported from a bundled asset, and
 * shows progress in an Overlay while it works. triggerServerUpdation runs updateProfile on a new
 * background thread, then posts a UI-thread task that re-enables the given button. updateProfile
 * removes all profiles and polls the count until it reaches zero. It then copies the asset into a
 * temp file and hands that file's URI to the ConfigConverter activity for import, polling again
 * until at least one profile exists. The finish time goes into the static lastUpdatedTime.
 */
package com.mitavio.servers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mitavio.helper.Handler;
import com.mitavio.helper.Overlay;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.ConfigConverter;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class ServerUpdation {

    /**
     * Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
     */
    public static final long SERVER_UPDATE_INTERVAL = 2 * 60 * 1000;
    /**
     * Static, so every instance shares it; it is set only at the end of updateProfile.
     */
    public static long lastUpdatedTime;

    private Activity context;
    private Storage storage;
    private boolean updateProfile = true;

    public ServerUpdation(Activity activity) {
        this.context = activity;
        storage = new Storage(context);
    }

    public void shouldUpdateProfile(boolean bool) {
        this.updateProfile = bool;
    }

    private boolean isConfigured() {
        ProfileManager profileManager = ProfileManager.getInstance(context);
        Collection<VpnProfile> profiles = profileManager.getProfiles();
        return profiles != null && !profiles.isEmpty();
    }

    private void forceUpdate() throws IOException {
        updateProfile();
    }

    /**
     * A null button is allowed, since enableButton checks for null before touching it.
     */
    public void triggerServerUpdation(View button) {
        final View buttonToReset = button;
        new Thread() {
            @Override
            public void run() {
                try {
                    forceUpdate();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after the try/catch, so the button is re-enabled whether or not the update
                // threw.
                enableButton(buttonToReset);
            }
        }.start();
    }

    /**
     * The view change is posted through Utils.runOnUi rather than made directly on the worker
     * thread that calls this.
     */
    private void enableButton(View button) {
        final View buttonToReset = button;
        Utils.runOnUi(new Handler() {
            @Override
            public void action() {
                if (buttonToReset != null) {
                    buttonToReset.setEnabled(true);
                }
            }
        });
    }

    /**
     * Blocks the calling thread in polling loops; triggerServerUpdation runs it off the UI thread.
     */
    public void updateProfile() {
        Overlay overlay = new Overlay(context);
        overlay.showMessage("Configuring new servers. Please wait");
        Utils.removeProfile(context);
        // Importing only after the count reaches zero lets waitForProfile(1) count just the newly
        // imported profile.
        waitForProfileRemoval();
        overlay.showMessage("All profiles removed. Configuring new profiles");
        startConfigImport("tcp.ovpn");
        // The import happens in the ConfigConverter activity, apart from this thread, so this loop
        // spins until that activity adds a profile.
        waitForProfile(1);
        overlay.showMessage("One profile configured. Configuring the second one");
        sleep();
        overlay.showMessage("All profiles are configured");
        overlay.close();
        lastUpdatedTime = System.currentTimeMillis();
    }

    private void waitForProfile(int count) {
        while (profileCount() < count) {
        }
    }

    /**
     * Re-checks the count every 500 ms through sleep.
     */
    private void waitForProfileRemoval() {
        while (profileCount() != 0) {
            sleep();
        }
    }

    /**
     * A null collection and an empty one both give 0.
     */
    private int profileCount() {
        ProfileManager profileManager = ProfileManager.getInstance(context);
        Collection<VpnProfile> profiles = profileManager.getProfiles();
        return (profiles != null && !profiles.isEmpty()) ? profiles.size() : 0;
    }

    /**
     * An interrupt only ends this pause early; the exception is printed, and the caller's loop
     * goes on.
     */
    private static void sleep() {
        final int duration = 500;

        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private void startConfigImport(String filename) {
        Intent startImport = new Intent(context, ConfigConverter.class);
        startImport.setAction("de.blinkt.openvpn.IMPORT_PROFILE");
        startImport.setData(createUriForProfile(filename));
        context.startActivity(startImport);
    }

    /**
     * createTempFile puts a unique part between prefix and suffix, so "tcp.ovpn" gives a name like
     * tcp.ovpn123.ovpn. On IOException this returns null, and startConfigImport then sets null
     * data.
     */
    public Uri createUriForProfile(String fileName) {
        try {
            File temp = File.createTempFile(fileName, ".ovpn");
            FileWriter writer = new FileWriter(temp);
            InputStream stream = context.getAssets().open(fileName);
            int read;
            // Reads one byte at a time, and each value from 0 to 255 is written as one char
            // through the FileWriter.
            while ((read = stream.read()) != -1) {
                writer.write(read);
            }
            writer.flush();
            writer.close();
            stream.close();
            return Uri.fromFile(temp);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
