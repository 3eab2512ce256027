/*
 * Runs the tunnel for a profile and offers a binder to stop it. A start command looks the profile
 * up by UUID, reports CONNECTING, writes stunnel.conf and replaces any running TunnelEngine with a
 * new one. The binder's stopVPN and a new start both take the service lock, so at most one engine
 * is held at a time.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import com.mitavio.stunnel.StunnelConfigGenerator;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

import java.io.File;

/**
 * Started for a profile, it writes stunnel.conf and hands the profile and that file to the tunnel
 * engine. Bound with START_SERVICE, it returns the binder whose stopVPN stops the engine.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    private TunnelEngine engine;

    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            stopEngine();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only bind intents with the START_SERVICE action get the stop binder; all others go to
        // VpnService's own onBind.
        if (START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.getInstance(this).get(intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        // An unknown or missing UUID starts nothing and reports no state. START_NOT_STICKY means
        // the system does not restart the service after killing it.
        if (profile == null) {
            return START_NOT_STICKY;
        }
        VpnStatus.updateStateString("CONNECTING", profile.getName(), 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        // The config file is written before the engine is given its path in the cache directory.
        StunnelConfigGenerator.generate(this);
        synchronized (this) {
            // A running engine is stopped before it is replaced, so starting again switches
            // profiles rather than running two.
            if (engine != null) {
                engine.stop();
            }
            engine = new TunnelEngine(profile, new File(getCacheDir(), "stunnel.conf"));
            engine.start();
        }
        return START_NOT_STICKY;
    }

    /**
     * Also called with no engine running; it then only reports NOPROCESS and LEVEL_NOTCONNECTED.
     */
    private synchronized void stopEngine() {
        if (engine != null) {
            engine.stop();
            engine = null;
        }
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
