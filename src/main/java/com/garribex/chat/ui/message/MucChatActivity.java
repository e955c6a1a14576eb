/*
 * Shows a group's title and its latest 50 history messages as plain text rows sized by the user's
 * font setting, and wires the voice call button to the member chooser with the room's jid and id.
 * While the screen exists it is registered on EventBus. A MeetingInviteEvent for this room becomes
 * one XMPP invitation per chosen member. A CallEndEvent for this room becomes a call message that
 * is sent to the room, stored locally and recorded as the room's latest call.
 */
package com.garribex.chat.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.R;
import com.garribex.chat.bean.Friend;
import com.garribex.chat.bean.message.ChatMessage;
import com.garribex.chat.bean.message.ChatRecord;
import com.garribex.chat.call.CallEndEvent;
import com.garribex.chat.call.GroupSelectActivity;
import com.garribex.chat.call.MeetingInviteEvent;
import com.garribex.chat.db.dao.ChatMessageDao;
import com.garribex.chat.db.dao.MucRoomManager;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.util.AppConfig;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.util.TimeUtils;
import com.garribex.chat.util.ToastUtil;
import com.garribex.chat.xmpp.helper.CallMessageListener;
import com.garribex.chat.xmpp.helper.XmppClientUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.chat.history.ChatHistoryParser;
import app.net.request.HistoryRequest;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;
import okhttp3.Call;

/**
 * A group's chat: its name and its message history (extras userId = room jid, nickName, isGroupChat),
 * and its voice call: the members chosen for it are invited, and the call's end is told to the room.
 */
public class MucChatActivity extends BaseActivity {
    /**
     * Backs the adapter directly; loadHistory appends to it and then notifies the adapter.
     */
    private final List<String> bodies = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private String roomJid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muc_chat);
        ((TextView) findViewById(R.id.tv_title_center)).setText(getIntent().getStringExtra("nickName"));
        // With the default point 2 the size is 15 sp; each point up or down adds or removes one
        // sp, e.g. point 4 gives 17 sp.
        int textSize = AppConfig.DEFAULT_FONT_SIZE + PreferenceUtil.getInt(this, "font_size_type", 2) - 2; // the point chosen in FontSizeActivity, 2 the default
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, bodies) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Applied on every call, recycled rows included, so each row takes the chosen
                // size.
                view.setTextSize(textSize);
                return view;
            }
        };
        ((ListView) findViewById(R.id.chat_content_view)).setAdapter(adapter);
        roomJid = getIntent().getStringExtra("userId");
        loadHistory(roomJid);
        // Looked up once at creation from the local store; if the room is not stored, the chooser
        // gets a null roomid.
        Friend room = MucRoomManager.getInstance().getFriend(coreManager.getSelf().getUserId(), roomJid);
        findViewById(R.id.tv_voice_call).setOnClickListener(v -> startActivity(new Intent(this, GroupSelectActivity.class)
                .putExtra("voicejid", roomJid).putExtra("roomid", room == null ? null : room.getRoomId())));
        // Registered after roomJid is set, so the handlers never see it null; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** Sends each invited member an invitation naming the room and the call's channel (the room's jid). */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMeetingInvite(MeetingInviteEvent event) {
        // Every registered group screen receives each event, so only the screen of the matching
        // room acts on it.
        if (!roomJid.equals(event.roomJid)) {
            return;
        }
        for (String userId : event.userIds) {
            // Each invitee gets its own message, with a fresh packet id and time, addressed to
            // that member rather than to the room.
            ChatMessage message = newMessage(CallMessageListener.TYPE_INVITE, userId);
            message.setContent(new JSONObject().fluentPut("roomId", event.roomId).fluentPut("channel", event.roomJid).toJSONString());
            message.setFromUserId(event.inviterId);
            message.setFromUserName(event.inviterName);
            XmppClientUtil.sendMessage(userId, message);
        }
    }

    /** The call of this room ended (103 before it was connected, 104 after): tells the room and keeps it as the group's message. */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallEnd(CallEndEvent event) {
        if (!roomJid.equals(event.friendUid)) {
            return;
        }
        ChatMessage message = newMessage(event.type, roomJid);
        // Only a connected call (104) carries a length, e.g. a text and 42 seconds become that
        // text, a space, 42 and the seconds suffix; a 103 call keeps the text alone.
        message.setContent(event.type == 104 ? event.text + " " + event.seconds + "秒" : event.text);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());
        message.setMySend(true);
        XmppClientUtil.sendMessage(roomJid, message);
        // The room's latest call is recorded only when the insert reports success.
        if (ChatMessageDao.getInstance().insertMessage(message.getFromUserId(), roomJid, message)) {
            MucRoomManager.getInstance().saveCallMessage(message.getFromUserId(), roomJid, message.getContent(), event.type, message.getTimeSend());
        }
    }

    /**
     * Builds what every outgoing message here shares: type, recipient, a 32-character hex packet
     * id made from a UUID without dashes, and the send time.
     */
    private static ChatMessage newMessage(int type, String toUserId) {
        ChatMessage message = new ChatMessage();
        message.setType(type);
        message.setToUserId(toUserId);
        message.setPacketId(UUID.randomUUID().toString().replace("-", ""));
        message.setTimeSend(TimeUtils.currentTime());
        return message;
    }

    /**
     * Requests only the first page (index 0) of 50 records; older history is not fetched here.
     */
    private void loadHistory(String roomJid) {
        new HistoryRequest()
                .url(coreManager.getConfig().mucHistoryUrl)
                .addParam("access_token", coreManager.getSelfStatus().accessToken)
                .addParam("roomJid", roomJid)
                .addParam("pageIndex", "0")
                .addParam("pageSize", "50")
                .fetchHistory()
                .execute(new ChatHistoryParser() {
                    @Override
                    public void onRequestError(Call call, Exception exception) {
                        ToastUtil.showToast(mContext, exception.getMessage());
                    }

                    @Override
                    public void onRequestSuccess(ArrayResult<ChatRecord> result) {
                        // Any result code other than 1 shows the server's message and leaves the
                        // list empty.
                        if (result.getResultCode() != 1) {
                            ToastUtil.showToast(mContext, result.getResultMsg());
                            return;
                        }
                        // Records are appended in the order the server returns them, each body
                        // shown as is.
                        for (ChatRecord record : result.getData()) {
                            bodies.add(record.getBody());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
