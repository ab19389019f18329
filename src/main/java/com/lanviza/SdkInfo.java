/*
 * Static constants that identify the agent in logs and reports; AGENT_NAME is a fixed prefix
 * followed by BUILD_ID.
 */
package com.lanviza;

/**
 * Holds basic information about the agent.
 */
public class SdkInfo {

    public static String TAG = "TESTFAIRYSDK";
    public static String SDK_MARKER = "SDK-TEST";

    public final static String BUILD_ID = "20170202-251d591";
    public final static String AGENT_NAME = "LanviZa-Agent-" + BUILD_ID;
    public final static String VERSION_NAME = "1.4.8";
}
