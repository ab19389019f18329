/*
 * Reports the current screen name together with the class and id name of each visible view that
 * has an id in the app's windows, as event type 12. collect() runs on the scheduler's thread and
 * only posts the walk to the main looper, so the report happens later. The base class drops a
 * result equal to the previous one.
 */
package com.lanviza.collectors;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lanviza.lifecycle.SessionDelegate;
import com.lanviza.queue.EventQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the visible views that have ids, in every window of the app, with the screen they are
 * on. The windows are scanned on the main thread.
 */
public class ViewScanner extends Collector {

    private final SessionDelegate sessionDelegate;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ViewScanner(EventQueue queue, SessionDelegate sessionDelegate) {
        super(queue);
        this.sessionDelegate = sessionDelegate;
    }

    @Override
    protected void collect() {
        // Views may only be touched on the main thread, so the walk is posted rather than run
        // here.
        mainHandler.post(this::scan);
    }

    private void scan() {
        List names = new ArrayList();
        for (View root : rootViews()) {
            if (root.getVisibility() == View.VISIBLE) {
                // Hidden roots are skipped; the recursive scan also stops at any child that is not
                // visible, so its whole subtree is left out.
                scan(root, names);
            }
        }
        Map data = new HashMap(2);
        data.put("screen", sessionDelegate.getScreenName());
        data.put("views", TextUtils.join(",", names));
        report(12, data);
    }

    private static void scan(View view, List names) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            try {
                // Gives entries such as "Button#send" when the id has a resource name.
                names.add(view.getClass().getSimpleName() + "#" + view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                names.add(view.getClass().getSimpleName() + "#" + view.getId());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scan(group.getChildAt(i), names);
            }
        }
    }

    /**
     * The root views of the app's windows, from the window manager's own list.
     */
    private static List<View> rootViews() {
        // Reads the window manager's hidden mViews list by reflection, and copies it so that the
        // walk does not iterate the system's own list.
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (Exception e) {
            // Any reflection failure yields an empty list, so the report then carries an empty
            // views string.
            return new ArrayList<>();
        }
    }
}
