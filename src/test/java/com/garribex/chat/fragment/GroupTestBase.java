package com.garribex.chat.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.ApiConstants;
import com.garribex.chat.MyApplication;
import com.garribex.chat.bean.User;
import com.garribex.chat.bean.UserStatus;
import com.garribex.chat.db.DatabaseHelper;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.ChatServer;

/** The backend stand-in with data.json, and user 10001 (member of three of its rooms) signed in through it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GroupTestBase {
    protected MyApplication app;
    protected ChatServer server;
    protected String url;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        Field db = DatabaseHelper.class.getDeclaredField("instance");  // a fresh store in this test's files
        db.setAccessible(true);
        if (db.get(null) != null) DatabaseHelper.getInstance().close();
        db.set(null, null);
        server = new ChatServer(new File("stubs/server/data.json"));
        url = "http://127.0.0.1:" + server.start(0) + "/";
        PreferenceUtil.putString(app, ApiConstants.SERVER_URL_KEY, url);
        JSONObject seeded = new JSONObject();
        seeded.put("userId", "10001");
        seeded.put("account", "xiaoming");
        seeded.put("password", "pw");
        seeded.put("nickName", "小明");
        server.users.put("10001", seeded);
        String answer = new OkHttpClient().newCall(new Request.Builder().url(url + "user/login")
                .post(new FormBody.Builder().add("telephone", "xiaoming").add("password", "pw").build()).build())
                .execute().body().string();
        UserStatus status = new UserStatus();
        status.accessToken = JSON.parseObject(answer).getJSONObject("data").getString("access_token");
        AccountUtil.saveUserStatus(app, status);
        User user = new User();
        user.setUserId("10001");
        new AccountUtil().setUser(user);
    }

    @After
    public void stopServer() throws Exception {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        server.stop();
    }

    /** Opens the screen; it is closed after the test. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Runs the main looper (its clock moving on) until the condition holds; store and HTTP work on other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    protected Intent awaitStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A friend row of user 10001, as the store keeps it (roomId null for a plain friend). */
    protected static void storeFriend(String userId, String nickName, String roomId, int unReadNum) {
        ContentValues values = new ContentValues();
        values.put("ownerId", "10001");
        values.put("userId", userId);
        values.put("nickName", nickName);
        values.put("roomId", roomId);
        values.put("unReadNum", unReadNum);
        DatabaseHelper.getInstance().getWritableDatabase().insert("friend", null, values);
    }
}
