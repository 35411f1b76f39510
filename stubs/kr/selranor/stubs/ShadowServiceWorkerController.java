// Stand-in for the system WebView's ServiceWorkerController, which Robolectric lacks: Capacitor's
// bridge sets a service worker client at start, and this holds it.
package kr.selranor.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    static class Controller extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
