/*
 * Checks that a fresh launch registers the Selranor plugin, loads the server base into the web
 * view, and saves that same base in the "camera_upload" preferences.
 */
package kr.selranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import kr.selranor.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersThePluginLoadsTheServerAndSavesTheBase() {
        MainActivity activity = Start.launch(null).get();
        assertTrue(activity.getBridge().getPlugin("Selranor").getInstance() instanceof SelranorPlugin);
        assertEquals("https://app.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // Saved under key "base", the same origin the page loaded.
        assertEquals("https://app.example", activity.getSharedPreferences("camera_upload", Context.MODE_PRIVATE)
            .getString("base", null));
    }
}
