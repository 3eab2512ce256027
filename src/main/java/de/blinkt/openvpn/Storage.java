/*
 * Keeps the app's settings in the shared preferences file named AUTH, plus a few values kept as
 * plain files in the app's files directory. Most setters write one key and commit synchronously,
 * while setAuthMode and setRewardedValidity use apply, so those writes reach disk in the
 * background. The stunnel server list, HTTP socket timeout, user-trigger flag, protocol and cipher
 * live in files, and their readers turn a missing file into a default. AuthMonitor reads the same
 * AUTH preferences directly, so key strings such as secret_key must match on both sides.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class Storage {

    /**
     * Used both to open the preferences and to locate the files directory for the file-backed
     * values.
     */
    private Context context;
    private SharedPreferences preferences;
    private static final String FCM_TOKEN = "fcm_token";
    private static final String AUTH_MODE = "auth_mode";
    /**
     * The %s is replaced with the stored reseller name in getResellerLogo.
     */
    private static final String LOGO_TEMPLATE = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/%s.jpeg?alt=media";
    private static final String REWARD_VALIDITY = "reward_end_time";

    public Storage(Context context) {
        this.context = context;
        // Every instance opens the same named preferences, so separate Storage objects see each
        // other's committed values.
        preferences = context.getSharedPreferences("AUTH", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
    }

    public long getMandatoryVersion() {
        // Falls back to a fixed built-in version when none has been stored.
        return preferences.getLong("appVersion", 6085);
    }

    public void setMandatoryVersion(long appVersion) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("appVersion", appVersion);
        // commit blocks until the write is done; its boolean result is ignored here and in the
        // other setters.
        editor.commit();
    }

    public void setCurrentServer(String server) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("currentServer", server);
        editor.commit();
    }

    public String getCurrentServer() {
        return preferences.getString("currentServer", "");
    }

    public void setSecretKey(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("secret_key", key);
        editor.commit();
    }

    public String secretKey() {
        // Returns null when unset, unlike getCurrentServer and getDeviceId, which return an empty
        // string.
        return preferences.getString("secret_key", null);
    }

    public void setFcmToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FCM_TOKEN, token);
        editor.commit();
    }

    public String getFcmToken() {
        return preferences.getString(FCM_TOKEN, null);
    }

    public void setProfile(String uuid) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("profile", uuid);
        editor.commit();
    }

    /**
     * A null name deletes the key rather than storing null, so getResellerLogo then returns null.
     */
    public void reseller(String reseller) {
        SharedPreferences.Editor editor = preferences.edit();
        if (reseller == null) {
            editor.remove("reseller");
        } else {
            editor.putString("reseller", reseller);
        }

        editor.commit();
    }

    public String getResellerLogo() {
        String reseller = preferences.getString("reseller", null);
        if (reseller == null)
            return null;
        return String.format(LOGO_TEMPLATE, reseller);
    }

    /**
     * Feeds only the deprecated getServers; the current stunnel list is kept in a file instead.
     */
    public void setServers(String servers) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("servers", servers);
        editor.commit();
    }

    public void setDeviceId(String id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deviceId", id);
        editor.commit();
    }

    public String getDeviceId() {
        return preferences.getString("deviceId", "");
    }

    public void setStunnelServers(String servers) {
        writeStunnelToFile(servers);
    }

    /**
     * Entries are split on commas, trimmed and kept only when they split into exactly two parts on
     * a colon, so "a:1, b:2, c" yields a:1 and b:2 and drops c.
     */
    public List<Server> getStunnelServers() {
        String stunnel = readStunnelFromFile();
        List<Server> servers = new ArrayList<>();
        String[] entries = stunnel.split(",");
        for (String entry : entries) {
            entry = entry.trim();
            String[] server = entry.split(":");
            if (server.length == 2) {
                servers.add(new Server(server[0], server[1]));
            }
        }

        // The order is randomized on every call, so callers cannot rely on a stable first server.
        Collections.shuffle(servers);
        return servers;
    }

    /**
     * Overwrites the whole file, and any failure is rethrown unchecked so callers need no try
     * block.
     */
    private void writeStunnelToFile(String servers) {
        File file = new File(context.getFilesDir(), "stunnel_server");
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(servers);
            outputStreamWriter.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String readStunnelFromFile() {
        try {
            String stunnels = readRawStunnel();

            // A missing or blank file is seeded from the stunnel preference, or localhost:443, and
            // written back so later reads find the file.
            if (stunnels == null || "".equals(stunnels.trim())) {
                stunnels = preferences.getString("stunnel", "localhost:443");
                writeStunnelToFile(stunnels);
            }

            // The fallback value passes through the same decoder as file content, so both are
            // handled alike.
            return Helper.doubleDecoder(stunnels);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public void setPort(String port) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("port", port);
        editor.commit();
    }

    public String getPort() {
        // The port is kept as a string, and "0" marks that none was stored.
        return preferences.getString("port", "0");
    }

    /**
     * Returns null when the file is absent so readStunnelFromFile can fall back; line breaks are
     * dropped, so "a:1,\nb:2" reads as "a:1,b:2".
     */
    private String readRawStunnel() throws FileNotFoundException {
        File file = new File(context.getFilesDir(), "stunnel_server");

        if (!file.exists())
            return null;

        Scanner scanner = new Scanner(new FileInputStream(file));
        StringBuilder text = new StringBuilder();
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            text.append(line);
        }

        scanner.close();
        return text.toString();
    }

    @Deprecated
    public List<Server> getServers() {
        // Each entry must contain a colon, since server[1] is read without a length check.
        String string = preferences.getString("servers", "localhost:443");
        List<Server> servers = new ArrayList<>();
        String[] entries = string.split(",");
        for (String entry : entries) {
            String[] server = entry.split(":");
            servers.add(new Server(server[0], server[1]));
        }
        Collections.shuffle(servers);
        return servers;
    }

    public void setLastSelectedNetwork(int network) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("lastSelectedNetwork", network);
        editor.commit();
    }

    public int getLastSelectedNetwork() {
        // Defaults to 0 when no network was recorded.
        return preferences.getInt("lastSelectedNetwork", 0);
    }

    public void setAuthMode(int authMode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AUTH_MODE, authMode);
        // apply returns at once and writes in the background, unlike the commit used by most
        // setters.
        editor.apply();
    }

    public int getAuthMode() {
        // The default 0 equals AuthMonitor.AUTH_MODE_INVALID, so an install with no stored mode is
        // torn down by the monitor job.
        return preferences.getInt(AUTH_MODE, 0);
    }

    public void setRewardedValidity(long validity) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(REWARD_VALIDITY, validity);
        editor.apply();
    }

    public long getRewardedValidity() {
        // With the default 0 the rewarded period counts as already over, because the current time
        // is always later.
        return preferences.getLong(REWARD_VALIDITY, 0L);
    }

    public void setPadProxyPort(Long port) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null port throws a NullPointerException when unboxed to long.
        editor.putLong("pad_proxy_port", port);
        editor.commit();
    }

    public Long getPadProxyPort() {
        return preferences.getLong("pad_proxy_port", 8888L);
    }

    public int getHttpSoTimeout() {
        String timeout = readKeyFromFile(Configuration.HTTP_SO_TIMEOUT);
        // A missing file reads as an empty string
        if (timeout == null || timeout.isEmpty())
            return 30000;
        // A stored value that is not a whole number throws NumberFormatException.
        return Integer.parseInt(timeout);
    }

    public void setHttpSoTimeout(int connectTimeout) {
        writeKeysToFile(Configuration.HTTP_SO_TIMEOUT, String.valueOf(connectTimeout));
    }

    private void writeKeysToFile(String fileName, String keys) {
        File file = new File(context.getFilesDir(), fileName);
        // The file is named after the key and sits in the app's files directory.
        Helper.writeStringToFile(keys, file);
    }

    private  String readKeyFromFile(String fileName) {
        File file = new File(context.getFilesDir(), fileName);

        if (!file.exists())
            return "";

        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            return Helper.readStream(fileInputStream);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void setLastNotificationHash(String hash) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_notification_hash", hash);
        editor.commit();
    }

    public String getLastNotificationHash() {
        // Returns this fixed marker instead of null when no hash was saved.
        return preferences.getString("last_notification_hash", "not_defined");
    }

    public void setCurrentCountryCode(String countryCode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_country_code", countryCode);
        editor.commit();
    }

    public String getCurrentCountryCode() {
        // Returns NONE when no country has been stored.
        return preferences.getString("current_country_code", "NONE");
    }

    public void setUserTriggeredConnection(Boolean trigger) {
        // A null argument throws a NullPointerException from toString.
        writeKeysToFile("connect_vpn", trigger.toString());
    }

    public boolean isUserTriggeredConnection() {
        // Only text equal to "true", ignoring case, gives true; a missing file reads as an empty
        // string and gives false.
        return Boolean.valueOf(readKeyFromFile("connect_vpn"));
    }

    public void setProtocol(String protocol) {
        writeKeysToFile(Configuration.PROTOCOL, protocol);
    }

    public String getProtocol() {
        // A missing file gives an empty string, which stays empty after upper-casing.
        return readKeyFromFile(Configuration.PROTOCOL).toUpperCase();
    }

    public void setCipher(String cipher) {
        writeKeysToFile(Configuration.CIPHER, cipher);
    }

    public String getCipher() {
        return readKeyFromFile(Configuration.CIPHER);
    }
}
