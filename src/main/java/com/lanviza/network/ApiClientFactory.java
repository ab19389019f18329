/*
 * Each call makes a new ApiClient for the given base URL.
 */
package com.lanviza.network;

public class ApiClientFactory {

    public ApiClient create(String baseUrl) {
        return new ApiClient(baseUrl);
    }
}
