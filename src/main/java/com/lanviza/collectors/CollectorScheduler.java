/*
 * A TimerTask whose run() calls collect() on each added collector in turn. pause() and resume()
 * set a volatile flag that is checked on each tick, and finish() cancels the task and empties the
 * list.
 */
package com.lanviza.collectors;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs every collector on each tick of the session timer, unless paused.
 */
public class CollectorScheduler extends TimerTask {

    /**
     * Copy-on-write, so collectors can be added or the list cleared from another thread while
     * run() is iterating.
     */
    private final List<Collector> collectors = new CopyOnWriteArrayList<>();
    private volatile boolean paused;

    public void addCollector(Collector collector) {
        collectors.add(collector);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void finish() {
        cancel();
        collectors.clear();
    }

    @Override
    public void run() {
        if (paused) {
            return;
        }
        for (Collector collector : collectors) {
            try {
                // A RuntimeException from one collector is swallowed so the remaining collectors
                // still run and the timer thread keeps going.
                collector.collect();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
