/*
 * Exercises MainActivity with its main web view and the child web views it creates for
 * window.open, all on Robolectric's paused main looper, so time advances only through idle. open
 * drives the chrome client's onCreateWindow, route calls the web view client's link decision, and
 * answerSaveChecks feeds answers to the last evaluateJavascript callback of a closing child. The
 * tests cover child stacking and closing, back handling, link routing, the login hand-off with its
 * code verifier, downloads, and the one-time media prompt that schedules camera work. Login state
 * is kept in the "app_login" shared preferences, which the tests read and write directly.
 */
package kr.selranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.WorkManager;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

import kr.selranor.stubs.ShadowWebViewCompat;
import kr.selranor.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can deliver new intents to the same running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView main;

    @Before
    public void start() {
        controller = Start.launch(null);
        activity = controller.get();
        main = activity.getBridge().getWebView();
    }

    /**
     * Moves the main looper's clock forward by millis and runs whatever falls due; the tests rely
     * on this for the 200 ms slide, the 1500 ms save-check rounds and the 4 s prompt delay.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** window.open from the page: the chrome client makes the child and hands it back. */
    private WebView open() {
        // The transport must belong to the opener; the client fills it with the new child and
        // sends the message.
        WebView.WebViewTransport transport = main.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow must return true to accept the popup; idle(300) then lets the activity
        // finish attaching the child.
        assertTrue(shadowOf(main).getWebChromeClient().onCreateWindow(main, false, true, message));
        idle(300);
        return transport.getWebView();
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no headers, enough for the client's routing
        // decision.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * true means the app handled the URL itself (outside app or login); false means the view loads
     * it.
     */
    private static boolean route(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        return client.shouldOverrideUrlLoading(view, request(url));
    }

    /** Slides a closed child out, then answers its save checks until it is gone. */
    private static void answerSaveChecks(WebView child, String... answers) {
        // After 200 ms the closing slide has ended: the child is GONE but still attached.
        idle(200);
        assertEquals(View.GONE, child.getVisibility());
        for (String answer : answers) {
            // Each 1500 ms lets the next save check run; "true" means the page still blocks
            // leaving, "false" lets it go.
            idle(1500);
            shadowOf(child).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
    }

    @Test
    public void childWindowsStackUpToFourAndCloseAfterTheSaveCheck() throws Exception {
        // The first child gets the bridge script too.
        WebView first = open();
        ViewGroup layer = (ViewGroup) first.getParent();
        assertTrue(ShadowWebViewCompat.scriptsFor(first).stream().anyMatch(s -> s.contains("SelranorNative")));
        for (int i = 0; i < 3; i++) open();
        assertEquals(4, layer.getChildCount());
        // Opening a fifth leaves five attached for a moment while the oldest, now GONE, starts its
        // save check.
        WebView fifth = open();
        assertEquals(5, layer.getChildCount());
        // The oldest one stays while its page blocks beforeunload, and goes once it stops.
        answerSaveChecks(first, "true", "true");
        assertSame(layer, first.getParent());
        answerSaveChecks(first, "false");
        assertNull(first.getParent());
        assertEquals(4, layer.getChildCount());

        // window.close() and a page that keeps blocking: removed once 15 s (of the wall clock) have passed.
        shadowOf(main).getWebChromeClient().onCloseWindow(fifth);
        // Real time is tracked because the 15 s limit counts wall-clock time; each round sleeps
        // 500 ms, advances the looper by 1.5 s and blocks again, giving up after 20 s.
        long closed = System.currentTimeMillis();
        answerSaveChecks(fifth, "true");
        while (fifth.getParent() != null && System.currentTimeMillis() - closed < 20000) {
            Thread.sleep(500);
            idle(1500);
            shadowOf(fifth).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        }
        assertNull(fifth.getParent());
        assertTrue(System.currentTimeMillis() - closed >= 15000);
    }

    @Test
    public void backGoesBackInTheTopChildThenClosesItThenFallsThrough() {
        WebView child = open();
        // Two entries give the child history to go back in.
        shadowOf(child).pushEntryToHistory("https://selranor.kr/a");
        shadowOf(child).pushEntryToHistory("https://selranor.kr/b");
        // The first press calls goBack once; the second closes the child, which then waits on its
        // save check; only the third, with no child left, finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(child).getGoBackInvocations());
        activity.getOnBackPressedDispatcher().onBackPressed();
        answerSaveChecks(child, "false");
        assertNull(child.getParent());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void childLinksStayOnSelranorHostsAndGoOutOtherwise() {
        WebView child = open();
        child.loadUrl("https://selranor.kr/");
        // App hosts, including an http subdomain, the third-party login host, about:, blob: and
        // data: all load in the child.
        for (String url : new String[] {"https://selranor.kr/x", "http://drive.selranor.kr/", "https://accounts.kakao.com/",
                "about:blank", "blob:https://selranor.kr/1", "data:text/plain,a"}) {
            assertFalse(url, route(child, url));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A lookalike host that only starts with the app's host, another host and tel: each leave
        // as ACTION_VIEW with the unchanged URL.
        for (String url : new String[] {"https://example.com/", "https://selranor.kr.evil.com/", "tel:123"}) {
            assertTrue(url, route(child, url));
            Intent out = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(url, out.getDataString());
        }
        assertEquals(View.VISIBLE, child.getVisibility());

        // Nothing can open it: the toast, and a child that loaded nothing closes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView empty = open();
        assertTrue(route(empty, "intent://x"));
        assertEquals("열 수 있는 앱이 없어요", ShadowToast.getTextOfLatestToast());
        // The child that loaded nothing is closed after the same save check.
        answerSaveChecks(empty, "false");
        assertNull(empty.getParent());
    }

    /**
     * Reads the browser intent, checks the login address without its query and the provider, and
     * checks that challenge is the unpadded URL-safe base64 of SHA-256 over the stored verifier,
     * the PKCE S256 pairing.
     */
    private Uri googleLoginStarted() throws Exception {
        Intent tab = shadowOf(activity).getNextStartedActivity();
        Uri login = tab.getData();
        assertEquals("https://auth.selranor.kr/app/login", login.buildUpon().clearQuery().build().toString());
        assertEquals("google", login.getQueryParameter("provider"));
        String verifier = activity.getSharedPreferences("app_login", Context.MODE_PRIVATE).getString("verifier", null);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII"));
        assertEquals(Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
            login.getQueryParameter("challenge"));
        return login;
    }

    @Test
    public void googleLoginFromTheMainViewAndAChildIsRedeemedOnce() throws Exception {
        // A return address on the login link is passed on; the child's link has none, so none is
        // sent.
        assertTrue(route(main, "https://auth.selranor.kr/auth/google?return=https://selranor.kr/dash"));
        assertEquals("https://selranor.kr/dash", googleLoginStarted().getQueryParameter("return"));
        assertTrue(route(open(), "https://auth.selranor.kr/auth/google"));
        assertNull(googleLoginStarted().getQueryParameter("return"));
        // Read after the second login, so redemption must use the latest verifier.
        String verifier = activity.getSharedPreferences("app_login", Context.MODE_PRIVATE).getString("verifier", null);

        // The deep link's code and return go to the redeem address with the stored verifier;
        // return is URL-encoded, "/home" as "%2Fhome".
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kr.selranor.app://login?code=c1&return=/home")));
        idle(10);
        assertEquals("https://auth.selranor.kr/app/login/redeem?code=c1&verifier=" + verifier + "&return=%2Fhome",
            shadowOf(main).getLastLoadedUrl());
        // A second code is ignored: the main view still shows the c1 redemption, so a verifier is
        // redeemed once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kr.selranor.app://login?code=c2")));
        idle(10);
        assertTrue(shadowOf(main).getLastLoadedUrl().contains("code=c1"));
    }

    @Test
    public void loginReturnAsTheLaunchIntent() {
        // commit writes synchronously, so the new launch sees verifier and host; with no return in
        // the link, the redeem address has none either.
        activity.getSharedPreferences("app_login", Context.MODE_PRIVATE).edit()
            .putString("verifier", "v1").putString("host", "auth.selranor.kr").commit();
        MainActivity again = Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kr.selranor.app://login?code=c3"))).get();
        idle(10);
        assertEquals("https://auth.selranor.kr/app/login/redeem?code=c3&verifier=v1",
            shadowOf(again.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void downloadsGoToDownloadManagerFromTheMainViewAndAChild() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Each download request must carry this cookie and the calling view's user agent, "UA/0"
        // then "UA/1".
        CookieManager.getInstance().setCookie("https://selranor.kr", "sid=abc");
        WebView[] views = {main, open()};
        for (int i = 0; i < views.length; i++) {
            // The file name comes from the Content-Disposition header and the target is the public
            // Download folder.
            shadowOf(views[i]).getDownloadListener().onDownloadStart("https://selranor.kr/files/plan.pdf", "UA/" + i,
                "attachment; filename=\"plan.pdf\"", "application/pdf", 10);
            assertEquals("plan.pdf 받는 중", ShadowToast.getTextOfLatestToast());
            // One request per view: the count goes 1, then 2.
            assertEquals(i + 1, downloads.getRequestCount());
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(i));
            assertEquals("plan.pdf", request.getTitle().toString());
            assertEquals("application/pdf", request.getMimeType().toString());
            assertTrue(request.getDestination().getPath().endsWith("/Download/plan.pdf"));
            assertTrue(request.getRequestHeaders().toString(), request.getRequestHeaders().toString().contains("Cookie sid=abc"));
            assertTrue(request.getRequestHeaders().toString().contains("User-Agent UA/" + i));
        }
        // A blob: URL is refused with a toast and the count stays at 2.
        shadowOf(main).getDownloadListener().onDownloadStart("blob:https://selranor.kr/1", "UA", null, "text/plain", 1);
        assertEquals("이 파일은 앱에서 받을 수 없어요", ShadowToast.getTextOfLatestToast());
        assertEquals(2, downloads.getRequestCount());
    }

    @Test
    public void mediaPromptOnceThenPermissionsStartTheUpload() throws Exception {
        // The prompt is due between 3.9 s and 4.1 s after launch.
        idle(3900);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(200);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // Accepting asks for both media permissions in this order; no camera work is scheduled
        // before the result.
        String[] media = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        assertEquals(String.join(",", media), String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        WorkManager work = WorkManager.getInstance(activity);
        assertTrue(work.getWorkInfosForUniqueWork("camera-watch").get().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(media);
        // Delivering the granted result enqueues the unique works "camera-watch" and
        // "camera-periodic", one of each.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            media, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, work.getWorkInfosForUniqueWork("camera-watch").get().size());
        assertEquals(1, work.getWorkInfosForUniqueWork("camera-periodic").get().size());

        // Asked once: a later start shows no dialog; with only partial access, the toast instead.
        ShadowAlertDialog.reset();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(media);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        Start.launch(null);
        idle(4100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("모두 허용"));
    }
}
