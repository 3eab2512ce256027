/*
 * Drives the AuthMonitor job end to end. Each test stores a key and an auth mode, schedules the
 * job, and advances the main looper past its 60-second window. It then starts the service the
 * scheduler queued. Finally it checks whether the is_authenticated flag in the AUTH preferences is
 * cleared or kept, depending on the mode and on how the verify endpoint answers. runScheduledJob
 * is the shared setup and returns once the profile list is empty.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.blinkt.openvpn.AppHost;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.core.ProfileManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

public class AuthMonitorTest extends AppHost {

    /**
     * Schedules the job as the launcher does and starts the service that the scheduler starts once
     * the 60 s window has passed.
     */
    private void runScheduledJob(int authMode) throws Exception {
        new Storage(app).setAuthMode(authMode);
        addProfile("tcp");
        Helper.scheduleJob(app, "KEY");
        // At 59 s nothing may have started yet, which pins the window to the full 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(null, shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent job = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AuthMonitor.class, job).create().startCommand(0, 1);
        // Every mode tested here removes the profiles, so this wait is the common point before
        // each test checks the flag.
        waitFor(() -> ProfileManager.getInstance(app).getProfiles().isEmpty());
    }

    /**
     * A missing flag counts as not authenticated.
     */
    private boolean authenticated() {
        return app.getSharedPreferences("AUTH", 0).getBoolean("is_authenticated", false);
    }

    @Test
    public void keyRefusedByThePingRemovesProfilesDisablesAuthAndRunsAgain() throws Exception {
        // The key stays valid for an hour, so expiry is not what clears the flag.
        storeKey("KEY", 3600_000);
        remoteConfig("s4_verifyUrl", startVerifyServer());
        runScheduledJob(AuthMonitor.AUTH_MODE_KEY);

        // The ping is a GET on version2-ping with the stored key as its only query parameter.
        assertEquals("/version2-ping?key=KEY", verifyServer.requests.get(0));
        waitFor(() -> !authenticated());
        // The job recurs: a window later the scheduler starts it again.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // Drains every service started during the window, because other services may be queued
            // ahead of the job.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent().getClassName().equals(AuthMonitor.class.getName())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void keyRefusedWithAnEmptyBodyStillRemovesProfilesAndDisablesAuth() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // verify URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 403 with no body, so the job has to act on the status
            // alone.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        try {
            storeKey("KEY", 3600_000);
            remoteConfig("s4_verifyUrl", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
            runScheduledJob(AuthMonitor.AUTH_MODE_KEY);
            waitFor(() -> !authenticated());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void invalidModeRemovesProfilesAndDisablesAuthAtOnce() throws Exception {
        storeKey("KEY", 3600_000);
        runScheduledJob(AuthMonitor.AUTH_MODE_INVALID);

        waitFor(() -> !authenticated());
        // After an invalid mode, the stored mode is reset to key mode.
        assertEquals(AuthMonitor.AUTH_MODE_KEY, new Storage(app).getAuthMode());
    }

    @Test
    public void rewardedModePastItsValidityRemovesProfilesOnly() throws Exception {
        storeKey("KEY", 3600_000);
        // The rewarded validity ended a second ago.
        new Storage(app).setRewardedValidity(System.currentTimeMillis() - 1000);
        runScheduledJob(AuthMonitor.AUTH_MODE_ADS);

        // No event marks that the flag stayed set, so the test sleeps and then checks it is still
        // true.
        Thread.sleep(5500);
        assertTrue(authenticated());
    }
}
