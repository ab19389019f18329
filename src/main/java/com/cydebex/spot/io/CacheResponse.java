package com.cydebex.spot.io;

import java.util.Collections;
import java.util.Map;

/**
 * Data and headers of a cached response.
 */
public class CacheResponse {
    /** Raw data from this response. */
    public final byte[] data;

    /** Response headers. */
    public final Map<String, String> headers;

    /** True if the server returned a 304 and the data was already in cache. */
    public final boolean notModified;

    /**
     * Creates a new response.
     * @param data Response body
     * @param headers Headers returned with this response, or null for none
     * @param notModified True if the server returned a 304 and the data was already in cache
     */
    public CacheResponse(byte[] data, Map<String, String> headers,
            boolean notModified) {
        this.data = data;
        // Headers are stored as given. The full constructor accepts null, while the shorter ones
        // never pass null.
        this.headers = headers;
        this.notModified = notModified;
    }

    /**
     * A body-only response gets an empty, immutable header map and notModified set to false.
     */
    public CacheResponse(byte[] data) {
      this(data, Collections.<String, String>emptyMap(), false);
    }

    public CacheResponse(byte[] data, Map<String, String> headers) {
        this(data, headers, false);
    }
}
