/*
 * Stand-in for the Hue bridge discovery web service, for tests only: not the real service. A tiny
 * HTTP server on a loopback port that answers every GET with the bridges the Hue SDK stand-in
 * simulates (read from the same file as SimulatedBridge: system property hue.standin.file, default
 * stubs/hue-bridges.properties) as one line of JSON, the form PhilipsHueController parses:
 * [{"id":"...","internalipaddress":"..."}]. Beside it, on the loopback UDP port of the system
 * property hue.ssdp.address, it answers each SSDP M-SEARCH for those bridges as a bridge does
 * (LOCATION with its address, hue-bridgeid with its id). It stops by itself after its lifetime.
 */
package com.lannonia.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class HueDiscoveryServer {
    private final long lifetimeMillis;
    private HttpServer server;
    private DatagramSocket ssdp;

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
        String ssdpAddress = System.getProperty("hue.ssdp.address", "239.255.255.250:1900");
        ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(ssdpAddress.substring(ssdpAddress.lastIndexOf(':') + 1))));
        DatagramSocket socket = ssdp;
        Thread answering = new Thread(() -> answerSearches(socket), "hue-ssdp-stand-in");
        answering.setDaemon(true);
        answering.start();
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
            ssdp.close();
        }
    }

    private static void answerSearches(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                socket.receive(search);
                if (!new String(buffer, 0, search.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) {
                    continue;
                }
                Properties p = bridges();
                for (String key : p.getProperty("bridges", "").split(",")) {
                    if (!key.trim().isEmpty()) {
                        byte[] reply = ("HTTP/1.1 200 OK\r\nLOCATION: http://" + p.getProperty(key.trim() + ".ip") + ":80/description.xml\r\n"
                                + "ST: upnp:rootdevice\r\nhue-bridgeid: " + p.getProperty(key.trim() + ".id").toUpperCase() + "\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII);
                        socket.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
                    }
                }
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /**
     * A missing file means no bridges, as for SimulatedBridge.
     */
    private static Properties bridges() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("hue.standin.file", "stubs/hue-bridges.properties"))) {
            p.load(in);
        } catch (IOException e) {
            p.clear();
        }
        return p;
    }

    private static String bridgesJson() {
        Properties p = bridges();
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
