package com.lanviza.collectors;

import com.lanviza.SessionEvent;
import com.lanviza.queue.EventQueue;

import java.util.Map;

/**
 * A sampler run by the CollectorScheduler; it queues an event when its sample changes.
 */
public abstract class Collector {

    protected final EventQueue queue;
    private Map last;

    protected Collector(EventQueue queue) {
        this.queue = queue;
    }

    protected abstract void collect();

    protected void report(int type, Map sample) {
        if (!sample.equals(last)) {
            last = sample;
            queue.add(new SessionEvent(type, sample));
        }
    }
}
