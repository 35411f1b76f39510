/*
 * Exposes a fixed set of folder and file operations to pages in the WebView, and injects a startup
 * script that tells pages which operations exist. attach registers a web message listener and a
 * document-start script for the same origin rules. Each main-frame request is parsed in handle,
 * run one at a time on a background worker through run, and answered with a JSON reply posted back
 * on the main thread. Pages never send folder paths: idOf hands out random ids kept in the shared
 * ids map, and dirOf turns them back into folders, rejecting any folder outside the two root
 * directories. Written files are passed to the media scanner.
 */
package kr.selranor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native side of the page bridge. Pages from ORIGINS post JSON requests to the "SelranorNative"
 * listener, and each request gets one JSON reply that carries the same id.
 */
public class SelranorBridge {

    /**
     * Sent to the page inside the injected script's info object; run's switch is what actually
     * dispatches, so a name added here without a matching case still fails with NOT_SUPPORTED.
     */
    static final String[] METHODS = {
        "local.folder.roots", "local.folder.list", "local.folder.create",
        "local.file.create", "download.save"
    };
    /**
     * Thrown for expected failures; its message becomes the reply's message code, while any other
     * exception is reported as the generic FAILED.
     */
    static class Fail extends Exception {
        Fail(String c) { super(c); }
    }

    /**
     * Lower-case suffixes createFile accepts; it lowercases the text after the last dot, so
     * "Report.DOCX" passes and a name with no dot fails with an empty suffix.
     */
    private static final Set<String> EDITOR_EXTS =
        new HashSet<>(Arrays.asList("docx", "hwpx", "xlsx", "csv", "pptx", "txt", "md"));
    /**
     * The same rules gate both the listener and the injected script, so only matching pages get
     * the script and can post requests.
     */
    private static final Set<String> ORIGINS =
        new HashSet<>(Arrays.asList("https://app.example", "https://*.app.example", "https://*.dev.app.example"));

    /**
     * 300 × 1024 × 1024 = 314,572,800 bytes, the decoded-size limit checked by createFile.
     */
    private static final long MAX_BYTES = 300L * 1024L * 1024L;

    /**
     * Cached after the first successful read; a read failure returns "" without caching, so a
     * later attach tries again.
     */
    private static String script;

    /**
     * A single worker runs requests one at a time in arrival order; this also means a pending
     * confirm dialog holds up every later request.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Maps random ids to folders; entries are only ever added, so a folder keeps the same id for
     * the life of the process.
     */
    private static final Map<String, File> ids = Collections.synchronizedMap(new HashMap<>());

    static void attach(Activity activity, WebView webView) {
        // Both features are required; on a WebView lacking either, attach returns without
        // registering anything and pages see no bridge.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        WebViewCompat.addWebMessageListener(
            webView, "SelranorNative", ORIGINS,
            (view, message, sourceOrigin, isMainFrame, reply) -> {
                // Messages from subframes are dropped without any reply.
                if (!isMainFrame) return;
                handle(activity, message, sourceOrigin, reply);
            });
        // Injected before the page's own scripts on each matching document load.
        WebViewCompat.addDocumentStartJavaScript(webView, script(activity), ORIGINS);
    }

    private static String script(Activity activity) {
        if (script != null) return script;
        StringBuilder sb = new StringBuilder();
        // Reads the raw resource line by line, adding back a '\n' after each line.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getResources().openRawResource(R.raw.selranor_bridge)))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line).append('\n');
        } catch (IOException e) {
            return "";
        }
        // The version and method list replace the __SELRANOR_INFO__ placeholder in the raw script as
        // a JSON literal.
        JSONObject info = new JSONObject();
        // Neither put can fail with these constant values, so the exception is ignored.
        try {
            info.put("version", "0.1.0");
            info.put("methods", new JSONArray(Arrays.asList(METHODS)));
        } catch (JSONException ignored) { }
        // Every occurrence of the placeholder becomes a JSON object such as
        // {"version":"0.1.0","methods":[...]}.
        script = sb.toString().replace("__SELRANOR_INFO__", info.toString());
        return script;
    }

    private static void handle(
        Activity activity, WebMessageCompat message, Uri sourceOrigin,
        final JavaScriptReplyProxy reply
    ) {
        final int id;
        final String name;
        final JSONObject args;
        // A request must be a JSON object with an integer id and a string name, and args defaults
        // to an empty object; a malformed request gets no reply at all, because there is no id to
        // answer to.
        try {
            JSONObject request = new JSONObject(message.getData());
            id = request.getInt("id");
            name = request.getString("name");
            JSONObject parsed = request.optJSONObject("args");
            args = parsed != null ? parsed : new JSONObject();
        } catch (JSONException | NullPointerException e) {
            return;
        }
        // File I/O and the confirm wait run off the main thread so the UI stays responsive.
        io.execute(() -> {
            JSONObject response = new JSONObject();
            try {
                Object result = run(activity, name, args, sourceOrigin);
                response.put("ok", true);
                response.put("result", result);
            } catch (Fail fail) {
                put(response, "ok", false);
                put(response, "message", fail.getMessage());
            } catch (Exception e) {
                put(response, "ok", false);
                put(response, "message", "FAILED");
            }
            // The id is added on every path so the page can match this reply to its request.
            put(response, "id", id);
            // The reply is sent from the main thread, where the reply proxy is used.
            main.post(() -> reply.postMessage(response.toString()));
        });
    }

    private static Object run(
        Activity activity, String name, JSONObject args, Uri origin
    ) throws Exception {
        // Missing args fields arrive as "" from optString, which dirOf rejects as an unknown id
        // and badName rejects as an empty name.
        switch (name) {
            case "local.folder.roots":
                return roots();
            case "local.folder.list":
                return list(args.optString("id"), args.optString("ext", ""));
            case "local.folder.create":
                return createFolder(args.optString("id"), args.optString("name"));
            case "local.file.create":
                // Only editor hosts may create files; other allowed origins get FORBIDDEN.
                if (!isEditor(origin)) throw new Fail("FORBIDDEN");
                return createFile(
                    activity, args.optString("folderId"),
                    args.optString("name"), args.optString("data"));
            case "download.save":
                return saveDownload(activity, args.optString("name"),
                    args.optString("data"));
            default:
                throw new Fail("NOT_SUPPORTED");
        }
    }

    /**
     * Creates the documents folder on demand each time it is resolved; a failed mkdirs is not
     * reported here, and later isDirectory checks see it as missing.
     */
    private static File selranorDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOCUMENTS), "\uBB38\uC11C\uD568");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private static File downloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private static List<File> rootDirs() {
        // This order sets the order of roots in the roots reply and the order inRoots checks them.
        return Arrays.asList(selranorDir(), downloadDir());
    }

    /**
     * Compares by File path, so a nested folder that merely shares a root's name is still
     * "folder".
     */
    private static String kindOf(File dir) {
        if (dir.equals(selranorDir())) return "documents";
        if (dir.equals(downloadDir())) return "downloads";
        return "folder";
    }

    private static String nameOf(File dir) {
        if (dir.equals(selranorDir())) return "\uBB38\uC11C\uD568";
        if (dir.equals(downloadDir())) return "\uB2E4\uC6B4\uB85C\uB4DC";
        return dir.getName();
    }

    /**
     * The linear search and the insert run under one lock, so two concurrent calls cannot mint two
     * ids for the same folder; File equality is by path string, so two spellings of one path get
     * separate ids.
     */
    private static String idOf(File dir) {
        synchronized (ids) {
            for (Map.Entry<String, File> entry : ids.entrySet()) {
                if (entry.getValue().equals(dir)) return entry.getKey();
            }
            String id = UUID.randomUUID().toString();
            ids.put(id, dir);
            return id;
        }
    }

    /**
     * An unknown id and a folder outside the roots both fail as INVALID_PARAMS; containment is
     * checked again on every lookup.
     */
    private static File dirOf(String id) throws Fail {
        File dir = ids.get(id);
        if (dir == null) throw new Fail("INVALID_PARAMS");
        if (!inRoots(dir)) throw new Fail("INVALID_PARAMS");
        return dir;
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the separator suffix keeps a sibling such
     * as "Download2" from matching the root "Download"; an IOException counts as outside.
     */
    private static boolean inRoots(File dir) {
        try {
            String path = dir.getCanonicalPath();
            for (File root : rootDirs()) {
                String base = root.getCanonicalPath();
                if (path.equals(base) || path.startsWith(base + File.separator)) return true;
            }
        } catch (IOException ignored) { }
        return false;
    }

    private static JSONObject folderJson(File dir) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("id", idOf(dir));
        entry.put("name", nameOf(dir));
        entry.put("kind", kindOf(dir));
        entry.put("synced", false);
        return entry;
    }

    /**
     * The root list is fixed at the two directories, hence canAdd is false.
     */
    private static JSONObject roots() throws JSONException {
        JSONArray roots = new JSONArray();
        for (File dir : rootDirs()) roots.put(folderJson(dir));
        JSONObject result = new JSONObject();
        result.put("roots", roots);
        result.put("canAdd", false);
        return result;
    }

    private static JSONObject list(String id, String ext) throws Exception {
        File dir = dirOf(id);
        // A folder that vanished or cannot be read is reported as an ok result carrying an error
        // field, not as a Fail.
        if (!dir.isDirectory()) return new JSONObject().put("error", "gone");
        File[] children = dir.listFiles();
        if (children == null) return new JSONObject().put("error", "denied");
        List<File> items = new ArrayList<>(Arrays.asList(children));
        // Case-insensitive name order applies to both folders and files.
        items.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        JSONArray folders = new JSONArray();
        JSONArray files = new JSONArray();
        // With an empty ext only folders are listed; ext "DOCX" matches "a.docx" because both
        // sides are lowercased and a dot must precede the suffix.
        String suffix = ext.toLowerCase(Locale.ROOT);
        for (File item : items) {
            // Hidden entries are skipped.
            if (item.getName().startsWith(".")) continue;
            if (item.isDirectory()) {
                JSONObject folder = folderJson(item);
                // hasChildren counts only subfolders; an unreadable folder yields null and reports
                // false.
                File[] inner = item.listFiles(File::isDirectory);
                folder.put("hasChildren", inner != null && inner.length > 0);
                folders.put(folder);
            } else if (!suffix.isEmpty()
                && item.getName().toLowerCase(Locale.ROOT).endsWith("." + suffix)) {
                files.put(new JSONObject()
                    .put("name", item.getName())
                    .put("size", item.length())
                    .put("mtime", item.lastModified()));
            }
        }
        // Breadcrumb from the enclosing root down to this folder
        JSONArray trail = new JSONArray();
        // Walks up through parents, prepending each, and stops at the first ancestor equal to a
        // root, so root/A/B gives a trail of root, A, B; each node also gets an id through
        // folderJson.
        List<File> chain = new ArrayList<>();
        for (File walk = dir; walk != null; walk = walk.getParentFile()) {
            chain.add(0, walk);
            if (rootDirs().contains(walk)) break;
        }
        for (File node : chain) trail.put(folderJson(node));
        JSONObject result = new JSONObject();
        result.put("folder", folderJson(dir));
        result.put("trail", trail);
        result.put("folders", folders);
        result.put("files", files);
        result.put("truncated", false);
        result.put("readonly", false);
        return result;
    }

    /**
     * Rejects null, blank, names over 120 characters, a leading dot (which also covers "." and
     * ".."), path separators, the characters : * ? " < > | and control characters 0x00 to 0x1f.
     */
    private static boolean badName(String value) {
        return value == null || value.trim().isEmpty() || value.length() > 120
            || value.equals(".") || value.equals("..") || value.startsWith(".")
            || value.matches(".*[\\\\/:*?\"<>|\\x00-\\x1f].*");
    }

    private static JSONObject createFolder(String parentId, String rawName) throws Exception {
        File parent = dirOf(parentId);
        if (badName(rawName)) throw new Fail("INVALID_PARAMS");
        // The name is trimmed, so " New " creates "New".
        File dir = new File(parent, rawName.trim());
        if (dir.exists()) return new JSONObject().put("error", "exists");
        // An existing entry or a failed mkdir is returned as an error field rather than a Fail.
        if (!dir.mkdir()) return new JSONObject().put("error", "denied");
        return new JSONObject().put("folder", folderJson(dir));
    }

    /**
     * Only the host prefix is checked here; the listener has already limited origins to ORIGINS.
     */
    private static boolean isEditor(Uri origin) {
        String host = origin == null ? null : origin.getHost();
        if (host == null) return false;
        return host.startsWith("doc.") || host.startsWith("sheet.")
            || host.startsWith("slide.") || host.startsWith("note.");
    }

    private static JSONObject createFile(
        Activity activity, String folderId, String rawName, String data
    ) throws Exception {
        File dir = dirOf(folderId);
        if (badName(rawName)) throw new Fail("INVALID_PARAMS");
        // The last dot decides the suffix, so "notes.tar.md" gives "md".
        int dot = rawName.lastIndexOf('.');
        String suffix = dot < 0 ? "" : rawName.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!EDITOR_EXTS.contains(suffix)) throw new Fail("INVALID_PARAMS");
        // Malformed Base64 throws IllegalArgumentException, which handle reports as FAILED; the
        // size check runs only after the whole payload is decoded.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        if (bytes.length > MAX_BYTES) throw new Fail("INVALID_PARAMS");
        if (!dir.isDirectory()) return new JSONObject().put("error", "gone");
        // The untrimmed name is used here, unlike createFolder; badName has already rejected
        // separators.
        File target = new File(dir, rawName);
        // An existing file is overwritten only after the user accepts the dialog; until it is
        // dismissed the worker, and every queued request, waits.
        if (target.exists()) {
            boolean replace = confirm(activity, "\uAC19\uC740 \uC774\uB984 \uD30C\uC77C\uC774 \uC788\uC5B4\uC694",
                "\"" + rawName + "\" \uD30C\uC77C\uC744 \uBC14\uAFC0\uAE4C\uC694?", "\uBC14\uAFB8\uAE30");
            if (!replace) return new JSONObject().put("error", "canceled");
        }
        // FileOutputStream truncates any existing file before writing.
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
        } catch (IOException e) {
            return new JSONObject().put("error", "denied");
        }
        // Null callbacks mean the scan is not awaited.
        MediaScannerConnection.scanFile(activity,
            new String[] { target.getAbsolutePath() }, null, null);
        return new JSONObject()
            .put("name", target.getName())
            .put("size", target.length())
            .put("mtime", target.lastModified())
            .put("synced", false);
    }

    private static JSONObject saveDownload(
        Activity activity, String rawName, String data
    ) throws Exception {
        // An invalid name falls back to "download" instead of failing; there is no extension or
        // size rule here.
        String name = badName(rawName) ? "download" : rawName.trim();
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        File directory = downloadDir();
        directory.mkdirs();
        File target = new File(directory, name);
        int dot = name.lastIndexOf('.');
        // Existing "a.pdf" leads to "a (2).pdf", then "a (3).pdf", until a free name is found; a
        // name without a dot gets the number at the end.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String suffix = dot > 0 ? name.substring(dot) : "";
        int index = 2;
        while (target.exists()) {
            target = new File(directory, stem + " (" + index + ")" + suffix);
            index++;
        }
        // An IOException here propagates to handle and is reported as FAILED, unlike createFile's
        // "denied" result.
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
        }
        MediaScannerConnection.scanFile(activity,
            new String[] { target.getAbsolutePath() }, null, null);
        // A final copy is needed for the lambda because target is reassigned in the loop.
        String saved = target.getName();
        main.post(() -> Toast.makeText(activity,
            "\uB2E4\uC6B4\uB85C\uB4DC\uC5D0 \uC800\uC7A5\uD588\uC5B4\uC694 \u00B7 " + saved, Toast.LENGTH_LONG).show());
        return new JSONObject().put("name", saved).put("size", target.length());
    }

    // Shows the dialog on the main thread and blocks the calling worker thread until it is dismissed
    private static boolean confirm(
        Activity activity, String title, String message, String positive
    ) throws InterruptedException {
        // The done flag covers a dismissal that happens before wait is reached: the loop sees true
        // and never waits; it must not be called on the main thread, which would wait forever for
        // its own dialog.
        Object lock = new Object();
        AtomicBoolean answer = new AtomicBoolean(false);
        AtomicBoolean done = new AtomicBoolean(false);
        // The dismiss listener runs after either button or a cancel, so done is always set; answer
        // turns true only for the positive button.
        main.post(() -> new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive, (dialog, which) -> answer.set(true))
            .setNegativeButton("\uCDE8\uC18C", null)
            .setOnDismissListener(dialog -> {
                synchronized (lock) {
                    done.set(true);
                    lock.notifyAll();
                }
            })
            .show());
        synchronized (lock) {
            while (!done.get()) lock.wait();
        }
        return answer.get();
    }

    /**
     * Used where a JSONException cannot be thrown further, such as inside the worker's catch
     * blocks.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) { }
    }

}
