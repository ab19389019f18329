/*
 * Wraps the outcome of parsing: success carries a result, error carries a ControllerError, and the
 * nested Listener and ErrorListener receive each kind.
 */
package com.cydebex.spot.response;

import com.cydebex.spot.controller.ControllerError;

public class Response<T> {
	public interface Listener<T> {
		public void onResponse(T response);
	}

	public interface ErrorListener {
		public void onErrorResponse(ControllerError error);
	}
	
	public static <T> Response<T> success(T result) {
        return new Response<T>(result);
    }

    public static <T> Response<T> error(ControllerError error) {
        return new Response<T>(error);
    }
    
    public final T result;
    
    public final ControllerError error;
    
    /**
     * intermediate starts false and is the only field that can change after construction.
     */
    public boolean intermediate = false;
    
    private Response(T result) {
        this.result = result;
        this.error = null;
    }

    private Response(ControllerError error) {
        this.result = null;
        this.error = error;
    }
    
    /**
     * Only the error field decides, so success(null) still counts as a success.
     */
    public boolean isSuccess() {
        return error == null;
    }
}
