package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's API server, for tests and the start command. It listens on
 * 127.0.0.1:18765 and answers in the app's wire format: a POST of form fields (or, for uploads, a
 * body with the fields in the query) to /api/ plus the operation path, answered with JSON
 * {"status":0,"msg":"...","data":...}; a non-zero status is an error with a user-readable
 * message. Stored files are served under /files/ (with Content-Length and Range), and every page
 * key gets a plain HTML page under /page/. Data lives in memory (StubStore, seeded from
 * seed.json). Every request is recorded for tests (requests(), lastForm()).
 */
public final class ApiStub {
    public static final int PORT = 18765;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

    /** One operation of the API: the request's fields and body in, the reply's data out. */
    public interface Operation {
        Object handle(Map<String, String> form, byte[] body) throws ApiError;
    }

    /** An error reply: a non-zero status with its message. */
    public static final class ApiError extends Exception {
        public final int status;

        public ApiError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private static final Map<String, Operation> operations = new HashMap<String, Operation>();
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, Map<String, String>> lastForms =
            Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    private static HttpServer server;
    private static StubStore store;

    /**
     * Where the server that holds the port is kept for the whole JVM: each Robolectric sandbox (one
     * for each graphics mode) loads this class anew, and the sandbox whose test starts takes the
     * port over, keeping its own data.
     */
    private static final String RUNNING = "apistub.server";

    /** Starts the server once for this sandbox; later calls do nothing while it holds the port. */
    public static synchronized void start() {
        Object running = System.getProperties().get(RUNNING);
        if (server != null && running == server) {
            return;
        }
        try {
            if (running != null) {
                ((HttpServer) running).stop(0);
            }
            if (store == null) {
                store = StubStore.load();
                registerOperations();
            }
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/api/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    handleApi(exchange);
                }
            });
            http.createContext("/files/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    handleFile(exchange);
                }
            });
            http.createContext("/page/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    handlePage(exchange);
                }
            });
            http.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "api-stub");
                thread.setDaemon(true);
                return thread;
            }));
            // Started from a daemon thread, so the server's dispatcher thread is a daemon too and
            // does not keep the JVM alive.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = http;
            System.getProperties().put(RUNNING, http);
        } catch (Exception e) {
            throw new IllegalStateException("api stub failed to start", e);
        }
    }

    public static StubStore store() {
        return store;
    }

    /** Every request so far, oldest first: "METHOD /path?query" plus the sorted form fields. */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** The form fields of the last call of operation (e.g. "app/upgrade"), or null. */
    public static Map<String, String> lastForm(String operation) {
        return lastForms.get(operation);
    }

    private static void registerOperations() {
        operations.put("game/platform", ApiStub::gamePlatform);
        operations.put("app/upgrade", ApiStub::upgrade);
        operations.put("app/splash", ApiStub::splash);
        operations.put("file/uploadImage", ApiStub::uploadImage);
        operations.put("user/register", (form, body) -> store.register(form.get("accountName"),
                form.get("password"), form.get("nickName")));
        operations.put("user/login", (form, body) -> store.login(form.get("accountName"), form.get("password")));
        operations.put("user/logout", (form, body) -> {
            store.logout(form);
            return null;
        });
        SettingsOps.register(operations);
        AccountOps.register(operations);
        VideoOps.register(operations);
        DetailOps.register(operations);
        ForumOps.register(operations);
        NoticeOps.register(operations);
    }

    // ------------------------------------------------------------------ operations

    /** The game's platform info for the gameId sent; fillBasic and typeVisible pick the parts. */
    private static Object gamePlatform(Map<String, String> form, byte[] body) throws ApiError {
        JSONObject game = store.game;
        int gameId = intParam(form, "gameId");
        if (gameId != game.optInt("id")) {
            throw new ApiError(4000004, "No game with id " + gameId);
        }
        JSONObject data = new JSONObject();
        put(data, "id", gameId);
        put(data, "pkgNameList", game.optJSONArray("pkgNameList"));
        if ("1".equals(form.get("fillBasic"))) {
            String apk = game.optString("apk");
            byte[] apkBytes = store.file(apk);
            put(data, "appName", game.optString("appName"));
            put(data, "appCate", game.optString("appCate"));
            put(data, "versionName", game.optString("versionName"));
            put(data, "fileSize", apkBytes == null ? 0 : apkBytes.length);
            put(data, "downUrl", StubStore.fileUrl(apk));
            put(data, "iconUrl", StubStore.fileUrl(game.optString("icon")));
        }
        if ("1".equals(form.get("typeVisible"))) {
            put(data, "typeMap", game.optJSONObject("typeMap"));
        }
        return data;
    }

    /**
     * Whether a newer app than the client's versionCode exists; forced when the client is below
     * forceBelowVersionCode.
     */
    private static Object upgrade(Map<String, String> form, byte[] body) throws ApiError {
        JSONObject app = store.app;
        int clientCode = intParam(form, "versionCode");
        int latest = app.optInt("versionCode");
        boolean existNew = clientCode < latest;
        JSONObject data = new JSONObject();
        put(data, "existNew", existNew ? 1 : 0);
        put(data, "isForce", existNew && clientCode < app.optInt("forceBelowVersionCode") ? 1 : 0);
        put(data, "newVn", app.optString("versionName"));
        put(data, "downUrl", StubStore.fileUrl(app.optString("apk")));
        return data;
    }

    /** The splash, when its version is newer than the client's localVersion. */
    private static Object splash(Map<String, String> form, byte[] body) throws ApiError {
        JSONObject splash = store.splash;
        int localVersion = intParam(form, "localVersion");
        int version = splash.optInt("version");
        JSONObject data = new JSONObject();
        put(data, "existNew", version > localVersion ? 1 : 0);
        put(data, "version", version);
        if (version > localVersion) {
            put(data, "imageUrl", StubStore.fileUrl(splash.optString("image")));
            put(data, "effectTime", splash.optLong("effectTime"));
            put(data, "invalidTime", splash.optLong("invalidTime"));
        }
        return data;
    }

    /** Stores the body as an image file and answers its fileId. */
    private static Object uploadImage(Map<String, String> form, byte[] body) throws ApiError {
        String fileName = form.get("fileName");
        if (fileName == null || fileName.isEmpty()) {
            throw new ApiError(4000002, "The file name is missing");
        }
        if (body.length == 0) {
            throw new ApiError(4000003, "The image is empty");
        }
        JSONObject data = new JSONObject();
        put(data, "fileId", store.storeUpload(fileName, body));
        return data;
    }

    // ------------------------------------------------------------------ HTTP

    private static void handleApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String operation = path.substring("/api/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> form = new TreeMap<String, String>(parseQuery(exchange.getRequestURI().getRawQuery()));
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            body = new byte[0];
        }
        record(exchange, " " + form);
        lastForms.put(operation, form);

        Operation handler = operations.get(operation);
        if (handler == null) {
            send(exchange, 404, "text/plain", ("no operation " + operation).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            Object data = handler.handle(form, body);
            put(reply, "status", 0);
            put(reply, "msg", "ok");
            put(reply, "data", data);
        } catch (ApiError e) {
            put(reply, "status", e.status);
            put(reply, "msg", e.getMessage());
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a stored file, or its part from the offset a "bytes=from-" Range asks for. */
    private static void handleFile(HttpExchange exchange) throws IOException {
        record(exchange, "");
        byte[] content = store.file(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (content == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(exchange, 200, "application/octet-stream", content);
            return;
        }
        int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
        if (from >= content.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range",
                "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
        send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(content, from, content.length));
    }

    /** A plain HTML page naming the page key. */
    private static void handlePage(HttpExchange exchange) throws IOException {
        record(exchange, "");
        String key = exchange.getRequestURI().getPath().substring("/page/".length());
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + key
                + "</title></head><body><h1>" + key + "</h1></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void record(HttpExchange exchange, String detail) {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + detail);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }

    // ------------------------------------------------------------------ helpers

    private static int intParam(Map<String, String> form, String name) throws ApiError {
        try {
            return Integer.parseInt(form.get(name));
        } catch (NumberFormatException e) {
            throw new ApiError(4000001, "Parameter " + name + " is missing or not a number");
        }
    }

    /** JSONObject.put without the checked exception. */
    static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
