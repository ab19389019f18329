/*
 * Fetches a list of venues: the only header is Basic authorization from the API key, there is no
 * body, and the reply is parsed as a JSON array of Venue objects delivered to the listener.
 */
package com.cydebex.spot.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.Response;
import com.cydebex.spot.response.Venue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

public class VenueListRequest extends Request<ArrayList<Venue>> {

	private Response.Listener<ArrayList<Venue>> mResListener;

	private Header[] mHttpHeaders;

	public VenueListRequest(int method, String url, String apiKey,
			Response.Listener<ArrayList<Venue>> listener,
			Response.ErrorListener errorListener, Context context) {
		super(method, url, errorListener, context);

		mResListener = listener;

		List<Header> headerList = new ArrayList<Header>();
		// API key as user name with an empty password; false gives an Authorization header rather
		// than Proxy-Authorization.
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
	public void deliverResponse(ArrayList<Venue> response) {
		if (mResListener != null)
			mResListener.onResponse(response);
	}

	@Override
	public Response<ArrayList<Venue>> parseNetworkResponse(
			NetworkResponse response) {
		// A null response returns null; otherwise the body is decoded with the default charset and
		// Gson fills the list through the TypeToken's element type, with parse errors left
		// uncaught.
		if (response != null) {
			String str = new String(response.data);
			Gson gson = new Gson();
			ArrayList<Venue> venues = gson.fromJson(str,
					new TypeToken<ArrayList<Venue>>() {
					}.getType());
			return Response.success(venues);
		}
		return null;
	}
}
