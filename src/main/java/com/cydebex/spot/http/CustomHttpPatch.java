/*
 * HTTP PATCH request type for Apache HttpClient; the entity-enclosing base class handles the
 * request body and getMethod reports PATCH.
 */
package com.cydebex.spot.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class CustomHttpPatch extends HttpEntityEnclosingRequestBase {
	public final static String METHOD_NAME = "PATCH";

	public CustomHttpPatch() {
		super();
	}

	public CustomHttpPatch(final URI uri) {
		super();
		// Takes an already built URI, so unlike the String constructor it has no parsing step that
		// can throw.
		setURI(uri);
	}

	/**
	 * @throws IllegalArgumentException
	 *             if the uri is invalid.
	 */
	public CustomHttpPatch(final String uri) {
		super();
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}

}
