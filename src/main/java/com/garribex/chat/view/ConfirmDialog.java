/*
 * Builds and shows an AlertDialog from the title, message and listener that setDialogData stores.
 * show needs setDialogData first, with a non-null listener, because each button calls the listener
 * directly.
 */
package com.garribex.chat.view;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** Asks to confirm: the message with cancel and confirm buttons, both reported to the listener. */
public class ConfirmDialog {
    private final Context context;
    private String title;
    private String message;
    private ConfirmListener listener;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public void setDialogData(String title, String message, ConfirmListener listener) {
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    /**
     * Each call builds a new dialog from the current fields, so changing the data between calls
     * affects only later dialogs.
     */
    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消", (dialog, which) -> listener.onCancel())
                .setPositiveButton("确定", (dialog, which) -> listener.onConfirm())
                .show();
    }

    /**
     * onCancel answers only the negative button; closing the dialog any other way calls neither
     * method.
     */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
