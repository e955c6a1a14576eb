package com.garribex.chat.db.dao;

import com.alibaba.fastjson.JSON;
import com.garribex.chat.MyApplication;
import com.garribex.chat.bean.User;
import com.garribex.chat.util.PreferenceUtil;

/** The local store of users. */
public class UserManager {
    private static UserManager instance;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /** Stores the user; false when there is none to store. */
    public boolean updateUser(User user) {
        if (user == null || user.getUserId() == null) {
            return false;
        }
        PreferenceUtil.putString(MyApplication.getContext(), "user_" + user.getUserId(), JSON.toJSONString(user));
        return true;
    }
}
