package com.lanviza.crashes;

/**
 * The default uncaught-exception handler while the SDK runs: tells its listener, then hands the
 * exception on to the handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;
    private volatile CrashListener listener;

    private CrashHandler(Thread.UncaughtExceptionHandler previous, CrashListener listener) {
        this.previous = previous;
        this.listener = listener;
    }

    public static boolean isActive() {
        return Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler;
    }

    /**
     * Installs the handler, or points the installed one at this listener.
     */
    public static synchronized void register(CrashListener listener) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashHandler) {
            ((CrashHandler) current).listener = listener;
        } else {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current, listener));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            listener.onUncaughtException(thread, ex);
        } catch (Throwable ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
