/*
 * A serializable profile that ProfileManager writes to one file per profile and reads back.
 */
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

/**
 * An imported profile: its name and the text of its config.
 */
public class VpnProfile implements Serializable {
    /**
     * A random UUID is made at construction and is serialized with the object, so it survives a
     * reload; ProfileManager names the profile's file after it.
     */
    private final UUID mUuid = UUID.randomUUID();
    private final String mName;
    private final String mConfig;

    public VpnProfile(String name, String config) {
        mName = name;
        mConfig = config;
    }

    public String getName() {
        return mName;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    public String getConfig() {
        return mConfig;
    }
}
