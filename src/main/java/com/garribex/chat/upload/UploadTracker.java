package com.garribex.chat.upload;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts running uploads; the update screen waits while any is running. */
public final class UploadTracker {
    private static final AtomicInteger running = new AtomicInteger();

    private UploadTracker() {
    }

    public static void uploadStarted() {
        running.incrementAndGet();
    }

    public static void uploadFinished() {
        running.decrementAndGet();
    }

    public static boolean isUploading() {
        return running.get() > 0;
    }
}
