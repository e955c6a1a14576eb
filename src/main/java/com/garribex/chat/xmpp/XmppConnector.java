package com.garribex.chat.xmpp;

import com.garribex.chat.ApiConstants;
import com.garribex.chat.AppLogger;
import com.garribex.chat.bean.Friend;
import com.garribex.chat.bean.User;
import com.garribex.chat.db.dao.MucRoomManager;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.xmpp.helper.CallMessageListener;
import com.garribex.chat.xmpp.helper.XmppClientUtil;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection to the chat's XMPP server, logged in as the signed-in user (the user id as the
 * node, the stored encoded password), in the user's rooms. Connecting, joining and disconnecting run
 * one after the other on a background thread.
 */
public class XmppConnector {
    private static XmppConnector instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile XMPPTCPConnection connection;

    public static synchronized XmppConnector getInstance() {
        if (instance == null) {
            instance = new XmppConnector();
        }
        return instance;
    }

    /** The logged-in connection, or null. */
    public XMPPTCPConnection getConnection() {
        return connection;
    }

    /** Connects with the host, port and domain of the server's config; an earlier user's connection is closed first. */
    public void connect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                close();
                AccountUtil accountUtil = new AccountUtil();
                User user = accountUtil.getSelf();
                ApiConstants config = accountUtil.getConfig();
                XMPPTCPConnection newConnection = null;
                try {
                    newConnection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                            .setXmppDomain(config.xmppDomain)
                            .setHostAddress(InetAddress.getByName(config.xmppHost))
                            .setPort(config.xmppPort)
                            .setSecurityMode(SecurityMode.disabled)
                            .setUsernameAndPassword(user.getUserId(), user.getPassword())
                            .setResource("android")
                            .build());
                    CallMessageListener.listen(newConnection);
                    newConnection.connect().login();
                    connection = newConnection;
                    AppLogger.log("XMPP logged in as " + newConnection.getUser());
                    joinRooms(user.getUserId());
                } catch (Exception e) {
                    AppLogger.error("XMPP login failed", e);
                    if (newConnection != null && newConnection.isConnected()) {
                        newConnection.disconnect();
                    }
                }
            }
        });
    }

    /** Joins each of the user's stored rooms (joined ones stay), after the login and after rooms are stored. */
    public void joinRooms(final String userId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Friend room : MucRoomManager.getInstance().getAllRooms(userId)) {
                    XmppClientUtil.joinRoom(room.getUserId(), room.getTimeSend());
                }
            }
        });
    }

    public void disconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    private void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
