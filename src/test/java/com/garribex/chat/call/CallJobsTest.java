/*
 * Drives the group voice call as a user would. The steps are choosing members, ringing as caller
 * or receiver, answering, refusing, ending, and the floating window. Results are read from the
 * screen's views, the preferences call record, the chat_message table, events recorded by
 * CallTestBase, and private fields read by reflection. The peer's side is simulated by a second
 * RtcEngine joining the same channel.
 */
package com.garribex.chat.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.garribex.chat.R;
import com.garribex.chat.bean.message.ChatMessage;
import com.garribex.chat.db.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import de.greenrobot.event.EventBus;
import io.agora.rtc.RtcEngine;

/** The jobs of the group voice call, each as a user does it. */
public class CallJobsTest extends CallTestBase {

    @Test
    public void chooseMembersInvitesThemAndStartsTheCallAsCaller() throws Exception {
        GroupSelectActivity select = open(GroupSelectActivity.class, new Intent(app, GroupSelectActivity.class)
                .putExtra("voicejid", "a1b2c3").putExtra("roomid", "r1"));
        ListView list = select.findViewById(R.id.invitelist);
        // Three room members minus the signed-in 10002 leaves two rows.
        assertEquals(2, list.getAdapter().getCount()); // the members but the user
        // Confirming with nothing selected only shows a toast.
        tap(select, R.id.tv_title_right);
        assertEquals("未选择聊天成员,请选择后重试！", ShadowToast.getTextOfLatestToast());

        // The search narrows the list to 小刚 (10004).
        type(select, R.id.search_edit, "小刚");
        assertEquals(1, list.getAdapter().getCount());
        // Creates the list's child views so that row 0 exists for the click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        tap(select, R.id.tv_title_right);

        // The confirm posts one MeetingInviteEvent with the chosen users, closes the picker, and
        // starts the call as caller.
        MeetingInviteEvent invite = (MeetingInviteEvent) events.posted.get(0);
        assertEquals(Arrays.asList("10004"), invite.userIds);
        assertEquals("a1b2c3", invite.roomJid);
        assertTrue(select.isFinishing());
        Intent call = awaitStarted();
        assertEquals(ImGroupVoiceCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("a1b2c3", call.getStringExtra("channel")); // the server's channel: the room's jid
        // The appid value comes from the server's voice info for the room.
        assertEquals("local-voice", call.getStringExtra("appid"));
        assertEquals(CallRecordHelper.TYPE_CALL, call.getIntExtra("callOrReceive", 0));
    }

    @Test
    public void callerRingsConnectsWhenThePeerJoinsAndEnds() throws Exception {
        ImGroupVoiceCallActivity call = openCall(CallRecordHelper.TYPE_CALL, "a1b2c3", "local-voice");
        assertEquals("正在呼叫中...", text(call, R.id.tv_tip));
        // The call record in preferences marks the call as waiting for an answer.
        assertEquals("等待对方接听", callRecord().getString("state"));

        // Another member joining the channel is what connects the caller: the tip hides and the
        // clock starts.
        peerJoins(10003);
        assertTrue(CallState.isConnected);
        assertFalse(shown(call, R.id.tv_tip));
        await(() -> "00:01".equals(text(call, R.id.tv_calling_time)));

        // Mute and speaker are toggles: a second tap on mute unmutes, while speaker stays on.
        RtcEngine engine = field(call, "rtcEngine");
        tap(call, R.id.img_mute);
        tap(call, R.id.img_speaker);
        assertTrue(engine.muted && engine.speakerphone);
        tap(call, R.id.img_mute);
        assertFalse(engine.muted);

        // Ending after the connection posts type 104 with the whole seconds elapsed, at least 1
        // after the clock showed 00:01.
        tap(call, R.id.img_end_call);
        CallEndEvent end = (CallEndEvent) events.posted.get(0);
        assertEquals(104, end.type);
        assertTrue(end.seconds >= 1);
        assertTrue(call.isFinishing());
    }

    @Test
    public void callerAcceptedByCallEventAndUnansweredCallCloses() throws Exception {
        // A caller with no answer closes when the no-answer task runs.
        ImGroupVoiceCallActivity unanswered = openCall(CallRecordHelper.TYPE_CALL, "a1b2c3", "local-voice");
        ((java.util.TimerTask) field(unanswered, "noAnswerTask")).run(); // what the timer does after 30 s
        // The task hands its work to the main thread, so the looper must run before the toast
        // shows.
        idle();
        assertEquals("无人应答", ShadowToast.getTextOfLatestToast());
        assertTrue(unanswered.isFinishing());

        ImGroupVoiceCallActivity call = openCall(CallRecordHelper.TYPE_CALL, "a1b2c3", "local-voice");
        // A CallEvent also connects the caller, even with no peer in the channel.
        EventBus.getDefault().post(new CallEvent());
        idle();
        assertTrue(shown(call, R.id.tv_calling_time));
    }

    @Test
    public void receiverRingsAnswersRefusesAndClosesWhenTheInviterEnds() throws Exception {
        ImGroupVoiceCallActivity call = openCall(CallRecordHelper.TYPE_RECEIVE, "10003", "local-voice");
        assertEquals("邀请你进行语音通话...", text(call, R.id.tv_tip));
        assertTrue(shown(call, R.id.lin_receive));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(CallRecordHelper.TYPE_RECEIVE, callRecord().getIntValue("type"));
        // Back is refused while the call rings, and the screen stays open.
        call.onBackPressed();
        assertEquals("正在通话中，请先停止通话", ShadowToast.getTextOfLatestToast());
        assertFalse(call.isFinishing());

        // The peer is already in the channel, so answering connects at once.
        RtcEngine caller = peerJoins(10003);
        tap(call, R.id.img_answer);
        assertTrue(CallState.isConnected);
        assertTrue(shown(call, R.id.lin_call));
        // A type-104 chat message from the inviter closes the receiver and clears the connected
        // flag.
        ChatMessage hangup = new ChatMessage();
        hangup.setType(104);
        hangup.setFromUserId("10003");
        EventBus.getDefault().post(new ChatMessageEvent(hangup));
        idle();
        assertTrue(call.isFinishing());
        assertFalse(CallState.isConnected);
        // The peer leaves so the later screens start with an empty channel.
        caller.leaveChannel();

        ImGroupVoiceCallActivity refused = openCall(CallRecordHelper.TYPE_RECEIVE, "10003", "local-voice");
        // Refusing closes the screen and stores one type-103 message with 10003.
        tap(refused, R.id.img_refuse);
        assertTrue(refused.isFinishing());
        assertEquals(1, storedMessages(103));

        // With no active network, answering fails. The count of 103 messages is cumulative, so the
        // total goes from 1 to 2.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ImGroupVoiceCallActivity offline = openCall(CallRecordHelper.TYPE_RECEIVE, "10003", "local-voice");
        tap(offline, R.id.img_answer);
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
        assertEquals(2, storedMessages(103));
    }

    @Test
    public void floatingWindowDuringTheCall() throws Exception {
        // A controller is kept so the test can drive pause, stop, restart and destroy.
        ActivityController<ImGroupVoiceCallActivity> controller = Robolectric.buildActivity(ImGroupVoiceCallActivity.class,
                new Intent(app, ImGroupVoiceCallActivity.class).putExtra("myUid", "10002").putExtra("friendUid", "a1b2c3")
                        .putExtra("channel", "a1b2c3").putExtra("appid", "local-voice")
                        .putExtra("callOrReceive", CallRecordHelper.TYPE_CALL)).setup();
        ImGroupVoiceCallActivity call = controller.get();
        idle();
        peerJoins(10003);
        // Leaving a connected call attaches the floating overlay.
        controller.pause().stop(); // the user leaves the screen
        idle();
        View overlay = field(call, "floatRootView");
        assertTrue(overlay.isAttachedToWindow());
        View preview = overlay.findViewById(R.id.small_size_preview);
        long now = SystemClock.uptimeMillis();
        // A drag from (100,100) to (130,150) moves the pointer 30 right and 50 down, and the
        // overlay's window ends at x 100 and y 260.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 130, 150, 0));
        WindowManager.LayoutParams params = field(call, "layoutParams");
        assertEquals(100, params.x);
        assertEquals(260, params.y);

        // Returning to the screen removes the overlay and drops the window manager.
        controller.restart().resume(); // back to the screen
        idle();
        assertNull(field(call, "windowManager"));
        assertFalse(overlay.isAttachedToWindow());

        // With overlay permission granted, the float button sends the task to the back.
        ShadowSettings.setCanDrawOverlays(true);
        tap(call, R.id.iv_float);
        assertTrue(shadowOf(call).isTaskMovedToBack());
        controller.pause().stop().destroy();
        idle();
        assertFalse(((View) field(call, "floatRootView")).isAttachedToWindow());
        // Timer.schedule throws IllegalStateException once the timer is cancelled, which proves
        // destroy stopped the clock.
        assertThrows(IllegalStateException.class, () -> ((Timer) field(call, "timer")).schedule(new TimerTask() {
            public void run() { }
        }, 0)); // the clock ended with the screen

        // Binding the service shows its own overlay as an application-overlay window, and
        // destroying the service removes it.
        ServiceController<FloatVideoWindowService> service = Robolectric.buildService(FloatVideoWindowService.class).create().bind();
        View serviceOverlay = field(service.get(), "floatView");
        idle();
        assertTrue(serviceOverlay.isAttachedToWindow());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) serviceOverlay.getLayoutParams()).type);
        service.unbind().destroy();
        idle();
        assertFalse(serviceOverlay.isAttachedToWindow());
    }

    private int storedMessages(int type) {
        // COUNT(*) always yields one row, so reading the first row is enough. The
        // try-with-resources closes the cursor.
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM chat_message WHERE ownerId = ? AND friendId = ? AND type = ?",
                new String[]{"10002", "10003", String.valueOf(type)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
