/*
 * Runs one API request as a Runnable. create stores the request and hands this connection to the
 * ConnectionManager singleton, and run later executes it through makeHttpConnectionAndProcessData
 * and passes the result to the AppEventListener. Each call builds a fresh AndroidHttpClient whose
 * https scheme uses the AndroidCAStore key store. It then sends a POST, GET or PATCH chosen by the
 * request's method number and turns the status code or exception into a NetworkResponse. Cookies
 * are shared through ConnectionManager: they are read when the connection is built and written
 * back when a 302 carries Set-Cookie.
 */
package com.cydebex.spot.http;

import android.net.http.AndroidHttpClient;
import android.util.Log;


import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.request.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathValidatorException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class SPoTHttpConnection implements Runnable {

    private HttpPost post = null;
    private HttpGet get = null;
    private AndroidHttpClient httpClient = null;
    /**
     * Kept in a field rather than a local so the finally block can close whichever response stream
     * was opened, on every exit path.
     */
    private InputStream inputStream = null;
    /**
     * Cookie snapshot taken from ConnectionManager in the constructor and replaced by the
     * Set-Cookie value of a 302. Only the part before the first ';' is sent, and only on GET.
     */
    private String cookies = null;
    /**
     * Filled from the Location header when a 302 arrives, since redirects are not followed
     * automatically.
     */
    private String redirectLocation = null;
    /**
     * Unlike post and get, this is not reset in the finally block, so it keeps the last PATCH
     * request after a call ends.
     */
    private HttpEntityEnclosingRequestBase patch = null;


    /**
     * Listener class for http events.
     */
    private AppEventListener mAppEventListner = null;

    /**
     * API request reference.
     */
    private Request<?> mApiRequest = null;

    public Request<?> getApiRequest() {
        return mApiRequest;
    }

    public HttpPost getPost() {
        return post;
    }

    /**
     * The cookie value is read once here, so a Set-Cookie stored by another connection later does
     * not reach this instance.
     */
    public SPoTHttpConnection(
            AppEventListener httpRequestListener) {
        this.mAppEventListner = httpRequestListener;
        cookies = ConnectionManager.getInstance().getCookies();
    }

    public HttpGet getGet() {
        return get;
    }

    /**
     * mApiRequest must be set before push, because run reads it once the manager starts this
     * connection.
     */
    public void create(Request<?> baseAPIRequest) {

        mApiRequest = baseAPIRequest;
        ConnectionManager.getInstance().push(this);
    }

    /**
     * This is the main method for http connection. It executes the request and
     * returns the response, or null when no usable response was obtained.
     */
    public synchronized NetworkResponse makeHttpConnectionAndProcessData(
            String url, Request<?> request) throws CertPathValidatorException {
        String request_url = url;
        // A new client is made on every call and is always closed and nulled in the finally block,
        // so no client outlives one call.
        httpClient = AndroidHttpClient.newInstance(null);
        NetworkResponse apiResp = new NetworkResponse();
        try {
            // load(null, null) fills the platform CA store; the SSLSocketFactory on the next line
            // needs a loaded store, and it is registered for port 443.
            KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
            trustStore.load(null, null);
            httpClient
                    .getConnectionManager()
                    .getSchemeRegistry()
                    .register(
                            new Scheme("https", new SSLSocketFactory(
                                    trustStore), 443));

            // validateAndFixURL adds a scheme and strips whitespace. URI.create throws
            // IllegalArgumentException on bad syntax, and toURL can throw MalformedURLException.
            // Both reach the catch blocks below, whose message depends on the login state.
            request_url = URI.create(validateAndFixURL(request_url)).toURL()
                    .toString();
            HttpResponse httpResponse = null;
            // 1 = POST
            if (request.getMethod() == Request.Method.POST) {
                post = new HttpPost(request_url);
                List<NameValuePair> params = request.getParams();
                // With null params the POST is sent with no body.
                if (params != null) {
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                            params, "UTF-8");
                    post.setEntity(entity);
                }
                HttpParams httpParameters = new BasicHttpParams();
                // Turning off automatic redirects lets a 302 reach the switch below, so its
                // Location and Set-Cookie headers can be captured.
                httpParameters.setParameter(
                        ClientPNames.HANDLE_REDIRECTS, false);
                // The same request value is used for both the connect timeout and the socket read
                // timeout.
                httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                        request.getConnectionTimeOut());
                httpParameters.setParameter(
                        CoreConnectionPNames.SO_TIMEOUT,
                        request.getConnectionTimeOut());
                post.setParams(httpParameters);

                // A failure here is logged and rethrown, so a POST network error gets one of the
                // timeout or host messages below.
                try {
                    httpResponse = httpClient.execute(post);
                } catch (Exception e) {
                    // Log exception
                    e.printStackTrace();
                    throw e;
                }
            // 0 = GET
            } else if (request.getMethod() == Request.Method.GET) {
                get = new HttpGet(request_url);// create HTTP get
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter(
                        ClientPNames.HANDLE_REDIRECTS, false);
                httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, request.getConnectionTimeOut());
                httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, request.getConnectionTimeOut());
                get.setParams(httpParameters);
                // setHeaders replaces every header on the request, so the Cookie header must be
                // set after it or it would be dropped.
                if (request.getHttpHeaders() != null) {
                    get.setHeaders(request.getHttpHeaders());
                }
                if (cookies != null) {
                    // For a stored value "sid=abc; Path=/; HttpOnly", only "sid=abc" is sent.
                    get.setHeader("Cookie", cookies.split(";")[0]);
                }

                // As with POST, failures are logged and reach the catch blocks below.
                try {
                    httpResponse = httpClient.execute(get);
                } catch (Exception e) {
                    // Log exception
                    e.printStackTrace();
                    throw e;
                }
            // 7 = PATCH
            } else if (request.getMethod() == Request.Method.PATCH) {
                // PATCH sets no redirect flag and sends no cookie. Its execute is not wrapped, so
                // failures go to the outer catch blocks; a ConnectTimeoutException, for example,
                // yields code 500 with "The request timed out."
                patch = new CustomHttpPatch(request_url);
                if (request.getHttpHeaders() != null) {
                    patch.setHeaders(request.getHttpHeaders());
                }
                if (request.getHttpEntries() != null) {
                    patch.setEntity(request.getHttpEntries());
                }
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, request.getConnectionTimeOut());
                httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, request.getConnectionTimeOut());
                patch.setParams(httpParameters);
                httpResponse = httpClient.execute(patch);
            }
            // A missing response or status line makes the whole call return null; the finally
            // block still closes the client.
            if (httpResponse != null && httpResponse.getStatusLine() != null) {
                switch (httpResponse.getStatusLine().getStatusCode()) {
                    // A 200 with a body stores the bytes, code 200 and "Successful". A 200 with no
                    // entity returns null from inside the try.
                    case 200:
                        HttpEntity httpEntity = httpResponse.getEntity();
                        if (httpEntity != null) {
                            inputStream = httpEntity.getContent();
                            byte[] responseData = readDataFromStream(inputStream);
                            apiResp.setResponseData(responseData);
                            apiResp.setResponseCode(200);
                            apiResp.setErrorMessage("Successful");
                            break;
                        }
                        return null;
                    // The body is read even when the entity is null. The inputStream field is
                    // nulled at the end of every call and the method is synchronized, so a missing
                    // entity gives an empty byte array.
                    case 422:
                        apiResp.setErrorCode(422);
                        HttpEntity errorEntity = httpResponse.getEntity();
                        if (errorEntity != null) {
                            inputStream = errorEntity.getContent();
                        }
                        apiResp.setResponseData(readDataFromStream(inputStream));
                        break;
                    // 201 and 204 record the status through setErrorCode rather than
                    // setResponseCode, and their body is not read.
                    case 201:
                        apiResp.setErrorCode(201);
                        apiResp.setErrorMessage("Successful");
                        break;
                    case 204:
                        apiResp.setErrorCode(204);
                        apiResp.setErrorMessage("Successful");
                        break;
                    // 301 and 403 both give the same settings message.
                    case 301:
                        apiResp.setErrorCode(httpResponse.getStatusLine().
                                getStatusCode());
                        apiResp.setErrorMessage(
                                "Please enter a valid URL in the application settings. To open settings, press the gear icon on the top right of Login screen.");
                        break;
                    // Location is read before its value is checked. The Set-Cookie value is stored
                    // in ConnectionManager, so connections constructed afterwards send it.
                    case 302:
                        redirectLocation = httpResponse.getFirstHeader("Location").getValue();
                        if (redirectLocation != null) {
                            apiResp.setResponseCode(302);
                            // A null message here tells callers this is a redirect, not a failure.
                            apiResp.setErrorMessage(null);
                            Header header = httpResponse.getFirstHeader("Set-Cookie");
                            if (header != null) {
                                cookies = header.getValue();
                                ConnectionManager.getInstance().setCookies(
                                        cookies);
                            }
                            break;
                        }
                        return null;
                    case 403:
                        apiResp.setErrorCode(httpResponse.getStatusLine().
                                getStatusCode());
                        apiResp.setErrorMessage(
                                "Please enter a valid URL in the application settings. To open settings, press the gear icon on the top right of Login screen.");
                        break;
                    // Each mapped code keeps its own number with a fixed message and no response
                    // body.
                    case 401:
                        apiResp.setErrorCode(401);
                        apiResp.setErrorMessage("Please check the login credentials");
                        break;
                    case 404:
                        apiResp.setErrorCode(404);
                        apiResp.setErrorMessage("The operation couldnt be completed.");
                        break;
                    case 405:
                        apiResp.setErrorCode(405);
                        apiResp.setErrorMessage("Server API not available. Please try again later.");
                        break;
                    case 500:
                        apiResp.setErrorCode(500);
                        apiResp.setErrorMessage("Internal Server Error. Please try again later.");
                        break;
                    // Any other status keeps its number; a 502, for example, gives code 502 with
                    // the connection message.
                    default:
                        apiResp.setErrorCode(httpResponse.getStatusLine().
                                getStatusCode());
                        apiResp.setErrorMessage("Please check your internet connection");
                        break;
                }
            } else {
                // No response received
                return null;
            }
        } catch (KeyManagementException e1) {
            // These catch blocks return null, so the code and message set on apiResp never reach
            // the caller.
            apiResp.setErrorCode(500);
            apiResp.setErrorMessage(e1.getMessage());
            return null;
        } catch (UnrecoverableKeyException e1) {
            apiResp.setErrorCode(500);
            apiResp.setErrorMessage(e1.getMessage());
            return null;
        } catch (NoSuchAlgorithmException e1) {
            apiResp.setErrorCode(500);
            apiResp.setErrorMessage(e1.getMessage());
            return null;
        } catch (KeyStoreException e1) {
            apiResp.setErrorCode(500);
            apiResp.setErrorMessage(e1.getMessage());
            return null;
        } catch (UnsupportedEncodingException ex) {
            apiResp.setErrorCode(500);
            apiResp.setErrorMessage(ex.getMessage());
            return null;
        } catch (ClientProtocolException e) {
            apiResp.setErrorCode(500);
            apiResp.setErrorMessage(e.getMessage());
            return null;
        } catch (ConnectTimeoutException ex) {
            // Unlike the catches above, this one falls through and returns apiResp with code 500.
            apiResp.setErrorCode(500);
            //Error message when connection times out
            apiResp.setErrorMessage("The request timed out.");
        } catch (MalformedURLException e) {
            apiResp.setErrorCode(500);
            // LBSApplication's login state selects the message; when it is false the user
            // is pointed to the URL settings instead.
            if (LBSApplication.getInstance().isLoggedIn())
                apiResp.setErrorMessage("Unable to fetch data. Please try again");
            else
                apiResp.setErrorMessage("Please enter a valid URL in the application settings. To open settings, press the gear icon on the top right of Login screen.");
        } catch (UnknownHostException e) {
            apiResp.setErrorCode(500);
            if (LBSApplication.getInstance().isLoggedIn())
                apiResp.setErrorMessage("Unable to fetch data. Please try again");
            else
                apiResp.setErrorMessage("Please enter a valid URL in the application settings. To open settings, press the gear icon on the top right of Login screen.");
        } catch (HttpHostConnectException e) {
            apiResp.setErrorCode(500);
            if (LBSApplication.getInstance().isLoggedIn())
                apiResp.setErrorMessage("Unable to fetch data. Please try again");
            else
                apiResp.setErrorMessage("Please enter a valid URL in the application settings. To open settings, press the gear icon on the top right of Login screen.");
        } catch (IllegalArgumentException e) {
            apiResp.setErrorCode(500);
            if (LBSApplication.getInstance().isLoggedIn())
                apiResp.setErrorMessage("Unable to fetch data. Please try again");
            else
                apiResp.setErrorMessage("Please enter a valid URL in the application settings. To open settings, press the gear icon on the top right of Login screen.");
        } catch (IllegalStateException e) {
            apiResp.setErrorCode(500);
            if (LBSApplication.getInstance().isLoggedIn())
                apiResp.setErrorMessage("Unable to fetch data. Please try again");
            else
                apiResp.setErrorMessage("Please enter a valid URL in the application settings. To open settings, press the gear icon on the top right of Login screen.");
        } catch (SSLHandshakeException e){
            // This catch comes before the general Exception catch, so a handshake failure gets its
            // own message instead of the generic one.
            e.printStackTrace();
            apiResp.setErrorCode(500);
            apiResp.setErrorMessage("SSL handshake");

        } catch (Exception e1) {
            // Catches anything not handled above, such as IOException from reading a response
            // stream, and returns apiResp with code 500.
            apiResp.setErrorCode(500);
            if (LBSApplication.getInstance().isLoggedIn())
                apiResp.setErrorMessage("Unable to fetch data. Please try again");
            else
                apiResp.setErrorMessage("Please enter a valid URL in the application settings. To open settings, press the gear icon on the top right of Login screen.");
        } finally {
            // Runs on every exit path, including each return null above, so the client and stream
            // are always released.
            if (httpClient != null) {
                httpClient.close();
                httpClient = null;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    inputStream = null;
                }
            }
            // After any call, getPost and getGet return null.
            post = null;
            get = null;
        }
        return apiResp;
    }

    /*
     * Reads the whole stream into a byte array; a null stream gives an empty array.
     */
    private byte[] readDataFromStream(InputStream stream) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Copies in 16 KB chunks until read returns -1. A null stream skips the loop and gives an
        // empty array.
        byte[] buf = new byte[16384];
        int len = 0;
        if (stream != null) {
            while ((len = stream.read(buf, 0, 16384)) != -1) {
                byteArrayOutputStream.write(buf, 0, len);
                byteArrayOutputStream.flush();
            }
        }

        return byteArrayOutputStream.toByteArray();

    }

    /**
     * Runs only if the request exists and is not canceled. A canceled request is handed to
     * cancelRequest instead of being sent.
     */
    @Override
    public void run() {

        if (mApiRequest != null && !mApiRequest.isCanceled()) {
            String url = mApiRequest.getUrl();
            NetworkResponse networkResponse = null;
            try {
                // If CertPathValidatorException is thrown, networkResponse stays null, and that
                // null is still delivered to the listener below.
                networkResponse = makeHttpConnectionAndProcessData(url, mApiRequest);
            } catch (CertPathValidatorException e) {
                Log.d("CertPathValidatorException", "CertPathValidatorException ERROR");
                e.printStackTrace();
            }
            // The manager is told the connection finished before the listener is notified,
            // whatever the outcome.
            ConnectionManager.getInstance().didComplete(this);

            // Cancellation is checked again after the network call, so a request canceled while in
            // flight sends no event.
            if (mAppEventListner != null && mApiRequest != null && !mApiRequest.isCanceled()) {
                AppEvent appEvent = new AppEvent();
                // The response may be null; listeners must treat that as no usable response.
                appEvent.setApiResponse(networkResponse);
                appEvent.setBaseAPIRequest(mApiRequest);
                mAppEventListner.appEventOccured(appEvent);
            }
        } else if (mApiRequest != null)
            cancelRequest();

    }

    public void cancelRequest() {

        // Removal is handled by ConnectionManager; this method changes no field here.
        ConnectionManager.getInstance().cancelRequest(this);

    }

    public String validateAndFixURL(String url) {
        String url_fixed = url;
        if (url == null || url.trim().isEmpty()) {
        } else {
            url_fixed = url.replaceAll("\\s+", "");
            url_fixed = url_fixed.replaceAll("\\n+", "");
            url_fixed = url_fixed.replace('\\', '/');

            // Only these exact upper- and lower-case forms are recognised; any other text gets the
            // https prefix.
            if (url_fixed.startsWith("http://") || url_fixed.startsWith("https://")
                    || url_fixed.startsWith("HTTP://") || url_fixed.startsWith("HTTPS://")) {
            } else {
                String prefix = "https://";
                url_fixed = prefix + url_fixed;
            }
        }

        return url_fixed;
    }
}
