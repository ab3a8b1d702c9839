/*
 * Stand-in for the MOD camera device, which is not rebuilt: a small HTTP server on this machine
 * that answers what the app asks of the device.
 *   GET  /info.cgi?mode=config  the stored configuration (JSON), at first stubs/moddevice/config.json
 *   POST /info.cgi?mode=store   stores the posted configuration
 *   GET  /camera.cgi?ch=N       a 640x360 JPEG frame, one colour per channel, turned 90 degrees
 *                               (360x640) as the channel's stored rotate says (cw or ccw)
 *   GET  /auth.cgi              guarded by HTTP Digest (RFC 2617, MD5, qop=auth, a base64 nonce)
 *                               for the given user
 * Anything else is 404. Run it on its own: java -cp target/classes moddevice.ModDevice PORT USER PASSWORD
 */
package moddevice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Loads the configuration file once and creates a single random nonce that lasts as long as the
 * server, then routes each request through handle by exact path, method and query. A stored POST
 * body replaces the shared volatile config, and later camera frames find that channel's rotate
 * value in it with a regex, falling back to normal. Digest checks recompute the expected response
 * from the fixed nonce and the nc and cnonce the client sent. start must be called before requests
 * are served, and with port 0 getPort reports the port actually bound.
 */
public class ModDevice {
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final Color[] CHANNEL_COLORS = {new Color(40, 90, 160), new Color(160, 90, 40)};

    private final HttpServer server;
    private final String user;
    private final String password;
    private final String realm = "MOD";
    private final String nonce;
    private volatile String config;

    public ModDevice(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        nonce = Base64.getEncoder().encodeToString(random);
        config = new String(Files.readAllBytes(Paths.get("stubs/moddevice/config.json")), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public ModDevice start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getConfig() {
        return config;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String method = exchange.getRequestMethod();
        if (path.equals("/info.cgi") && method.equals("GET") && query.equals("mode=config")) {
            send(exchange, 200, "application/json", config.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/info.cgi") && method.equals("POST") && query.equals("mode=store")) {
            config = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, 200, "application/json", "{\"result\": \"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/camera.cgi") && method.equals("GET") && query.matches("ch=[01]")) {
            send(exchange, 200, "image/jpeg", frame(query.charAt(3) - '0'));
        } else if (path.equals("/auth.cgi") && method.equals("GET")) {
            if (authorized(exchange.getRequestHeaders().getFirst("Authorization"), method)) {
                send(exchange, 200, "text/plain", "MOD device\n".getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
                send(exchange, 401, "text/plain", new byte[0]);
            }
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private boolean authorized(String header, String method) {
        if (header == null || !header.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(header.substring(7));
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        if (!user.equals(p.get("username")) || !nonce.equals(p.get("nonce")) || !"auth".equals(p.get("qop"))
                || p.get("uri") == null || p.get("response") == null) {
            return false;
        }
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + p.get("uri"));
        return p.get("response").equals(md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2));
    }

    private byte[] frame(int channel) throws IOException {
        Matcher m = Pattern.compile("\"channel_" + channel + "\"\\s*:\\s*\\{[^}]*?\"rotate\"\\s*:\\s*\"(\\w+)\"").matcher(config);
        String rotate = m.find() ? m.group(1) : "normal";
        boolean turned = rotate.equals("cw") || rotate.equals("ccw");
        BufferedImage image = new BufferedImage(turned ? 360 : 640, turned ? 640 : 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (turned) {
            g.translate(rotate.equals("cw") ? 360 : 0, rotate.equals("cw") ? 0 : 640);
            g.rotate(rotate.equals("cw") ? Math.PI / 2 : -Math.PI / 2);
        }
        g.setColor(CHANNEL_COLORS[channel]);
        g.fillRect(0, 0, 640, 360);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        ModDevice device = new ModDevice(Integer.parseInt(args[0]), args[1], args[2]).start();
        System.out.println("MOD device stand-in on 127.0.0.1:" + device.getPort());
    }
}
