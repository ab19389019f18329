/*
 * Exposes the SDK's log tag under a second name, with the same value as SdkInfo.TAG.
 */
package com.lanviza;

public class Constants {
    public static final String LOG_TAG = SdkInfo.TAG;
}
