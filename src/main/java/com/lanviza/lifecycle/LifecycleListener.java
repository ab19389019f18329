package com.lanviza.lifecycle;

import android.app.Activity;
import android.content.Context;

public interface LifecycleListener {

    void onBackground();

    void onForeground(Context context);

    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);

    /**
     * The name of the screen in front changed.
     */
    void onScreenNameChanged(String name);
}
