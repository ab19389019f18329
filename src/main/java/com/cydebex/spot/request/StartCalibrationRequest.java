/*
 * Builds a calibration-start request whose JSON body carries a device MAC and an optional band,
 * sent with a JSON content type and Basic authorization from the API key, with the result
 * delivered as a String to the listener.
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
import org.json.JSONException;
import org.json.JSONObject;

public class StartCalibrationRequest extends Request<String> {
	
	private Response.Listener<String> mResListener;
	private HttpEntity mHttpEntries;
	private Header[] mHttpHeaders;

	public StartCalibrationRequest(int method, String mac, String url,
			String apiKey, Response.Listener<String> listener,
			Response.ErrorListener errorListener, Context context, int bandWidth) {
		super(method, url, errorListener, context);
		
		mResListener = listener;
		
		List<Header> headerList = new ArrayList<Header>();
		headerList.add(new BasicHeader("Content-Type", "application/json"));
		mHttpHeaders = headerList.toArray(new Header[headerList.size()]);
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mac", mac);
			// Only band values 1 and 2 add a band field; any other value, e.g. 0, sends the MAC
			// alone.
			if(bandWidth == 1){
				jsonObject.put("band", 1);
			}else if(bandWidth == 2){
				jsonObject.put("band", 2);
			}
			
			mHttpEntries  = new StringEntity(jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The API key is the user name with an empty password, so the header value is Basic plus
		// the Base64 of the key and a colon; false selects Authorization rather than
		// Proxy-Authorization.
		Header authorization = BasicScheme.authenticate(
                new UsernamePasswordCredentials(apiKey, ""), "UTF-8", false);
		
		headerList.add(authorization);
		
		// toArray copies the list, so the array is rebuilt here to hold Content-Type followed by
		// Authorization.
		mHttpHeaders = headerList.toArray(new Header[headerList.size()]);
	}
	
	@Override
	public HttpEntity getHttpEntries() {
		return mHttpEntries;
	}
	
	@Override
	public Header[] getHttpHeaders() {
		return mHttpHeaders;
	}

	@Override
	public void deliverResponse(String response) {
		if (mResListener != null)
			mResListener.onResponse(response);
	}

	@Override
	public Response<String> parseNetworkResponse(NetworkResponse response) {
		return null;
	}
}
