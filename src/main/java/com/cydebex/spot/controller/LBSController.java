/*
 * Singleton that runs Request objects through SPoTHttpConnection and hands results back through a
 * Handler. excuteRequest records the request in mActive and starts a connection with this
 * controller as the listener. appEventOccured parses a successful response with the request
 * itself, or wraps a failure in a ControllerError. It then posts delivery to the handler's thread
 * and removes the request from mActive. cancelRequest marks a request canceled and drops it from
 * mActive, and a canceled request is skipped before connecting and again at delivery.
 */
package com.cydebex.spot.controller;

import android.os.Handler;

import com.google.gson.JsonSyntaxException;
import com.cydebex.spot.http.AppEvent;
import com.cydebex.spot.http.AppEventListener;
import com.cydebex.spot.http.SPoTHttpConnection;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.request.Request;
import com.cydebex.spot.response.Response;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class LBSController implements AppEventListener {

    /**
     * Created lazily inside the synchronized getController, so concurrent first calls still
     * produce a single instance.
     */
    private static LBSController mLBSController;
    /**
     * Requests started but not yet answered; each add and remove locks on the list itself.
     */
    private ArrayList<Request<?>> mActive;
    public static final String DEFAULT_CACHE_DIR = "LBS";
    private Handler mhandler;

    /**
     * Default constructor
     */

    private LBSController() {
        mActive = new ArrayList<Request<?>>();
        // The no-argument Handler binds to the looper of the thread that first calls
        // getController, so that thread must have a looper, and postData delivers every result on
        // it.
        mhandler = new Handler();
    }

    /**
     * This method is used to create and LBSController instance
     *
     * @return the instance of LBS Controller.
     */

    public synchronized static LBSController getController() {
        if (mLBSController == null)
            mLBSController = new LBSController();
        return mLBSController;
    }

    /**
     *
     * @category Cancel a single request in progress
     * @param request the request user want to cancel
     */

    public void cancelRequest(final Request<?> request) {
        // Cancel is set before the lookup, so it takes effect even when the request is not in the
        // list or the search below is abandoned.
        request.cancel();
        try {
            if (mActive == null || mActive.isEmpty()) {
                return;
            }

            synchronized (mActive) {
                for (Request<?> r : mActive) {
                    // Matches by identity rather than equals, and breaks right after removing so
                    // the loop does not go on iterating the changed list.
                    if (r == request) {
                        mActive.remove(r);
                        break;
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            return;
        }
    }

    /**
     *
     * @param request the response will be plugged into this and handle by app
     */

    public void excuteRequest(final Request<?> request) {
        Objects.requireNonNull(request);
        synchronized (mActive) {
            mActive.add(request);
        }
        // excuteNow returns without connecting if the request was canceled in the meantime.
        excuteNow(request);
    }

    private void excuteNow(final Request<?> request) {
        if (request.isCanceled())
            return;

        // This controller is handed to the connection as the AppEventListener that receives its
        // result.
        new SPoTHttpConnection(this).create(request);
    }

    @Override
    public void appEventOccured(AppEvent appEvent) {
        final Request<?> request = appEvent.getBaseAPIRequest();
        try {
            Map<String, String> headers = appEvent.getApiResponse().headers;
            NetworkResponse networkResponse = appEvent.getApiResponse();

            // Success depends on the error message text being "Successful", ignoring case, and not
            // on the status code; a null message counts as a failure.
            if (networkResponse.getErrorMessage() != null && networkResponse
                .getErrorMessage().equalsIgnoreCase("Successful")) {

                Map<String, String> responseHeaders = new HashMap<String, String>();
                if (headers != null) {
                    for (final Map.Entry<String,String> e : headers.entrySet()) {
                        responseHeaders.put(e.getKey(), e.getValue());
                    }
                }

                final NetworkResponse response = new NetworkResponse( appEvent.getApiResponse().statusCode, appEvent.getApiResponse().data,
                        appEvent.getApiResponse().headers, false);

                // postData casts a non-null parsed result to Response and delivers its result
                // field, so parseNetworkResponse must return a Response or null.
                Object parsedResponse = request.parseNetworkResponse(response);

                postData(parsedResponse, false, appEvent
                    .getBaseAPIRequest());

            } else {
                ControllerError error = null;
                final Request<?> baseRequest = appEvent.getBaseAPIRequest();
                final byte[] dataBytes = appEvent.getApiResponse().data;

                // A non-null body becomes the error message, decoded with the platform default
                // charset; otherwise the network error message is used.
                if (dataBytes != null) {
                    error = new ControllerError(appEvent.getApiResponse().statusCode,
                                           new String(dataBytes), appEvent.getApiResponse()
                                               .getException());
                } else {
                    error = new ControllerError(appEvent.getApiResponse().statusCode,
                                                   appEvent.getApiResponse().getErrorMessage(),
                                                   appEvent.getApiResponse().getException());
                }

                postData(error, true, baseRequest);
            }

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // Gson syntax errors raised while parsing are reported as a URL problem, and any other
            // exception becomes a generic retry message.
            ControllerError error = new ControllerError("Please check the URL");
            postData(error, true, appEvent.getBaseAPIRequest());
        } catch (Exception e) {
            e.printStackTrace();
            final ControllerError error = new ControllerError("Unable to fetch data.Please Retry");
            postData(error, true, appEvent.getBaseAPIRequest());
        }

        // Runs after the success path and after both catch blocks, so an answered request leaves
        // mActive even when parsing throws.
        synchronized (mActive) {
            mActive.remove(request);
        }
    }

    /**
     *
     * @param data  response from backend
     * @param isError true for error
     * @param req	request directed to back end
     */

    private void postData(final Object data, final boolean isError,
                          final Request req) {
        // The cancel check runs on the handler's thread, so a request canceled after its response
        // arrived but before this runnable executes receives nothing.
        mhandler.post(new Runnable() {
            @Override
            public void run() {
                if (!req.isCanceled()) {
                    if (isError) {
                        req.deliverError((ControllerError) data);
                    } else {
                        if (data != null) {
                            Response<?> controllerResponse = (Response<?>) data;
                            req.deliverResponse( controllerResponse.result );
                        } else {
                            req.deliverResponse(null);
                        }
                    }
                }
            }
        });
    }

}
