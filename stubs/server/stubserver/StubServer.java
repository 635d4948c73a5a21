// Replacement for the maker's server: a local HTTP stand-in for the app's API hosts, state kept in a data folder.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on 127.0.0.1 only. The app reaches it through the JVM system property slib.server set to
 * url() (see SHttpApi.serverUrl), which keeps each base URL's path:
 * POST /api/PATH       form (or multipart with part "file") -> JSON {code, error, body}
 * GET  /api/groups/web ?page=user_terms|privacy -> the HTML page in DATA/web/
 * GET  /res/avatars/N  an uploaded avatar (the url users/avatar returns, put after SAppInfo.getResUrl)
 * Each request is logged as one line on stdout, and so are the e-mailed verification codes.
 */
public final class StubServer {
    public static final String DEFAULT_APP_SECRET = "app-secret";

    private static final Pattern AVATAR_NAME = Pattern.compile("[A-Za-z0-9_.-]+");
    private static StubServer sRunning;

    private final HttpServer mHttp;
    private final Endpoints mEndpoints;
    private final Gson mGson = new Gson();

    /** An uploaded file part. */
    static final class Upload {
        final String fileName;
        final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private StubServer(int port, Path dataDir, String appSecret) throws IOException {
        mEndpoints = new Endpoints(ServerState.open(dataDir), appSecret);
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    /** The value for -Dslib.server, e.g. http://127.0.0.1:8080/ */
    public String url() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
    }

    /** Args: PORT (0 = a free port) DATA_DIR [APP_SECRET (manifest slightfun.APP_SECRET)]. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: stubserver.StubServer PORT DATA_DIR [APP_SECRET]");
            System.exit(2);
        }
        StubServer server = new StubServer(Integer.parseInt(args[0]), Paths.get(args[1]),
                args.length > 2 ? args[2] : DEFAULT_APP_SECRET);
        System.out.println("stub server listening on " + server.url());
    }

    /** Runs one server in this process on a free port (stopping an earlier one); returns its url(). */
    public static synchronized String start(Path dataDir, String appSecret) throws IOException {
        stop();
        sRunning = new StubServer(0, dataDir, appSecret);
        return sRunning.url();
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mHttp.stop(0);
            sRunning = null;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String result = "";
        try {
            String api = path.startsWith("/api/") ? path.substring(5) : path.substring(1);
            if ("GET".equals(method) && api.equals("groups/web")) {
                String page = parseForm(ex.getRequestURI().getRawQuery()).getOrDefault("page", "");
                Path file = mEndpoints.webPage(page);
                boolean found = file != null && Files.isRegularFile(file);
                result = found ? page : "no page";
                send(ex, found ? 200 : 404, "text/html; charset=utf-8", found ? Files.readAllBytes(file)
                        : "<!DOCTYPE html><html><body><p>No such page.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.startsWith("/res/avatars/")) {
                String name = path.substring("/res/avatars/".length());
                Path file = mEndpoints.avatarDir().resolve(name);
                boolean found = AVATAR_NAME.matcher(name).matches() && !name.startsWith(".") && Files.isRegularFile(file);
                result = found ? "found" : "not found";
                send(ex, found ? 200 : 404, found ? imageType(name) : "text/plain",
                        found ? Files.readAllBytes(file) : new byte[0]);
            } else if ("POST".equals(method)) {
                Map<String, String> form = new LinkedHashMap<>();
                Upload upload = parseBody(ex, form);
                Map<String, Object> reply = new LinkedHashMap<>();
                try {
                    Object body = mEndpoints.call(api, form, upload);
                    reply.put("code", 0);
                    reply.put("error", "");
                    reply.put("body", body);
                } catch (Endpoints.ApiError e) {
                    reply.put("code", e.code);
                    reply.put("error", e.getMessage());
                }
                result = "code " + reply.get("code");
                send(ex, 200, "application/json; charset=utf-8", mGson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else {
                result = "not found";
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException | IOException e) {
            result = "failed: " + e;
            String json = mGson.toJson(Map.of("code", Endpoints.ERR_UNKNOWN_ERROR, "error", String.valueOf(e.getMessage())));
            send(ex, 500, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } finally {
            System.out.println(method + " " + path + " -> " + result);
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }

    private static String imageType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }

    /** Fills form from a url-encoded or multipart body; returns the "file" part, if any. */
    private static Upload parseBody(HttpExchange ex, Map<String, String> form) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            return m.find() ? parseMultipart(body, m.group(1), form) : null;
        }
        form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        return null;
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null) return form;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static Upload parseMultipart(byte[] body, String boundary, Map<String, String> form) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Upload upload = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" after the delimiter closes the body
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int headersEnd = indexOf(body, headEnd, start);
            if (headersEnd < 0) break;
            int end = indexOf(body, next, headersEnd + 4);
            if (end < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
            if (fileName != null) {
                if ("file".equals(name)) upload = new Upload(fileName, content);
            } else if (name != null) {
                form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
        return upload;
    }

    private static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile(";\\s*" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
