/*
 * Watches every message stanza on the XMPP connection and reacts only to bodies that parse as a
 * JSON ChatMessage. A direct message of type 101 that is at most thirty seconds old leads to a
 * server request for the room's voice credentials, and then to the group voice call screen opened
 * as receiver. Groupchat messages of type 102, 103 or 104 become EventBus posts. XmppConnector
 * registers this listener before it connects and logs in.
 */
package com.garribex.chat.xmpp.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.AppLogger;
import com.garribex.chat.MyApplication;
import com.garribex.chat.bean.AgoraInfo;
import com.garribex.chat.bean.User;
import com.garribex.chat.bean.message.ChatMessage;
import com.garribex.chat.call.CallEvent;
import com.garribex.chat.call.CallRecordHelper;
import com.garribex.chat.call.ChatMessageEvent;
import com.garribex.chat.call.ImGroupVoiceCallActivity;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.TimeUtils;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;
import de.greenrobot.event.EventBus;
import okhttp3.Call;

/**
 * The incoming side of group voice calls: an invitation (a chat message of TYPE_INVITE whose
 * content names the room) opens the call screen as receiver; in a room, type 102 (a member
 * answered) posts CallEvent and types 103/104 (a call ended) post ChatMessageEvent.
 */
public class CallMessageListener implements StanzaListener {
    /**
     * Invitations use type 101; the in-room types 102 to 104 are checked below as plain numbers.
     */
    public static final int TYPE_INVITE = 101;
    /** An invitation older than the caller's no-answer wait (e.g. delivered at a later login) is stale. */
    private static final long INVITE_VALID_SECONDS = 30;

    public static void listen(XMPPTCPConnection connection) {
        // An async listener runs on a Smack worker thread, not the main thread.
        connection.addAsyncStanzaListener(new CallMessageListener(), StanzaTypeFilter.MESSAGE);
    }

    @Override
    public void processStanza(Stanza stanza) {
        Message message = (Message) stanza;
        String body = message.getBody();
        // A cheap prefilter: stanzas without a body and plain-text bodies are skipped before any
        // JSON parsing.
        if (body == null || !body.startsWith("{")) {
            return;
        }
        ChatMessage chatMessage;
        try {
            // A body that starts with a brace but does not parse as a ChatMessage is logged and
            // dropped instead of being thrown to Smack.
            chatMessage = JSON.parseObject(body, ChatMessage.class);
        } catch (Exception e) {
            AppLogger.log("not a chat message: " + body);
            return;
        }
        boolean inRoom = message.getType() == Message.Type.groupchat;
        if (chatMessage.getType() == TYPE_INVITE && !inRoom) {
            // Both values are in seconds. An invite sent at 1000 and seen at 1025 gives 25 and
            // rings; seen at 1031 it gives 31 and is ignored.
            if (TimeUtils.currentTime() - chatMessage.getTimeSend() <= INVITE_VALID_SECONDS) {
                onInvite(chatMessage);
            }
        } else if (chatMessage.getType() == 102 && inRoom) {
            EventBus.getDefault().post(new CallEvent());
        } else if ((chatMessage.getType() == 103 || chatMessage.getType() == 104) && inRoom) {
            EventBus.getDefault().post(new ChatMessageEvent(chatMessage));
        }
    }

    /** Asks the server for this user's voice info of the room, then rings as receiver; the inviter is the friend. */
    private void onInvite(ChatMessage invite) {
        AccountUtil accountUtil = new AccountUtil();
        User self = accountUtil.getSelf();
        // The invite content must be JSON holding roomId; that id is the voice channel asked for
        // below and the room handed to the call screen.
        String roomId = JSONObject.parseObject(invite.getContent()).getString("roomId");
        HttpClientHolder.get().url(accountUtil.getConfig().agoraInfoUrl)
                .addParam("userId", self.getUserId())
                .addParam("channel", roomId)
                .addParam("access_token", accountUtil.getSelfStatus().accessToken)
                .build()
                .execute(new ResultCallback<AgoraInfo>(AgoraInfo.class) {
                    @Override
                    public void onResponse(ObjectResult<AgoraInfo> result) {
                        AgoraInfo info = result.getData();
                        // A response without data stops here with the server's message logged, so
                        // no call screen opens.
                        if (info == null) {
                            AppLogger.log("no voice info for room " + roomId + ": " + result.getResultMsg());
                            return;
                        }
                        // Started with the application context. The channel, app id and token come
                        // from the server, and the caller's id and name come from the invite.
                        ImGroupVoiceCallActivity.Companion.start(MyApplication.getContext(), self.getUserId(),
                                invite.getFromUserId(), self.getNickName(), invite.getFromUserName(), info.getChannel(),
                                info.getAppId(), info.getOwnToken(), CallRecordHelper.TYPE_RECEIVE, roomId);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // A failed request is only logged; the invite is not retried.
                        AppLogger.log("voice info request failed: " + e.getMessage());
                    }
                });
    }
}
