package com.garribex.chat.xmpp.helper;

import com.alibaba.fastjson.JSON;
import com.garribex.chat.AppLogger;
import com.garribex.chat.MyApplication;
import com.garribex.chat.bean.message.ChatMessage;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.xmpp.XmppConnector;

import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.util.Date;

/**
 * Rooms and messages over the connection of XmppConnector. A room's jid is its id with the MUC
 * domain of the server's config; a user's jid is the user id with the XMPP domain.
 */
public class XmppClientUtil {

    public static boolean isConnected() {
        XMPPTCPConnection connection = XmppConnector.getInstance().getConnection();
        return connection != null && connection.isAuthenticated();
    }

    /** Joins the room (its id or jid) under the user's id, with the history since lastTime (seconds); blocks. */
    public static void joinRoom(String roomJid, long lastTime) {
        if (!isConnected()) {
            return;
        }
        XMPPTCPConnection connection = XmppConnector.getInstance().getConnection();
        try {
            MultiUserChat room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(
                    JidCreate.entityBareFrom(roomJid.contains("@") ? roomJid : roomJid + "@" + mucDomain()));
            if (room.isJoined()) { // already in: leaving and entering again would only show the user go and come
                return;
            }
            room.join(room.getEnterConfigurationBuilder(Resourcepart.from(connection.getUser().getLocalpart().toString()))
                    .requestHistorySince(new Date(lastTime * 1000)).build());
        } catch (Exception e) {
            AppLogger.error("XMPP join " + roomJid + " failed", e);
        }
    }

    /**
     * Sends the message as JSON: to a jid of the MUC domain or the id of a joined room as a group
     * message, else to the user id (or user jid) as a chat message.
     */
    public static void sendMessage(String to, ChatMessage message) {
        if (!isConnected()) {
            AppLogger.log("XMPP not connected, message " + message.getPacketId() + " not sent");
            return;
        }
        XMPPTCPConnection connection = XmppConnector.getInstance().getConnection();
        MultiUserChatManager rooms = MultiUserChatManager.getInstanceFor(connection);
        String mucDomain = mucDomain();
        try {
            EntityBareJid jid = JidCreate.entityBareFrom(to.contains("@") ? to : to + "@"
                    + (rooms.getJoinedRooms().contains(JidCreate.entityBareFrom(to + "@" + mucDomain))
                    ? mucDomain : connection.getXMPPServiceDomain().toString()));
            String body = JSON.toJSONString(message);
            if (jid.getDomain().toString().equals(mucDomain)) {
                rooms.getMultiUserChat(jid).sendMessage(body);
            } else {
                ChatManager.getInstanceFor(connection).chatWith(jid).send(body);
            }
        } catch (Exception e) {
            AppLogger.error("XMPP send to " + to + " failed", e);
        }
    }

    private static String mucDomain() {
        return AccountUtil.getApiConstants(MyApplication.getContext()).mucDomain;
    }
}
