/*
 * Builds and sends message-related broadcasts through Context.sendBroadcast. Each static method
 * creates an Intent for one action, attaches extras where the receiver needs data, and sends it.
 * The public constants name both the actions and the extra keys, so receivers such as
 * UpdateUnReadReceiver read the same keys the senders write. Count updates carry a count and an
 * increase or decrease code, and every other send carries at most one extra. Callers must pass a
 * non-null context, because every method here uses it directly.
 */
package com.garribex.chat.broadcast;

import android.content.Context;
import android.content.Intent;

public class MsgBroadcastSender {
    public final static String MSG_UI_UPDATE_ACTION = "cc.goodchat.im.action.msg_ui_update";
    public final static String MSG_NUM_UPDATE_ACTION = "cc.goodchat.im.intent.action.msg_num_update";
    public final static String NEW_FRIEND_MSG_NUM_UPDATE_ACTION = "cc.goodchat.im.intent.action.msg_num_update_new_friend";
    public final static String MSG_NUM_RESET_ACTION = "cc.goodchat.im.action.msg_num_reset";
    /**
     * EXTRA_COUNT and EXTRA_OPERATION are the extras of MSG_NUM_UPDATE_ACTION, and
     * OPERATION_INCREASE and OPERATION_DECREASE are the only values sendMsgNumUpdate writes under
     * EXTRA_OPERATION.
     */
    public final static String EXTRA_COUNT = "count";
    public final static String EXTRA_OPERATION = "operation";
    public final static int OPERATION_INCREASE = 0;
    public final static int OPERATION_DECREASE = 1;
    public final static String MESSAGE_STATE_CHANGE_ACTION = "cc.goodchat.im.action.CHANGE_MESSAGE_STATE";
    public final static String DISABLE_GROUP_BY_SERVICE_ACTION = "cc.goodchat.im.action.disable_group_by_service";
    public final static String FACE_GROUP_NOTIFY_ACTION = "cc.goodchat.im.action.face_group_notify";
    /**
     * EXTRA_OPERATING is the string extra of sendFaceGroupNotify; EXTRA_ENABLED below is the int
     * extra of sendRoomInvite.
     */
    public final static String EXTRA_OPERATING = "EXTRA_OPERATING";
    public final static String MSG_ROOM_UPDATE_ACTION = "cc.goodchat.im.action.msg_room_update";
    public final static String ROLE_CHANGED_ACTION = "cc.goodchat.im.action.ROLE_CHANGED";
    public final static String ROOM_STATUS_REQUEST_ACTION = "cc.goodchat.im.action.msg_room_update_get_room_status";

    public final static String CLOSE_TRILL_ACTION = "cc.goodchat.im.action.colse_trill";
    public final static String ROOM_INVITE_ACTION = "cc.goodchat.im.action.msg_room_update_invite";
    public final static String EXTRA_ENABLED = "EXTRA_ENABLED";


    public  static void sendFaceGroupNotify(Context context, String operating) {
        Intent intent = new Intent(FACE_GROUP_NOTIFY_ACTION);
        intent.putExtra(EXTRA_OPERATING, operating);
        context.sendBroadcast(intent);
    }



    public  static void sendCloseTrill(Context context) {
        Intent intent = new Intent(CLOSE_TRILL_ACTION);
        context.sendBroadcast(intent);
    }

    public static void sendChatHistoryEmpty(Context context) {
        // This action is a literal instead of a constant, so a receiver must repeat the exact same
        // text to match it.
        context.sendBroadcast(new Intent("cc.goodchat.imchat_history_empty"));
    }

    public static void sendMsgNumReset(Context context) {
        Intent intent = new Intent(MSG_NUM_RESET_ACTION);
        context.sendBroadcast(intent);
        }

    /**
     * num is sent as given, so the caller passes a magnitude and picks the direction with
     * increase: for example increase=false and num=3 send count 3 with OPERATION_DECREASE.
     */
    public static void sendMsgNumUpdate(Context context, boolean increase, int num) {
        Intent intent = new Intent(MSG_NUM_UPDATE_ACTION);
        intent.putExtra(EXTRA_COUNT, num);
        if (increase) {
            intent.putExtra(EXTRA_OPERATION, OPERATION_INCREASE);
        } else {
            intent.putExtra(EXTRA_OPERATION, OPERATION_DECREASE);
        }
        context.sendBroadcast(intent);
    }

    public static void sendNewFriendMsgNumUpdate(Context context) {
        Intent intent = new Intent(NEW_FRIEND_MSG_NUM_UPDATE_ACTION);
        context.sendBroadcast(intent);
    }

    public static void sendMessageStateChange(Context context, String packetId) {
        Intent intent = new Intent(MESSAGE_STATE_CHANGE_ACTION);
        // The packet id travels under the literal key "packetId", not a named constant, so a
        // receiver must read that exact key.
        intent.putExtra("packetId", packetId);
        context.sendBroadcast(intent);
        }



    public static void sendRoleChanged(Context context) {
        Intent intent = new Intent(ROLE_CHANGED_ACTION);
        context.sendBroadcast(intent);
    }

    public static void sendMsgRoomUpdate(Context context) {
        Intent intent = new Intent(MSG_ROOM_UPDATE_ACTION);
        context.sendBroadcast(intent);
    }

    public static void sendRoomStatusRequest(Context context) {
        Intent intent = new Intent(ROOM_STATUS_REQUEST_ACTION);
        context.sendBroadcast(intent);
    }

    /**
     * enabled is sent as an int, not a boolean, so receivers must read it with getIntExtra.
     */
    public static void sendRoomInvite(Context context, int enabled) {
        Intent intent = new Intent(ROOM_INVITE_ACTION);
        intent.putExtra(EXTRA_ENABLED, enabled);
        context.sendBroadcast(intent);
    }

    //发给所有监听MSG_UI_UPDATE_ACTION的Activity或Fragment
    public static void sendMsgUiUpdate(Context context) {
        Intent intent = new Intent(MSG_UI_UPDATE_ACTION);
        context.sendBroadcast(intent);
    }
}
