/*
 * Runs the camera-upload WorkManager jobs and the update check against the local SelranorServer,
 * which records request lines and what was uploaded. Media rows go in through the content resolver
 * with their bytes in cache files; runJob then marks each unique work's constraints, and for
 * periodic work its period delay, as met so the test driver runs it. Login is the session cookie
 * plus the server's login call. The update test resets Updater's private static throttle through
 * reflection and resumes the activity to trigger a check.
 */
package kr.selranor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

import kr.selranor.stubs.SelranorServer;
import kr.selranor.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A camera item in the media store, added now; its bytes sit in a file. */
    private byte[] addMedia(Uri collection, String name, String type, String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        ContentValues row = new ContentValues();
        row.put("_display_name", name);
        row.put("mime_type", type);
        row.put("_size", size);
        // Seconds since the epoch, the unit of date_added.
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("relative_path", path);
        row.put("_data", file.getPath());
        context.getContentResolver().insert(collection, row);
        return bytes;
    }

    private void runJob(String name) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()) {
            // Periodic work must also have its period delay met or the driver keeps waiting.
            if (name.endsWith("periodic")) driver.setPeriodDelayMet(info.getId());
            driver.setAllConstraintsMet(info.getId());
        }
    }

    private int chunksSent(SelranorServer server) {
        // Locks the list because the server thread adds to it during jobs.
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(r -> r.endsWith("/dash/upload-chunk")).count();
        }
    }

    private SelranorServer startWithMediaAccess(boolean loggedIn) {
        // Granted before launch, so the jobs can be found by runJob without the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Start.launch(null);
        CookieManager.getInstance().setCookie("https://app.example", "session_token=s1");
        CookieManager.getInstance().setCookie("https://app.example", "csrf_token=old");
        // Only when loggedIn does the server accept session s1.
        if (loggedIn) Start.server.login("session_token=s1");
        return Start.server;
    }

    @Test
    public void newCameraItemsAreUploadedOnceInChunks() throws Exception {
        SelranorServer server = startWithMediaAccess(true);
        // A 2,500,000-byte camera photo, a screenshot outside the camera folder that must be
        // skipped, and a 1000-byte camera video.
        byte[] photo = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_1.jpg", "image/jpeg", "DCIM/Camera/", 2_500_000);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "shot.png", "image/png", "Pictures/Screenshots/", 10);
        byte[] video = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_1.mp4", "video/mp4", "DCIM/Camera/", 1000);

        runJob("camera-watch");
        assertArrayEquals(photo, server.stored("카메라사진", "IMG_1.jpg"));
        assertArrayEquals(video, server.stored("카메라사진", "VID_1.mp4"));
        assertNull(server.stored("카메라사진", "shot.png"));
        // Four chunks: the video fits in one and the photo needs three, so a chunk is at least
        // 833,334 and under 1,250,000 bytes.
        assertEquals(4, chunksSent(server));
        SharedPreferences prefs = context.getSharedPreferences("camera_upload", Context.MODE_PRIVATE);
        // Images and videos share one row table, so IMG_1 is _id 1, shot.png 2 and VID_1 3; the
        // markers hold uploaded ids and skip 2.
        assertEquals(1, prefs.getLong("done:img", 0));
        assertEquals(3, prefs.getLong("done:vid", 0));
        // The watch job arms itself again for the next change.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("camera-watch").get()
            .stream().anyMatch(info -> info.getState() == WorkInfo.State.ENQUEUED));

        // The periodic run checks the profile but sends nothing new: chunks stay at 4.
        runJob("camera-periodic");
        assertTrue(server.requests.contains("GET /dash/my-profile"));
        assertEquals(4, chunksSent(server));
    }

    @Test
    public void nothingIsSentWhenNotLoggedIn() throws Exception {
        SelranorServer server = startWithMediaAccess(false);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_2.jpg", "image/jpeg", "DCIM/Camera/", 100);
        runJob("camera-watch");
        // Logged out: the profile check runs, no chunk is sent and no marker is written.
        assertTrue(server.requests.contains("GET /dash/my-profile"));
        assertEquals(0, chunksSent(server));
        assertEquals(0, context.getSharedPreferences("camera_upload", Context.MODE_PRIVATE).getLong("done:img", 0));
    }

    /** Lets Updater check again, as 6 h later, and resumes the activity. */
    private static void resumeLater(ActivityController<MainActivity> controller) throws Exception {
        // Clearing lastCheck lets the throttled check run again on resume; then it waits up to
        // about 5 s for busy to clear and idles so the dialog can appear.
        Field lastCheck = Updater.class.getDeclaredField("lastCheck");
        lastCheck.setAccessible(true);
        lastCheck.setLong(null, 0);
        controller.pause().resume();
        Field busy = Updater.class.getDeclaredField("busy");
        busy.setAccessible(true);
        for (int i = 0; i < 500 && (boolean) busy.get(null); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        ActivityController<MainActivity> controller = Start.launch(null);
        File files = Start.server.files();
        // Same version code: no dialog and the APK is never requested.
        Files.writeString(new File(files, "version.json").toPath(), "{\"versionCode\":" + BuildConfig.VERSION_CODE + ",\"versionName\":\"0.1.0\"}");
        byte[] apk = {0x50, 0x4b, 3, 4};
        Files.write(new File(files, "selranor.apk").toPath(), apk);
        resumeLater(controller);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(Start.server.requests.contains("GET /selranor.apk"));

        // One version higher: the APK is saved under cache "updates/", and accepting starts
        // ACTION_VIEW on its FileProvider URI with read permission granted.
        Files.writeString(new File(files, "version.json").toPath(), "{\"versionCode\":" + (BuildConfig.VERSION_CODE + 1) + ",\"versionName\":\"0.2.0\"}");
        resumeLater(controller);
        File saved = new File(context.getCacheDir(), "updates/selranor.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://kr.selranor.app.fileprovider/updates/selranor.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
