/*
 * Opens chat.db at version 1 through one lazily created SQLiteOpenHelper shared by the DAOs. All
 * five tables are created on the first open. Friends and messages are keyed by ownerId, so several
 * accounts can share the file.
 */
package com.garribex.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garribex.chat.MyApplication;

/** The app's one SQLite store: friends (groups among them), room members, messages, users, avatars. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    /**
     * Uses the application context, so MyApplication.onCreate must have run before the first call.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(MyApplication.getContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "chat.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The (ownerId, userId) key gives each account at most one row per friend or group, which
        // MucRoomManager's update-then-insert relies on.
        db.execSQL("CREATE TABLE friend (ownerId TEXT, userId TEXT, nickName TEXT, roomId TEXT,"
                + " timeSend INTEGER DEFAULT 0, unReadNum INTEGER DEFAULT 0, content TEXT, type INTEGER DEFAULT 0,"
                + " PRIMARY KEY (ownerId, userId))");
        db.execSQL("CREATE TABLE room_member (roomId TEXT, userId TEXT, userName TEXT, PRIMARY KEY (roomId, userId))");
        // The unique (ownerId, friendId, packetId) triple lets ChatMessageDao skip a repeated
        // message instead of storing it twice.
        db.execSQL("CREATE TABLE chat_message (ownerId TEXT, friendId TEXT, packetId TEXT, type INTEGER,"
                + " content TEXT, fromUserId TEXT, toUserId TEXT, fromUserName TEXT, timeSend INTEGER,"
                + " mySend INTEGER, UNIQUE (ownerId, friendId, packetId))");
        db.execSQL("CREATE TABLE user (userId TEXT PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE user_avatar (userId TEXT PRIMARY KEY, updateTime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
