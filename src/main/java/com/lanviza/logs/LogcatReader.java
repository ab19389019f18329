/*
 * Starts a logcat process in brief format and reads its output line by line. Each line that parses
 * into level, tag and message goes to the inherited line method. Setting the inherited closed flag
 * or calling close ends reading and destroys the process.
 */
package com.lanviza.logs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the log through the logcat command, in its brief format: "D/Tag( 1234): message".
 */
public class LogcatReader extends LogReader {

    /**
     * Group 1 is the one-letter level, group 2 the tag up to the parenthesised pid, and group 3
     * the message. For example, "D/Tag( 1234): hi" gives D, "Tag" and "hi"; lines that don't match
     * are dropped.
     */
    private static final Pattern BRIEF = Pattern.compile("^([VDIWEFA])/(.*?)\\(\\s*\\d+\\): (.*)$");
    private Process process;

    public LogcatReader(LogLineListener listener) {
        super(listener);
    }

    @Override
    protected void read() throws IOException {
        process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "brief"});
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String text;
            while (!closed && (text = reader.readLine()) != null) {
                Matcher m = BRIEF.matcher(text);
                if (m.matches()) {
                    line(m.group(1), m.group(2).trim(), m.group(3));
                }
            }
        } finally {
            process.destroy();
        }
    }

    @Override
    public void close() {
        super.close();
        if (process != null) {
            process.destroy();
        }
    }
}
