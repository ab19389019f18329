/*
 * A TimerTask whose run, on the timer thread, checks the options, the pause flag and the network,
 * then posts at most one capture at a time to the main thread. capture draws the front activity's
 * decor view over white, paints registered secure views black and hashes the pixels. Only a
 * changed hash, or the first shot, is compressed to PNG, queued as an event of type 13 with Base64
 * image data, and handed to the session recorder. The listener hears of missing network, the
 * running shot count and slow captures. The secure-view registries are static, shared by every
 * task.
 */
package com.lanviza.screenshots;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;

import com.lanviza.SessionEvent;
import com.lanviza.lifecycle.LifecycleTracker;
import com.lanviza.lifecycle.SessionDelegate;
import com.lanviza.network.DeviceUtils;
import com.lanviza.options.SessionOptions;
import com.lanviza.queue.EventQueue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Takes a screenshot of the activity in front on each run, drawn on the main thread, with the
 * secure views painted black. A screenshot is queued as a PNG only when the screen changed.
 */
public class ScreenshotTask extends TimerTask {

    /**
     * A capture that takes more than 2000 ms from bitmap creation onwards is reported through
     * onScreenshotTooSlow.
     */
    private static final long TOO_SLOW_MS = 2000;
    private static final Set<Integer> secureViewIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Weak keys mean registering a view does not keep it alive after its screen is gone. Both sets
     * are synchronized wrappers, and the loops over them hold the set's lock.
     */
    private static final Set<View> secureViews = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<View, Boolean>()));

    private final EventQueue queue;
    private final SessionOptions options;
    private final SessionDelegate sessionDelegate;
    private final LifecycleTracker lifecycleTracker;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a capture is posted or running, so a timer tick that arrives before the main
     * thread has finished skips instead of piling up work.
     */
    private final AtomicBoolean capturing = new AtomicBoolean();
    private volatile boolean paused;
    private volatile boolean stopped;
    /**
     * lastHash and screenshots are used only in capture, which runs on the main thread.
     */
    private int lastHash;
    private int screenshots;

    public interface Listener {
        void onNetworkUnavailable();

        void onNetworkAvailable(int numRequests);

        void onScreenshotTooSlow(long duration);
    }

    public ScreenshotTask(EventQueue queue, SessionOptions options, SessionDelegate sessionDelegate,
                          LifecycleTracker lifecycleTracker, Listener listener) {
        this.queue = queue;
        this.options = options;
        this.sessionDelegate = sessionDelegate;
        this.lifecycleTracker = lifecycleTracker;
        this.listener = listener;
    }

    public static void addSecureViewId(Integer id) {
        secureViewIds.add(id);
    }

    public static void addSecureView(View view) {
        secureViews.add(view);
    }

    public void stop() {
        stopped = true;
        // cancel stops future timer runs; stopped also makes an already-posted capture return
        // early.
        cancel();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void run() {
        if (stopped || paused || !options.isScreenshotsEnabled()) {
            return;
        }
        // Without a network nothing is captured at all, not only left unsent.
        if (!DeviceUtils.isNetworkAvailable()) {
            listener.onNetworkUnavailable();
            return;
        }
        // The flag is cleared in finally, so a capture that throws does not block all later ones.
        if (capturing.compareAndSet(false, true)) {
            mainHandler.post(() -> {
                try {
                    capture();
                } finally {
                    capturing.set(false);
                }
            });
        }
    }

    private void capture() {
        Activity activity = lifecycleTracker.getCurrentActivity();
        if (stopped || activity == null || activity.getWindow() == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth();
        int height = root.getHeight();
        // A view not yet laid out has zero size, and createBitmap rejects zero dimensions.
        if (width == 0 || height == 0) {
            return;
        }
        long start = SystemClock.uptimeMillis();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Areas the view leaves unpainted come out white rather than transparent.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        // Masking runs before hashing, so a change inside a secure view alone never counts as a
        // new screen and never reaches the PNG.
        for (View view : secureViewsIn(root)) {
            mask(bitmap, view);
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int hash = Arrays.hashCode(pixels);
        // screenshots == 0 forces the first shot even if its hash equals the initial 0.
        if (hash != lastHash || screenshots == 0) {
            lastHash = hash;
            screenshots++;
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            Map data = new HashMap(4);
            data.put("screen", activity.getClass().getName());
            data.put("width", width);
            data.put("height", height);
            data.put("image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            queue.add(new SessionEvent(13, data));
            sessionDelegate.getSessionRecorder().setScreenshot(bitmap);
        }
        // Runs after every capture that got this far, changed or not, with the number of shots
        // queued so far.
        listener.onNetworkAvailable(screenshots);
        long duration = SystemClock.uptimeMillis() - start;
        if (duration > TOO_SLOW_MS) {
            listener.onScreenshotTooSlow(duration);
        }
    }

    /**
     * Collects registered views whose root is this window, plus views found under root by a
     * registered id. A view registered both ways appears twice and is simply masked twice.
     */
    private static List<View> secureViewsIn(View root) {
        List<View> views = new ArrayList<>();
        synchronized (secureViews) {
            for (View view : secureViews) {
                if (view.getRootView() == root) {
                    views.add(view);
                }
            }
        }
        synchronized (secureViewIds) {
            for (Integer id : secureViewIds) {
                View view = root.findViewById(id);
                if (view != null) {
                    views.add(view);
                }
            }
        }
        return views;
    }

    private static void mask(Bitmap bitmap, View view) {
        // A view that is not shown, itself or through a hidden ancestor, is left unmasked.
        if (!view.isShown()) {
            return;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Clamps the view's rectangle to the bitmap. For example, a 300-wide view at x = -100 on a
        // 1080-wide bitmap gives left 0 and right 200.
        int left = Math.max(0, location[0]);
        int top = Math.max(0, location[1]);
        int right = Math.min(bitmap.getWidth(), location[0] + view.getWidth());
        int bottom = Math.min(bitmap.getHeight(), location[1] + view.getHeight());
        // A view lying wholly outside the bitmap leaves nothing to paint.
        if (right <= left || bottom <= top) {
            return;
        }
        int[] black = new int[(right - left) * (bottom - top)];
        Arrays.fill(black, Color.BLACK);
        bitmap.setPixels(black, 0, right - left, left, top, right - left, bottom - top);
    }
}
