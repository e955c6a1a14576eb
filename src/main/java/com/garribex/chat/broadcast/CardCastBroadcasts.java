/*
 * Sends and registers one UI-update broadcast: sendCardCastUpdate fires the action, and
 * createCardCastFilter builds the matching IntentFilter that a receiver registers with to get it.
 */
package com.garribex.chat.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class CardCastBroadcasts {
    public final static String CARD_CAST_UPDATE_ACTION = "cc.goodchat.im.action.cardcast.update_ui";

    public static void sendCardCastUpdate(Context context) {
        // A null context makes the send a silent no-op instead of throwing.
        if (context != null) {
            Intent intent = new Intent(CARD_CAST_UPDATE_ACTION);
            context.sendBroadcast(intent);
        }
    }

    public static IntentFilter createCardCastFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CardCastBroadcasts.CARD_CAST_UPDATE_ACTION);
        return filter;
    }
}
