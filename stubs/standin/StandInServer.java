// Stand-in for the SDK's settings server and the myTarget bid endpoint, used by tests and local runs
// on loopback only. Not part of the SDK's jar.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern IMP_START = Pattern.compile("\"imp\"\\s*:\\s*\\[\\s*\\{");
    private static final Pattern BID_FLOOR = Pattern.compile("\"bidfloor\"\\s*:\\s*(-?[0-9][0-9.eE+-]*)");
    private static final Pattern PID = Pattern.compile("\"pid\"\\s*:\\s*(-?[0-9]+)");
    private static final Pattern IP_KEY = Pattern.compile("\"(ip|ipv6)\"\\s*:");
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9._-]+");

    public volatile double bidPrice = 1.0;
    public final List<String> billingHits = Collections.synchronizedList(new ArrayList<>());
    public volatile String lastBidRequest;
    public final List<String> configRequests = Collections.synchronizedList(new ArrayList<>());

    private final File configDir;
    private int port = 0;
    private HttpServer server;
    private ExecutorService executor;

    public StandInServer(File configDir) {
        this.configDir = configDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/config", ex -> handle(ex, "/api/config", "POST", this::config));
        server.createContext("/api/bid", ex -> handle(ex, "/api/bid", "POST", this::bid));
        server.createContext("/api/billing", ex -> handle(ex, "/api/billing", "GET", this::billing));
        server.createContext("/files/", ex -> handle(ex, null, "GET", this::file));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    /** Checks exact path (if given) and method, runs the handler, and always closes the exchange. */
    private void handle(HttpExchange ex, String exactPath, String method, Handler handler) {
        try {
            if (exactPath != null && !exactPath.equals(ex.getRequestURI().getPath())) {
                send(ex, 404, "text/plain", "Not found");
            } else if (!method.equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "Method not allowed");
            } else {
                handler.handle(ex);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("StandInServer: " + ex.getRequestURI() + ": " + e);
            if (ex.getResponseCode() == -1) {
                try {
                    send(ex, 500, "text/plain", e.toString());
                } catch (IOException ignored) {
                    // the client is gone; nothing more to do
                }
            }
        } finally {
            ex.close();
        }
    }

    private void config(HttpExchange ex) throws IOException {
        String body = readBody(ex);
        configRequests.add(body);
        String id = firstGroup(ID, body, 0);
        File file = id != null && SAFE_ID.matcher(id).matches() ? new File(configDir, id + ".json") : null;
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain", "Not registered ID");
            return;
        }
        String json = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
        if (!json.startsWith("{")) throw new IOException("not a JSON object: " + file);
        String rest = json.substring(1);
        String ipField = "\"ip\":\"" + ex.getRemoteAddress().getAddress().getHostAddress() + "\"";
        String out = "{" + ipField + (rest.trim().startsWith("}") ? "" : ",") + rest;
        send(ex, 200, "application/json", out);
    }

    private void bid(HttpExchange ex) throws IOException {
        String body = readBody(ex);
        lastBidRequest = body;
        String requestId = firstGroup(ID, body, 0);
        Matcher imp = IMP_START.matcher(body);
        String impId = imp.find() ? firstGroup(ID, body, imp.end() - 1) : null;
        String floorText = firstGroup(BID_FLOOR, body, 0);
        String pid = firstGroup(PID, body, 0);
        if (pid == null || Long.parseLong(pid) == 0 || !IP_KEY.matcher(body).find() || requestId == null) {
            send(ex, 204, null, "");
            return;
        }
        double floor = floorText == null ? 0 : Double.parseDouble(floorText);
        String bidId = UUID.randomUUID().toString();
        // Each request that passes the checks above gets a bid with no auction run: the price is
        // bidPrice raised to the floor, and the markup is just the bid's own id rather than a real
        // ad.
        String response = "{\"id\":\"" + requestId + "\",\"cur\":\"USD\",\"seatbid\":[{\"bid\":[{"
                + "\"id\":\"" + bidId + "\",\"impid\":\"" + (impId == null ? "" : impId) + "\","
                + "\"price\":" + Math.max(bidPrice, floor) + ","
                + "\"burl\":\"" + baseUrl() + "/api/billing?bid=" + bidId + "&price=${AUCTION_PRICE}\","
                + "\"adm\":\"" + bidId + "\"}]}]}";
        send(ex, 200, "application/json", response);
    }

    private void billing(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        billingHits.add(ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
        // A billing notice is only recorded in billingHits and answered with an empty 200; nothing
        // is charged.
        send(ex, 200, null, "");
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File file = new File(new File(configDir, "files"), name);
        if (name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\") || !file.isFile()) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = Files.probeContentType(file.toPath());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String firstGroup(Pattern pattern, String text, int from) {
        Matcher m = pattern.matcher(text);
        return m.find(from) ? m.group(1) : null;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: StandInServer <configDir> [port]");
            System.exit(2);
        }
        StandInServer s = new StandInServer(new File(args[0]));
        if (args.length == 2) s.port = Integer.parseInt(args[1]);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
    }
}
