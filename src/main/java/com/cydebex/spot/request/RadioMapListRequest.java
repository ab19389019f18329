/*
 * Fetches a JSON array of radio maps with Basic authentication and hands the decoded ArrayList to
 * the success listener. The constructor builds the one Authorization header and getHttpHeaders
 * returns it. parseNetworkResponse decodes the body with Gson, and deliverResponse forwards the
 * list.
 */
package com.cydebex.spot.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.RadioMap;
import com.cydebex.spot.response.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HTTP;

public class RadioMapListRequest extends Request<ArrayList<RadioMap>> {

	private Response.Listener<ArrayList<RadioMap>> mResListener;
	private Header[] mHttpHeaders = null;
	
	public RadioMapListRequest(int method, String requestURI, String username,
			Response.Listener<ArrayList<RadioMap>> reslistener, Response.ErrorListener errlistener,
			Context context) {
		super(method, requestURI, errlistener, context);
		mResListener = reslistener;
		
		List<Header> headers = new ArrayList<Header>();
		// Basic credentials built from the username with no password, encoded as UTF-8; false
		// selects the Authorization header rather than the proxy one.
		headers.add(BasicScheme.authenticate(new UsernamePasswordCredentials(username, ""), HTTP.UTF_8, false));
        mHttpHeaders = headers.toArray(new Header[headers.size()]);
	}
	
	@Override
	public Header[] getHttpHeaders() {
		return mHttpHeaders;
	}

	@Override
	public void deliverResponse(ArrayList<RadioMap> response) {
        if (mResListener != null) {
        	mResListener.onResponse(response);        		
        }
	}

	@Override
	public Response<ArrayList<RadioMap>> parseNetworkResponse(NetworkResponse response) {
        if (response != null){
        	String json = new String(response.data);
        	// The TypeToken carries the RadioMap element type past erasure. The body is read with
        	// the platform default charset, and invalid JSON makes Gson throw.
        	ArrayList<RadioMap> arrRadioMaps = new Gson().fromJson(json,
        			new TypeToken<ArrayList<RadioMap>>(){}.getType());
        	return Response.success(arrRadioMaps);
        }else{
        	return null;
        }
	}
	
}
