package com.garribex.chat.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.garribex.chat.ServerTestBase;
import com.garribex.chat.db.DatabaseHelper;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.PayPasswordEncoder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** User 10002 (member of three of data.json's rooms) signed in through the backend stand-in, with a fresh store. */
public abstract class GroupTestBase extends ServerTestBase {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signInAs10002() throws Exception {
        Field db = DatabaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) DatabaseHelper.getInstance().close();
        db.set(null, null);
        addServerUser("10002", "xiaoming", "pw", "小明");
        String answer = new OkHttpClient().newCall(new Request.Builder().url(new AccountUtil().getConfig().loginUrl)
                .post(new FormBody.Builder().add("telephone", "xiaoming").add("password", PayPasswordEncoder.encode("pw")).build()).build())
                .execute().body().string();
        signIn("10002", JSON.parseObject(answer).getJSONObject("data").getString("access_token"));
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    }

    /** Opens the screen; it is closed after the test. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Like ServerTestBase's, with the main looper's clock moving on (the list shows 300 ms after a refresh). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** A friend row of user 10002, as the store keeps it (roomId null for a plain friend). */
    protected static void storeFriend(String userId, String nickName, String roomId, int unReadNum) {
        ContentValues values = new ContentValues();
        values.put("ownerId", "10002");
        values.put("userId", userId);
        values.put("nickName", nickName);
        values.put("roomId", roomId);
        values.put("unReadNum", unReadNum);
        DatabaseHelper.getInstance().getWritableDatabase().insert("friend", null, values);
    }
}
