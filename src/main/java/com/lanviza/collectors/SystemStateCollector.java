/*
 * Each sample holds the process's CPU use since the previous sample, the active thread count, and
 * the last byte and request counts given to setNetworkRequests, reported as event type 2. CPU
 * ticks are read from /proc/self/stat and compared against elapsed real time.
 */
package com.lanviza.collectors;

import android.os.SystemClock;

import com.lanviza.queue.EventQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The process's CPU use (percent of one core, from /proc/self/stat), its thread count, and the
 * screenshot requests made so far.
 */
public class SystemStateCollector extends Collector {

    /**
     * The tick rate assumed when converting CPU ticks into milliseconds.
     */
    private static final long CLOCK_TICKS_PER_SECOND = 100;
    private long lastCpuTicks = -1;
    private long lastUptime;
    private volatile long networkBytes;
    private volatile int networkRequests;

    public SystemStateCollector(EventQueue queue) {
        super(queue);
    }

    /**
     * Written from another thread; each field is volatile on its own, so a sample may pair a new
     * byte count with an older request count.
     */
    public void setNetworkRequests(long bytes, int requests) {
        networkBytes = bytes;
        networkRequests = requests;
    }

    @Override
    protected void collect() {
        long ticks = cpuTicks();
        long uptime = SystemClock.elapsedRealtime();
        Map data = new HashMap(4);
        // On the first sample, or after a failed read, the cpu key is simply absent from the
        // sample.
        if (ticks >= 0 && lastCpuTicks >= 0 && uptime > lastUptime) {
            // Converts ticks to ms (×1000/100) and then to a percent of the elapsed ms: 50 ticks
            // over 1000 ms is 500 ms of CPU, which gives 50.
            data.put("cpu", (ticks - lastCpuTicks) * 1000 / CLOCK_TICKS_PER_SECOND * 100 / (uptime - lastUptime));
        }
        lastCpuTicks = ticks;
        lastUptime = uptime;
        data.put("threads", Thread.activeCount());
        data.put("networkBytes", networkBytes);
        data.put("networkRequests", networkRequests);
        report(2, data);
    }

    private static long cpuTicks() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String stat = reader.readLine();
            // The command name in parentheses may contain spaces, so fields are counted from after
            // the last ')'; from there, indexes 11 and 12 are the user and system CPU ticks.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (Exception e) {
            // Any read or parse failure gives -1, which is also stored as the baseline, so the
            // next sample has no cpu value either.
            return -1;
        }
    }
}
