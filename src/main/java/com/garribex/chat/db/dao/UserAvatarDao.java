/*
 * Looks up when a user's avatar last changed, from the user_avatar table, through a stateless
 * singleton.
 */
package com.garribex.chat.db.dao;

import android.database.Cursor;

import com.garribex.chat.db.DatabaseHelper;

public class UserAvatarDao {
    private static final UserAvatarDao instance = new UserAvatarDao();

    public static UserAvatarDao getInstance() {
        return instance;
    }

    /** When the user's avatar last changed, as stored; "" when unknown. */
    public String getUpdateTime(String userId) {
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().query("user_avatar",
                new String[]{"updateTime"}, "userId = ?", new String[]{userId}, null, null, null)) {
            // Only the first matching row is read; with no row the empty string comes back rather
            // than null.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }
}
