// Stand-in for the system WebView's JavaScript side, which Robolectric lacks: it keeps each
// WebView's message listeners and document-start scripts with their origin rules, and lets a
// caller post a page's message to a listener and read the replies.
package kr.selranor.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, Listener>> listeners = new HashMap<>();
    private static final Map<WebView, List<String>> scripts = new HashMap<>();

    private static class Listener {
        final Set<String> rules;
        final WebViewCompat.WebMessageListener callback;

        Listener(Set<String> rules, WebViewCompat.WebMessageListener callback) {
            this.rules = rules;
            this.callback = callback;
        }
    }

    @Implementation
    public static void addWebMessageListener(WebView view, String name, Set<String> rules,
            WebViewCompat.WebMessageListener callback) {
        listeners.computeIfAbsent(view, v -> new HashMap<>()).put(name, new Listener(rules, callback));
    }

    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> rules) {
        List<String> list = scripts.computeIfAbsent(view, v -> new ArrayList<>());
        list.add(script);
        return () -> list.remove(script);
    }

    /** The document-start scripts added to this WebView, in order. */
    public static List<String> scriptsFor(WebView view) {
        return scripts.getOrDefault(view, new ArrayList<>());
    }

    /**
     * Posts a page's message to the named listener, as a page of origin would, and returns the list
     * the replies arrive in. A page whose origin matches no rule finds no listener.
     */
    public static List<String> post(WebView view, String name, String data, String origin,
            boolean mainFrame) {
        List<String> replies = new ArrayList<>();
        Listener listener = listeners.getOrDefault(view, new HashMap<>()).get(name);
        if (listener == null || !matches(listener.rules, Uri.parse(origin))) return replies;
        listener.callback.onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), mainFrame,
            new JavaScriptReplyProxy() {
                @Override public void postMessage(String message) {
                    replies.add(message);
                }

                @Override public void postMessage(byte[] message) {
                    replies.add(new String(message));
                }
            });
        return replies;
    }

    /** A rule is scheme://host, and "*." before a host matches any of its subdomains. */
    private static boolean matches(Set<String> rules, Uri origin) {
        for (String rule : rules) {
            Uri r = Uri.parse(rule);
            String host = r.getHost(), h = origin.getHost();
            if (!r.getScheme().equals(origin.getScheme()) || h == null) continue;
            if (host.startsWith("*.") ? h.endsWith(host.substring(1)) : host.equals(h)) return true;
        }
        return false;
    }
}
