/*
 * Starts a fresh ChatServer from the data file before each Robolectric test and stops it
 * afterwards. The server's URL goes into the app's server setting, and the device id is fixed to
 * one value. Subclasses seed state with addServerUser (on the server) and signIn (on the device)
 * before opening screens. They then use await to let network answers reach the main looper, and
 * nextStarted or awaitStarted to read which activity a screen launched.
 */
package com.garribex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.bean.User;
import com.garribex.chat.bean.UserStatus;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.PayPasswordEncoder;
import com.garribex.chat.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import server.ChatServer;

/** Runs the chat backend stand-in for a test and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected MyApplication app;
    protected ChatServer server;

    @Before
    public void startServer() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        server = new ChatServer(new File("stubs/server/data.json"));
        // Port 0 lets the server pick any free port, and the port it returns builds the URL, so
        // tests don't clash over a fixed port.
        int port = server.start(0);
        // The trailing slash lets routes such as "user/login" be appended directly.
        PreferenceUtil.putString(app, ApiConstants.SERVER_URL_KEY, "http://127.0.0.1:" + port + "/");
        // A fixed ANDROID_ID keeps anything the app derives from the device id the same on every
        // run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (answers arrive on OkHttp's threads). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep, so about ten seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            // Idling runs the tasks that network threads posted to the main thread, so their
            // effects are visible before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected Intent awaitStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // Each nextStarted call consumes one intent, so the one that satisfied the condition is
        // kept in the array for the return.
        await(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A user in the server's store: account, password (plain, stored encoded), nickname. */
    protected JSONObject addServerUser(String userId, String account, String password, String nickName) {
        JSONObject user = new JSONObject();
        user.put("userId", userId);
        user.put("account", account);
        user.put("telephone", account);
        // Stored encoded so that it matches what the app sends when it logs in.
        user.put("password", PayPasswordEncoder.encode(password));
        user.put("nickName", nickName);
        // Keyed by userId; adding the same id twice replaces the first user.
        server.users.put(userId, user);
        return user;
    }

    /** A saved sign-in, as a login leaves it. */
    protected void signIn(String userId, String token) {
        User user = new User();
        user.setUserId(userId);
        // The account is always "bob", whatever userId is passed.
        user.setAccount("bob");
        new AccountUtil().setUser(user);
        UserStatus status = new UserStatus();
        status.accessToken = token;
        // Only local state changes, and the server never sees this token unless it also issued it.
        AccountUtil.saveUserStatus(app, status);
    }
}
