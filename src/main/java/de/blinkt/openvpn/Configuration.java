/*
 * Holds the remote config keys with their default values and wraps FirebaseRemoteConfig.
 * initialize runs once. It fills the default map, applies it to the FirebaseRemoteConfig instance
 * and starts a fetch. When that fetch succeeds, the completion activates the fetched values and
 * calls onValueChange on every registered RemoteConfigListener. getRemoteConfig initializes on
 * first use, so values can be read before any explicit initialize call. Until a fetch succeeds,
 * reads return the defaults set in initializeMap.
 */
package de.blinkt.openvpn;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mitavio.migration.RemoteConfigListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Configuration {

    public static FirebaseRemoteConfig remoteConfig;
    public static String APP_URL = "https://play.google.com/store/apps/details?id=com.secure.qyvpn";
    public static String RESELLER = "ExampleReseller";
    public static String VERSION = "2.0";
    public static String SUPPORT_WIDGET_ON_LOGIN = "enable_support_widget_on_login";
    public static String SUPPORT_WIDGET_ON_MAIN = "enable_support_widget_on_main_screen";
    public static final String WHATSAPP_SUPPORT_CONTACT = "whatsapp_support_contact";
    public static String VERIFY_URL = "s4_verifyUrl";
    public static Integer PROFILE_VERSION = 39;
    /**
     * Set once the first fetch has been issued, not when it completes.
     */
    private static boolean isInitialized = false;
    /**
     * Filled by initializeMap and addDefaults; setDefaults reads it only inside initialize, so
     * later additions are not applied by this class.
     */
    private static Map<String, Object> defaultMap = new HashMap<String, Object>();
    public static final String LAST_MANDATORY_VERSION = "vari_nirbandham";
    public static final String SERVER_LIST = "vari_nilp_v2";
    public static final String SERVER_TAG = "vari_ennam_v2";
    public static final String PORT = "port";
    public static final String CIPHER = "ciphers";
    public static final String PROTOCOL = "vari_chattam_v2";
    public static final String BOGUS_PARAM = "bogus_param";
    public static final String PAD_PROXY_PORT = "qy_proxy_port";
    public static final String INTERNET_CHECK_SAMPLE_FILES = "internet_check_sample_files";
    public static final String SLIDER_NOTIFICATIONS = "slider_notifications";
    public static final String ACTIVATION_BY_KEY_ENABLED = "enable_secret_key_activation";

    public static String HTTP_SO_TIMEOUT = "http_remote_so_timeout";
    /**
     * CopyOnWriteArrayList lets listeners be added while the completion callback iterates on the
     * executor thread.
     */
    private static Collection<RemoteConfigListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * One thread, so completion callbacks of overlapping fetches run one at a time, in order.
     */
    private static final Executor fetchExecutor = Executors.newSingleThreadExecutor();

    public static void initialize() {
        if(isInitialized){
            return;
        }
        initializeMap(); 
        // Must be assigned before fetchConfig runs: fetchConfig goes through getRemoteConfig,
        // which would call initialize again while remoteConfig is null and isInitialized is still
        // false.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(defaultMap);


        fetchConfig(new  OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d("vpn", "fetching successful");
                    // The fetched values become readable only after activation, and listeners are
                    // called after it, so they see the new values.
                    remoteConfig.activateFetched();
                    for (RemoteConfigListener listener : listeners) {
                        listener.onValueChange();
                    }
                } else {
                    // Nothing is activated and no listener is called, so reads keep returning the
                    // defaults or the last activated values.
                    Log.d("vpn", "fetching failed");
                }
            }
        });
        isInitialized  = true;
    }

    /**
     * Cache expiration is 15*60 = 900 seconds, so a fetch within that window may be served from
     * cache. Every call's listener runs on the one shared single-thread executor.
     */
    public static Task fetchConfig(OnCompleteListener listener) {
        return getRemoteConfig().fetch(15*60).addOnCompleteListener(fetchExecutor,
                listener);
    }

    /**
     * The first call triggers initialize, which also starts a fetch.
     */
    public static FirebaseRemoteConfig getRemoteConfig() {
        if (remoteConfig == null) {
            initialize();
        }
        return remoteConfig;
    }

    /**
     * A listener added after a fetch completes hears only of later successful fetches.
     */
    public static void addListener(RemoteConfigListener listener) {
        listeners.add(listener);
    }


    /**
     * Keys not listed here, such as SERVER_LIST or CIPHER, get no default from this map.
     */
    public static void initializeMap() {
        addDefaults(LAST_MANDATORY_VERSION, 6085);
        addDefaults(VERIFY_URL, "https://functions.example");
        addDefaults(SERVER_TAG, "begin");
        addDefaults(PORT, "2412");
        addDefaults(ACTIVATION_BY_KEY_ENABLED, false);
        addDefaults(SUPPORT_WIDGET_ON_LOGIN, false);
        addDefaults(SUPPORT_WIDGET_ON_MAIN, false);
        addDefaults(WHATSAPP_SUPPORT_CONTACT, "910000000000");
        addDefaults(BOGUS_PARAM, "code=mode");
        addDefaults(PAD_PROXY_PORT, 8888);
        addDefaults(HTTP_SO_TIMEOUT, 30000);
        addDefaults(PROTOCOL, "HTTP");
    }

    /**
     * put replaces any earlier value for the same key.
     */
    public static void addDefaults(String param, Object object) {
        defaultMap.put(param, object);
    }
}
