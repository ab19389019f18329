/*
 * Fetches a JSON array of locator points with Basic authentication and passes the decoded
 * ArrayList to the success listener. The constructor prepares the one Authorization header and
 * getHttpHeaders returns it. parseNetworkResponse converts the body, and deliverResponse forwards
 * the list.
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

public class LocatorPointsListRequest extends Request<ArrayList<LocatorPoint>> {

	private Response.Listener<ArrayList<LocatorPoint>> mResListener;
	private Header[] mHttpHeaders = null;
	
	public LocatorPointsListRequest(int method, String requestURI,
			String username, Response.Listener<ArrayList<LocatorPoint>> reslistener,
			Response.ErrorListener errlistener, Context context) {
		super(method, requestURI, errlistener, context);
		mResListener = reslistener;
		
		List<Header> headers = new ArrayList<Header>();
		headers.add(BasicScheme.authenticate(new UsernamePasswordCredentials(username, ""), HTTP.UTF_8, false));
        mHttpHeaders = headers.toArray(new Header[headers.size()]);
	}

	@Override
	public Header[] getHttpHeaders() {
		return mHttpHeaders;
	}
	
	@Override
	public void deliverResponse(ArrayList<LocatorPoint> response) {
        // With a null listener the result is dropped.
        if (mResListener != null) {
        	mResListener.onResponse(response);        		
        }
	}

	@Override
	public Response<ArrayList<LocatorPoint>> parseNetworkResponse(NetworkResponse response) {
        // A null response short-circuits to null without touching the body.
        if (response != null){
        	String json = new String(response.data);
        	// The TypeToken subclass keeps the element type, so Gson builds LocatorPoint objects
        	// instead of generic maps; a plain ArrayList.class would lose it to erasure.
        	ArrayList<LocatorPoint> locatorPoint = new Gson().fromJson(json,
					new TypeToken<ArrayList<LocatorPoint>>(){}.getType());
        	return Response.success(locatorPoint);
        }else{
        	return null;
        }
	}
	
}
