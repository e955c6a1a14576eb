/*
 * Drives the app's XMPP connector against a local XMPP server on port 15222 and checks what a
 * second, plain Smack client logged in as PEER observes. The class starts the server with
 * xmpp/xmpp.sh only if nothing is listening, and stops it afterwards only in that case. Each
 * sign-in writes the user and a config JSON through save(), then calls
 * MyApplication.initAfterLogin. The user ids, the run number and the room counter are static and
 * shared by every test. The @After disconnect waits until the connector holds no connection, so
 * each test begins signed out.
 */
package com.garribex.chat.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.garribex.chat.MyApplication;
import com.garribex.chat.bean.User;
import com.garribex.chat.bean.message.ChatMessage;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.PayPasswordEncoder;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.xmpp.helper.XmppClientUtil;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's XMPP side against the chat's prosody (xmpp/xmpp.sh, started here when .ci/run has not),
 * watched by a second, plain Smack client. Users and rooms get fresh ids each run.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {
    static final int PORT = 15222;
    static final String MUC = "conference.localhost";
    /**
     * Seconds since the epoch modulo 800000, plus 100000, so 100000 to 899999. For example,
     * 1700000000 s gives 0 and so RUN 100000, making the user ids 1000000, 1000001 and 1000002.
     * The value repeats every 800000 seconds.
     */
    static final long RUN = 100000 + System.currentTimeMillis() / 1000 % 800000;
    static final String ME = String.valueOf(RUN * 10), PEER = String.valueOf(RUN * 10 + 1),
            OTHER = String.valueOf(RUN * 10 + 2);
    /**
     * Set only when this class started the server, so a server started by someone else is left
     * running.
     */
    static boolean startedServer;
    /**
     * Never reset, so room names stay unique across every test in one run.
     */
    static int rooms;

    @BeforeClass
    public static void server() throws Exception {
        if (!portOpen(PORT)) {
            run("start");
            startedServer = true;
        }
        // Each user is registered with the same encoded value that save() stores and peer() logs
        // in with.
        for (String id : new String[]{ME, PEER, OTHER}) {
            run("register", id, password(id));
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (startedServer) {
            run("stop");
        }
    }

    @After
    public void signOut() throws Exception {
        XmppConnector.getInstance().disconnect();
        // Without this wait, the next test's sign-in could still find the old connection.
        waitFor(() -> XmppConnector.getInstance().getConnection() == null);
    }

    // 1. after sign-in the app is connected as its user; with the server down it works on, not connected
    @Test
    public void signInConnectsAsTheUser() throws Exception {
        signIn(ME, PORT);
        waitFor(XmppClientUtil::isConnected);
        assertEquals(ME + "@localhost", XmppConnector.getInstance().getConnection().getUser().asBareJid().toString());

        // Nothing listens on this port, so the sign-in cannot connect. joinRoom and sendMessage
        // are then expected not to throw and to leave the app disconnected.
        signIn(ME, 15299); // nothing listens there
        Thread.sleep(1000);
        assertFalse(XmppClientUtil.isConnected());
        XmppClientUtil.joinRoom(newRoom(), 0);
        XmppClientUtil.sendMessage(PEER, message("not sent"));
        assertFalse(XmppClientUtil.isConnected());
    }

    // 2. joinRoom: a member of the room sees the user come in under the user's id
    @Test
    public void joinRoomIsSeenByMember() throws Exception {
        XMPPTCPConnection peer = peer();
        try {
            BlockingQueue<Presence> presences = new LinkedBlockingQueue<>();
            String room = joinWatched(peer, presences);
            // Null after five seconds means the peer never saw the user enter.
            Presence p = presences.poll(5, TimeUnit.SECONDS);
            assertNotNull(p);
            // The user's nickname in the room is its user id.
            assertEquals(room + "@" + MUC + "/" + ME, p.getFrom().toString());
            assertTrue(p.isAvailable());
        } finally {
            peer.disconnect();
        }
    }

    // 3. sendMessage to a user id (chat) and to a room (groupchat) carries the ChatMessage as JSON
    @Test
    public void sendMessageToUserAndRoom() throws Exception {
        XMPPTCPConnection peer = peer();
        try {
            BlockingQueue<Message> chats = new LinkedBlockingQueue<>();
            // Installed before the user signs in, so no early message is missed.
            ChatManager.getInstanceFor(peer).addIncomingListener((from, m, chat) -> chats.add(m));
            String room = newRoom();
            BlockingQueue<Message> groupchats = new LinkedBlockingQueue<>();
            peerJoin(peer, room).addMessageListener(groupchats::add);
            signIn(ME, PORT);
            waitFor(XmppClientUtil::isConnected);
            XmppClientUtil.joinRoom(room, 0);

            ChatMessage sent = message("hello");
            XmppClientUtil.sendMessage(PEER, sent);
            Message got = chats.poll(5, TimeUnit.SECONDS);
            assertEquals(Message.Type.chat, got.getType());
            // The app connects with the resource "android".
            assertEquals(ME + "@localhost/android", got.getFrom().toString());
            // The body is the ChatMessage as JSON, and every field set in message() comes back
            // unchanged.
            ChatMessage body = JSON.parseObject(got.getBody(), ChatMessage.class);
            assertEquals(102, body.getType());
            assertEquals("hello", body.getContent());
            assertEquals(ME, body.getFromUserId());
            assertEquals(PEER, body.getToUserId());
            assertEquals("我", body.getFromUserName());
            assertEquals(sent.getPacketId(), body.getPacketId());
            assertEquals(1700000000L, body.getTimeSend());
            assertTrue(body.isMySend());

            XmppClientUtil.sendMessage(room, message("to the room by id"));
            // The room can be addressed by bare id or by full room jid; both go out as groupchat.
            XmppClientUtil.sendMessage(room + "@" + MUC, message("to the room by jid"));
            for (String content : new String[]{"to the room by id", "to the room by jid"}) {
                // The room's subject can arrive as a message without a body, so nextWithBody skips
                // it.
                Message g = nextWithBody(groupchats, 5);
                assertEquals(Message.Type.groupchat, g.getType());
                assertEquals(room + "@" + MUC + "/" + ME, g.getFrom().toString());
                assertEquals(content, JSON.parseObject(g.getBody(), ChatMessage.class).getContent());
            }
        } finally {
            peer.disconnect();
        }
    }

    // 4. disconnect: not connected any more, and the room's member sees the user go
    @Test
    public void disconnectLeaves() throws Exception {
        XMPPTCPConnection peer = peer();
        try {
            BlockingQueue<Presence> presences = new LinkedBlockingQueue<>();
            String room = joinWatched(peer, presences);
            // The first presence is the user joining; the next one should be its departure.
            assertTrue(presences.poll(5, TimeUnit.SECONDS).isAvailable());

            XmppConnector.getInstance().disconnect();
            Presence gone = presences.poll(5, TimeUnit.SECONDS);
            assertEquals(room + "@" + MUC + "/" + ME, gone.getFrom().toString());
            // Disconnecting sends the room an unavailable presence for the user's occupant.
            assertFalse(gone.isAvailable());
            waitFor(() -> !XmppClientUtil.isConnected());
        } finally {
            peer.disconnect();
        }
    }

    // start with a signed-in user connects; a wrong password does not; signing in as another user replaces the connection
    @Test
    public void whoIsConnected() throws Exception {
        // ME saved with PEER's password should fail to log in, so after one second there is still
        // no connection.
        save(ME, PORT, password(PEER));
        MyApplication.getInstance().initAfterLogin();
        Thread.sleep(1000);
        assertFalse(XmppClientUtil.isConnected());

        save(ME, PORT, password(ME));
        // Calling onCreate stands for an app start with a user already saved.
        MyApplication.getInstance().onCreate(); // the app's start with ME signed in
        waitFor(XmppClientUtil::isConnected);
        XMPPTCPConnection first = XmppConnector.getInstance().getConnection();

        signIn(OTHER, PORT);
        // Waits for a different connection object that is connected, not merely any connected one.
        waitFor(() -> XmppConnector.getInstance().getConnection() != first && XmppClientUtil.isConnected());
        assertFalse(first.isConnected());
        assertEquals(OTHER, XmppConnector.getInstance().getConnection().getUser().getLocalpart().toString());
    }

    /** The peer waits in a new room, watching the user come and go; then the user signs in and joins it. */
    private static String joinWatched(XMPPTCPConnection peer, BlockingQueue<Presence> presences) throws Exception {
        String room = newRoom();
        // The peer's own presence also arrives; only presences ending in ME's nickname are queued.
        peerJoin(peer, room).addParticipantListener(p -> { if (p.getFrom().toString().endsWith("/" + ME)) presences.add(p); }); // not its own, late
        signIn(ME, PORT);
        waitFor(XmppClientUtil::isConnected);
        XmppClientUtil.joinRoom(room, 0);
        return room;
    }

    static void signIn(String userId, int port) {
        save(userId, port, password(userId));
        MyApplication.getInstance().initAfterLogin();
    }

    /** What the login screen leaves behind: the user with the encoded password, and the config answer. */
    static void save(String userId, int port, String encodedPassword) {
        User user = new User();
        user.setUserId(userId);
        user.setPassword(encodedPassword);
        new AccountUtil().setUser(user);
        PreferenceUtil.putString(MyApplication.getContext(), AccountUtil.KEY_CONFIG, "{\"xmppHost\":\"127.0.0.1\",\"xmppPort\":"
                + port + ",\"xmppDomain\":\"localhost\",\"mucDomain\":\"" + MUC + "\"}");
    }

    static String password(String userId) {
        // The server's password for a user is this encoded string, so the app has to log in with
        // the stored encoded value.
        return PayPasswordEncoder.encode("pw" + userId);
    }

    static String newRoom() {
        // With RUN 100000 this gives "100000r0", then "100000r1", and so on.
        return RUN + "r" + rooms++;
    }

    static ChatMessage message(String content) {
        ChatMessage m = new ChatMessage();
        m.setType(102);
        m.setContent(content);
        m.setFromUserId(ME);
        m.setToUserId(PEER);
        m.setFromUserName("我");
        // A random 32-character packet id, which the send test compares after the round trip.
        m.setPacketId(java.util.UUID.randomUUID().toString().replace("-", ""));
        // A fixed send time, so the value parsed back from JSON can be compared exactly.
        m.setTimeSend(1700000000L);
        m.setMySend(true);
        return m;
    }

    static XMPPTCPConnection peer() throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(PORT)
                .setSecurityMode(SecurityMode.disabled).setUsernameAndPassword(PEER, password(PEER)).build());
        c.connect().login();
        return c;
    }

    static MultiUserChat peerJoin(XMPPTCPConnection peer, String room) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room + "@" + MUC));
        muc.join(Resourcepart.from(PEER));
        return muc;
    }

    /** The next message with a body (not the room's subject), or null after the seconds. */
    static Message nextWithBody(BlockingQueue<Message> queue, int seconds) throws Exception {
        Message m;
        do {
            m = queue.poll(seconds, TimeUnit.SECONDS);
        } while (m != null && m.getBody() == null);
        return m;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // Checks up to 100 times, 100 ms apart, about ten seconds in all. The assertion then
        // checks once more, so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.holds());
    }

    static boolean portOpen(int port) {
        // A successful connect means something listens on the port; any exception counts as
        // closed.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void run(String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "bash";
        cmd[1] = "xmpp/xmpp.sh";
        System.arraycopy(args, 0, cmd, 2, args.length);
        // For example, run("register", id, pw) executes "bash xmpp/xmpp.sh register id pw"
        // relative to the working directory. Any non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }
}
