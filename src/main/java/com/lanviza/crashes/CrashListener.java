/*
 * Called by CrashHandler with the thread and the exception of an uncaught crash.
 */
package com.lanviza.crashes;

public interface CrashListener {
    void onUncaughtException(Thread thread, Throwable ex);
}
