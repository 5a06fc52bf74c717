package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Stand-in for Android's AndroidHttpClient, which is in no package served here: the members that
 * PostRequest calls, handing the work on to Apache HttpClient.
 */
public final class AndroidHttpClient {
    private final CloseableHttpClient client;

    /**
     * Unlike Android's AndroidHttpClient, this one follows redirects and allows requests on the
     * main thread.
     */
    private AndroidHttpClient(String userAgent) {
        // Plain HTTP only: under Robolectric, android-all's own org.apache.http.conn.ssl classes stand
        // in the way of HttpClient's SSL socket factory.
        client = HttpClients.custom().setUserAgent(userAgent).setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        return client.execute(target, request);
    }

    public void close() {
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }
}
