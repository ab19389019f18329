/*
 * Host stand-in for Android's legacy android.net.http.AndroidHttpClient, which neither
 * Robolectric's android-all nor Maven Central carries. Only the members the app calls; the work is
 * handed on to Apache HttpClient's DefaultHttpClient.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

    private final DefaultHttpClient mClient = new DefaultHttpClient();

    private AndroidHttpClient(String userAgent) {
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(mClient.getParams(), userAgent);
        }
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public ClientConnectionManager getConnectionManager() {
        return mClient.getConnectionManager();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        mClient.getConnectionManager().shutdown();
    }
}
