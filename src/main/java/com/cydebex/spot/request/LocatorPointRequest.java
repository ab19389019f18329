/*
 * Fetches a single locator point as JSON with Basic authentication and hands the decoded object to
 * the success listener. The constructor builds the Authorization header once and getHttpHeaders
 * returns it. parseNetworkResponse decodes the body through Gson, and deliverResponse forwards it.
 */
package com.cydebex.spot.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.LocatorPoint;
import com.cydebex.spot.response.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HTTP;

public class LocatorPointRequest extends Request<LocatorPoint> {

	private Response.Listener<LocatorPoint> mResListener;
	private Header[] mHttpHeaders = null;
	
	public LocatorPointRequest(int method, String requestURI, String username,
			Response.Listener<LocatorPoint> reslistener, Response.ErrorListener errlistener,
			Context context, String macAddress, int timeout) {
		super(method, requestURI, errlistener, context);
		mResListener = reslistener;
		
		List<Header> headers = new ArrayList<Header>();
		// The header carries Basic credentials built from the username and a blank password, in
		// UTF-8, under the standard Authorization name.
		headers.add(BasicScheme.authenticate(new UsernamePasswordCredentials(username, ""), HTTP.UTF_8, false));
        mHttpHeaders = headers.toArray(new Header[headers.size()]);
	}
	
	@Override
	public Header[] getHttpHeaders() {
		return mHttpHeaders;
	}
	
	@Override
	public void deliverResponse(LocatorPoint response) {
        if (mResListener != null) {
        	mResListener.onResponse(response);        		
        }
	}

	@Override
	public Response<LocatorPoint> parseNetworkResponse(NetworkResponse response) {
        if (response != null){
        	// The body is decoded with the platform default charset; invalid JSON makes Gson throw
        	// out of this method, while a null response returns null.
        	String json = new String(response.data);
        	LocatorPoint locatorPoint = new Gson().fromJson(json,
					new TypeToken<LocatorPoint>(){}.getType());
        	return Response.success(locatorPoint);
        }else{
        	return null;
        }
	}

}
