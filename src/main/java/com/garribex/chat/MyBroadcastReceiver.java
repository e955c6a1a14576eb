/*
 * Starts RestartService when a broadcast with one specific action arrives and ignores all others.
 */
package com.garribex.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        //RestartService的意图
        Intent i =new Intent(context,RestartService.class);
        // Comparing from the literal side handles a null action without throwing.
        if("cc.goodchat.im.action.broadcasttest.startActivity".equals(action)){
            context.startService(i);
        }
    }
}
