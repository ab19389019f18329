/*
 * Carries one HTTP exchange as plain mutable fields, filled through the setters or the
 * four-argument constructor. setErrorCode and setResponseCode write the same statusCode, so
 * whichever is called last decides the value callers read.
 */
package com.cydebex.spot.io;

import java.util.Collections;
import java.util.Map;

/**
 * Status, body and headers of one HTTP exchange, with the error message and exception that the
 * connection recorded. Error and response codes share statusCode.
 */
public class NetworkResponse {

    public int statusCode;

    public byte[] data;

    public Map<String, String> headers;

    public boolean notModified;

    private String mErrorMessage;

    private Exception mException;

    public NetworkResponse() {
        // Starts with the empty, unmodifiable map so readers need no null check, though a put on
        // it throws; the four-argument constructor stores whatever map it is given, null included.
        this.headers = Collections.<String, String>emptyMap();
    }

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
            boolean notModified) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.notModified = notModified;
    }

    public void setResponseData(byte[] data) {
        this.data = data;
    }

    public void setResponseCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setException(Exception exception) {
        mException = exception;
    }

    public Exception getException() {
        return mException;
    }
}
