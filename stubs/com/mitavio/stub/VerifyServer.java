package com.mitavio.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence (verify) server behind s4_verifyUrl: /version4-verify, /version2-useKey
 * and /version2-ping. It refuses every request with 403 and a short reason, so no key passes.
 * Runs on a loopback port: java -cp target/classes com.mitavio.stub.VerifyServer PORT
 */
public class VerifyServer {
    public static final String REASON = "Key refused by the verify server";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = REASON.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
