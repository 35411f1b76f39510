/*
 * Checks a server for a newer build at most once per interval, downloads the package into the app
 * cache and then asks the user whether to install it. check runs its gate checks on the caller's
 * thread, does both fetches through get on a background thread, and posts ask to the main looper
 * only after the file is written. The static lastCheck and busy fields are shared by all calls.
 */
package kr.selranor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 조용한 자동 업데이트 — 서버의 version.json을 주기적으로 확인하고
 * 새 버전이 있으면 selranor.apk를 내려받아 설치 안내를 띄운다.
 */
class Updater {

    private static final String SERVER_URL = "https://updates.example";
    private static final long CURRENT_VERSION_CODE = BuildConfig.VERSION_CODE;
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms between attempts.
     */
    private static final long EVERY_MS = 6 * 60 * 60 * 1000L; // 6시간마다
    private static long lastCheck = 0;
    private static boolean busy = false;

    static void check(final Activity a) {
        long now = System.currentTimeMillis();
        // The first call passes the interval test because lastCheck starts at 0; later calls
        // return while a fetch is still running or before a full interval has elapsed.
        if (SERVER_URL.isEmpty() || busy || now - lastCheck < EVERY_MS) return;
        // Set before any network work, so a failed attempt still waits a full interval.
        lastCheck = now;
        busy = true;
        new Thread(() -> {
            try {
                JSONObject info = new JSONObject(new String(
                        get(SERVER_URL + "/version.json"), "UTF-8"));
                // Only a strictly greater code triggers a download; a missing key throws and is
                // swallowed below.
                if (info.getLong("versionCode") > CURRENT_VERSION_CODE) {
                    File dir = new File(a.getCacheDir(), "updates");
                    dir.mkdirs();
                    File apk = new File(dir, "selranor.apk");
                    // Overwrites any earlier download at the same path.
                    try (FileOutputStream out = new FileOutputStream(apk)) {
                        out.write(get(SERVER_URL + "/selranor.apk"));
                    }
                    String name = info.optString("versionName");
                    // Dialogs must be built on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> ask(a, apk, name));
                }
            } catch (Exception e) {
                // 업데이트 확인 실패는 조용히 넘어간다
            } finally {
                // Runs on success, no-update and failure alike, so later checks are not blocked.
                busy = false;
            }
        }).start();
    }

    private static void ask(Activity a, File apk, String name) {
        // Skips the prompt if the activity is closing by the time the download finishes.
        if (a.isFinishing()) return;
        new AlertDialog.Builder(a)
                .setTitle("새 버전을 받아 두었어요")
                .setMessage("노바프 " + name + "으로 바꿀까요?")
                .setPositiveButton("설치", (d, w) -> {
                    Uri uri = FileProvider.getUriForFile(a,
                            a.getPackageName() + ".fileprovider", apk);
                    // The read-grant flag lets the installer open the content URI.
                    a.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                })
                .setNegativeButton("나중에", null)
                .show();
    }

    /**
     * Buffers the whole response in memory; the read timeout applies to each read, not the total.
     */
    private static byte[] get(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(60000);
        c.setUseCaches(false); // 최신 파일을 확실히 (stale 캐시 방지)
        try (InputStream in = c.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] t = new byte[65536];
            int n;
            while ((n = in.read(t)) > 0) buf.write(t, 0, n);
            return buf.toByteArray();
        } finally {
            // Runs after both streams are closed, even when reading throws.
            c.disconnect();
        }
    }
}
