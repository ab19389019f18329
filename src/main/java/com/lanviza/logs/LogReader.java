package com.lanviza.logs;

import java.io.IOException;

/**
 * Reads the app's log on a thread of its own and hands each line to the listener; lines read
 * while paused are dropped.
 */
public abstract class LogReader implements Runnable {

    protected final LogLineListener listener;
    private volatile boolean paused;
    protected volatile boolean closed;
    private Thread thread;

    protected LogReader(LogLineListener listener) {
        this.listener = listener;
    }

    public void start() {
        thread = new Thread(this, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        closed = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void pauseReading() {
        paused = true;
    }

    public void resumeReading() {
        paused = false;
    }

    protected void line(String level, String tag, String message) {
        if (!paused) {
            listener.onLogLine(level, tag, message);
        }
    }

    @Override
    public void run() {
        try {
            read();
        } catch (IOException | RuntimeException e) {
            // reported below
        }
        if (!closed) {
            listener.onReaderFailed();
        }
    }

    /**
     * Reads until the log ends or the reader is closed.
     */
    protected abstract void read() throws IOException;
}
