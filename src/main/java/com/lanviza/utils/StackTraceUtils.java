/*
 * Renders a throwable's full printed stack trace, causes included, into a String.
 */
package com.lanviza.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtils {

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
