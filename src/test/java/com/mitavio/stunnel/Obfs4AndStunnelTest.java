/*
 * Checks, on AppHost's fresh process state, that the obfs4 proxy starts and listens on the port it
 * reports. Also checks that the stunnel config's first two sections forward to a stored server and
 * to the local proxy port.
 */
package com.mitavio.stunnel;

import static org.junit.Assert.assertTrue;

import de.blinkt.openvpn.AppHost;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.Storage;

import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Obfs4AndStunnelTest extends AppHost {

    @Test
    public void obfs4ProxyStartsFromTheAssetsAndItsSocksPortIsRead() throws Exception {
        Obfs4Service obfs4 = Obfs4Service.getInstance(app);
        obfs4.startObfs4();

        assertTrue(obfs4.isAlive());
        // Connecting to the loopback address proves that something listens on the port getPort
        // reports. A refused connection throws and fails the test.
        new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(obfs4.getPort())).close();
    }

    @Test
    public void stunnelConfigForwardsSectionZeroToAStoredServer() throws Exception {
        // The server is stored in the doubleEncoder form that NativeUtils.getServer decodes.
        new Storage(app).setStunnelServers(Helper.doubleEncoder("vpn.example:443"));
        StunnelConfigGenerator.generate(app);

        String conf = new String(Files.readAllBytes(new File(app.getCacheDir(), "stunnel.conf").toPath()), StandardCharsets.UTF_8);
        // The file's text is the assertion message, so a failure prints the whole config. Section
        // 1 is expected to connect to ProxyServer.PORT, 2412.
        assertTrue(conf, conf.contains("[conf_header_0]\naccept=0.0.0.0:4000\nconnect=vpn.example:443\n"));
        assertTrue(conf, conf.contains("[conf_header_1]\naccept=0.0.0.0:4500\nconnect=localhost:2412\n"));
    }
}
