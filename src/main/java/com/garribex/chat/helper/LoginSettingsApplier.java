/*
 * Saves the login answer's settings as JSON under KEY_SETTINGS in the preferences.
 */
package com.garribex.chat.helper;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.garribex.chat.bean.LoginRegisterResult;
import com.garribex.chat.util.PreferenceUtil;

/** Keeps the settings of the login answer in the preferences. */
public final class LoginSettingsApplier {
    public static final String KEY_SETTINGS = "login_settings";

    private LoginSettingsApplier() {
    }

    public static void applySettings(Context context, LoginRegisterResult.Settings settings) {
        // A null settings object writes null under the key instead of leaving the earlier login's
        // value in place.
        PreferenceUtil.putString(context, KEY_SETTINGS, settings == null ? null : JSON.toJSONString(settings));
    }
}
