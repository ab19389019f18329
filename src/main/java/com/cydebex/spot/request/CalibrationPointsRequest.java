/*
 * Fetches a JSON array of calibration points with Basic authentication and hands the decoded list
 * to the success listener. The constructor prepares the single Authorization header once and
 * getHttpHeaders returns it. parseNetworkResponse turns the body into an ArrayList through Gson,
 * and deliverResponse forwards the result.
 */
package com.cydebex.spot.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.CalibrationPoint;
import com.cydebex.spot.response.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HTTP;

public class CalibrationPointsRequest extends Request<ArrayList<CalibrationPoint>> {

	private Response.Listener<ArrayList<CalibrationPoint>> mResListener;
	private Header[] mHttpHeaders = null;
	
	public CalibrationPointsRequest(int method, String requestURI,
			String username, Response.Listener<ArrayList<CalibrationPoint>> reslistener,
			Response.ErrorListener errlistener, Context context){
		super(method, requestURI, errlistener, context);
		mResListener = reslistener;
		
		List<Header> headers = new ArrayList<Header>();
		// The header carries Basic credentials built from the username with no password, encoded
		// as UTF-8; the final false selects the Authorization header name rather than the proxy
		// one.
		headers.add(BasicScheme.authenticate(new UsernamePasswordCredentials(username, ""), HTTP.UTF_8, false));
        mHttpHeaders = headers.toArray(new Header[headers.size()]);
	}
	
	@Override
	public Header[] getHttpHeaders() {
		return mHttpHeaders;
	}
	
	@Override
	public void deliverResponse(ArrayList<CalibrationPoint> response) {
        if (mResListener != null) {
        	mResListener.onResponse(response);        		
        }
	}

	@Override
	public Response<ArrayList<CalibrationPoint>> parseNetworkResponse(NetworkResponse response) {
        if (response != null){
        	// The body is decoded with the platform default charset; malformed JSON makes Gson
        	// throw, and that exception leaves this method unhandled.
        	String json = new String(response.data);
        	ArrayList<CalibrationPoint> calibrationPoints = new Gson().fromJson(json,
					new TypeToken<ArrayList<CalibrationPoint>>(){}.getType());
        	return Response.success(calibrationPoints);
        }else{
        	return null;
        }
	}

}
