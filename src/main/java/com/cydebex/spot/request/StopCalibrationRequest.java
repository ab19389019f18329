/*
 * Builds a calibration-stop request with the same JSON body and headers as the start request, then
 * parses the reply as a JSON array of RSSIDetails and hands that list to the listener.
 */
package com.cydebex.spot.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.RSSIDetails;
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

public class StopCalibrationRequest extends Request<ArrayList<RSSIDetails>> {
	private Response.Listener<ArrayList<RSSIDetails>> mResListener;
	private HttpEntity mHttpEntries;
	private Header[] mHttpHeaders;
	
	public StopCalibrationRequest(int method,String mac, String url, String apiKey,
			Response.Listener<ArrayList<RSSIDetails>> listener,
			Response.ErrorListener errorListener, Context context, int bandWidth) {
		super(method, url, errorListener, context);
		
		mResListener = listener;
		
		List<Header> headerList = new ArrayList<Header>();
		headerList.add(new BasicHeader("Content-Type", "application/json"));
		mHttpHeaders = headerList.toArray(new Header[headerList.size()]);
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mac", mac);
			// Only 1 or 2 adds a band field; other values send just the MAC.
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
		
		// Basic credentials use the API key as user name and an empty password.
		Header authorization = BasicScheme.authenticate(
                new UsernamePasswordCredentials(apiKey, ""), "UTF-8", false);
		
		headerList.add(authorization);
		
		// Rebuilt because toArray copied the list before the Authorization header was added.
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
	public void deliverResponse(ArrayList<RSSIDetails> response) {
		if (mResListener != null)
			mResListener.onResponse(response);
	}

	@Override
	public Response<ArrayList<RSSIDetails>> parseNetworkResponse(
			NetworkResponse response) {
		// A null response gives a null return, not an error Response.
		if (response != null) {
			// The bytes are decoded with the platform default charset.
			String str = new String(response.data);
			Gson gson = new Gson();
			// The TypeToken subclass keeps the element type so Gson builds RSSIDetails objects
			// rather than generic maps; malformed JSON throws JsonSyntaxException, which is not
			// caught here, and an empty body gives a null list that is still wrapped as a success.
			ArrayList<RSSIDetails> RSSIDetailsList = gson.fromJson(str,
					new TypeToken<ArrayList<RSSIDetails>>() {
					}.getType());
			return Response.success(RSSIDetailsList);
		}

		return null;
	}
}
