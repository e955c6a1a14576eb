package com.garribex.chat.db.dao;

/** Progress of MucRoomManager.saveRooms, reported on the caller's handler. */
public interface MucRoomCallback {
    void onSyncComplete();

    void onProgress(int current, int total);

    void update();
}
