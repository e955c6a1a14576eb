/*
 * Walks through registration, login, an expired session and a meeting link, each driven through
 * the screens the way a user would, against the local server. Robolectric does not launch started
 * activities, so each test reads the next started intent and builds that activity itself to go on.
 * Results are checked in the server's user store, in toasts and in the app's saved preferences.
 * withText finds a shown view whose text matches exactly.
 */
package com.garribex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.bean.User;
import com.garribex.chat.call.QuickMeetingActivity;
import com.garribex.chat.helper.LoginSettingsApplier;
import com.garribex.chat.ui.MainActivity;
import com.garribex.chat.ui.SplashActivity;
import com.garribex.chat.ui.UserCheckedActivity;
import com.garribex.chat.ui.account.DataDownloadActivity;
import com.garribex.chat.ui.account.NewLoginActivity;
import com.garribex.chat.ui.account.NewRegisterActivity;
import com.garribex.chat.ui.account.RegisterUserBasicInfoActivity;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.PayPasswordEncoder;
import com.garribex.chat.util.PreferenceUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.chat.history.ArrayResultCallback;
import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;
import okhttp3.Call;

/** The four jobs of signing in, each as a user does it, against the backend stand-in. */
public class SignInJobsTest extends ServerTestBase {

    @Test
    public void registerWithUsernameAndNickname() throws Exception {
        NewRegisterActivity register = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
        type(register, R.id.et_username, "alice_1");
        type(register, R.id.et_password, " secret1 ");
        register.findViewById(R.id.btn_register).performClick();

        // Read without waiting, because the basic-info step starts at once with no server call
        // before it.
        Intent basicInfo = nextStarted();
        assertEquals(RegisterUserBasicInfoActivity.class.getName(), basicInfo.getComponent().getClassName());
        RegisterUserBasicInfoActivity info = Robolectric.buildActivity(RegisterUserBasicInfoActivity.class, basicInfo).setup().get();
        type(info, R.id.et_nickname, "爱丽丝");
        info.findViewById(R.id.btn_register_basic).performClick();

        assertEquals(NewLoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());
        // The test expects the server to give the new user id 10002.
        JSONObject stored = server.users.get("10002");
        assertEquals("alice_1", stored.getString("account"));
        assertEquals("爱丽丝", stored.getString("nickName"));
        assertEquals(PayPasswordEncoder.encode("secret1"), stored.getString("password"));
    }

    @Test
    public void loginStoresUserAndOpensMainScreen() throws Exception {
        addServerUser("10002", "bob", "secret1", "鲍勃").put("payPassword", "x");
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        type(login, R.id.et_username, "bob");
        type(login, R.id.et_password, "secret1");
        // Filling both fields must leave the button usable before the click.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        login.findViewById(R.id.btn_login).performClick();

        Intent next = awaitStarted();
        assertEquals(DataDownloadActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        User self = AccountUtil.getUser(app);
        assertEquals("10002", self.getUserId());
        assertEquals("bob", self.getAccount());
        assertEquals("bob", self.getTelephone());
        assertEquals("鲍勃", self.getNickName());
        assertEquals(PayPasswordEncoder.encode("secret1"), self.getPassword());
        // The server's access token is 32 characters long.
        assertEquals(32, AccountUtil.getUserStatus(app).accessToken.length());
        assertTrue(PreferenceUtil.getBoolean(app, "isPayPasswordSet10002", false));
        // Settings are saved as an empty JSON object, and loginList is keyed by userId with the
        // nickname as userName.
        assertEquals("{}", PreferenceUtil.getString(app, LoginSettingsApplier.KEY_SETTINGS));
        assertEquals("鲍勃", JSON.parseObject(PreferenceUtil.getString(app, "loginList"))
                .getJSONObject("10002").getString("userName"));

        // DataDownloadActivity must go on to MainActivity once its loading is done.
        Robolectric.buildActivity(DataDownloadActivity.class, next).setup();
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void expiredLoginLeadsToLoginScreen() throws Exception {
        signIn("10002", "stale-token");
        List<Exception> errors = new ArrayList<>();
        // The stale token makes the request fail; the app must set userStatus to 2, start
        // UserCheckedActivity and pass the callback an exception carrying the expiry message.
        HttpClientHolder.post().url(new AccountUtil().getConfig().userInfoUrl).addParam("access_token", "stale-token")
                .build().execute(new ArrayResultCallback<User>(User.class) {
                    @Override
                    public void onRequestError(Call call, Exception exception) {
                        errors.add(exception);
                    }

                    @Override
                    public void onRequestSuccess(ArrayResult<User> arrayResult) {
                    }
                });
        Intent checked = awaitStarted();
        assertEquals(UserCheckedActivity.class.getName(), checked.getComponent().getClassName());
        assertEquals(2, app.userStatus);
        assertEquals("登录状态已过期", errors.get(0).getMessage());

        // Resetting the status shows that the second callback type, ResultCallback, gets the same
        // handling rather than relying on a status set earlier.
        app.userStatus = 0;
        HttpClientHolder.post().url(new AccountUtil().getConfig().userInfoUrl).addParam("access_token", "stale-token")
                .build().execute(new ResultCallback<User>(User.class) {
                    @Override
                    public void onError(Call call, Exception e) {
                        errors.add(e);
                    }

                    @Override
                    public void onResponse(ObjectResult<User> result) {
                    }
                });
        assertEquals(UserCheckedActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals(2, app.userStatus);
        // One error from each request.
        assertEquals(2, errors.size());

        UserCheckedActivity screen = Robolectric.buildActivity(UserCheckedActivity.class, checked).setup().get();
        // Lookup and comparison together confirm that the expiry message is shown in full.
        assertEquals("登录状态已过期，请重新登录", withText(screen, "登录状态已过期，请重新登录").getText());
        // The re-login button must start NewLoginActivity.
        withText(screen, "重新登录").performClick();
        assertEquals(NewLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void meetingLinkOpensForSignedInUserOnly() {
        // The manifest must route this goodchat link to QuickMeetingActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("goodchat://meeting?room=r1&type=video"));
        assertEquals(QuickMeetingActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        signIn("10002", "token");
        // When the user is signed in and the link is complete, the meeting screen finishes without
        // starting any other activity.
        QuickMeetingActivity meeting = Robolectric.buildActivity(QuickMeetingActivity.class, link).setup().get();
        assertTrue(meeting.isFinishing());
        assertNull(nextStarted());

        // A link without a room goes to SplashActivity.
        Robolectric.buildActivity(QuickMeetingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("goodchat://meeting?type=video"))).setup();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A null status counts as signed out, so even a complete link goes to SplashActivity.
        AccountUtil.saveUserStatus(app, null);
        Robolectric.buildActivity(QuickMeetingActivity.class, link).setup();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The view that shows exactly text. */
    private static TextView withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case, so the
        // loop keeps only an exact match and fails the test if there is none.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (text.contentEquals(((TextView) view).getText())) return (TextView) view;
        }
        throw new AssertionError("not shown: " + text);
    }
}
