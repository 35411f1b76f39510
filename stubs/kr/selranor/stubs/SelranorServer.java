// Stand-in for the Selranor web server and the update server, which this machine lacks: the three
// endpoints that CameraUpload uses (/dash/my-profile, /dash/upload-chunk, /dash/write), written from
// what it sends and reads, and the update files (version.json, selranor.apk) served from a folder.
// It listens on loopback; LocalNetwork sends the app's https requests here.
package kr.selranor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelranorServer {
    private final HttpServer http;
    private final File files;
    private final Set<String> logins = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    /** Whole uploads that no write has filed yet, by file id. */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    /** Every request's method and path, in order; iterate it only while holding its lock. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private record Pending(String name, byte[] bytes) {}

    public SelranorServer(File files) throws IOException {
        this.files = files;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public File files() {
        return files;
    }

    /** A login session: a request that carries this cookie (name=value) is logged in. */
    public void login(String cookie) {
        logins.add(cookie);
    }

    /** The bytes of a file that /dash/write filed, by folder and name; null when there is none. */
    public byte[] stored(String folder, String name) {
        return stored.get(folder + "/" + name);
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> cookies = new HashMap<>();
        for (String part : String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        boolean loggedIn = cookies.entrySet().stream().anyMatch(c -> logins.contains(c.getKey() + "=" + c.getValue()));
        try {
            if (path.equals("/dash/my-profile")) {
                exchange.getResponseHeaders().add("Location", "/login");
                send(exchange, loggedIn ? 200 : 302, "text/html", new byte[0]);
            } else if (path.equals("/dash/upload-chunk") || path.equals("/dash/write")) {
                Map<String, byte[]> form = path.endsWith("chunk")
                    ? multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body) : urlencoded(body);
                String csrf = cookies.get("csrf_token");
                if (!loggedIn) throw new IllegalStateException("login");
                if (csrf == null || !csrf.equals(text(form, "csrf_token"))) throw new IllegalStateException("csrf");
                JSONObject reply = path.endsWith("chunk") ? chunk(form) : write(form);
                send(exchange, 200, "application/json", reply.put("ok", true).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(files, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            }
        } catch (Exception error) {
            String reply = "{\"ok\":false,\"message\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}";
            send(exchange, 400, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject chunk(Map<String, byte[]> form) throws Exception {
        int index = Integer.parseInt(text(form, "chunk_index"));
        int total = Integer.parseInt(text(form, "total_chunks"));
        String id = text(form, "upload_id");
        if (id == null) {
            if (index != 0) throw new IllegalStateException("upload_id");
            id = UUID.randomUUID().toString();
            uploads.put(id, new ConcurrentHashMap<>());
        }
        Map<Integer, byte[]> chunks = uploads.get(id);
        if (chunks == null || form.get("chunk") == null) throw new IllegalStateException("upload");
        chunks.put(index, form.get("chunk"));
        JSONObject reply = new JSONObject().put("upload_id", id);
        if (chunks.size() < total) return reply;
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (int i = 0; i < total; i++) whole.writeBytes(chunks.get(i));
        uploads.remove(id);
        String fileId = UUID.randomUUID().toString();
        pending.put(fileId, new Pending(text(form, "name"), whole.toByteArray()));
        return reply.put("file_id", fileId).put("name", text(form, "name")).put("size", whole.size()).put("done", true);
    }

    private JSONObject write(Map<String, byte[]> form) throws Exception {
        String folder = text(form, "folder_name");
        if (folder == null || folder.isEmpty()) throw new IllegalStateException("folder_name");
        JSONArray list = new JSONArray(text(form, "attachments_json"));
        for (int i = 0; i < list.length(); i++) {
            String fileId = list.getJSONObject(i).getString("file_id");
            Pending file = pending.remove(fileId);
            if (file == null) throw new IllegalStateException("attachment");
            stored.put(folder + "/" + file.name(), file.bytes());
        }
        return new JSONObject().put("kind", text(form, "kind"));
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> urlencoded(byte[] body) {
        Map<String, byte[]> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Splits a multipart/form-data body into its named parts. */
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> form = new HashMap<>();
        // The body opens with the delimiter less its leading CRLF.
        int start = indexOf(body, delimiter, 0, 2) + delimiter.length - 2;
        while (start >= 0 && start + 2 <= body.length && body[start] == '\r') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start, 0);
            int end = indexOf(body, delimiter, headersEnd + 4, 0);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int name = headers.indexOf("name=\"") + 6;
            byte[] value = new byte[end - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, value, 0, value.length);
            form.put(headers.substring(name, headers.indexOf('"', name)), value);
            start = end + delimiter.length;
        }
        return form;
    }

    /** Where needle stands in haystack from from on, its first skip bytes left out; -1 if nowhere. */
    private static int indexOf(byte[] haystack, byte[] needle, int from, int skip) {
        outer:
        for (int i = from; i + needle.length - skip <= haystack.length; i++) {
            for (int j = skip; j < needle.length; j++) {
                if (haystack[i + j - skip] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
