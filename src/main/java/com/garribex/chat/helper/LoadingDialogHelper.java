/*
 * Keeps at most one progress dialog in a static field, so each new show first dismisses the last
 * one.
 */
package com.garribex.chat.helper;

import android.app.Activity;
import android.app.ProgressDialog;

/** The one loading dialog on screen while a request runs. */
public final class LoadingDialogHelper {
    private static ProgressDialog dialog;

    private LoadingDialogHelper() {
    }

    public static void show(Activity activity) {
        show(activity, "加载中...");
    }

    public static void show(Activity activity, String message) {
        dismiss();
        dialog = ProgressDialog.show(activity, null, message);
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when not showing, so the field drops its reference to the old activity's
        // dialog.
        dialog = null;
    }
}
