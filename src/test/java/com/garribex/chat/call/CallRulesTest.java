/*
 * Covers the call rules apart from the main user jobs. These are: refusing to start without an app
 * id or microphone, keeping the clock through a second connect, rounding the duration down to
 * whole seconds, treating an early end as a cancel, refusing an unknown room, and filtering
 * incoming XMPP messages by age, type and chat kind.
 */
package com.garribex.chat.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garribex.chat.R;
import com.garribex.chat.xmpp.helper.CallMessageListener;
import com.garribex.chat.util.TimeUtils;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules the call rests on, and its error paths. */
public class CallRulesTest extends CallTestBase {

    @Test
    public void noAppIdClosesAtOnceAndDeniedMicrophoneCloses() {
        // An empty appid finishes the screen during setup.
        assertTrue(openCall(CallRecordHelper.TYPE_CALL, "a1b2c3", "").isFinishing());

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ImGroupVoiceCallActivity call = openCall(CallRecordHelper.TYPE_CALL, "a1b2c3", "local-voice");
        // The denial is delivered as the result of the screen's own permission request.
        call.onRequestPermissionsResult(22, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No permission for " + Manifest.permission.RECORD_AUDIO, ShadowToast.getTextOfLatestToast());
        assertTrue(call.isFinishing());
    }

    @Test
    public void secondConnectKeepsTheClockAndDurationIsWholeSeconds() throws Exception {
        ImGroupVoiceCallActivity call = openCall(CallRecordHelper.TYPE_CALL, "a1b2c3", "local-voice");
        peerJoins(10003);
        await(() -> "00:01".equals(text(call, R.id.tv_calling_time)));
        // A CallEvent after the peer has joined must not restart the clock.
        de.greenrobot.event.EventBus.getDefault().post(new CallEvent()); // the answer arrives after the join
        idle();
        await(() -> "00:02".equals(text(call, R.id.tv_calling_time))); // the clock runs on, not from 0

        // 95400 ms ago gives a reported duration of 95 seconds, so the fraction is dropped.
        setField(call, "startTime", System.currentTimeMillis() - 95400);
        tap(call, R.id.img_end_call);
        assertEquals(95, ((CallEndEvent) events.posted.get(0)).seconds);
    }

    @Test
    public void endBeforeConnectionIsACancel() {
        // Ending before anyone joins counts as a cancel: type 103, zero seconds, and the cancel
        // text.
        ImGroupVoiceCallActivity call = openCall(CallRecordHelper.TYPE_CALL, "a1b2c3", "local-voice");
        tap(call, R.id.img_end_call);
        CallEndEvent end = (CallEndEvent) events.posted.get(0);
        assertEquals(103, end.type);
        assertEquals(0, end.seconds);
        assertEquals("已取消 语音通话", end.text);
        assertTrue(call.isFinishing());
    }

    @Test
    public void unknownRoomGetsNoVoiceInfo() throws Exception {
        GroupSelectActivity select = open(GroupSelectActivity.class, new Intent(app, GroupSelectActivity.class)
                .putExtra("voicejid", "a1b2c3").putExtra("roomid", "r9"));
        // The server knows no room r9, so the voice-info request ends in a toast and no call
        // screen.
        select.requestAgoraInfo(CallConstants.GROUP_VOICE, "10002", "a1b2c3", "小明", "群语音", CallConstants.SERVER_CHANNEL, "r9");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("群组不存在", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void incomingMessagesByTypeAndPlace() throws Exception {
        ImGroupVoiceCallActivity call = openCall(CallRecordHelper.TYPE_CALL, "a1b2c3", "local-voice");
        CallMessageListener listener = new CallMessageListener();
        // An invitation 60 units of TimeUtils.currentTime old counts as stale and starts nothing.
        listener.processStanza(message(Message.Type.chat, CallMessageListener.TYPE_INVITE, TimeUtils.currentTime() - 60));
        listener.processStanza(message(Message.Type.chat, 102, TimeUtils.currentTime())); // 102 counts only in the room
        // A body that is not JSON is dropped without breaking the listener.
        listener.processStanza(message(Message.Type.groupchat, "not json"));
        idle();
        assertNull(nextStarted()); // a stale invitation (e.g. offline, from an earlier login) rings nobody
        assertTrue(shown(call, R.id.tv_tip));
        // The same type 102, sent as groupchat, connects the waiting caller.
        listener.processStanza(message(Message.Type.groupchat, 102, TimeUtils.currentTime()));
        idle();
        assertTrue(shown(call, R.id.tv_calling_time));
    }

    private static Message message(Message.Type type, int chatType, long timeSend) {
        // The content field is itself a JSON string, so its quotes are escaped twice: once for
        // JSON and once for Java.
        return message(type, "{\"type\":" + chatType + ",\"fromUserId\":\"10003\",\"content\":\"{\\\"roomId\\\":\\\"r1\\\"}\",\"timeSend\":" + timeSend + "}");
    }

    @SuppressWarnings("deprecation")
    private static Message message(Message.Type type, String body) {
        Message message = new Message();
        message.setType(type);
        message.setBody(body);
        return message;
    }
}
