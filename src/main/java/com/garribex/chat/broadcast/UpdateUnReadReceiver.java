/*
 * Receives unread-count broadcasts and forwards them to the MainActivity passed in at
 * construction. A count update passes its operation and count through, a new-friend update reads
 * that friend's unread number from the local store, and a reset clears the count. Any other action
 * is ignored.
 */
package com.garribex.chat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garribex.chat.bean.Friend;
import com.garribex.chat.db.dao.MucRoomManager;
import com.garribex.chat.ui.MainActivity;
import com.garribex.chat.ui.base.AccountUtil;

public class UpdateUnReadReceiver extends BroadcastReceiver {
    /**
     * Overwritten with the incoming action on every onReceive, so it only ever holds the latest
     * broadcast's action.
     */
    private String lastAction = null;
    private MainActivity activity = null;

    public UpdateUnReadReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        lastAction = intent.getAction();
        if(lastAction.equals(MsgBroadcastSender.MSG_NUM_UPDATE_ACTION)){
            int operation = intent.getIntExtra(MsgBroadcastSender.EXTRA_OPERATION,MsgBroadcastSender.OPERATION_INCREASE);
            // Missing extras default to OPERATION_INCREASE and a count of 0, so a bare broadcast
            // is read as an increase by zero.
            int count = intent.getIntExtra(MsgBroadcastSender.EXTRA_COUNT,0);
            activity.updateMsgNum(operation, count);
        } else if (lastAction.equals(MsgBroadcastSender.NEW_FRIEND_MSG_NUM_UPDATE_ACTION)) {
            // The friend record is looked up for the current user's id and the fixed id "10001";
            // when there is no such record, nothing is updated.
            Friend mNewFriend = MucRoomManager.getInstance().getFriend(AccountUtil.getUser(context).getUserId(), "10001");
            if (mNewFriend != null) {
                if (activity != null) {
                    activity.updateNewFriendMsgNum(mNewFriend.getUnReadNum());
                }
            }
        } else if (lastAction.equals(MsgBroadcastSender.MSG_NUM_RESET_ACTION)) {
            activity.resetMsgNum();
        }
    }
}
