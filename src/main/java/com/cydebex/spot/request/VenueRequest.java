/*
 * Fetches one venue with Basic authorization from the API key and no body, parsing the reply as a
 * single JSON object into Venue for the listener.
 */
package com.cydebex.spot.request;

import android.content.Context;

import com.google.gson.Gson;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.Response;
import com.cydebex.spot.response.Venue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

public class VenueRequest extends Request<Venue> {

	private Response.Listener<Venue> mResListener;

	private Header[] mHttpHeaders;

	public VenueRequest(int method, String url, String apiKey,
			Response.Listener<Venue> listener,
			Response.ErrorListener errorListener, Context context) {
		super(method, url, errorListener, context);

		mResListener = listener;

		List<Header> headerList = new ArrayList<Header>();
		// The API key is sent as the user name with an empty password.
		Header authorization = BasicScheme.authenticate(
				new UsernamePasswordCredentials(apiKey, ""), "UTF-8", false);
		headerList.add(authorization);
		mHttpHeaders = headerList.toArray(new Header[headerList.size()]);
	}

	@Override
	public Header[] getHttpHeaders() {
		return mHttpHeaders;
	}

	@Override
	public void deliverResponse(Venue response) {
		if (mResListener != null)
			mResListener.onResponse(response);
	}

	@Override
	public Response<Venue> parseNetworkResponse(NetworkResponse response) {
		// Null input returns null; otherwise the body is decoded with the default charset and
		// mapped straight onto Venue.class, with Gson syntax errors passing to the caller.
		if (response != null) {
			String str = new String(response.data);
			Gson gson = new Gson();
			Venue venue = gson.fromJson(str, Venue.class);
			return Response.success(venue);
		}
		return null;
	}
}
