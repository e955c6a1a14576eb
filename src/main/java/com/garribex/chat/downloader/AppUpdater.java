/*
 * Downloads an update APK into the app's cache directory and hands off to the update screen when
 * the download ends. showPromptDialog asks the user first, its download button opens
 * showProgressDialog, and that dialog starts a worker thread running downloadTask. The worker
 * streams the response body to UPDATE_APK_PATH in 1 KB chunks and writes a percentage into the
 * shared progress field. It posts MSG_PROGRESS and MSG_FINISH to a Handler, which updates the bar
 * and, on finish, opens UpdateActivity and dismisses the dialogs. Cancel, error and finish paths
 * all reach the optional UpdateCallback through notifyFinished, and the callback runs at most once
 * per instance.
 */
package com.garribex.chat.downloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;

import com.garribex.chat.AppLogger;
import com.garribex.chat.MyApplication;
import com.garribex.chat.R;
import com.garribex.chat.update.UpdateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdater {
    /**
     * Built in a static initializer, so MyApplication.getInstance() must already return the
     * application when this class is first loaded.
     */
    private static final String UPDATE_DIR = MyApplication.getInstance().getCacheDir() + "/updatedemo/";
    private static final String UPDATE_APK_PATH =
            UPDATE_DIR + "UpdateDemoRelease.apk";
    /**
     * Fallback prompt text, used when showPromptDialog gets a null or empty message.
     */
    private String downloadMessage = MyApplication.getInstance().getString(R.string.new_apk_download);
    private Context context;
    private Dialog promptDialog;
    private Dialog progressDialog;
    /**
     * The download thread writes this field and the handler reads it. It holds the percentage from
     * the latest read, normally in 0..100.
     */
    private int progress;
    private Thread downloadThread;
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_FINISH = 2;
    private String downloadUrl;
    private ProgressBar progressBar;
    UpdateCallback callback;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs AppUpdater.
     * Messages sent from the download thread are therefore handled there, which is what lets them
     * touch the progress bar and dialogs.
     */
    private Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    progressBar.setProgress(progress);
                    break;
                // MSG_FINISH is sent only when the stream ends, so a cancelled or failed download
                // never opens the update screen.
                case MSG_FINISH:
                    openDownloadedApk();
                    notifyFinished();
                    // Any throw from the dismiss calls, such as a null promptDialog, is logged and
                    // swallowed. A throw from the first call also skips the second.
                    try {
                        promptDialog.dismiss();
                        progressDialog.dismiss();
                    } catch (Throwable ignore) {
                        AppLogger.logIgnoredError();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Set by the progress dialog's cancel button and checked by the download loop after each
     * written chunk. Nothing resets it.
     */
    private boolean cancelled = false;

    public AppUpdater(Context context, UpdateCallback cb) {
        this.context = context;
        this.callback = cb;
    }

    /**
     * Posts instead of calling directly, so onFinished runs on the handler's thread even when this
     * is reached from the download thread's catch block.
     */
    private void notifyFinished() {
        if (callback != null) {
            handler.post(() -> invokeCallback());
        }
    }

    private Runnable downloadTask = () -> {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();
            Request request =
                    new Request.Builder().url(downloadUrl).build();

            // execute() blocks the worker thread. A network failure, or a null downloadUrl
            // rejected by Request.Builder, lands in the catch below.
            Response response = client.newCall(request).execute();
            response.body().contentLength();
            long fileSize = response.body().contentLength();
            int downloadFileSize = 0;
            InputStream is = response.body().byteStream();

            File fileDir = new File(UPDATE_DIR);

            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
            // create the apk file
            File file = new File(UPDATE_APK_PATH);
            FileOutputStream fos = new FileOutputStream(file);

            // read() returns -1 at end of stream. That value reaches the len <= 0 check and ends
            // the loop.
            byte[] buf = new byte[1024];
            while (true) {
                int len = is.read(buf);
                downloadFileSize += len;
                // The float cast avoids integer division truncating to 0. Example: fileSize 10240
                // and three 1024-byte reads give 3072 / 10240 * 100 = 30.
                progress = (int) (((float) downloadFileSize / fileSize) * 100);
                handler.sendEmptyMessage(MSG_PROGRESS);
                if (len <= 0) {
                    // finish
                    handler.sendEmptyMessage(MSG_FINISH);
                    break;
                }
                fos.write(buf, 0, len);
                // Checked only after the current chunk is written, so a cancel stops within one
                // more read. The loop then exits without MSG_FINISH and leaves a partial file.
                if (cancelled) break;
            }
            fos.close();
            is.close();
        } catch (Exception e) {
            // On the error path the callback is still notified, so the caller is not left waiting
            // for onFinished.
            AppLogger.logException(e);
            notifyFinished();
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the screen start from the given activity outside its current
     * task.
     */
    public static void startUpdateActivity(Activity activity,
                                           String versionName,
                                           String updateContent) {
        activity.startActivity(new Intent(activity, UpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A new thread is created on every call, with no check for one already running.
     */
    private void startDownload() {
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    private String getResString(int resId) {
        return MyApplication.getInstance().getString(resId);
    }

    /**
     * Clearing callback after the first call keeps onFinished to at most once, even though the
     * finish, cancel and error paths can each post notifyFinished.
     */
    private void invokeCallback() {
        if (callback != null) {
            callback.onFinished();
            callback = null;
        }
    }

    private void onPromptDismiss(DialogInterface dialog) {
        notifyFinished();
    }

    /**
     * The dialog is non-cancelable, so back and outside touches do nothing. Only its two buttons
     * close it.
     */
    private void showPromptDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (TextUtils.isEmpty(message)) {
            builder.setMessage(downloadMessage);
        } else {
            builder.setMessage(message);
        }
        builder.setPositiveButton(MyApplication.getInstance().getString(R.string.download), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // If the progress dialog cannot be built, the failure is logged and the
                        // caller is still notified.
                        try {
                            showProgressDialog();
                        } catch (Throwable e) {
                            AppLogger.logException(e);
                            notifyFinished();
                        }
                    }
                });
        builder.setNegativeButton(MyApplication.getInstance().getString(R.string.cancel), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() is used instead of dismiss() so the OnCancelListener set below
                        // fires and notifies the callback.
                        dialog.cancel();
                    }
                });

        builder.setOnCancelListener(dialog -> onPromptDismiss(dialog));
        promptDialog = builder.create();
        promptDialog.setCanceledOnTouchOutside(false);
        promptDialog.setCancelable(false);
        promptDialog.show();
    }

    /**
     * Opens the system screen where the user allows this app to install unknown apps. That setting
     * action exists from API 26 (O).
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openInstallPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openUpdatePage(String downloadUrl, String releaseMessage) {
        // Stored for downloadTask, which reads it when the download thread starts. It must be set
        // before showProgressDialog runs.
        this.downloadUrl = downloadUrl;
        // NEW_TASK is required when context is not an Activity, for example the application
        // context.
        context.startActivity(new Intent(context, UpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    protected void openDownloadedApk() {
        launchUpdateActivity(context, AppUpdater.UPDATE_APK_PATH);
    }

    public void launchUpdateActivity(Context context, String apkPath) {
        context.startActivity(new Intent(context, UpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * progressBar is assigned before startDownload, because the handler's MSG_PROGRESS case uses
     * it as soon as the worker posts.
     */
    protected void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.application_update);
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.progress, null);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        builder.setView(v);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // This only raises the flag. The worker stops after its current chunk, and the
                // callback is notified right away rather than when the thread ends.
                cancelled = true;
                notifyFinished();
            }
        });
        progressDialog = builder.create();
        progressDialog.show();
        startDownload();
    }

    /**
     * Receives one completion signal, whether the update was finished, cancelled or failed.
     */
    public interface UpdateCallback {
        void onFinished();
    }
}
