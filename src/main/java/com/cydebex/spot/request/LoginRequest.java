/*
 * Sends an email and password as name-value parameters and decodes the JSON reply into a
 * LoginResponse for the success listener. It overrides getParams rather than getHttpHeaders,
 * returning the two parameters built in the constructor.
 */
package com.cydebex.spot.request;

import android.content.Context;

import com.google.gson.Gson;
import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.LoginResponse;
import com.cydebex.spot.response.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginRequest extends Request<LoginResponse>{
	
	private Response.Listener<LoginResponse> mResListener;
	private List<NameValuePair> mParam;
	
	public LoginRequest(int method, String username, String pass, String requestURI, Response.Listener<LoginResponse> reslistener,
			Response.ErrorListener errlistener, Context context){
		super(method, requestURI, errlistener, context);
		mResListener = reslistener;
		
		mParam = new ArrayList<NameValuePair>();
		// The username argument is sent under the email key, and the parameters go in order:
		// email, then password.
		mParam.add(new BasicNameValuePair("email", username));
		mParam.add(new BasicNameValuePair("password", pass));
	}

	@Override
	public List<NameValuePair> getParams() {
		return mParam;
	}

	@Override
	public void deliverResponse(LoginResponse response) {
        if (mResListener != null) {
        	mResListener.onResponse(response);        		
        }
	}

	@Override
	public Response<LoginResponse> parseNetworkResponse(NetworkResponse response) {
        if (response != null){
        	// The body is decoded with the platform default charset; malformed JSON makes Gson
        	// throw out of this method, and a null response returns null.
        	String json = new String(response.data);
        	LoginResponse loginResponse = new Gson().fromJson(json,
        			LoginResponse.class);
        	return Response.success(loginResponse);
        }else{
        	return null;
        }
	}
}
