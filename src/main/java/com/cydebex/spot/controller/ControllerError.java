/*
 * Checked exception that carries either a message and cause with an optional status code, or a
 * Response object. Only the Response constructor sets controllerResponse to something other than
 * null. statusCode stays 0 unless a constructor that takes one is used.
 */
package com.cydebex.spot.controller;

import com.cydebex.spot.response.Response;

/**
 * @category Exception class for all ControllerErrors.
 */

public class ControllerError extends Exception {

    private static final long serialVersionUID = 7367673637L;

    /**
     * Final, so each constructor must assign it, and every constructor except the Response one
     * assigns null.
     */
    public final Response<?> controllerResponse;
    public int statusCode;

    public ControllerError() {
        this.controllerResponse = null;
    }

    public ControllerError(final String message) {
        super(message);
        this.controllerResponse = null;
    }

    public ControllerError(final String message, final Throwable cause) {
        super(message, cause);
        this.controllerResponse = null;
    }

    public ControllerError(final int statusCode, final String message, final Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.controllerResponse = null;
    }

    public ControllerError(final Throwable cause) {
        super(cause);
        this.controllerResponse = null;
    }

    public ControllerError(final Throwable cause, final int statusCode) {
        super(cause);
        this.statusCode = statusCode;
        this.controllerResponse = null;
    }

    public ControllerError(final Response<?> controllerResponse) {
        this.controllerResponse = controllerResponse;
    }
}
