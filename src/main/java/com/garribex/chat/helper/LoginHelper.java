package com.garribex.chat.helper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garribex.chat.MyApplication;
import com.garribex.chat.bean.LoginRegisterResult;
import com.garribex.chat.bean.User;
import com.garribex.chat.bean.UserStatus;
import com.garribex.chat.ui.account.NewLoginActivity;
import com.garribex.chat.ui.base.AccountUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

/** Saves, checks and clears the signed-in user. */
public final class LoginHelper {
    public static final int STATUS_NO_USER = 1;
    public static final int STATUS_USER_SAVED = 2;
    public static final int STATUS_USER_EXPIRED = 4;

    private LoginHelper() {
    }

    /** STATUS_USER_SAVED while a user and a token are saved and the server has not expired them. */
    public static int checkLoginStatus(Context context, AccountUtil coreManager) {
        User user = coreManager.getSelf();
        UserStatus status = coreManager.getSelfStatus();
        if (user == null || status == null || TextUtils.isEmpty(status.accessToken)) {
            return STATUS_NO_USER;
        }
        return MyApplication.getInstance().userStatus == 2 ? STATUS_USER_EXPIRED : STATUS_USER_SAVED;
    }

    /** Stores the user and the token of a login answer; false when the answer lacks either. */
    public static boolean saveLoginUser(Context context, AccountUtil coreManager, String account, String password,
                                        ObjectResult<LoginRegisterResult> result) {
        LoginRegisterResult data = result.getData();
        if (TextUtils.isEmpty(data.getUserId()) || TextUtils.isEmpty(data.getAccessToken())) {
            return false;
        }
        User user = new User();
        user.setUserId(data.getUserId());
        user.setNickName(data.getNickName());
        user.setAccount(account);
        user.setTelephone(account);
        user.setPassword(password);
        coreManager.setUser(user);
        UserStatus status = new UserStatus();
        status.accessToken = data.getAccessToken();
        AccountUtil.saveUserStatus(context, status);
        MyApplication.getInstance().userStatus = 0;
        return true;
    }

    public static void logout(Context context) {
        new AccountUtil().setUser(null);
        AccountUtil.saveUserStatus(context, null);
    }

    /** Back to the login screen after a registration, closing the register screens above it. */
    public static void notifyRegistered(Context context) {
        context.startActivity(new Intent(context, NewLoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
