package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Plain stand-in for the corporation backend (its HTTP services and its WebSocket notification
 * hub), which is not rebuilt. It listens on 127.0.0.1 and answers every request from the JSON file
 * stubs/server/data/&lt;METHOD&gt;/&lt;path&gt;.json (path without the query), with the token {root}
 * replaced by root() and {hub} by hubRoot(); a request with no file gets HTTP 404. A test may give
 * one path an answer of its own (answer). Every request is recorded for tests.
 * The hub, on a port of its own, records the messages clients send and can broadcast to them.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8380;
    /** The data folder, relative to the project folder the server runs in. */
    public static final String DATA_FOLDER = "stubs/server/data";

    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final Hub hub;
    private final File dataFolder = new File(DATA_FOLDER);
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<RecordedRequest>();
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();

    private StubServer(int port) throws IOException, InterruptedException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        httpServer.setExecutor(executor);
        httpServer.createContext("/", this::answer);
        httpServer.start();
        hub = new Hub();
        hub.setReuseAddr(true);
        hub.start();
        if (!hub.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("the WebSocket hub did not start");
        }
    }

    /** Starts the server on the port given, 0 for a free one, and its hub on a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not start on port " + port, e);
        }
    }

    public int port() {
        return httpServer.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;/" */
    public String root() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int hubPort() {
        return hub.getPort();
    }

    /** "ws://127.0.0.1:&lt;hub port&gt;/" */
    public String hubRoot() {
        return "ws://127.0.0.1:" + hubPort() + "/";
    }

    /** The requests received so far, oldest first. */
    public List<RecordedRequest> requests() {
        return new ArrayList<RecordedRequest>(requests);
    }

    public void clearRequests() {
        requests.clear();
    }

    /**
     * Answers the method and path (without the query) with this JSON instead of its data file,
     * until the server stops: the backend's answer for one case, such as a refusal.
     */
    public void answer(String method, String path, String json) {
        answers.put(method + " " + path, json);
    }

    /** The text messages the hub has received so far, oldest first. */
    public List<String> hubMessages() {
        return new ArrayList<String>(hub.messages);
    }

    /** Sends a text message to every client connected to the hub. */
    public void broadcast(String message) {
        hub.broadcast(message);
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
        try {
            hub.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey(), String.join(",", header.getValue()));
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(new RecordedRequest(method, path, query == null ? "" : query, headers, body));

            String json = answers.get(method + " " + path);
            String[] any = new String[1];
            File file = find(new File(dataFolder, method), path.split("[/:]", -1), 0, query, any);
            if (json == null && file == null) {
                send(exchange, 404, "text/plain; charset=utf-8", "no stub data for " + method + " " + path);
                return;
            }
            if (json == null) {
                json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                json = any[0] == null ? json : json.replace("{_}", URLDecoder.decode(any[0], "UTF-8"));
            }
            send(exchange, 200, "application/json; charset=utf-8", json.replace("{root}", root()).replace("{hub}", hubRoot()));
        } finally {
            exchange.close();
        }
    }

    /**
     * The data file for the path's segments (split at "/" and at the ":" that sets off a path, as in
     * root:/name:) from the one at index on, in the folder: each segment
     * by its own name, or else by a folder or file named "_", which stands for any one segment
     * (any user id, any file name), the last such segment kept in any[0]. The last segment is taken
     * with the query first (IsPinned?value=false), for an answer that depends on it. Null when
     * there is none.
     */
    private static File find(File folder, String[] segments, int index, String query, String[] any) {
        boolean last = index == segments.length - 1;
        String[] names = {last && query != null ? segments[index] + "?" + query : segments[index], segments[index], "_"};
        for (String name : names) {
            File file = new File(folder, last ? name + ".json" : name);
            File found = last ? (file.isFile() ? file : null) : (file.isDirectory() ? find(file, segments, index + 1, query, any) : null);
            if (found != null) {
                any[0] = any[0] == null && name.equals("_") ? segments[index] : any[0];
                return found;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** The WebSocket notification hub: records what clients send, broadcasts what tests give it. */
    private static class Hub extends WebSocketServer {
        final List<String> messages = new CopyOnWriteArrayList<String>();
        final CountDownLatch started = new CountDownLatch(1);

        Hub() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket connection, String message) {
            messages.add(message);
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket connection, Exception ex) {
            if (connection == null) {
                // a server error (such as a port taken) before onStart
                ex.printStackTrace();
            }
        }
    }

    /** Runs the server alone: the first argument is the HTTP port (default 8380). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = start(port);
        System.out.println("stub server at " + server.root() + ", hub at " + server.hubRoot()
                + ", data from " + new File(DATA_FOLDER).getAbsolutePath());
        Thread.currentThread().join();
    }
}
