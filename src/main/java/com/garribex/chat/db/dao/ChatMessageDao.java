/*
 * Maps a ChatMessage onto one chat_message row of the shared store, owned by a user and filed
 * under the chat partner. One eagerly created instance serves all callers.
 */
package com.garribex.chat.db.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.garribex.chat.bean.message.ChatMessage;
import com.garribex.chat.db.DatabaseHelper;

public class ChatMessageDao {
    private static final ChatMessageDao instance = new ChatMessageDao();

    public static ChatMessageDao getInstance() {
        return instance;
    }

    /** Stores a message of the chat with friendUid; false when it was not stored (e.g. already there). */
    public boolean insertMessage(String myUid, String friendUid, ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("ownerId", myUid);
        values.put("friendId", friendUid);
        values.put("packetId", message.getPacketId());
        values.put("type", message.getType());
        values.put("content", message.getContent());
        values.put("fromUserId", message.getFromUserId());
        values.put("toUserId", message.getToUserId());
        values.put("fromUserName", message.getFromUserName());
        values.put("timeSend", message.getTimeSend());
        values.put("mySend", message.isMySend() ? 1 : 0);
        // CONFLICT_IGNORE makes SQLite skip a row whose owner, friend and packetId are already
        // stored, and the call then returns -1. So receiving the same packet twice yields false
        // the second time. A null packetId does not trigger the unique key, since SQLite treats
        // nulls as distinct.
        return DatabaseHelper.getInstance().getWritableDatabase()
                .insertWithOnConflict("chat_message", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }
}
