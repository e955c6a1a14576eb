package com.garribex.chat.recording;

/** Whether a voice recording is running; the recorder sets it, the update screen reads it. */
public final class RecordingTracker {
    private static final RecordingTracker instance = new RecordingTracker();
    private volatile boolean recording;

    public static RecordingTracker getInstance() {
        return instance;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }
}
