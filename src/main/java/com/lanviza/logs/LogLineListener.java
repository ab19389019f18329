package com.lanviza.logs;

public interface LogLineListener {

    void onLogLine(String level, String tag, String message);

    /**
     * The log could not be read, or stopped being readable.
     */
    void onReaderFailed();
}
