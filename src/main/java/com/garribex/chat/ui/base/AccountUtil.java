package com.garribex.chat.ui.base;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.garribex.chat.ApiConstants;
import com.garribex.chat.MyApplication;
import com.garribex.chat.bean.User;
import com.garribex.chat.bean.UserStatus;
import com.garribex.chat.util.PreferenceUtil;

/**
 * The signed-in user, the access token and the server configuration, kept in preferences as
 * JSON. The static getters read them anywhere; an instance is a screen's coreManager.
 */
public class AccountUtil {
    static final String KEY_USER = "login_user";
    static final String KEY_STATUS = "login_status";
    public static final String KEY_CONFIG = "server_config";

    public static ApiConstants getApiConstants(Context context) {
        String url = PreferenceUtil.getString(context, ApiConstants.SERVER_URL_KEY);
        String config = PreferenceUtil.getString(context, KEY_CONFIG);
        ApiConstants constants = TextUtils.isEmpty(config) ? null : JSON.parseObject(config, ApiConstants.class);
        if (constants == null) {
            constants = new ApiConstants();
        }
        return constants.withApiUrl(TextUtils.isEmpty(url) ? ApiConstants.DEFAULT_API_URL : url);
    }

    /** The saved token, or null when nobody is signed in. */
    public static UserStatus getUserStatus(Context context) {
        return JSON.parseObject(PreferenceUtil.getString(context, KEY_STATUS), UserStatus.class);
    }

    /** The saved user, or null when nobody is signed in. */
    public static User getUser(Context context) {
        return JSON.parseObject(PreferenceUtil.getString(context, KEY_USER), User.class);
    }

    public static void saveUserStatus(Context context, UserStatus status) {
        PreferenceUtil.putString(context, KEY_STATUS, status == null ? null : JSON.toJSONString(status));
    }

    private String selfJson;
    private User self;

    /** The saved user; the same object while the saved one is unchanged, so changes to it hold. */
    public User getSelf() {
        String json = PreferenceUtil.getString(MyApplication.getContext(), KEY_USER);
        if (json == null || !json.equals(selfJson)) {
            selfJson = json;
            self = JSON.parseObject(json, User.class);
        }
        return self;
    }

    public UserStatus getSelfStatus() {
        return getUserStatus(MyApplication.getContext());
    }

    public ApiConstants getConfig() {
        return getApiConstants(MyApplication.getContext());
    }

    /** Saves the user; a user without a password (the server's user answer) keeps the saved one's, the XMPP login's. */
    public void setUser(User user) {
        User saved = getSelf();
        if (user != null && user.getPassword() == null && saved != null && saved.getUserId().equals(user.getUserId())) {
            user.setPassword(saved.getPassword());
        }
        PreferenceUtil.putString(MyApplication.getContext(), KEY_USER, user == null ? null : JSON.toJSONString(user));
    }
}
