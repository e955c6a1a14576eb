/*
 * Prepares a signed-in call setting for each call test. User 10002 is named 小明 and belongs to room
 * r1 (jid a1b2c3) with 10003 and 10004. The microphone is granted, and the ringtone is registered
 * with the media player shadow. It also resets the static connected flag and the click throttle,
 * and records posted invite and end events. Its helpers open the call screen with fixed extras,
 * run the main looper, tap past the throttle, read views and private fields by reflection, and
 * bring a peer engine into the channel.
 */
package com.garribex.chat.call;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.R;
import com.garribex.chat.bean.User;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.ClickUtils;
import com.garribex.chat.db.DatabaseHelper;
import com.garribex.chat.fragment.GroupTestBase;
import com.garribex.chat.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import io.agora.rtc.RtcEngine;

/** User 10002 signed in, member of room r1 (jid a1b2c3) with 10003 and 10004; microphone granted; the ringtone playable. */
public abstract class CallTestBase extends GroupTestBase {
    /**
     * Registered before each test and unregistered after it, so each test sees only its own
     * events.
     */
    protected final Events events = new Events();

    /** Records what the screens post. */
    public static class Events {
        public final List<Object> posted = new ArrayList<>();

        @Subscribe
        public void onInvite(MeetingInviteEvent event) { posted.add(event); }

        @Subscribe
        public void onEnd(CallEndEvent event) { posted.add(event); }
    }

    @Before
    public void prepareCall() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The media player shadow plays only sources it has info for. The raw ringtone is given a
        // 500 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.call),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        storeFriend("a1b2c3", "Android开发", "r1", 0);
        // Inserts each room member row directly, with room id, user id and name.
        for (String[] member : new String[][]{{"10002", "小明"}, {"10003", "小红"}, {"10004", "小刚"}}) {
            ContentValues values = new ContentValues();
            values.put("roomId", "r1");
            values.put("userId", member[0]);
            values.put("userName", member[1]);
            DatabaseHelper.getInstance().getWritableDatabase().insert("room_member", null, values);
        }
        // The connected flag is static and would otherwise carry over between tests.
        CallState.isConnected = false;
        // The throttle's last click time is static; leaving it from an earlier test could drop the
        // first tap.
        Field lastClick = ClickUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.set(null, 0L); // the clock starts anew with each test
        // The stored user gets the nickname the call screens show for 10002.
        User self = AccountUtil.getUser(app);
        self.setNickName("小明");
        new AccountUtil().setUser(self);
        EventBus.getDefault().register(events);
    }

    @After
    public void releaseCall() throws Exception {
        EventBus.getDefault().unregister(events);
        // Releases the engines a test created, including the peer's.
        RtcEngine.destroy();
    }

    /** The call screen as GroupSelectActivity or an invitation starts it, in the room's channel. */
    protected ImGroupVoiceCallActivity openCall(int callOrReceive, String friendUid, String appId) {
        // Always channel a1b2c3 and room r1; only the role, friend and app id vary.
        Intent intent = new Intent(app, ImGroupVoiceCallActivity.class)
                .putExtra("myUid", "10002").putExtra("friendUid", friendUid).putExtra("myName", "小明")
                .putExtra("friendName", "小红").putExtra("channel", "a1b2c3").putExtra("appid", appId)
                .putExtra("token", "t1").putExtra("callOrReceive", callOrReceive).putExtra("roomId", "r1");
        ImGroupVoiceCallActivity screen = open(ImGroupVoiceCallActivity.class, intent);
        idle();
        return screen;
    }

    /**
     * Runs every task already queued on the main looper.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap, well after the one before (fast repeat taps are dropped). */
    protected static void tap(Activity activity, int id) {
        // Moves the clock one second ahead, so the tap is not taken as a fast repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected JSONObject callRecord() {
        return JSON.parseObject(PreferenceUtil.getString(app, CallRecordHelper.KEY_CALL_RECORD));
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    protected static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The other member's engine joining the call's channel. */
    protected RtcEngine peerJoins(int uid) {
        // An engine with an empty handler, so only the screen's engine reacts to the join.
        RtcEngine peer = RtcEngine.create(app, "local-voice", new io.agora.rtc.IRtcEngineEventHandler() {
        });
        peer.joinChannel("t2", "a1b2c3", "", uid);
        // Lets the join callbacks reach the call screen before the caller checks state.
        idle();
        return peer;
    }
}
