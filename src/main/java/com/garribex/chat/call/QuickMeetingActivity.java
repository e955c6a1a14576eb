/*
 * Handles a meeting link opened from outside the app. It shows over the lock screen, checks the
 * login state, and sends the user to the splash screen when login is needed or the link has no
 * room. Otherwise it reads the room id and a video flag from the link's query and closes. The
 * instance initializer calls initState at construction, before any lifecycle callback.
 */
package com.garribex.chat.call;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.garribex.chat.R;
import com.garribex.chat.helper.LoginHelper;
import com.garribex.chat.ui.SplashActivity;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.ui.tool.WebViewActivity;
import com.garribex.chat.util.IntentUtils;
import com.garribex.chat.util.PreferenceUtil;

import java.util.Map;

public class QuickMeetingActivity extends BaseActivity {

    {
        initState();
    }
    private String roomId;
    private boolean isVideo;
    private boolean needsLogin;

    private void closeActivity() {
        finish();
    }
    private void goToSplash() {
        Intent intent = new Intent(mContext, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        IntentUtils.check(intent);
        Uri uri = intent.getData();
        // A link with no data goes to the splash screen instead.
        if (uri == null) {
            goToSplash();
            return;
        }
        // The room comes from the "room" query parameter; a missing or empty value also leads to
        // the splash screen.
        Map<String, String> map = WebViewActivity.parseUrlParams(uri.toString());
        roomId = map.get("room");
        if (TextUtils.isEmpty(roomId)) {
            goToSplash();
        } else {
            // Only the exact value "video" sets isVideo; a missing or different type leaves it
            // false.
            isVideo = TextUtils.equals(map.get("type"), "video");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int flag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().addFlags(flag);
        setContentView(R.layout.activity_quick_meeting);
        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
        int code = LoginHelper.checkLoginStatus(mContext, coreManager);
        // only statuses 2, 3 and 5 go on, and only without a recorded login conflict
        switch (code) {
            case 2:
            case 3:
            case 5:
                if (PreferenceUtil.getBoolean(this, "login_conflict", false)) {
                    needsLogin = true;
                }
                break;
            default:
                needsLogin = true;
                break;
        }
        // Returning here skips parseIntent, so the link is never read while a login is needed.
        if (needsLogin) {
            goToSplash();
            return;
        }
        parseIntent();
        // Runs whether or not parseIntent has already started the splash screen.
        closeActivity();
    }

}
