/*
 * Sends a JSON body naming an optional band, with Content-Type and Basic Authorization headers,
 * and reports back through a String success listener. The constructor builds the body and headers
 * once, and the getters return them. parseNetworkResponse returns null for every reply.
 */
package com.cydebex.spot.request;

import android.content.Context;

import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ClearCalibrationRequest extends Request<String> {

	private Response.Listener<String> mResListener;
	private Header[] mHttpHeaders = null;
	private HttpEntity mHttpEntries = null;
	
	public ClearCalibrationRequest(int method, String requestURI,
			String username, Response.Listener<String> reslistener,
			Response.ErrorListener errlistener, Context context, int band){
		super(method, requestURI, errlistener, context);
		mResListener = reslistener;
		
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		mHttpHeaders = headers.toArray(new Header[headers.size()]);
		
		// Init the params
		JSONObject json = new JSONObject();
		try {
			// Bands other than 1 or 2 leave the object without keys, so the body is just an empty
			// JSON object.
			if(band == 1){
				json.put("band", 1);
			}else if(band == 2){
				json.put("band", 2);
			}
			// On a JSON or encoding failure the exception is printed and the entity stays null.
			mHttpEntries = new StringEntity(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e){
            e.printStackTrace();				    
		}
		
		headers.add(BasicScheme.authenticate(new UsernamePasswordCredentials(username, ""),
				HTTP.UTF_8, false));
        // The array is rebuilt here so that it holds Content-Type followed by Authorization.
        mHttpHeaders = headers.toArray(new Header[headers.size()]);
	}
	
	@Override
	public HttpEntity getHttpEntries(){
	    return mHttpEntries;
	}
	
	@Override
	public Header[] getHttpHeaders() {
		return mHttpHeaders;
	}
	
	@Override
	public void deliverResponse(String response) {
        if (mResListener != null) {
        	mResListener.onResponse(response);        		
        }
	}

	@Override
	public Response<String> parseNetworkResponse(NetworkResponse response) {
        return null;
	}

}
