/*
 * Reads and writes the friend table, where a group is a row whose userId is the room jid and whose
 * roomId is set. Queries run on the calling thread and return rows in insertion order. saveRooms
 * writes on the shared executor, upserting each room and its members, then reports progress and
 * completion through the given handler and broadcasts the group update. saveCallMessage changes
 * only an existing row.
 */
package com.garribex.chat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.garribex.chat.MyApplication;
import com.garribex.chat.bean.Friend;
import com.garribex.chat.bean.RoomMember;
import com.garribex.chat.bean.message.MucRoom;
import com.garribex.chat.broadcast.MucGroupBroadcasts;
import com.garribex.chat.db.DatabaseHelper;
import com.garribex.chat.util.ExecutorHelper;

import java.util.ArrayList;
import java.util.List;

/** The user's friends in the store; each group is a friend with its room jid as userId. */
public class MucRoomManager {
    private static final MucRoomManager instance = new MucRoomManager();

    public static MucRoomManager getInstance() {
        return instance;
    }

    public Friend getFriend(String userId, String friendId) {
        // Returns the first match or null; the primary key allows at most one row per owner and
        // friend.
        List<Friend> friends = query("ownerId = ? AND userId = ?", userId, friendId);
        return friends.isEmpty() ? null : friends.get(0);
    }

    public List<Friend> getAllRooms(String userId) {
        // Groups are told apart from people only by a non-null roomId.
        return query("ownerId = ? AND roomId IS NOT NULL", userId);
    }

    private List<Friend> query(String where, String... args) {
        List<Friend> friends = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().query("friend",
                new String[]{"userId", "nickName", "roomId", "timeSend", "unReadNum"}, where, args, null, null, "rowid")) {
            while (c.moveToNext()) {
                Friend friend = new Friend();
                friend.setUserId(c.getString(0));
                friend.setNickName(c.getString(1));
                friend.setRoomId(c.getString(2));
                friend.setTimeSend(c.getLong(3));
                friend.setUnReadNum(c.getInt(4));
                friends.add(friend);
            }
        }
        return friends;
    }

    /** Stores the rooms and their members in the background; the callback runs on the handler. */
    public void saveRooms(final Handler handler, final String userId, final List<MucRoom> rooms, final MucRoomCallback callback) {
        ExecutorHelper.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
                for (int i = 0; i < rooms.size(); i++) {
                    MucRoom room = rooms.get(i);
                    ContentValues values = new ContentValues();
                    values.put("nickName", room.getName());
                    values.put("roomId", room.getId());
                    // Updates first and inserts only when no row matched. An existing row keeps
                    // its unread count, last message and time, and only its name and roomId
                    // change. For a new jid, the insert adds ownerId and userId to the same
                    // values.
                    if (db.update("friend", values, "ownerId = ? AND userId = ?", new String[]{userId, room.getJid()}) == 0) {
                        values.put("ownerId", userId);
                        values.put("userId", room.getJid());
                        db.insert("friend", null, values);
                    }
                    if (room.getMembers() != null) {
                        // Members are filed under the room's server id, not its jid.
                        RoomMemberDao.getInstance().saveRoomMembers(room.getId(), room.getMembers());
                    }
                    // The lambda needs a final copy of i. With 3 rooms the callback gets (1,3),
                    // (2,3), (3,3).
                    final int current = i + 1;
                    handler.post(() -> callback.onProgress(current, rooms.size()));
                }
                // Posted after every progress post on the same handler, so completion is seen
                // last. update runs before onSyncComplete, and the broadcast follows both.
                handler.post(() -> {
                    callback.update();
                    callback.onSyncComplete();
                    MucGroupBroadcasts.sendMucGroupUpdate(MyApplication.getContext());
                });
            }
        });
    }

    /** Keeps a message as the friend's last one. */
    public void saveCallMessage(String myUid, String friendUid, String content, int type, long time) {
        // Writes the last message's text, type and time. With no matching friend row, nothing is
        // written and nothing is reported.
        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("type", type);
        values.put("timeSend", time);
        DatabaseHelper.getInstance().getWritableDatabase().update("friend", values,
                "ownerId = ? AND userId = ?", new String[]{myUid, friendUid});
    }
}
