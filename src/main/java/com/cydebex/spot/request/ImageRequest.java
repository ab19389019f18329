/*
 * Downloads an image with Basic authentication and decodes the raw bytes into a Bitmap for the
 * success listener. The constructor prepares the Authorization header and getHttpHeaders returns
 * it. parseNetworkResponse decodes the body, and deliverResponse forwards the result.
 */
package com.cydebex.spot.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.response.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HTTP;

public class ImageRequest extends Request<Bitmap> {

	private Response.Listener<Bitmap> mResListener;
	private Header[] mHttpHeaders = null;
	
	public ImageRequest(int method, String requestURI,
			String username, Response.Listener<Bitmap> reslistener,
			Response.ErrorListener errlistener, Context context){
		super(method, requestURI, errlistener, context);
		mResListener = reslistener;
		
		List<Header> headers = new ArrayList<Header>();
		// Basic credentials built from the username with no password, UTF-8 encoded.
		headers.add(BasicScheme.authenticate(new UsernamePasswordCredentials(username, ""),
				HTTP.UTF_8, false));
        mHttpHeaders = headers.toArray(new Header[headers.size()]);
	}
	
	@Override
	public Header[] getHttpHeaders() {
		return mHttpHeaders;
	}
	
	@Override
	public void deliverResponse(Bitmap response) {
        if (mResListener != null) {
        	mResListener.onResponse(response);        		
        }
	}

	@Override
	public Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // A null response or a null body yields null instead of a wrapped result; bytes that
        // BitmapFactory cannot decode become a success carrying a null Bitmap.
        if (response != null && response.data != null){
        	return Response.success(BitmapFactory.decodeByteArray(response.data, 0, response.data.length));
        }else{
        	return null;
        }
	}

}
