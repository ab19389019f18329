/*
 * Sends a device MAC address, with an optional band, as a JSON body and decodes the JSON reply
 * into a Summary. The constructor builds the body and two headers, Content-Type and Basic
 * Authorization, and the getters expose them. parseNetworkResponse converts the reply, and
 * deliverResponse passes it to the success listener.
 */
package com.cydebex.spot.request;

import android.content.Context;

import com.google.gson.Gson;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.Response;
import com.cydebex.spot.response.Summary;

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

public class CalibrationSummaryRequest extends Request<Summary> {

	private Response.Listener<Summary> mResListener;
	private Header[] mHttpHeaders = null;
	private HttpEntity mHttpEntries = null;
	
	public CalibrationSummaryRequest(int method, String mac, String requestURI,
			String username, Response.Listener<Summary> reslistener,
			Response.ErrorListener errlistener, Context context, int band){
		super(method, requestURI, errlistener, context);
		mResListener = reslistener;
		
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		mHttpHeaders = headers.toArray(new Header[headers.size()]);
		
		// Init the params
		JSONObject json = new JSONObject();
		try {
			json.put("mac", mac);
			// Only bands 1 and 2 are written; any other value, such as 0, leaves the key out, so
			// the body carries just the mac.
			if(band == 1){
				json.put("band", 1);
			}else if(band == 2){
				json.put("band", 2);
			}
			// If building the JSON or the entity fails, the exception is only printed and
			// mHttpEntries stays null.
			mHttpEntries = new StringEntity(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e){
            e.printStackTrace();				    
		}
		
		headers.add(BasicScheme.authenticate(new UsernamePasswordCredentials(username, ""),
				HTTP.UTF_8, false));
        // The array is rebuilt after the auth header is added, so both headers are returned, with
        // Content-Type first.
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
	public void deliverResponse(Summary response) {
        if (mResListener != null) {
        	mResListener.onResponse(response);        		
        }
	}

	@Override
	public Response<Summary> parseNetworkResponse(NetworkResponse response) {
        if (response != null){
        	try{
        		String json = new String(response.data);        	
            	Summary summary = new Gson().fromJson(json, Summary.class);
            	return Response.success(summary);
        	}catch (Exception e){
        		return Response.success(null);
        	}
        }else{
        	return null;
        }
	}

}
