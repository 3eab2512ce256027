package com.mitavio.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the licence (verify) server behind s4_verifyUrl: /version4-verify, /version2-useKey
 * and /version2-ping. It refuses every request with 403 and a short reason, so no key passes, and
 * keeps the path and query of each request it refused.
 * Runs on a loopback port: java -cp target/classes com.mitavio.stub.VerifyServer PORT
 */
public class VerifyServer {
    public static final String REASON = "Key refused by the verify server";
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public VerifyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = REASON.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * The base URL for s4_verifyUrl.
     */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new VerifyServer(Integer.parseInt(args[0])).url());
    }
}
