package com.lanviza.collectors;

import android.os.Debug;

import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Java heap in use and its limit, and the native heap in use.
 */
public class MemoryCollector extends Collector {

    public MemoryCollector(EventQueue queue) {
        super(queue);
    }

    @Override
    protected void collect() {
        Runtime runtime = Runtime.getRuntime();
        Map data = new HashMap(3);
        data.put("heapUsed", runtime.totalMemory() - runtime.freeMemory());
        data.put("heapMax", runtime.maxMemory());
        data.put("nativeHeap", Debug.getNativeHeapAllocatedSize());
        report(9, data);
    }
}
