/*
 * Checks the string helpers for the server list. NativeUtils.getServer returns plain text and
 * single Base64 unchanged, and decodes only what Helper.doubleEncoder produced. Storage keeps only
 * host:port entries and falls back to localhost. Utils.maskIPForDisplay masks the host of a URL.
 */
package de.blinkt.openvpn;

import static org.junit.Assert.assertEquals;

import com.mitavio.helper.Utils;

import de.blinkt.openvpn.core.NativeUtils;

import org.junit.Test;

import java.util.List;

public class DecodingTest extends AppHost {

    @Test
    public void serverDataIsDecodedOnlyWhenDoubleEncoded() {
        assertEquals("10.0.0.1:443,10.0.0.2:443", NativeUtils.getServer(Helper.doubleEncoder("10.0.0.1:443,10.0.0.2:443")));
        assertEquals("localhost:443", NativeUtils.getServer("localhost:443"));
        assertEquals("begin", NativeUtils.getServer("begin"));
        String singleEncoded = android.util.Base64.encodeToString("abc".getBytes(), android.util.Base64.DEFAULT);
        // Base64 applied once comes back as given, so a single layer does not trigger decoding.
        assertEquals(singleEncoded, NativeUtils.getServer(singleEncoded));
    }

    @Test
    public void storedServersKeepOnlyHostPortEntriesAndFallBackToLocalhost() {
        Storage storage = new Storage(app);
        // Of the three entries only a:1 has exactly one colon, so it is the only one kept. b has
        // no port and c:2:3 has two colons, so both are dropped.
        storage.setStunnelServers(Helper.doubleEncoder("a:1, b, c:2:3"));
        List<Server> servers = storage.getStunnelServers();
        assertEquals(1, servers.size());
        assertEquals("a", servers.get(0).host);
        assertEquals("1", servers.get(0).port);

        // An empty list leaves no entry, so the first server becomes localhost.
        storage.setStunnelServers("");
        assertEquals("localhost", storage.getStunnelServers().get(0).host);
    }

    @Test
    public void verifyUrlShowsWithItsHostMasked() {
        assertEquals("http://**.*.*.*:8080", Utils.maskIPForDisplay("http://10.0.0.1:8080"));
        assertEquals("not a url", Utils.maskIPForDisplay("not a url"));
    }
}
