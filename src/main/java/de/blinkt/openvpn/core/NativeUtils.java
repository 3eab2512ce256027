package de.blinkt.openvpn.core;

import android.util.Base64;

import de.blinkt.openvpn.Helper;

public class NativeUtils {

    /**
     * Undoes Helper.doubleEncoder. Text that is not in that form, such as "localhost:443", is
     * returned as it is.
     */
    public static String getServer(String data) {
        try {
            String decoded = new String(Base64.decode(Base64.decode(data, Base64.DEFAULT), Base64.DEFAULT));
            if (Helper.doubleEncoder(decoded).replaceAll("\\s", "").equals(data.replaceAll("\\s", ""))) {
                return decoded;
            }
        } catch (IllegalArgumentException e) {
            // not Base64
        }
        return data;
    }
}
