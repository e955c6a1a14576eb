/*
 * Pairs one group-update action with its sender and a factory for the matching IntentFilter, so a
 * receiver registered with createMucGroupFilter gets each sendMucGroupUpdate broadcast.
 */
package com.garribex.chat.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MucGroupBroadcasts {
    public static final String MUC_GROUP_UPDATE_ACTION = "cc.goodchat.im.action.muc_group.update";

    public static void sendMucGroupUpdate(Context context) {
        Intent intent = new Intent(MUC_GROUP_UPDATE_ACTION);
        context.sendBroadcast(intent);
    }

    public static IntentFilter createMucGroupFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MucGroupBroadcasts.MUC_GROUP_UPDATE_ACTION);
        return intentFilter;
    }
}
