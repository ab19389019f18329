/*
 * Detects shakes from accelerometer events. Each event counts as shaking when its acceleration
 * magnitude exceeds the threshold, and it is added to a time window of recent samples. The window
 * is a linked list whose nodes are recycled through a pool. When the window spans at least a
 * quarter second and enough of its samples are shaking, the window is cleared and the listener is
 * notified.
 */
package com.lanviza;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.List;

public class ShakeDetector implements SensorEventListener {

    /**
     * Thresholds in accelerometer units (m/s²); a higher value needs a stronger movement to count
     * as shaking.
     */
    public static final int SENSITIVITY_LOW = 11;
    public static final int SENSITIVITY_MEDIUM = 13;
    public static final int SENSITIVITY_HIGH = 15;

    private static final int DEFAULT_SENSITIVITY = SENSITIVITY_MEDIUM;
    private final SampleWindow window = new SampleWindow();
    private int threshold = DEFAULT_SENSITIVITY;
    private ShakeListener listener;

    public interface ShakeListener {
        void onShake();
    }

    static class ShakeSample {
        long timestampNanos;
        boolean isShakeSample;
        ShakeSample next;
    }

    static class SamplePool {
        private ShakeSample head;

        /**
         * Reuses a recycled sample if one is free, otherwise allocates one. The caller must reset
         * every field, because recycled samples keep their old values.
         */
        ShakeSample obtain() {
            ShakeSample sample = head;
            if (sample == null) {
                sample = new ShakeSample();
            } else {
                head = sample.next;
            }
            return sample;
        }

        void recycle(ShakeSample sample) {
            sample.next = head;
            head = sample;
        }
    }

    static class SampleWindow {
        private static final long WINDOW_NANOS = 500_000_000L;
        private static final long MIN_SPAN_NANOS = 250_000_000L;
        private static final int MIN_SAMPLES = 4;

        private final SamplePool pool = new SamplePool();
        private ShakeSample head;
        private ShakeSample tail;
        private int sampleCount;
        private int shakeCount;

        void add(long timestampNanos, boolean isShake) {
            // Old samples are evicted before the add, so the window covers about the last half
            // second up to this timestamp.
            evictOlderThan(timestampNanos - WINDOW_NANOS);

            ShakeSample sample = pool.obtain();
            sample.timestampNanos = timestampNanos;
            sample.isShakeSample = isShake;
            sample.next = null;

            if (tail != null) {
                tail.next = sample;
            }
            tail = sample;
            if (head == null) {
                head = sample;
            }

            sampleCount++;
            if (isShake) {
                shakeCount++;
            }
        }

        void clear() {
            while (head != null) {
                ShakeSample next = head.next;
                pool.recycle(head);
                head = next;
            }
            tail = null;
            sampleCount = 0;
            shakeCount = 0;
        }

        void evictOlderThan(long cutoffNanos) {
            // Eviction stops once the count drops below MIN_SAMPLES, so old samples are kept
            // rather than emptying the window. The difference form of the time comparison still
            // works if nanosecond timestamps wrap around.
            while (sampleCount >= MIN_SAMPLES && head != null && cutoffNanos - head.timestampNanos > 0) {
                ShakeSample sample = head;
                if (sample.isShakeSample) {
                    shakeCount--;
                }
                sampleCount--;
                head = sample.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(sample);
            }
        }

        List toList() {
            List samples = new ArrayList();
            for (ShakeSample sample = head; sample != null; sample = sample.next) {
                samples.add(sample);
            }
            return samples;
        }

        boolean isShaking() {
            if (tail != null && head != null && tail.timestampNanos - head.timestampNanos >= MIN_SPAN_NANOS) {
                // Needs about three quarters of the samples to be shaking, rounded down in two
                // steps: with 10 samples, 10>>1 is 5, then 5>>1 adds 2, so 7 shaking samples are
                // required.
                int shakeSampleThreshold = sampleCount >> 1;
                shakeSampleThreshold += shakeSampleThreshold >> 1;
                return shakeCount >= shakeSampleThreshold;
            }
            return false;
        }
    }

    public void setListener(ShakeListener shakeListener) {
        this.listener = shakeListener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean isShake = exceedsThreshold(event);
        long timestamp = event.timestamp;

        window.add(timestamp, isShake);
        if (window.isShaking()) {
            // Clearing returns every sample to the pool and restarts detection, so a long shake
            // fires once per refilled window instead of on every event.
            window.clear();
            if (listener != null) {
                listener.onShake();
            }
        }
    }

    /**
     * Check if accelerometer value exceeds threshold.
     *
     * @param event sensor event
     * @return true if sensor value exceeds threshold
     */
    private boolean exceedsThreshold(SensorEvent event) {

        // Compares the squared magnitude with the squared threshold, which avoids a square root.
        // With threshold 13, a reading of (9, 9, 4) sums to 178, which is above 169.
        float sumOfSquares = 0;

        for (int i = 0; i < 3; i++) {
            sumOfSquares += event.values[i] * event.values[i];
        }

        return sumOfSquares > (threshold * threshold);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // ignore
    }
}
