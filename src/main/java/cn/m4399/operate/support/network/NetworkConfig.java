/*
 * Holds the shared Volley request queue and retry policy that the dispatchers and ImageCache read
 * directly, so init must run before any of them is used. Every connection the queue opens passes
 * through applySslOption. When Options.ignoreSslError is set, that method swaps in a socket
 * factory that accepts any certificate and a verifier that accepts any host name. That factory is
 * built once and then reused.
 */
package cn.m4399.operate.support.network;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.m4399.operate.util.SdkConfig;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class NetworkConfig {
    /**
     * Null until init runs. The dispatchers' send methods and ImageCache.create read it directly.
     */
    static RequestQueue requestQueue;
    /**
     * Each request gets one 15-second attempt and no retries. A timeout reaches callers as
     * TimeoutError, which HttpExecutor maps to 187.
     */
    static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    private static SSLSocketFactory trustAllFactory;

    /**
     * Creates and starts the shared queue once (OperateCore.init). Its connections follow
     * Options.ignoreSslError like the blocking requests of HttpMethod.
     */
    public static synchronized void init(Context context) {
        // Later calls keep the first queue. Because the method is synchronized, two threads cannot
        // both create one.
        if (requestQueue != null) {
            return;
        }
        // Overriding createConnection makes the option be read again for each connection, so
        // changing it affects connections opened afterwards.
        requestQueue = Volley.newRequestQueue(context, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                applySslOption(connection);
                return connection;
            }
        });
    }

    /**
     * While Options.ignoreSslError is set, an HTTPS connection accepts any certificate and any
     * host name; otherwise the system's checks apply.
     */
    static void applySslOption(HttpURLConnection connection) throws IOException {
        // Plain HTTP connections, and all connections while the option is off, are returned
        // unchanged.
        if (!(connection instanceof HttpsURLConnection) || !SdkConfig.getOptions().ignoreSslError) {
            return;
        }
        HttpsURLConnection https = (HttpsURLConnection) connection;
        https.setSSLSocketFactory(getTrustAllFactory());
        https.setHostnameVerifier(new HostnameVerifier() {
            @SuppressLint("BadHostnameVerifier")
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }

    /**
     * Synchronized together with the null check, so the SSLContext is built at most once. A
     * GeneralSecurityException is rethrown as IOException, which is what createConnection may
     * throw, so it surfaces as a failed connection.
     */
    private static synchronized SSLSocketFactory getTrustAllFactory() throws IOException {
        if (trustAllFactory == null) {
            TrustManager trustAll = new X509TrustManager() {
                @SuppressLint("TrustAllX509TrustManager")
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @SuppressLint("TrustAllX509TrustManager")
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trustAll}, null);
                trustAllFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return trustAllFactory;
    }
}
