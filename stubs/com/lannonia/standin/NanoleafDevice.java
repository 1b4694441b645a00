// Stand-in for a Nanoleaf light panel device (there is none here), written from the requests that
// NanoleafConnectionManager and NanoleafController send. It serves on 127.0.0.1 only and stops by
// itself when its lifetime runs out.
package com.lannonia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One light panel device.
 * HTTP: POST /api/v1/new answers {"auth_token":...} only in pairing mode, else 403. With a token it
 * gave, GET /api/v1/token answers the device info, and PUT /api/v1/token/state, /effects and
 * /identify answer 204 with no body, so the controller streams to its default port. Any other
 * token gets 401.
 * UDP: each datagram is one stream frame, read as v2 after an extControl request carrying
 * extControlVersion "v2" and as v1 after one without it. The last colour of each panel is kept.
 */
public class NanoleafDevice {
    private final String name;
    private final String serialNo;
    private final String model;
    private final String firmwareVersion;
    private final JSONArray positionData = new JSONArray();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<Integer, int[]> panelColors = new ConcurrentHashMap<>();
    private volatile boolean pairingMode = false;
    private volatile boolean on = true;
    private volatile int brightness = 100;
    private volatile String effect = "";
    private volatile boolean streamV2 = true;
    private HttpServer http;
    private DatagramSocket udp;
    private Thread lifetime;

    public NanoleafDevice(String name, String serialNo, String model, String firmwareVersion) {
        this.name = name;
        this.serialNo = serialNo;
        this.model = model;
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Adds one entry to the panel layout. Call before start.
     */
    public void addPanel(int panelId, int x, int y, int o, int shapeType) {
        positionData.put(new JSONObject(Map.of("panelId", panelId, "x", x, "y", y, "o", o, "shapeType", shapeType)));
    }

    /**
     * Serves HTTP on 127.0.0.1:httpPort and takes the stream on 127.0.0.1:udpPort, for at most
     * lifetimeSeconds.
     */
    public synchronized void start(int httpPort, int udpPort, int lifetimeSeconds) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(udpPort, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/api/v1/", this::handle);
        http.start();
        Thread listener = new Thread(this::listen, "NanoleafDevice-udp");
        listener.setDaemon(true);
        listener.start();
        lifetime = new Thread(() -> {
            try {
                Thread.sleep(lifetimeSeconds * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            stop();
        }, "NanoleafDevice-lifetime");
        lifetime.setDaemon(true);
        lifetime.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
            udp.close();
            lifetime.interrupt();
        }
    }

    /**
     * What holding the power button does: while on, pairing requests get a new token.
     */
    public void setPairingMode(boolean pairingMode) {
        this.pairingMode = pairingMode;
    }

    /**
     * A token given at an earlier pairing, as a saved connection holds it.
     */
    public void addToken(String token) {
        tokens.add(token);
    }

    public boolean hasToken(String token) {
        return tokens.contains(token);
    }

    public int getBrightness() {
        return brightness;
    }

    public boolean isOn() {
        return on;
    }

    /**
     * The animType of the last effect written, e.g. "extControl".
     */
    public String getEffect() {
        return effect;
    }

    /**
     * The last {r, g, b, w} streamed to the panel, or null if none was.
     */
    public int[] getPanelColor(int panelId) {
        return panelColors.get(panelId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "", "api", "v1", token or "new", then what
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 404;
        String reply = null;
        try {
            if (path.length == 4 && path[3].equals("new") && method.equals("POST")) {
                code = 403;
                if (pairingMode) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.add(token);
                    code = 200;
                    reply = new JSONObject().put("auth_token", token).toString();
                }
            } else if (path.length < 4 || !tokens.contains(path[3])) {
                code = 401;
            } else if (path.length == 4 && method.equals("GET")) {
                code = 200;
                reply = info();
            } else if (path.length == 5 && method.equals("PUT")) {
                JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                switch (path[4]) {
                    case "state":
                        JSONObject b = request.optJSONObject("brightness");
                        if (b != null) brightness = b.getInt("value");
                        JSONObject o = request.optJSONObject("on");
                        if (o != null) on = o.getBoolean("value");
                        code = 204;
                        break;
                    case "effects":
                        JSONObject write = request.getJSONObject("write");
                        effect = write.getString("animType");
                        if (effect.equals("extControl")) streamV2 = write.optString("extControlVersion").equals("v2");
                        code = 204;
                        break;
                    case "identify":
                        code = 204;
                        break;
                }
            }
        } catch (JSONException e) {
            code = 400;
            reply = null;
        }
        byte[] bytes = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /**
     * One line, as the controller reads only the first line of a reply.
     */
    private String info() throws JSONException {
        JSONObject state = new JSONObject()
                .put("on", new JSONObject().put("value", on))
                .put("brightness", new JSONObject().put("value", brightness).put("min", 0).put("max", 100));
        JSONObject layout = new JSONObject().put("numPanels", positionData.length()).put("positionData", positionData);
        return new JSONObject()
                .put("name", name)
                .put("serialNo", serialNo)
                .put("model", model)
                .put("firmwareVersion", firmwareVersion)
                .put("state", state)
                .put("effects", new JSONObject().put("select", effect))
                .put("panelLayout", new JSONObject().put("layout", layout))
                .toString();
    }

    private void listen() {
        byte[] buffer = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            decode(packet.getData(), packet.getLength());
        }
    }

    /**
     * v2: panel count (2 bytes), then per panel its id (2 bytes), r, g, b, w and transition time
     * (2 bytes). v1: panel count (1 byte), then per panel its id, frame count and per frame r, g,
     * b, w and transition time, a byte each.
     */
    private void decode(byte[] data, int length) {
        boolean v2 = streamV2;
        int pos = v2 ? 2 : 1;
        if (length < pos) return;
        int count = v2 ? u(data[0]) << 8 | u(data[1]) : u(data[0]);
        for (int i = 0; i < count && pos + 2 <= length; i++) {
            int id = v2 ? u(data[pos]) << 8 | u(data[pos + 1]) : u(data[pos]);
            int frames = v2 ? 1 : u(data[pos + 1]);
            int end = v2 ? pos + 8 : pos + 2 + 5 * frames;
            if (frames == 0 || end > length) return;
            int last = pos + 2 + 5 * (frames - 1);
            panelColors.put(id, new int[] {u(data[last]), u(data[last + 1]), u(data[last + 2]), u(data[last + 3])});
            pos = end;
        }
    }

    private static int u(byte b) {
        return b & 0xff;
    }
}
