/*
 * Keeps one serialized file per profile, named by UUID, in the "profiles" folder of the app's
 * files directory. The listing, add and remove methods lock the single instance. A lookup by UUID
 * reads every file again each time.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps each profile as a file in the app's private storage, so profiles outlive a restart. Every
 * read comes from those files, oldest first, so all threads see the same list.
 */
public class ProfileManager {
    private static ProfileManager instance;
    private final File directory;

    private ProfileManager(Context context) {
        // mkdirs does nothing when the folder already exists.
        directory = new File(context.getFilesDir(), "profiles");
        directory.mkdirs();
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used, through its application context; later
            // contexts are ignored.
            instance = new ProfileManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized Collection<VpnProfile> getProfiles() {
        List<VpnProfile> profiles = new ArrayList<>();
        File[] files = directory.listFiles();
        // listFiles gives null when the folder cannot be listed, and the result is then an empty
        // list.
        if (files == null) {
            return profiles;
        }
        // Sorted by last-modified time, so a profile that is written again moves to the end.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                profiles.add((VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                VpnStatus.logException(e);
            }
        }
        return profiles;
    }

    /**
     * Returns null when no profile has that UUID, including when uuid is null, because
     * equals(null) is false.
     */
    public VpnProfile get(String uuid) {
        for (VpnProfile profile : getProfiles()) {
            if (profile.getUUIDString().equals(uuid)) {
                return profile;
            }
        }
        return null;
    }

    public synchronized void addProfile(VpnProfile profile) throws IOException {
        // Adding a profile whose UUID already has a file overwrites it. Write errors reach the
        // caller.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(profile)))) {
            out.writeObject(profile);
        }
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        // Deleting a profile that has no file does nothing.
        file(profile).delete();
    }

    private File file(VpnProfile profile) {
        return new File(directory, profile.getUUIDString());
    }
}
