/*
 * Checks the sign-in rules from the account-type check up to the screens that apply it. Local
 * refusals on the register and login screens are read from the latest toast and from whether a
 * next screen was started. Server refusals, such as an account name already taken or a wrong
 * password, arrive asynchronously and are awaited. The splash tests cover the route for a
 * signed-in user and for user status 2, and a network failure followed by a retry.
 */
package com.garribex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garribex.chat.helper.UsernameValidator;
import com.garribex.chat.ui.MainActivity;
import com.garribex.chat.ui.SplashActivity;
import com.garribex.chat.ui.account.NewLoginActivity;
import com.garribex.chat.ui.account.NewRegisterActivity;
import com.garribex.chat.ui.account.RegisterUserBasicInfoActivity;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths signing in rests on. */
public class SignInRulesTest extends ServerTestBase {
    /**
     * The exact toast the register screen shows for a malformed account, compared verbatim.
     */
    private static final String ACCOUNT_RULE = "用户名需以字母开头，4-20位字母、数字或下划线；手机号需6-15位数字";

    @Test
    public void accountTypeFollowsTheStatedRule() {
        // Username bounds: four characters is the shortest accepted, and the 20-character name on
        // the next line is the longest.
        assertEquals(UsernameValidator.TYPE_USERNAME, UsernameValidator.getAccountType("abcd"));
        assertEquals(UsernameValidator.TYPE_USERNAME, UsernameValidator.getAccountType("a_b2c3d4e5f6g7h8i9j0"));
        // Phone bounds: 6 and 15 digits are accepted.
        assertEquals(UsernameValidator.TYPE_PHONE, UsernameValidator.getAccountType("123456"));
        assertEquals(UsernameValidator.TYPE_PHONE, UsernameValidator.getAccountType("123456789012345"));
        // Each value breaks one rule: 3 or 21 characters, a leading digit or underscore, a hyphen,
        // 5 or 16 digits, a plus sign, or non-Latin letters.
        for (String bad : new String[]{"abc", "a_b2c3d4e5f6g7h8i9j0k", "1abcd", "_abcd", "ab-cd", "12345",
                "1234567890123456", "+8613800000000", "张三abc"}) {
            assertEquals(bad, -1, UsernameValidator.getAccountType(bad));
        }
    }

    @Test
    public void registerChecksFieldsInOrderAndTheInviteCodeByMode() {
        // With inviteCodeMode 1 in the stored config, the invite field shows and an empty invite
        // code stops registration.
        PreferenceUtil.putString(app, AccountUtil.KEY_CONFIG, "{\"inviteCodeMode\":1}");
        NewRegisterActivity register = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
        assertEquals(View.VISIBLE, register.findViewById(R.id.et_invite_view).getVisibility());
        // Each case fails one check later than the case before it. Whitespace-only fields count as
        // empty, and "12345 " (six characters) still gets the too-short message, so the password
        // is evidently trimmed before its length is checked.
        String[][] cases = {
                {"  ", "secret1", "请输入用户名或手机号"},
                {"alice", " ", "请输入密码"},
                {"1abc", "secret1", ACCOUNT_RULE},
                {"alice", "12345 ", "密码长度不能小于6位"},
                {"alice", "123456", "请输入邀请码！"},
        };
        // The same screen is reused, and both fields are overwritten for each case.
        for (String[] c : cases) {
            type(register, R.id.et_username, c[0]);
            type(register, R.id.et_password, c[1]);
            register.findViewById(R.id.btn_register).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // No refused click opened a screen.
        assertNull(nextStarted());

        // Mode 0 hides the invite field, so an 11-digit number and a 6-character password are
        // enough to go on.
        PreferenceUtil.putString(app, AccountUtil.KEY_CONFIG, "{\"inviteCodeMode\":0}");
        register = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
        assertEquals(View.GONE, register.findViewById(R.id.et_invite_view).getVisibility());
        type(register, R.id.et_username, "13800000000");
        type(register, R.id.et_password, "123456");
        register.findViewById(R.id.btn_register).performClick();
        // 13800000000 has 11 digits, inside the 6 to 15 phone range, so the next screen receives
        // TYPE_PHONE.
        assertEquals(UsernameValidator.TYPE_PHONE, nextStarted().getIntExtra("registerType", -1));
    }

    @Test
    public void serverRefusalsAreShown() throws Exception {
        // The server already holds bob1, so the local checks pass and only the server refuses.
        addServerUser("10002", "bob1", "secret1", "鲍勃");
        NewRegisterActivity register = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
        type(register, R.id.et_username, "bob1");
        type(register, R.id.et_password, "secret1");
        register.findViewById(R.id.btn_register).performClick();
        // The register click only opens the basic-info screen, which sends the actual registration
        // request.
        RegisterUserBasicInfoActivity info = Robolectric.buildActivity(RegisterUserBasicInfoActivity.class, nextStarted()).setup().get();
        info.findViewById(R.id.btn_register_basic).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        type(info, R.id.et_nickname, "Bob");
        info.findViewById(R.id.btn_register_basic).performClick();
        // The server reply comes on another thread, so the toast is awaited rather than read at
        // once.
        await(() -> "账号已被注册".equals(ShadowToast.getTextOfLatestToast()));

        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        Button loginButton = login.findViewById(R.id.btn_login);
        // The login button starts disabled while the form is empty.
        assertEquals(false, loginButton.isEnabled());
        type(login, R.id.et_username, "bob1");
        loginButton.performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_password, "wrong1");
        loginButton.performClick();
        await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password stores no user and opens no screen.
        assertNull(AccountUtil.getUser(app));
        assertNull(nextStarted());
    }

    @Test
    public void restartWithSignedInUserGoesToMainScreen() throws Exception {
        // A stored user lets the splash skip the login screen.
        signIn("10002", "token");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals(2, new AccountUtil().getConfig().inviteCodeMode);

        // User status 2 sends the splash to login even with a user stored.
        app.userStatus = 2;
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(NewLoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void splashShowsNetworkFailureAndRetries() throws Exception {
        // The real URL is saved first so the retry can reach the server again.
        String url = PreferenceUtil.getString(app, ApiConstants.SERVER_URL_KEY);
        // Nothing listens on port 1, so the splash request fails and shows the retry button.
        PreferenceUtil.putString(app, ApiConstants.SERVER_URL_KEY, "http://127.0.0.1:1/");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Button retry = splash.findViewById(R.id.btn_retry);
        await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("网络异常，请检查网络后重试", ((TextView) splash.findViewById(R.id.tv_splash_state)).getText().toString());

        // With no signed-in user, the retry that now reaches the server leads to the login screen.
        PreferenceUtil.putString(app, ApiConstants.SERVER_URL_KEY, url);
        retry.performClick();
        assertEquals(NewLoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }
}
