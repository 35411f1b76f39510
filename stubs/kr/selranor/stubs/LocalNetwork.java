// Stand-in for the network: the app's https addresses (its web server, the update server) reach
// the SelranorServer stand-in over loopback, so no real host is called.
package kr.selranor.stubs;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class LocalNetwork {
    private static volatile int port;
    private static boolean installed;

    private LocalNetwork() {}

    /** From now on every https request goes to the stand-in on this loopback port, as plain http. */
    public static synchronized void routeTo(int serverPort) {
        port = serverPort;
        if (installed) return;
        installed = true;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "localhost", port, url.getFile()).openConnection(Proxy.NO_PROXY);
            }

            @Override protected int getDefaultPort() {
                return 443;
            }
        });
    }
}
