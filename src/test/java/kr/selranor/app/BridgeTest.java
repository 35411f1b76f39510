/*
 * Drives the native message bridge named SelranorNative through the activity's web view under
 * Robolectric. Each request is a JSON object {id, name, args} posted through ShadowWebViewCompat
 * with a chosen origin and main-frame flag. The reply list fills once the bridge answers, which is
 * why the main looper must be pumped. post sends a request, reply waits for the single answer, and
 * call and fail assert ok or not and unwrap result or message. The web view and the id counter are
 * the only state the helpers share.
 */
package kr.selranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import kr.selranor.stubs.ShadowWebViewCompat;
import kr.selranor.stubs.Start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String APP = "https://app.example";
    /**
     * Editor origin, the only one of the two allowed to create files.
     */
    private static final String EDITOR = "https://doc.app.example";
    private WebView web;
    /**
     * Gives each request its own id; JUnit builds a fresh instance per test, so ids restart at 1
     * in every test.
     */
    private int nextId = 1;

    @Before
    public void start() {
        // Every request in this class goes to the bridge web view of a freshly launched activity.
        web = Start.launch(null).get().getBridge().getWebView();
    }

    private List<String> post(String origin, String name, JSONObject args) throws Exception {
        String request = new JSONObject().put("id", nextId++).put("name", name).put("args", args).toString();
        return ShadowWebViewCompat.post(web, "SelranorNative", request, origin, true);
    }

    /** Runs the main looper until the worker's reply arrives. */
    private static JSONObject reply(List<String> replies) throws Exception {
        // Up to 500 rounds of 10 ms, about 5 s, each running queued main-thread work so the
        // worker's reply can be delivered; stops as soon as anything arrives.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one reply: a duplicate answer to one request fails here as well as a missing
        // one.
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    private JSONObject call(String origin, String name, JSONObject args) throws Exception {
        JSONObject reply = reply(post(origin, name, args));
        // Passes the whole reply as the assertion message so a failed call shows its error.
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("result");
    }

    private String fail(String origin, String name, JSONObject args) throws Exception {
        JSONObject reply = reply(post(origin, name, args));
        assertFalse(reply.getBoolean("ok"));
        return reply.getString("message");
    }

    /**
     * NO_WRAP keeps the encoding free of line breaks; getBytes uses the default charset, which is
     * harmless for the ASCII texts passed here.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    private JSONObject documents() throws Exception {
        // Index 0 is the documents root, as rootsAndListing asserts.
        return call(APP, "local.folder.roots", new JSONObject()).getJSONArray("roots").getJSONObject(0);
    }

    @Test
    public void injectedScriptCarriesTheInfo() {
        // Of all the scripts registered for the view, only the one naming SelranorNative is
        // checked.
        String script = ShadowWebViewCompat.scriptsFor(web).stream()
            .filter(s -> s.contains("SelranorNative")).findFirst().get();
        // The info placeholder must be replaced by JSON with the version and exactly these five
        // method names in this order.
        assertFalse(script.contains("__SELRANOR_INFO__"));
        assertTrue(script.contains("{\"version\":\"0.1.0\",\"methods\":[\"local.folder.roots\",\"local.folder.list\","
            + "\"local.folder.create\",\"local.file.create\",\"download.save\"]}"));
    }

    @Test
    public void rootsAndListing() throws Exception {
        JSONArray roots = call(APP, "local.folder.roots", new JSONObject()).getJSONArray("roots");
        assertEquals("documents", roots.getJSONObject(0).getString("kind"));
        assertEquals("downloads", roots.getJSONObject(1).getString("kind"));
        String rootId = roots.getJSONObject(0).getString("id");
        JSONObject made = call(APP, "local.folder.create", new JSONObject().put("id", rootId).put("name", " Plans "))
            .getJSONObject("folder");
        // The documents root is a folder inside the public Documents directory; the test takes its
        // first entry.
        File plans = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            .listFiles()[0], "Plans");
        assertTrue(plans.isDirectory());
        new File(plans, "Inner").mkdir();
        new File(plans, ".hidden").mkdir();
        Files.write(new File(plans, "a.docx").toPath(), new byte[3]);
        Files.write(new File(plans, "b.txt").toPath(), new byte[1]);

        // ext "DOCX" still matches "a.docx", so the filter ignores case; ".hidden" is left out of
        // the folders, leaving only "Inner".
        JSONObject list = call(APP, "local.folder.list", new JSONObject().put("id", made.getString("id")).put("ext", "DOCX"));
        assertEquals(1, list.getJSONArray("folders").length());
        assertEquals("Inner", list.getJSONArray("folders").getJSONObject(0).getString("name"));
        assertEquals(1, list.getJSONArray("files").length());
        assertEquals("a.docx", list.getJSONArray("files").getJSONObject(0).getString("name"));
        assertEquals(3, list.getJSONArray("files").getJSONObject(0).getLong("size"));
        JSONArray trail = list.getJSONArray("trail");
        // Trail runs from the root down to the listed folder: root, then "Plans", two entries.
        assertEquals(2, trail.length());
        assertEquals(rootId, trail.getJSONObject(0).getString("id"));
        assertEquals("Plans", trail.getJSONObject(1).getString("name"));
        assertTrue(list.getJSONArray("folders").getJSONObject(0).has("hasChildren"));

        // An unknown folder id is a failed reply, not an ok reply with an error field.
        assertEquals("INVALID_PARAMS", fail(APP, "local.folder.list", new JSONObject().put("id", "unknown")));
    }

    @Test
    public void folderCreateRefusesBadAndExistingNames() throws Exception {
        String rootId = documents().getString("id");
        // Empty, leading-dot, slash and colon names are each refused as invalid parameters.
        for (String bad : new String[] {"", ".secret", "a/b", "a:b"}) {
            assertEquals(bad, "INVALID_PARAMS", fail(APP, "local.folder.create", new JSONObject().put("id", rootId).put("name", bad)));
        }
        call(APP, "local.folder.create", new JSONObject().put("id", rootId).put("name", "Same"));
        // A duplicate name is not a failure: the reply is ok and carries error "exists" in its
        // result.
        assertEquals("exists", call(APP, "local.folder.create", new JSONObject().put("id", rootId).put("name", "Same"))
            .getString("error"));
    }

    @Test
    public void fileCreateIsForEditorsWithTheirExtensionsAndAsksBeforeOverwriting() throws Exception {
        String rootId = documents().getString("id");
        JSONObject args = new JSONObject().put("folderId", rootId).put("name", "Report.DOCX").put("data", b64("one"));
        // The same arguments fail from the app origin; the copy made through toString lets "name"
        // change without touching args.
        assertEquals("FORBIDDEN", fail(APP, "local.file.create", args));
        assertEquals("INVALID_PARAMS", fail(EDITOR, "local.file.create",
            new JSONObject(args.toString()).put("name", "run.exe")));
        assertEquals(3, call(EDITOR, "local.file.create", args).getLong("size"));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            .listFiles()[0], "Report.DOCX");

        args.put("data", b64("second"));
        // Cancel leaves "one" in place; accept replaces it with "second", 6 bytes.
        assertEquals("canceled", overwrite(args, DialogInterface.BUTTON_NEGATIVE).getString("error"));
        assertEquals("one", new String(Files.readAllBytes(file.toPath())));
        assertEquals(6, overwrite(args, DialogInterface.BUTTON_POSITIVE).getLong("size"));
        assertEquals("second", new String(Files.readAllBytes(file.toPath())));
    }

    /**
     * The confirmation dialog opens only after the worker finds the file exists, so the loop polls
     * for a showing dialog for up to about 5 s. If none appears, dialog stays null and the click
     * throws. reset clears the latest dialog so the next call waits for its own.
     */
    private JSONObject overwrite(JSONObject args, int button) throws Exception {
        List<String> replies = post(EDITOR, "local.file.create", args);
        AlertDialog dialog = null;
        for (int i = 0; i < 500 && (dialog == null || !dialog.isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(10);
        }
        dialog.getButton(button).performClick();
        JSONObject reply = reply(replies);
        ShadowAlertDialog.reset();
        return reply.getJSONObject("result");
    }

    @Test
    public void downloadSaveKeepsBothFiles() throws Exception {
        JSONObject args = new JSONObject().put("name", "report.pdf").put("data", b64("pdf"));
        // The first save keeps the name; the second save with the same name gets " (2)" before the
        // extension, and both files stay.
        assertEquals("report.pdf", call(APP, "download.save", args).getString("name"));
        assertEquals("report (2).pdf", call(APP, "download.save", args).getString("name"));
        // Saved files land in the public Downloads directory.
        File second = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report (2).pdf");
        assertEquals("pdf", new String(Files.readAllBytes(second.toPath())));
    }

    @Test
    public void unknownMalformedAndSubframeRequests() throws Exception {
        // An unknown method name gets a failure reply with NOT_SUPPORTED.
        assertEquals("NOT_SUPPORTED", fail(APP, "local.delete", new JSONObject()));
        // Bad JSON gets no reply at all.
        List<String> malformed = ShadowWebViewCompat.post(web, "SelranorNative", "{not json", APP, true);
        // Same request posted with main frame false; it must stay unanswered.
        List<String> subframe = ShadowWebViewCompat.post(web, "SelranorNative",
            "{\"id\":1,\"name\":\"local.folder.roots\"}", APP, false);
        // Waiting for a valid request's reply gives the two earlier posts time to be answered
        // before their lists are checked as empty.
        reply(post(APP, "local.folder.roots", new JSONObject()));
        assertTrue(malformed.isEmpty());
        assertTrue(subframe.isEmpty());
    }
}
