/*
 * Holds string constants only, with no logic. The request names and registry keys are matched by
 * their exact values, so changing a value changes what the server or the registry sees.
 */
package com.lanviza;

/**
 * Request parameter names, and the keys of the feedback parameters kept in the MapRegistry.
 */
public class ParamKeys {
    /**
     * Parameter names sent with requests.
     */
    public static final String APP_TOKEN = "appToken";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String SDK_PLATFORM = "sdkPlatform";
    public static final String APP_TAGS = "appTags";
    public static final String SESSION_START_TIME = "sessionStartTime";
    public static final String DEVICE_INFO = "deviceData";
    public static final String APP_INFO = "appInfo";

    /**
     * Texts shown or logged for the feedback prompt; these are words for the user, not keys.
     */
    public static final String FEEDBACK_PROMPT_LOG = "Prompting for feedback";
    public static final String FEEDBACK_DIALOG_TITLE = "Feedback";
    public static final String FEEDBACK_DIALOG_MESSAGE = "Would you like to send feedback?";

    /**
     * Registry keys of the feedback parameters; only FEEDBACK_KEY carries the package prefix.
     */
    public static final String SESSION_TOKEN = "sessionToken";
    public static final String ELAPSED_TIME = "elapsedTime";
    public static final String FEEDBACK_OPTIONS = "feedbackOptions";
    public static final String API_CLIENT = "apiClient";
    public static final String SCREEN_NAME = "screenName";
    public static final String SESSION_ID = "sessionId";
    public static final String FEEDBACK_KEY = "com.lanviza.feedbackKey";
}
