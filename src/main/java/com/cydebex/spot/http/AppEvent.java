package com.cydebex.spot.http;

import com.cydebex.spot.io.NetworkResponse;
import com.cydebex.spot.request.Request;

/**
 * @category For monitoring(listening) to the different operations performed by SPoT-Client
 * 			 and to be notified when a user perform particular event.
 */

public class AppEvent {
    
    private Request<?> baseAPIRequest;
    private NetworkResponse apiResponse;

    public NetworkResponse getApiResponse() {
        return apiResponse;
    }

    public Request<?> getBaseAPIRequest()
    {
        return baseAPIRequest;
    }

    public void setApiResponse(NetworkResponse apiResponse) {
        this.apiResponse = apiResponse;
    }

    public void setBaseAPIRequest(Request<?> baseAPIRequest) {
        this.baseAPIRequest = baseAPIRequest;
    }
}
