/*
 * Reads and rewrites the members stored per room in the room_member table, through a singleton
 * that holds no state of its own. getRoomMembers returns a room's members in the order they were
 * inserted, and saveRoomMembers swaps a room's whole set for a new one.
 */
package com.garribex.chat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garribex.chat.bean.RoomMember;
import com.garribex.chat.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class RoomMemberDao {
    private static final RoomMemberDao instance = new RoomMemberDao();

    public static RoomMemberDao getInstance() {
        return instance;
    }

    public List<RoomMember> getRoomMembers(String roomId) {
        List<RoomMember> members = new ArrayList<>();
        // Ordering by rowid returns members in the order saveRoomMembers inserted them; a room
        // with no rows gives an empty list, not null.
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().query("room_member",
                new String[]{"userId", "userName"}, "roomId = ?", new String[]{roomId}, null, null, "rowid")) {
            while (c.moveToNext()) {
                RoomMember member = new RoomMember();
                member.setUserId(c.getString(0));
                member.setUserName(c.getString(1));
                members.add(member);
            }
        }
        return members;
    }

    /** Replaces the room's stored members. */
    void saveRoomMembers(String roomId, List<RoomMember> members) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Deleting first drops members absent from the new list; an empty list leaves the room
        // with no rows.
        db.delete("room_member", "roomId = ?", new String[]{roomId});
        for (RoomMember member : members) {
            ContentValues values = new ContentValues();
            values.put("roomId", roomId);
            values.put("userId", member.getUserId());
            values.put("userName", member.getUserName());
            db.insert("room_member", null, values);
        }
    }
}
