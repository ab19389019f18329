package com.cydebex.spot.controller;

import com.cydebex.spot.request.Request;

/**
 * @category Controller class that holds a Request.
 */

public class ControllerRequest {

    private Request<?> mRequest;

    public Request<?> getRequest() {
        return mRequest;
    }

    public void setRequest(Request<?> mRequest) {
        this.mRequest = mRequest;
    }
}
