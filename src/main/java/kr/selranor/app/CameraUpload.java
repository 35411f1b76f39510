/*
 * Backs up new camera photos and videos from the device's shared media store to the app's server.
 * schedule records a "since" cutoff and enqueues two unique WorkManager jobs that both run doWork:
 * a one-time job fired by image or video content changes, and a 15-minute periodic job. Under a
 * class lock, doWork takes the server root and WebView cookies and checks the login. It then
 * queries each collection for camera items past the stored cutoff and past the last finished id.
 * Each item is sent in 1 MB chunks by sendChunks and registered with write, and only then is its
 * id saved as progress.
 */
package kr.selranor.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 갤러리의 새 사진/동영상을 드라이브 "카메라사진" 폴더로 올린다.
 */
public class CameraUpload extends Worker {
    /**
     * Holds "base" (server root, read but not written here), "since" (epoch seconds) and the last
     * uploaded id per collection under "done:img" and "done:vid".
     */
    static final String PREFS = "camera_upload";
    /**
     * Sent as folder_name with folder_upload=1 in the /dash/write form.
     */
    private static final String FOLDER = "카메라사진";
    // 1MB 청크.
    // 청크 하나가 통째로 메모리에 오르니 항상 작게 유지한다.
    private static final int CHUNK = 1 << 20;

    /**
     * WorkManager creates the worker reflectively, so this (Context, WorkerParameters) signature
     * must stay.
     */
    public CameraUpload(Context context, WorkerParameters params) {
        super(context, params);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 갤러리 변경 감시 잡과 15분 주기 잡을 유니크 잡으로 건다. */
    static void schedule(Context context) {
        SharedPreferences prefs = prefs(context);
        // The cutoff is set once, in seconds to match DATE_ADDED, so media already on the device
        // when scheduling first runs is never uploaded.
        if (!prefs.contains("since")) {
            prefs.edit().putLong("since", System.currentTimeMillis() / 1000).apply();
        }
        // 둘 다 비종량제 전용.
        Constraints unmetered = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED).build();
        // Triggers cover descendants of both collections, and the 5-second delay folds a burst of
        // changes into one run.
        Constraints watch = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
            .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            .setTriggerContentUpdateDelay(5, TimeUnit.SECONDS)
            .build();
        WorkManager work = WorkManager.getInstance(context);
        // REPLACE keeps a single pending watch job; doWork calls schedule again after each watch
        // run to re-arm it for the next change.
        work.enqueueUniqueWork("camera-watch", ExistingWorkPolicy.REPLACE,
            new OneTimeWorkRequest.Builder(CameraUpload.class)
                .setConstraints(watch).addTag("watch").build());
        // KEEP leaves an existing periodic job alone, so repeated schedule calls don't restart its
        // 15-minute period.
        work.enqueueUniquePeriodicWork("camera-periodic",
            ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(CameraUpload.class, 15, TimeUnit.MINUTES)
                .setConstraints(unmetered).build());
    }

    @Override public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        try {
            // The watch and periodic jobs can run at once; the lock stops both from reading the
            // same done id and uploading the same item twice, and it guards the process-wide
            // CookieHandler swap.
            synchronized (CameraUpload.class) {
                // With no default handler, HttpURLConnection neither adds nor stores cookies on
                // its own, so only the hand-built Cookie header is sent.
                CookieHandler previous = CookieHandler.getDefault();
                CookieHandler.setDefault(null);
                try {
                    uploadNew(context);
                } finally {
                    CookieHandler.setDefault(previous);
                }
            }
        } catch (Exception error) {
            // Any error ends the run quietly; the saved progress points at the last finished item,
            // so the next trigger resumes there.
            Log.w("SelranorCamera", "upload stopped", error);
        } finally {
            if (getTags().contains("watch")) {
                schedule(context);
            }
        }
        // 갤러리 관찰 잡은 어떤 결과도 재시도하지 않는다. 실패는 다음 변경/15분 주기에서 다시 시도한다.
        return ListenableWorker.Result.success();
    }

    private void uploadNew(Context context) throws Exception {
        SharedPreferences prefs = prefs(context);
        // With no server root saved there is nothing to upload to.
        String baseUrl = prefs.getString("base", "");
        if (baseUrl.isEmpty()) {
            return;
        }
        // 서버 URL 기준 WebView 쿠키를 쓴다.
        String stored = CookieManager.getInstance().getCookie(baseUrl);
        if (stored == null || stored.isEmpty()) {
            Log.i("SelranorCamera", "no login cookie");
            return;
        }
        // WebView의 csrf_token은 빼고 보내 로그인 여부를 먼저 확인한다.
        if (!loggedIn(baseUrl, stored.replaceAll("csrf_token=[^;]*;?\\s*", ""))) {
            Log.i("SelranorCamera", "not logged in");
            return;
        }
        // 32 random bytes give a 64-character value, sent both as a cookie and as a form field on
        // every request of this run.
        String csrf = randomHex(32);
        StringBuilder cookie = new StringBuilder();
        for (String part : stored.split(";")) {
            part = part.trim();
            int eq = part.indexOf('=');
            // Parts with no '=' or an empty name are skipped.
            if (eq <= 0) continue;
            String name = part.substring(0, eq);
            // 이름이 token으로 끝나는 쿠키만 싣고, WebView의 csrf_token은 새 값으로 바꾼다.
            if (name.endsWith("token") && !part.startsWith("csrf_token=")) {
                cookie.append(part).append("; ");
            }
        }
        cookie.append("csrf_token=").append(csrf);
        String cookieHeader = cookie.toString();

        Uri[] collections = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        };
        for (Uri collection : collections) {
            String key = collection.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                ? "done:img" : "done:vid";
            long since = prefs.getLong("since", 0);
            long done = prefs.getLong(key, 0);
            String[] columns = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE
            };
            ContentResolver resolver = context.getContentResolver();
            // is_pending = 0 skips files still being written. Ascending ids make the saved id a
            // high-water mark for the next "_ID > ?" query.
            try (Cursor cursor = resolver.query(collection, columns,
                MediaStore.MediaColumns.DATE_ADDED + " >= ? AND "
                    + MediaStore.MediaColumns._ID + " > ? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE 'DCIM/Camera%'"
                    + " AND is_pending = 0",
                new String[]{String.valueOf(since), String.valueOf(done)},
                MediaStore.MediaColumns._ID + " ASC")) {
                // A null cursor skips only this collection.
                if (cursor == null) {
                    continue;
                }
                while (cursor.moveToNext()) {
                    // When WorkManager stops the job, returning here keeps progress at the last
                    // item that finished in full.
                    if (isStopped()) {
                        return;
                    }
                    // Column indices follow the order of the columns array.
                    long id = cursor.getLong(0);
                    Uri item = ContentUris.withAppendedId(collection, id);
                    String name = cursor.getString(1);
                    String type = cursor.getString(2);
                    long size = cursor.getLong(3);
                    // An exception from either call leaves the id unsaved. Example: with ids 10,
                    // 11 and 12, if 11 throws, done stays 10 and the next run starts again at 11.
                    JSONObject attachment = sendChunks(baseUrl, cookieHeader, csrf, resolver, item, name, type, size);
                    write(baseUrl, cookieHeader, csrf, attachment);
                    prefs.edit().putLong(key, id).apply();
                }
            }
        }
    }

    // 파일을 CHUNK 단위로 올리고, 마지막 응답의 첨부 정보를 돌려준다.
    private static JSONObject sendChunks(String baseUrl, String cookie, String csrf,
            ContentResolver resolver, Uri item, String name, String type, long size)
            throws Exception {
        // Ceiling division, at least 1 so an empty file still sends one chunk. Example: size
        // 2,500,000 gives (2,500,000 + 1,048,575) / 1,048,576 = 3 chunks.
        int total = (int) Math.max(1, (size + CHUNK - 1) / CHUNK);
        try (InputStream input = resolver.openInputStream(item)) {
            if (input == null) {
                throw new IOException("open");
            }
            // One buffer serves every chunk; postChunk copies it into the request body before the
            // next read overwrites it.
            byte[] buffer = new byte[CHUNK];
            String uploadId = null;
            for (int index = 0; index < total; index++) {
                // The last chunk is usually shorter than CHUNK, and length is 0 if the stream ends
                // before the reported size.
                int length = readFully(input, buffer);
                // 같은 청크를 지수 백오프로 최대 5번 시도한다.
                JSONObject reply = null;
                // An IOException waits 1, 2, 4, 8 and then 16 seconds before the next try. A null
                // reply from a non-JSON body retries at once, and a JSON reply of any kind ends
                // the loop.
                for (int attempt = 0; attempt < 5 && reply == null; attempt++) {
                    try {
                        reply = postChunk(baseUrl, cookie, csrf, buffer, length,
                            index, total, name, type, uploadId);
                    } catch (IOException error) {
                        Thread.sleep(1000L << attempt);
                    }
                }
                if (reply == null || !reply.optBoolean("ok")) {
                    throw new IOException("chunk " + index + " "
                        + (reply == null ? "no json" : reply.optString("message", reply.toString())));
                }
                // The server's upload_id from the first reply ties later chunks together; a reply
                // without it keeps the previous value.
                uploadId = reply.optString("upload_id", uploadId);
                // After the protocol keys are removed, the rest of the final reply is the
                // attachment descriptor handed to write.
                if (reply.optBoolean("done")) {
                    reply.remove("ok");
                    reply.remove("upload_id");
                    reply.remove("done");
                    return reply;
                }
            }
        }
        // Reached when every chunk was accepted but no reply said done.
        throw new IOException("not done");
    }

    private static JSONObject postChunk(String baseUrl, String cookie, String csrf,
            byte[] buffer, int length, int index, int total, String name,
            String type, String uploadId) throws IOException {
        // A fresh random boundary for each request.
        String boundary = "----selranor" + randomHex(8);
        HttpURLConnection connection = open(baseUrl + "/dash/upload-chunk", cookie);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type",
            "multipart/form-data; boundary=" + boundary);
        // 고정 길이로 보내려고 본문을 메모리에 모은다.
        ByteArrayOutputStream body = new ByteArrayOutputStream(length + 4096);
        try (DataOutputStream out = new DataOutputStream(body)) {
            field(out, boundary, "csrf_token", csrf);
            field(out, boundary, "chunk_index", String.valueOf(index));
            field(out, boundary, "total_chunks", String.valueOf(total));
            field(out, boundary, "name", name);
            // The first chunk has no upload_id yet, so the field is left out.
            if (uploadId != null && !uploadId.isEmpty()) {
                field(out, boundary, "upload_id", uploadId);
            }
            out.writeBytes("--" + boundary + "\r\n");
            // Quotes are stripped so the name can't end the quoted filename, and the header is
            // UTF-8 for non-ASCII names.
            out.write(("Content-Disposition: form-data; name=\"chunk\"; filename=\""
                + name.replace("\"", "") + "\"\r\n").getBytes("UTF-8"));
            out.writeBytes("Content-Type: " + (type == null
                ? "application/octet-stream" : type) + "\r\n\r\n");
            out.write(buffer, 0, length);
            out.writeBytes("\r\n--" + boundary + "--\r\n");
        }
        // A fixed length sends a Content-Length header instead of chunked transfer encoding.
        connection.setFixedLengthStreamingMode(body.size());
        try (OutputStream output = connection.getOutputStream()) {
            body.writeTo(output);
        }
        return readJson(connection);
    }

    private static void write(String baseUrl, String cookie, String csrf, JSONObject attachment)
            throws Exception {
        // The form wraps the single attachment in a JSON array, and each value is URL-encoded.
        String body = "csrf_token=" + enc(csrf)
            + "&kind=note&folder_upload=1&folder_name=" + enc(FOLDER)
            + "&attachments_json=" + enc(new JSONArray().put(attachment).toString());
        HttpURLConnection connection = open(baseUrl + "/dash/write", cookie);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        byte[] payload = body.getBytes("UTF-8");
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(payload);
        }
        JSONObject reply = readJson(connection);
        // Throwing leaves the item's id unsaved, so the next run uploads its chunks again from the
        // start.
        if (reply == null || !reply.optBoolean("ok")) {
            throw new IOException("write");
        }
    }

    // /dash/my-profile이 200이면 로그인된 것으로 본다.
    private static boolean loggedIn(String baseUrl, String cookie) throws IOException {
        // Redirects are not followed, so a redirect to a login page returns 3xx, not 200, and
        // counts as logged out.
        HttpURLConnection connection = open(baseUrl + "/dash/my-profile", cookie);
        try {
            return connection.getResponseCode() == 200;
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds to connect and 2 minutes per read, room for a 1 MB chunk on a slow link.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(120000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        connection.setRequestProperty("User-Agent", "SelranorApp/" + BuildConfig.VERSION_NAME + " android");
        return connection;
    }

    private static JSONObject readJson(HttpURLConnection connection) throws IOException {
        try {
            // Status 400 and above read the error stream, so a server JSON error message can still
            // reach the caller.
            InputStream input = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            // read on a non-empty buffer returns -1 at end of stream, which ends the loop.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            input.close();
            return new JSONObject(output.toString("UTF-8"));
        } catch (JSONException ignored) {
            // JSON이 아니면 본문 대신 상태 코드만 남긴다.
            Log.w("SelranorCamera", "not json: HTTP " + connection.getResponseCode());
            // A non-JSON body yields null; getResponseCode here returns the code already fetched.
            return null;
        } finally {
            // Each connection is used for one request and closed here, even on error.
            connection.disconnect();
        }
    }

    private static void field(DataOutputStream out, String boundary, String name, String value)
            throws IOException {
        out.writeBytes("--" + boundary + "\r\n");
        // writeBytes keeps only the low byte of each char, so field names must be ASCII; values go
        // as UTF-8 below.
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        out.write(value.getBytes("UTF-8"));
        out.writeBytes("\r\n");
    }

    // 청크는 read()가 잘라 줄 수 있다 — 한 번에 덜 채우면 파일이 깨진다.
    private static int readFully(InputStream input, byte[] buffer) throws IOException {
        int filled = 0;
        // Loops until the buffer is full or the stream ends. Example: reads of 600,000 and then
        // 448,576 bytes fill 1,048,576. It returns 0 at once at end of stream.
        while (filled < buffer.length) {
            int read = input.read(buffer, filled, buffer.length - filled);
            if (read < 0) {
                break;
            }
            filled += read;
        }
        return filled;
    }

    private static String enc(String value) throws IOException {
        // Form encoding, so a space becomes "+".
        return URLEncoder.encode(value, "UTF-8");
    }

    // SecureRandom으로 만든 bytes 바이트를 16진 문자열로 돌려준다.
    private static String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        new SecureRandom().nextBytes(raw);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            // For a Byte, %02x prints the value as unsigned, so each byte gives exactly two
            // characters and the result is twice the byte count.
            value.append(String.format("%02x", raw[i]));
        }
        return value.toString();
    }
}
