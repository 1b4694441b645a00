/*
 * Stand-in for the Hue bridge discovery web service, for tests only: not the real service. A tiny
 * HTTP server on a loopback port that answers every GET with the bridges the Hue SDK stand-in
 * simulates (read from the same file as SimulatedBridge: system property hue.standin.file, default
 * stubs/hue-bridges.properties) as one line of JSON, the form PhilipsHueController parses:
 * [{"id":"...","internalipaddress":"..."}]. It stops by itself after its lifetime.
 */
package com.lannonia.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class HueDiscoveryServer {
    private final long lifetimeMillis;
    private HttpServer server;

    public HueDiscoveryServer(int lifetimeSeconds) {
        this.lifetimeMillis = lifetimeSeconds * 1000L;
    }

    /**
     * Port 0 takes any free port; getPort tells which.
     */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = bridgesJson().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Thread timer = new Thread(() -> {
            try {
                Thread.sleep(lifetimeMillis);
            } catch (InterruptedException e) {
                // stop now
            }
            stop();
        }, "hue-discovery-stand-in-lifetime");
        timer.setDaemon(true);
        timer.start();
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * A missing file means no bridges, as for SimulatedBridge.
     */
    private static String bridgesJson() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("hue.standin.file", "stubs/hue-bridges.properties"))) {
            p.load(in);
        } catch (IOException e) {
            return "[]";
        }
        StringBuilder json = new StringBuilder("[");
        for (String key : p.getProperty("bridges", "").split(",")) {
            if (!key.trim().isEmpty()) {
                json.append(json.length() > 1 ? "," : "")
                        .append("{\"id\":\"").append(p.getProperty(key.trim() + ".id"))
                        .append("\",\"internalipaddress\":\"").append(p.getProperty(key.trim() + ".ip")).append("\"}");
            }
        }
        return json.append("]").toString();
    }
}
