package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, whose server can't be had here. fetch reads a JSON object of
 * key to value from the local file that the system property "remoteconfig.file" names; with no
 * such file, or no JSON object in it, the fetch fails. Activation makes the fetched values the ones
 * read; a key with neither a value nor a default reads as "", false, 0 and 0.0.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            String path = System.getProperty("remoteconfig.file");
            if (path == null) {
                throw new IllegalStateException("no remote config file is set");
            }
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key).toString());
            }
            synchronized (this) {
                fetched = values;
            }
            source.setResult(null);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public Task<Boolean> activate() {
        return Tasks.forResult(activateFetched());
    }

    private synchronized String value(String key) {
        String value = active.get(key);
        return value != null ? value : defaults.get(key);
    }

    public String getString(String key) {
        String value = value(key);
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(value(key));
    }

    public long getLong(String key) {
        return (long) getDouble(key);
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(value(key));
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }
}
