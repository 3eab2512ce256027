package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the tunnel engine: the OpenVPN process, stunnel and the tun device can't run here.
 * It follows the profile's remote to the stunnel.conf section that accepts on its port and opens a
 * TCP connection to the server that section connects to. It reports connected when that succeeds
 * and not connected when it fails or the server closes, reports the bytes that the server sends as
 * byte counts every two seconds, and closes on stop.
 */
public class TunnelEngine implements Runnable {
    private static final int BYTE_COUNT_INTERVAL = 2000;
    private final VpnProfile profile;
    private final File stunnelConf;
    private final Socket socket = new Socket();
    private volatile boolean stopped;

    public TunnelEngine(VpnProfile profile, File stunnelConf) {
        this.profile = profile;
        this.stunnelConf = stunnelConf;
    }

    public void start() {
        new Thread(this, "TunnelEngine " + profile.getName()).start();
    }

    public void stop() {
        stopped = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        try {
            String server = stunnelServer(remotePort());
            int colon = server.lastIndexOf(':');
            socket.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), 10000);
            socket.setSoTimeout(BYTE_COUNT_INTERVAL);
            VpnStatus.updateStateString("CONNECTED", server, 0, ConnectionStatus.LEVEL_CONNECTED);
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            long received = 0;
            long reported = System.currentTimeMillis();
            for (int read = 0; read >= 0; ) {
                try {
                    read = in.read(buffer);
                    received += Math.max(read, 0);
                } catch (SocketTimeoutException timeout) {
                    read = 0;
                }
                if (System.currentTimeMillis() - reported >= BYTE_COUNT_INTERVAL) {
                    VpnStatus.updateByteCount(received, 0);
                    reported = System.currentTimeMillis();
                }
            }
            throw new IOException("The server closed the connection");
        } catch (IOException | RuntimeException e) {
            if (!stopped) {
                VpnStatus.logException(e);
                VpnStatus.updateStateString("NOPROCESS", String.valueOf(e.getMessage()), 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }
    }

    private String remotePort() throws IOException {
        for (String line : profile.getConfig().split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length > 2) {
                return words[2];
            }
        }
        throw new IOException("The profile has no remote with a port");
    }

    private String stunnelServer(String port) throws IOException {
        boolean accepting = false;
        for (String line : new String(Files.readAllBytes(stunnelConf.toPath()), StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("[")) {
                accepting = false;
            } else if (line.startsWith("accept=")) {
                accepting = line.endsWith(":" + port);
            } else if (accepting && line.startsWith("connect=")) {
                return line.substring("connect=".length());
            }
        }
        throw new IOException("No stunnel section accepts on port " + port);
    }
}
