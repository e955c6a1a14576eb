/*
 * Saves a user as JSON in the user table next to its userId, and mirrors it as the signed-in user
 * through AccountUtil.
 */
package com.garribex.chat.db.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.garribex.chat.bean.User;
import com.garribex.chat.db.DatabaseHelper;
import com.garribex.chat.ui.base.AccountUtil;

public class UserManager {
    private static final UserManager instance = new UserManager();

    public static UserManager getInstance() {
        return instance;
    }

    /** Stores the user, and the signed-in copy AccountUtil reads; false when the store failed. */
    public boolean updateUser(User user) {
        ContentValues values = new ContentValues();
        values.put("userId", user.getUserId());
        values.put("data", JSON.toJSONString(user));
        // With CONFLICT_REPLACE a row that clashes on a unique key is replaced; a result of -1
        // returns false before AccountUtil's copy is touched.
        if (DatabaseHelper.getInstance().getWritableDatabase()
                .insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            return false;
        }
        new AccountUtil().setUser(user);
        return true;
    }
}
