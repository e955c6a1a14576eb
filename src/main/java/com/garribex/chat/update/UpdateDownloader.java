/*
 * Fetches the update manifest text and the update APK over HTTPS, following each redirect by hand
 * for up to five hops and checking every URL with UpdateManifest.isTrustedUrl before it is
 * requested. A shared volatile cancelled flag and the in-flight call let cancel() stop work from
 * another thread, and every read loop checks that flag. The APK is streamed into candidate.part
 * while its length and SHA-256 are checked against the manifest. The file is then synced and
 * renamed to candidate.apk, and the part file is deleted on any failure.
 */
package com.garribex.chat.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class UpdateDownloader {
    public interface ProgressListener { void onProgress(long done, long total); }

    private final OkHttpClient client;
    private volatile boolean cancelled;
    private volatile Call activeCall;

    /**
     * The default client does not follow redirects itself, and it uses a 15 s connect timeout and
     * a 30 s read timeout.
     */
    public UpdateDownloader() {
        this(new OkHttpClient.Builder()
                .followRedirects(false).followSslRedirects(false)
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build());
    }

    /**
     * Any client passed in is rebuilt with redirects turned off, so every hop goes through the
     * host check in fetchWithRedirects.
     */
    UpdateDownloader(OkHttpClient base) {
        this.client = base.newBuilder()
                .followRedirects(false).followSslRedirects(false).build();
    }

    /**
     * Setting the flag first stops loops between chunks, and cancelling the stored call makes a
     * blocked execute or read fail with an IOException.
     */
    public void cancel() {
        cancelled = true;
        Call call = activeCall;
        if (call != null) call.cancel();
    }

    public File downloadApk(UpdateManifest manifest, File directory, ProgressListener listener) throws Exception {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("存储不可用");
        // Bytes go to the part file first, and candidate.apk is written only by the rename that
        // follows a passing length and hash check.
        File part = new File(directory, "candidate.part");
        File apk = new File(directory, "candidate.apk");
        boolean complete = false;
        try {
            try (Response response = fetchWithRedirects(manifest.url);
                 InputStream input = response.body().byteStream();
                 FileOutputStream output = new FileOutputStream(part)) {
                long advertised = response.body().contentLength();
                // A contentLength of -1 means the length is unknown, so the size is then enforced
                // only inside the read loop.
                if (advertised != -1 && advertised != manifest.size) throw new IOException("下载长度不匹配");
                // The check needs manifest.size plus 8 MiB of headroom, so a 50 MiB update needs
                // 58 MiB free.
                if (directory.getUsableSpace() < manifest.size + 8 * 1024 * 1024) throw new IOException("存储空间不足");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[32768];
                long done = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Checking before the write means the part file never grows past manifest.size
                    // bytes.
                    if (cancelled || (done += read) > manifest.size) throw new IOException("下载取消或长度异常");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // The listener runs on the downloading thread once per chunk.
                    listener.onProgress(done, manifest.size);
                }
                // This catches a cancel that landed during the last read, after the loop's own
                // check.
                if (cancelled) throw new IOException("已取消");
                StringBuilder hex = new StringBuilder();
                // The digest is built as lowercase two-digit hex, so manifest.sha256 must be
                // lowercase to match.
                for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                if (done != manifest.size || !manifest.sha256.equals(hex.toString()))
                    throw new IOException("更新校验失败");
                // The data is flushed to disk before the rename makes it visible as candidate.apk.
                output.getFD().sync();
                // An older candidate is removed first, because renameTo can fail when the target
                // already exists.
                if (apk.exists() && !apk.delete()) throw new IOException("无法替换更新缓存");
                if (!part.renameTo(apk)) throw new IOException("无法保存更新缓存");
            }
            // This is set only after the streams close without error, so a failure while closing
            // still deletes the part file.
            complete = true;
            return apk;
        } finally {
            if (!complete) part.delete();
        }
    }

    /**
     * The whole body is read as UTF-8 and capped at 64 KiB, so a 65,537-byte body fails.
     */
    public String fetchText(String url) throws IOException {
        try (Response response = fetchWithRedirects(url);
             InputStream input = response.body().byteStream();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int read; (read = input.read(chunk)) != -1; ) {
                if (cancelled || buffer.size() + read > 65536)
                    throw new IOException("更新清单读取失败");
                buffer.write(chunk, 0, read);
            }
            return buffer.toString("UTF-8");
        }
    }

    /**
     * The returned response is still open and the caller must close it. A 3xx Location header is
     * resolved against the current request URL, and the sixth hop throws.
     */
    private Response fetchWithRedirects(String startUrl) throws IOException {
        String url = startUrl;
        for (int i = 0; i < 5; i++) {
            if (cancelled) throw new IOException("已取消");
            if (!UpdateManifest.isTrustedUrl(url)) throw new IOException("更新地址不是已核自有HTTPS域");
            // The call is stored so that cancel() can abort it.
            activeCall = client.newCall(new Request.Builder().url(url).get().build());
            Response response = activeCall.execute();
            if (response.code() >= 300 && response.code() < 400) {
                String location = response.header("Location");
                HttpUrl next = location == null ? null : response.request().url().resolve(location);
                response.close();
                if (next == null) throw new IOException("重定向无效");
                url = next.toString();
                continue;
            }
            if (!response.isSuccessful() || response.body() == null) {
                int code = response.code();
                response.close();
                throw new IOException("更新通道暂不可用（" + code + "）");
            }
            return response;
        }

        throw new IOException("更新重定向过多");
    }
}
