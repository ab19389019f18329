/*
 * Builds Apache HttpClient instances from one static scheme registry and one parameter set. The
 * static block registers plain sockets for http on port 80 and LBSSSLSocketFactory over a
 * default-type KeyStore for https on port 443. It then sets connection limits, HTTP/1.1 without
 * Expect-continue, and the connect and read timeouts. Each call to getCustomHttpClient builds a
 * new connection manager, so returned clients share settings but not connections.
 */
package com.cydebex.spot.http;

import com.cydebex.spot.io.LBSSSLSocketFactory;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CustomHttpClient {
    
    private static SchemeRegistry mSchemeRegistry = new SchemeRegistry();
    private static HttpParams mParams;
    static {
        mSchemeRegistry.register(new Scheme("http", PlainSocketFactory
                                        .getSocketFactory(), 80));
        try {
            // If building the SSL factory throws, the exception is only printed and https stays
            // unregistered, while http keeps working.
            mSchemeRegistry.register(new Scheme("https", new LBSSSLSocketFactory(
                                                     KeyStore.getInstance(KeyStore.getDefaultType())),
                                                 443));
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        
        mParams = new BasicHttpParams();
        mParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
        mParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
                             new ConnPerRouteBean(30));
        mParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        
        HttpProtocolParams.setVersion(mParams, HttpVersion.HTTP_1_1);
        
        // Both timeouts are in milliseconds: 15000 allows 15 seconds to connect and 15 seconds of
        // socket inactivity while reading.
        HttpConnectionParams.setConnectionTimeout(mParams, 15000);
        HttpConnectionParams.setSoTimeout(mParams, 15000);
    }
    
    private CustomHttpClient() {
        
    }
    
    public static HttpClient getCustomHttpClient() {
        // SingleClientConnManager holds a single connection, so each returned client sends one
        // request at a time.
        ClientConnectionManager cm = new SingleClientConnManager(mParams, mSchemeRegistry);
        
        HttpClient httpClient = new DefaultHttpClient(cm, mParams);
        return httpClient;
    }
}
