package com.lanviza.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtils {

    public static AlertDialog.Builder createBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    /**
     * Dismisses a dialog that may be null, or whose window is already gone.
     */
    public static void dismiss(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (RuntimeException ignored) {
        }
    }
}
