/*
 * Capacitor plugin that attaches the page bridge and runs an app login round-trip through a Custom
 * Tab. On load it attaches SelranorBridge, stores the server URL in CameraUpload's preferences,
 * and checks the launch intent for a login return. startGoogleLogin intercepts navigation to the
 * auth host's /auth/google path, saves a random verifier and the host in preferences, and opens
 * the login page with the verifier's SHA-256 challenge. When the app's custom scheme later brings
 * back a code, handleLoginReturn reads the saved values and loads the redeem URL in the WebView.
 */
package kr.selranor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.MessageDigest;
import java.security.SecureRandom;

@CapacitorPlugin(name = "Selranor")
public class SelranorPlugin extends Plugin {

    /**
     * Preference file holding the pending verifier and host between starting a login and its
     * return.
     */
    private static final String PREFS = "app_login";

    @Override
    public void load() {
        SelranorBridge.attach(getActivity(), bridge.getWebView());
        String url = bridge.getServerUrl();
        if (url != null) {
            // Trailing slashes are stripped, so a URL ending in "//" is stored without them.
            CameraUpload.prefs(getContext()).edit()
                .putString("base", url.replaceAll("/+$", "")).apply();
        }
        Intent intent = getActivity().getIntent();
        // A cold start from the login redirect arrives as the launch intent; handleOnNewIntent
        // covers a running app.
        if (intent != null) handleLoginReturn(intent.getData());
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // true cancels the WebView load; null instead of false leaves the decision to Capacitor's
        // other handling.
        return startGoogleLogin(url) ? true : null;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (intent != null) handleLoginReturn(intent.getData());
    }

    boolean startGoogleLogin(Uri url) {
        String host = url.getHost();
        // Intercepts only an auth.* host that MainActivity.isSelranor accepts, on exactly the
        // /auth/google path.
        if (host == null || !host.startsWith("auth.") || !MainActivity.isSelranor(url)
                || !"/auth/google".equals(url.getPath())) {
            return false;
        }

        // 32 random bytes encode to a 43-character verifier; the challenge is the same encoding of
        // its SHA-256 digest, also 43 characters.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        String verifier = b64(raw);
        String challenge;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes("US-ASCII"));
            challenge = b64(hash);
        } catch (Exception error) {
            return false;
        }

        String returnUrl = url.getQueryParameter("return");
        // A newer login overwrites any verifier still pending.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("verifier", verifier)
            .putString("host", host)
            .apply();

        Uri.Builder login = new Uri.Builder()
            .scheme("https")
            .authority(host)
            .path("/app/login")
            .appendQueryParameter("provider", "google")
            .appendQueryParameter("challenge", challenge);
        if (returnUrl != null) login.appendQueryParameter("return", returnUrl);

        new CustomTabsIntent.Builder().setShowTitle(true).build()
            .launchUrl(getActivity(), login.build());
        return true;
    }

    private void handleLoginReturn(Uri uri) {
        if (uri == null || !"kr.selranor.app".equals(uri.getScheme())
                || !"login".equals(uri.getHost())) return;

        SharedPreferences prefs = getContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String verifier = prefs.getString("verifier", null);
        String host = prefs.getString("host", null);
        String code = uri.getQueryParameter("code");
        // The verifier is removed before the checks, so each one serves at most one return; the
        // host is kept.
        prefs.edit().remove("verifier").apply();
        // A return missing any of the three values is ignored.
        if (verifier == null || host == null || code == null) return;

        Uri.Builder redeem = new Uri.Builder()
            .scheme("https")
            .authority(host)
            .path("/app/login/redeem")
            .appendQueryParameter("code", code)
            .appendQueryParameter("verifier", verifier);
        String returnUrl = uri.getQueryParameter("return");
        if (returnUrl != null && !returnUrl.isEmpty()) {
            redeem.appendQueryParameter("return", returnUrl);
        }

        String next = redeem.build().toString();
        // loadUrl runs on the main thread because this can be reached from load or intent
        // handling.
        bridge.executeOnMainThread(() -> bridge.getWebView().loadUrl(next));
    }

    /**
     * URL-safe, unpadded and unwrapped, so the value fits a query parameter as is.
     */
    private static String b64(byte[] raw) {
        return Base64.encodeToString(raw,
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
