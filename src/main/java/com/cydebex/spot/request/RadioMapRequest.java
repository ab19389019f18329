/*
 * Fetches one radio map as JSON with Basic authentication and passes the decoded object to the
 * success listener. The constructor prepares the Authorization header and getHttpHeaders returns
 * it. parseNetworkResponse decodes the body with Gson, and deliverResponse forwards it.
 */
package com.cydebex.spot.request;

import android.content.Context;

import com.google.gson.Gson;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.RadioMap;
import com.cydebex.spot.response.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HTTP;

public class RadioMapRequest extends Request<RadioMap> {

	private Response.Listener<RadioMap> mResListener;
	private Header[] mHttpHeaders = null;
	
	public RadioMapRequest(int method, String requestURI, String username,
			Response.Listener<RadioMap> reslistener, Response.ErrorListener errlistener,
			Context context) {
		super(method, requestURI, errlistener, context);
		mResListener = reslistener;
		
		List<Header> headers = new ArrayList<Header>();
		// The header is built from the username with no password, UTF-8 encoded, under the plain
		// Authorization name.
		headers.add(BasicScheme.authenticate(new UsernamePasswordCredentials(username, ""), HTTP.UTF_8, false));
        mHttpHeaders = headers.toArray(new Header[headers.size()]);
	}
	
	@Override
	public Header[] getHttpHeaders() {
		return mHttpHeaders;
	}
	
	@Override
	public void deliverResponse(RadioMap response) {
        if (mResListener != null) {
        	mResListener.onResponse(response);        		
        }
	}

	@Override
	public Response<RadioMap> parseNetworkResponse(NetworkResponse response) {
        if (response != null){
        	String json = new String(response.data);
        	// The target type is not generic, so the class literal is enough here without a
        	// TypeToken; malformed JSON makes Gson throw out of this method.
        	RadioMap radioMap = new Gson().fromJson(json,
        			RadioMap.class);
        	return Response.success(radioMap);
        }else{
        	return null;
        }
	}

}
