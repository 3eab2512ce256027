/*
 * A host and port pair, both kept as text.
 */
package de.blinkt.openvpn;

public class Server {
    public String host;
    public String port;

    public Server(String host, String port) {
        this.host = host;
        this.port = port;
    }
}
