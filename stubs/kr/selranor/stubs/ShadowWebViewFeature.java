// Stand-in for the system WebView's feature report: the WebView here has the message listener and
// document-start scripts that ShadowWebViewCompat gives it.
package kr.selranor.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
            || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }
}
