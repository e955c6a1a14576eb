/*
 * Drives an in-app update through three stages behind one primary button: fetch and pick a
 * release, download and verify the package, then hand it to the system installer. Network work
 * runs on named background threads, and each result comes back through postToUi, which drops it
 * once the activity is finishing or destroyed. The fields manifest and apkFile record how far the
 * flow has got, and onPrimaryClick reads them to pick the next stage. A recovery marker is written
 * through UpdateRecovery before the installer opens, and it is cleared if the installer cannot
 * start or reports a non-OK result.
 */
package com.garribex.chat.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.garribex.chat.BuildConfig;
import com.garribex.chat.recording.RecordingTracker;
import com.garribex.chat.upload.UploadTracker;

import java.io.File;

/** User-visible update flow: check, download, verify and hand the APK to the system installer. */
public final class UpdateActivity extends Activity {
    private TextView statusText;
    private ProgressBar progressBar;
    private Button actionButton;
    private Button cancelButton;
    /**
     * Replaced at the start of each check or download; the cancel button and onDestroy ask
     * whichever one is current to cancel.
     */
    private UpdateDownloader downloader;
    private UpdateManifest manifest;
    private File apkFile;
    /**
     * True while a check or download thread runs; while it is set, the cancel button only cancels
     * and does not close the screen.
     */
    private boolean busy;

    private void runIfAlive(Runnable action) { if (!isFinishing() && !isDestroyed()) action.run(); }
    private void postToUi(Runnable action) { runOnUiThread(() -> runIfAlive(action)); }
    /**
     * Starting a download or an install is refused while a recording or an upload is in progress.
     */
    private boolean isRecordingOrUploading() { return RecordingTracker.getInstance().isRecording() || UploadTracker.isUploading(); }

    private void startCheck() {
        busy = true; actionButton.setEnabled(false); downloader = new UpdateDownloader();
        new Thread(this::checkForUpdate, "chat-update-check").start();
    }

    private void startDownload() {
        if (isRecordingOrUploading()) { statusText.setText("仍在录音或上传，请先完成或稍后更新"); return; }
        busy = true; actionButton.setEnabled(false); downloader = new UpdateDownloader();
        statusText.setText("正在下载 " + manifest.version);
        new Thread(this::downloadUpdate, "chat-update-download").start();
    }

    private void startInstall() {
        if (isRecordingOrUploading()) { statusText.setText("仍在录音或上传，请先完成或稍后安装"); return; }
        try {
            // The package is verified again here because this also runs on a later button press or
            // after the permission screen returns, not only right after download.
            UpdateVerifier.verifyUpdatePackage(this, apkFile, manifest);
            // Only Android 8.0 and later have the per-app install permission; request code 21
            // brings the user back through onActivityResult, which retries once the permission is
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                statusText.setText("需要允许此应用安装更新；拒绝后仍可继续使用当前版本");
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())), 21);
                return;
            }
            new AlertDialog.Builder(this).setTitle("安装猫头鹰 " + manifest.version)
                    .setMessage("系统将请求安装确认，进程可能重启。登录、聊天及设置不会由更新清除；请先完成录音和未完成发送。")
                    .setNegativeButton("稍后", (dialog, which) -> {})
                    .setPositiveButton("继续", (dialog, which) -> launchInstaller(dialog, which)).show();
        } catch (Exception error) { showError(error); }
    }

    private void onDownloadProgress(long done, long total) { postToUi(() -> updateProgress(done, total)); }

    private void onDownloadComplete() {
        busy = false; statusText.setText("下载、大小、SHA256及当前发布者签名校验通过");
        actionButton.setEnabled(true); actionButton.setText("安装更新"); startInstall();
    }

    private void downloadUpdate() {
        try {
            File downloaded = downloader.downloadApk(manifest, new File(getCacheDir(), "updates"),
                    this::onDownloadProgress);
            UpdateVerifier.verifyUpdatePackage(this, downloaded, manifest);
            // apkFile is set only after verification passes, so a failed download leaves the
            // primary button on the download stage.
            apkFile = downloaded; postToUi(this::onDownloadComplete);
        } catch (Exception error) { showError(error); }
    }

    private void checkForUpdate() {
        try {
            UpdateManifest value = UpdateManifest.selectRelease(downloader.fetchText(UpdateManifest.MANIFEST_URL),
                    BuildConfig.RELEASE_CHANNEL, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME);
            postToUi(() -> showManifest(value));
        } catch (Exception error) { showError(error); }
    }

    private void launchInstaller(DialogInterface dialog, int which) {
        try {
            // markUpgrade throws if the marker cannot be saved, so the installer is never opened
            // without it; the catch below clears it again.
            UpdateRecovery.markUpgrade(this, BuildConfig.VERSION_CODE, manifest.build);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", apkFile);
            // EXTRA_RETURN_RESULT makes the installer report back under request code 22.
            startActivityForResult(new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .putExtra(Intent.EXTRA_RETURN_RESULT, true),
                    22);
        } catch (Exception error) {
            UpdateRecovery.clearRecovery(this); statusText.setText("无法打开安装器：" + error.getMessage());
        }
    }

    private void onPrimaryClick(View view) {
        // Later stages win: once a verified package exists, a press goes straight to install even
        // though manifest is also set.
        if (apkFile != null) startInstall(); else if (manifest != null) startDownload(); else startCheck();
    }

    private void onCancelClick(View view) {
        if (downloader != null) downloader.cancel();
        if (!busy) finish();
    }

    private void updateProgress(long done, long total) {
        // Multiplying before dividing keeps the percentage whole-number exact; for example, 512 of
        // 2048 bytes gives 25.
        progressBar.setProgress((int) ((done * 100) / total));
    }

    private void showManifest(UpdateManifest value) {
        busy = false; manifest = value;
        // A null value means no newer release was found; manifest stays null, so the next press
        // runs a fresh check.
        statusText.setText(manifest == null ? "当前版本 1.0.7，暂无更新"
                : "发现 " + manifest.version + "\n" + (manifest.releaseNotes == null ? "" : manifest.releaseNotes));
        actionButton.setText(manifest == null ? "重新检查" : "下载更新"); actionButton.setEnabled(true);
    }

    private void showError(Exception error) { postToUi(() -> showFailure(error)); }

    private void showFailure(Exception error) {
        busy = false; actionButton.setEnabled(true);
        statusText.setText("更新未完成：" + error.getMessage() + "\n当前版本仍可使用，可重试或返回");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 21) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) startInstall();
            else statusText.setText("未授权安装，当前版本不变；可稍后重试");
        }
        // Any installer result other than RESULT_OK clears the recovery marker, since no upgrade
        // took place.
        if (request == 22 && result != RESULT_OK) {
            UpdateRecovery.clearRecovery(this);
            statusText.setText("安装已取消或失败，当前版本及数据保留");
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(32, 32, 32, 32);
        statusText = new TextView(this); statusText.setText("检查更新 · 猫头鹰 1.0.7"); root.addView(statusText);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progressBar.setMax(100);
        root.addView(progressBar); actionButton = new Button(this); actionButton.setText("检查更新"); root.addView(actionButton);
        cancelButton = new Button(this); cancelButton.setText("取消 / 返回"); root.addView(cancelButton);
        setContentView(root); actionButton.setOnClickListener(this::onPrimaryClick);
        // The check starts as soon as the screen is built.
        cancelButton.setOnClickListener(this::onCancelClick); startCheck();
    }

    @Override protected void onDestroy() { if (downloader != null) downloader.cancel(); super.onDestroy(); }
}
