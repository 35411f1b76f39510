// The start: runs MainActivity in its host here, Robolectric, with the stand-ins of this folder, and
// prints what the app did. launch() sets the host up as a phone would have it.
package kr.selranor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import kr.selranor.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The web and update server's stand-in that the app's https requests reach. */
    public static SelranorServer server;

    /**
     * Gives the host a current system WebView, WorkManager with work-testing's scheduler (the
     * system's job scheduler is missing here), a media store and a fresh server stand-in that the
     * network leads to, then starts MainActivity with the intent.
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        try {
            if (server != null) server.stop();
            server = new SelranorServer(Files.createTempDirectory("selranor-server").toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LocalNetwork.routeTo(server.port());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder()
            .setExecutor(new SynchronousExecutor())
            .setTaskExecutor(new SynchronousExecutor())
            .build());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void run() {
        MainActivity activity = launch(null).get();
        Bridge bridge = activity.getBridge();
        PluginHandle plugin = bridge.getPlugin("Selranor");
        System.out.println("main WebView loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("plugin registered: " + plugin.getId() + " -> " + plugin.getInstance().getClass().getName());
        System.out.println("page bridge attached: " + ShadowWebViewCompat.scriptsFor(bridge.getWebView())
            .stream().anyMatch(script -> script.contains("local.folder.roots")));
        System.out.println("server base saved (camera_upload/base): "
            + activity.getSharedPreferences("camera_upload", Context.MODE_PRIVATE).getString("base", null));
    }
}
