package com.mitavio.proxy;

public class ProxyServer {
    /**
     * The local proxy port, the one StunnelConfigGenerator's section 1 forwards to.
     */
    public static final int PORT = 2412;
}
