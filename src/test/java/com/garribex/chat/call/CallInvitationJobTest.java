/*
 * Runs invitations between the app, signed in as 10002, and a second raw Smack client for member
 * 10003, both on the local XMPP server. Before each test, the app logs in through its screens and
 * joins its stored room once XMPP is up. It then joins the rooms from the download step, three in
 * all. Member 10003 connects separately and collects its direct messages. One test sends the app
 * an invitation and answers in the room. The other posts an invite event and checks what reaches
 * 10003.
 */
package com.garribex.chat.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.R;
import com.garribex.chat.bean.message.ChatMessage;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.ui.account.DataDownloadActivity;
import com.garribex.chat.ui.account.NewLoginActivity;
import com.garribex.chat.ui.message.MucChatActivity;
import com.garribex.chat.util.PayPasswordEncoder;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.util.TimeUtils;
import com.garribex.chat.xmpp.XmppConnector;
import com.garribex.chat.xmpp.helper.CallMessageListener;
import com.garribex.chat.xmpp.XmppTest;
import com.garribex.chat.xmpp.helper.XmppClientUtil;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/** Invitations between two clients over the local XMPP server of xmpp/xmpp.sh (started here when it is not running). */
public class CallInvitationJobTest extends CallTestBase {
    private XMPPTCPConnection other; // member 10003's own client
    /**
     * Bodies of one-to-one messages that reach 10003, filled by the listener set in connectBoth.
     */
    private final BlockingQueue<String> otherInbox = new LinkedBlockingQueue<>();

    /**
     * One XMPP server serves the whole class; each test only registers accounts and connects.
     */
    @BeforeClass
    public static void startXmpp() throws Exception {
        XmppTest.server();
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        XmppTest.stopServer();
    }

    @Before
    public void connectBoth() throws Exception {
        // Account 10002 is registered with the encoded form of "pw", the password typed at login
        // below; 10003 uses a plain password with its own client.
        new ProcessBuilder("bash", "xmpp/xmpp.sh", "register", "10002", PayPasswordEncoder.encode("pw")).start().waitFor();
        new ProcessBuilder("bash", "xmpp/xmpp.sh", "register", "10003", "pass10003").start().waitFor();
        // Points the app's XMPP settings at the local server on port 15222.
        PreferenceUtil.putString(app, AccountUtil.KEY_CONFIG,
                "{\"xmppHost\":\"127.0.0.1\",\"xmppDomain\":\"localhost\",\"mucDomain\":\"conference.localhost\",\"xmppPort\":15222}");
        // the user logs in, with no pull-to-refresh: in the stored room once XMPP is up, then in the downloaded ones
        NewLoginActivity login = open(NewLoginActivity.class, new Intent(app, NewLoginActivity.class));
        type(login, R.id.et_username, "xiaoming");
        type(login, R.id.et_password, "pw");
        login.findViewById(R.id.btn_login).performClick();
        // Captured before opening the download screen, because that screen is built from this
        // intent.
        Intent download = awaitStarted();
        MultiUserChatManager[] rooms = new MultiUserChatManager[1];
        // The array lets the lambda keep the manager for the later wait. Exactly one joined room
        // shows the stored room was entered before the download.
        await(() -> XmppClientUtil.isConnected() && (rooms[0] = MultiUserChatManager.getInstanceFor(
                XmppConnector.getInstance().getConnection())).getJoinedRooms().size() == 1);
        open(DataDownloadActivity.class, download);
        awaitStarted(); // MainActivity
        // After the download, the app is in all three rooms.
        await(() -> rooms[0].getJoinedRooms().size() == 3);

        // Security is disabled to match the local server, which is reached by address on port
        // 15222.
        other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(15222).setSecurityMode(SecurityMode.disabled)
                .setUsernameAndPassword("10003", "pass10003").setResource("test").build());
        other.connect().login();
        ChatManager.getInstanceFor(other).addIncomingListener((from, message, chat) -> otherInbox.add(message.getBody()));
    }

    @After
    public void disconnectBoth() {
        // other is null when setup failed before connecting.
        if (other != null) other.disconnect();
        XmppConnector.getInstance().disconnect();
    }

    @Test
    public void invitedMemberGetsTheCallScreenAsReceiver() throws Exception {
        // 10003 joins the room as nickname "10003" so it sees what the app sends there. Messages
        // with no body are skipped.
        MultiUserChat room = MultiUserChatManager.getInstanceFor(other).getMultiUserChat(JidCreate.entityBareFrom("a1b2c3@conference.localhost"));
        BlockingQueue<String> roomInbox = new LinkedBlockingQueue<>();
        room.addMessageListener(message -> { if (message.getBody() != null) roomInbox.add(message.getBody()); });
        room.join(Resourcepart.from("10003"));

        // A fresh timestamp keeps the invitation from counting as stale. The content names the
        // call room r1 and the channel a1b2c3.
        ChatMessage invite = message(CallMessageListener.TYPE_INVITE);
        invite.setContent("{\"roomId\":\"r1\",\"channel\":\"a1b2c3\"}");
        ChatManager.getInstanceFor(other).chatWith(JidCreate.entityBareFrom("10002@localhost")).send(JSON.toJSONString(invite));
        // The invitation alone starts the call screen as receiver, with the inviter as friendUid.
        Intent started = awaitStarted();
        assertEquals(CallRecordHelper.TYPE_RECEIVE, started.getIntExtra("callOrReceive", 0));
        assertEquals("10003", started.getStringExtra("friendUid"));
        assertEquals("a1b2c3", started.getStringExtra("channel"));

        ImGroupVoiceCallActivity call = open(ImGroupVoiceCallActivity.class, started);
        // Lets the screen finish its setup before the tap.
        idle();
        tap(call, R.id.img_answer);
        String joined;
        // Skips other room traffic until a type-102 message arrives, or until a 5-second poll
        // returns nothing.
        do {
            joined = roomInbox.poll(5, TimeUnit.SECONDS);
        } while (joined != null && JSON.parseObject(joined).getIntValue("type") != 102);
        assertEquals("10002", JSON.parseObject(joined).getString("fromUserId")); // the answer went to the room

        // A type-104 message in the room closes the receiver's screen.
        room.sendMessage(JSON.toJSONString(message(104))); // the inviter ends the call
        await(call::isFinishing);
    }

    @Test
    public void invitingSendsEachMemberAnInvitation() throws Exception {
        // The room's chat screen must be open to turn the invite event into messages.
        open(MucChatActivity.class, new Intent(app, MucChatActivity.class).putExtra("userId", "a1b2c3").putExtra("nickName", "Android开发"));
        // Only 10003 is listed, so only 10003's client should receive an invitation.
        EventBus.getDefault().post(new MeetingInviteEvent("r1", "", "10002", "10002", "小明", "a1b2c3",
                Collections.singletonList("10003"), false));
        // Waits up to 5 seconds for the first message 10003 receives.
        JSONObject invitation = JSON.parseObject(otherInbox.poll(5, TimeUnit.SECONDS));
        assertEquals(CallMessageListener.TYPE_INVITE, invitation.getIntValue("type"));
        assertEquals("r1", JSON.parseObject(invitation.getString("content")).getString("roomId"));
        assertTrue("10002".equals(invitation.getString("fromUserId")));
    }

    /**
     * Builds a message from 10003 with a unique packet id and the current time.
     */
    private static ChatMessage message(int type) {
        ChatMessage message = new ChatMessage();
        message.setType(type);
        message.setFromUserId("10003");
        message.setFromUserName("小红");
        message.setPacketId(java.util.UUID.randomUUID().toString());
        message.setTimeSend(TimeUtils.currentTime());
        return message;
    }
}
