/*
 * Runs a real connection attempt from the main screen against a local TCP socket. connect points
 * the server list and internet check at the given port, taps Connect, and approves the request in
 * LaunchVPN. It then starts OpenVPNService from the intent LaunchVPN queued, and the tests watch
 * the status and speed views of ExecutorActivity. One test accepts the connection, pushes bytes
 * through it and disconnects. The other uses a port that has just been closed, so nothing ever
 * connects.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import de.blinkt.openvpn.AppHost;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ConnectionTest extends AppHost {

    private static String text(ExecutorActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Taps Connect with the server list pointing at the port, and brings up LaunchVPN and the
     * service that it starts, as Android would.
     */
    private OpenVPNService connect(ExecutorActivity main, int port) throws Exception {
        // Nothing answers the internet check at that port once the server has closed.
        remoteConfig("vari_nilp_v2", Helper.doubleEncoder("127.0.0.1:" + port), "internet_check_sample_files", "http://localhost:" + port + "/sample");
        main.findViewById(R.id.lyt_btn_connection).performClick();
        assertEquals("    Connecting    ", text(main, R.id.img_bg_btn_connection));
        LaunchVPN launchVpn = bringUp(LaunchVPN.class);
        // The user allows the VPN.
        shadowOf(launchVpn).receiveResult(shadowOf(launchVpn).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(launchVpn.isFinishing());
        // LaunchVPN queues the service start on the application, so it is read from the app's
        // shadow rather than the activity's.
        Intent start = shadowOf(app).getNextStartedService();
        // The service is created and started straight from that intent, and the instance is
        // returned so the disconnect step can bind to it.
        return Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1).get();
    }

    @Test
    public void connectsShowsSpeedsAndDisconnects() throws Exception {
        addProfile("tcp");
        ExecutorActivity main = Robolectric.buildActivity(ExecutorActivity.class).setup().get();
        // The server has a backlog of 1 on the loopback interface; its port is chosen by the
        // system and passed to connect.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept below gives up with SocketTimeoutException after 20 seconds instead of
            // hanging the run.
            server.setSoTimeout(20000);
            OpenVPNService service = connect(main, server.getLocalPort());
            Socket client = server.accept();
            waitFor(() -> text(main, R.id.vpnstatus).equals("Connected successfully."));
            assertEquals("   Disconnect   ", text(main, R.id.img_bg_btn_connection));
            // Closing the listener leaves the accepted client open, but the internet check at the
            // same port then fails, which the service logs.
            server.close();
            waitFor(() -> VpnStatus.getLogLines().contains("MITAVIO_LOG: no internet after connected VPN"));

            OutputStream out = client.getOutputStream();
            // These 300000 zero bytes sent towards the app are what the download speed view then
            // reports.
            out.write(new byte[300000]);
            out.flush();
            // The speed reads 0.0 until the byte count arrives, so the wait ends on the first
            // nonzero value.
            waitFor(() -> !text(main, R.id.tv_download_speed).startsWith("0.0"));
            assertEquals("1.14", text(main, R.id.tv_download_speed));
            assertEquals("Mbps", text(main, R.id.tv_download_speed_unit));

            // Robolectric does not bind to real services, so this service's binder is registered
            // for any later bindService to OpenVPNService.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                    service.onBind(new Intent(OpenVPNService.START_SERVICE)));
            main.findViewById(R.id.img_bg_btn_connection).performClick();
            bringUp(DisconnectVPN.class);
            assertEquals("Not connected to the server", text(main, R.id.vpnstatus));
            assertEquals("   Connect   ", text(main, R.id.img_bg_btn_connection));
            // The disconnect is confirmed from the socket side: end of stream or an error both
            // mean the connection was dropped.
            waitFor(() -> {
                try {
                    return client.getInputStream().read() == -1;
                } catch (Exception e) {
                    return true;
                }
            });
        }
    }

    @Test
    public void withNothingListeningItNeverConnects() throws Exception {
        addProfile("tcp");
        ExecutorActivity main = Robolectric.buildActivity(ExecutorActivity.class).setup().get();
        int closedPort;
        // Binding and then closing a server socket gives a port that was free a moment ago and now
        // has no listener.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = server.getLocalPort();
        }
        connect(main, closedPort);

        // With no listener, the status shows the raw level name and the button keeps its
        // connecting label.
        waitFor(() -> text(main, R.id.vpnstatus).equals("STATUS: LEVEL_NOTCONNECTED"));
        assertEquals("   Connecting   ", text(main, R.id.img_bg_btn_connection));
    }
}
