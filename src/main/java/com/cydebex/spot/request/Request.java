/*
 * Base for typed HTTP requests: each subclass supplies the URL, verb code, optional body and
 * headers, turns a NetworkResponse into a Response<T>, and hands the result to its own listener,
 * while errors go through the shared deliverError. It also holds canceled, delivered and cache
 * flags and two timeouts for the sender to read.
 */
package com.cydebex.spot.request;

import android.content.Context;

import com.cydebex.spot.controller.ControllerError;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.Response;
import com.cydebex.spot.utils.LBSConstants;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

public abstract class Request<T> {

	/**
	 * Verb codes stored in mMethod; the constructor accepts any int without checking it against
	 * these.
	 */
	public interface Method {
		int GET = 0;
		int POST = 1;
		int PUT = 2;
		int DELETE = 3;
		int HEAD = 4;
		int OPTIONS = 5;
		int TRACE = 6;
		int PATCH = 7;
	}

	private final int mMethod;

	private final String mUrl;

	/**
	 * Both flags start false and this class only ever sets them to true.
	 */
	private boolean mCanceled = false;
	private boolean mResponseDelivered = false;
	
	private final Response.ErrorListener mErrorListener;
	
	private boolean mCacheEnable;
	
	/**
	 * Defaults that the setters may change per request before it is sent.
	 */
	private int mConnectionTimeOut = LBSConstants.Parameters.CONNECTION_TIMEOUT;
	private int timeoutSocket = 50000;
	
	private Context mContext;

	public Request(int method, String url, Response.ErrorListener listener, Context context) {
		mMethod = method;
		mUrl = url;
		mErrorListener = listener;
		mContext = context;
	}

	public int getConnectionTimeOut() {
		return mConnectionTimeOut;
	}
	
	public void setConnectionTimeOut(int connectionTimeout) {
		this.mConnectionTimeOut = connectionTimeout;
	}

	public int getTimeoutSocket() {
		return timeoutSocket;
	}

	public void setTimeoutSocket(int timeoutSocket) {
		this.timeoutSocket = timeoutSocket;
	}

	public int getMethod() {
		return mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	public void cancel() {
		mCanceled = true;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	public boolean cacheEnabled() {
		return mCacheEnable;
	}

	public void setCacheEnabled(boolean cacheEnable) {
		this.mCacheEnable = cacheEnable;
	}

	public void markDelivered() {
		mResponseDelivered = true;
	}
	
	public boolean hasHadResponseDelivered() {
		return mResponseDelivered;
	}

	public Context getContext() {
		return mContext;
	}
	
	abstract public void deliverResponse(T response);
	
	/**
	 * With no error listener given, errors are dropped without notice.
	 */
	public void deliverError(ControllerError error) {
		if (mErrorListener != null) {
			mErrorListener.onErrorResponse(error);
		}
	}
	
	abstract public Response<T> parseNetworkResponse(NetworkResponse response);
	
	/**
	 * Null defaults for requests with no body, headers or form parameters; subclasses override
	 * what they send.
	 */
	public HttpEntity getHttpEntries() {
		return null;
	}
	
	public Header[] getHttpHeaders() {
		return null;
	}
	
	public List<NameValuePair> getParams() {
		return null;
	}
	
}
