package de.blinkt.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mitavio.stub.VerifyServer;
import com.mitavio.stunnel.Obfs4Service;

import de.blinkt.openvpn.activities.ExecutorActivity;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.views.SliderNotificationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part for the tests: a fresh process state for each test (the statics that a real
 * process would start without), the remote config file, the verify server's stand-in, and the
 * starting of activities and services that Robolectric only records.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected Application app;
    protected VerifyServer verifyServer;
    private final List<Intent> startedActivities = new ArrayList<>();

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.clearProperty("remoteconfig.file");
        setStatic(Configuration.class, "remoteConfig", null);
        setStatic(Configuration.class, "isInitialized", false);
        ((Collection<?>) getStatic(Configuration.class, "listeners")).clear();
        setStatic(FirebaseRemoteConfig.class, "instance", null);
        ((Map<?, ?>) getStatic(GooglePlayDriver.class, "scheduled")).clear();
        setStatic(ProfileManager.class, "instance", null);
        setStatic(Obfs4Service.class, "instance", null);
        setStatic(ExecutorActivity.class, "executorActivity", null);
        for (String list : new String[] {"stateListeners", "byteCountListeners", "logLines"}) {
            ((List<?>) getStatic(VpnStatus.class, list)).clear();
        }
        setStatic(VpnStatus.class, "lastIn", 0L);
        setStatic(VpnStatus.class, "lastOut", 0L);
        SliderNotificationManager.notificationItems.clear();
    }

    @After
    public void stopVerifyServer() {
        if (verifyServer != null) {
            verifyServer.stop();
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /**
     * Writes the remote config file from key, value pairs and points the stand-in at it.
     */
    protected void remoteConfig(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        File file = File.createTempFile("remoteconfig", ".json");
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("remoteconfig.file", file.getPath());
        if (Configuration.remoteConfig == null) {
            // As the app's first screen does, fetch and activate it before the test's screen opens.
            Configuration.initialize();
            waitFor(() -> Configuration.remoteConfig.getString((String) keysAndValues[0]).equals(String.valueOf(keysAndValues[1])));
        }
    }

    /**
     * Starts the verify server's stand-in; s4_verifyUrl in the remote config points at it.
     */
    protected String startVerifyServer() throws Exception {
        verifyServer = new VerifyServer(0);
        return verifyServer.url();
    }

    /**
     * A stored key, valid for the given time, as the code's own login path writes it.
     */
    protected void storeKey(String key, long validForMillis) {
        app.getSharedPreferences("AUTH", 0).edit()
                .putBoolean("is_authenticated", true)
                .putLong("end_time", System.currentTimeMillis() + validForMillis)
                .putString("secret_key", key)
                .commit();
    }

    protected VpnProfile addProfile(String name) throws Exception {
        VpnProfile profile = new VpnProfile(name, "client\nproto tcp\nremote localhost 4000\n");
        ProfileManager.getInstance(app).addProfile(profile);
        return profile;
    }

    /**
     * Runs the main looper and waits, for up to 30 s, until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the earliest started activity that matches and takes it; the others stay.
     */
    protected Intent started(Predicate<Intent> matching) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            List<Intent> newest = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                newest.add(0, intent);
            }
            startedActivities.addAll(newest);
            for (Iterator<Intent> intents = startedActivities.iterator(); intents.hasNext(); ) {
                Intent intent = intents.next();
                if (matching.test(intent)) {
                    intents.remove();
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected Intent started(Class<? extends Activity> type) throws InterruptedException {
        return started(intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()));
    }

    /**
     * Brings up the next started activity of that type, as Android would.
     */
    protected <T extends Activity> T bringUp(Class<T> type) throws InterruptedException {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }
}
