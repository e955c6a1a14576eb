package com.garribex.chat.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garribex.chat.R;
import com.garribex.chat.broadcast.MsgBroadcastSender;
import com.garribex.chat.broadcast.UpdateUnReadReceiver;
import com.garribex.chat.fragment.GroupFragment;
import com.garribex.chat.ui.base.BaseActivity;

/** The main screen after sign-in. */
public class MainActivity extends BaseActivity {
    /** Set by screens that change the look (font size, skin): the main screen recreates itself. */
    public static boolean needRecreate;

    private UpdateUnReadReceiver unReadReceiver;
    private TextView msgNumView, newFriendNumView;
    private int msgNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        msgNumView = findViewById(R.id.main_tab_one_tv);
        newFriendNumView = findViewById(R.id.main_tab_two_tv);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, new GroupFragment()).commit();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(MsgBroadcastSender.MSG_NUM_UPDATE_ACTION);
        filter.addAction(MsgBroadcastSender.NEW_FRIEND_MSG_NUM_UPDATE_ACTION);
        filter.addAction(MsgBroadcastSender.MSG_NUM_RESET_ACTION);
        unReadReceiver = new UpdateUnReadReceiver(this);
        registerReceiver(unReadReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRecreate) {
            needRecreate = false;
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(unReadReceiver);
        super.onDestroy();
    }

    /** Adds or takes off count unread messages (OPERATION_INCREASE / OPERATION_DECREASE). */
    public void updateMsgNum(int operation, int count) {
        msgNum = Math.max(0, operation == MsgBroadcastSender.OPERATION_INCREASE ? msgNum + count : msgNum - count);
        showNum(msgNumView, msgNum);
    }

    public void updateNewFriendMsgNum(int num) {
        showNum(newFriendNumView, num);
    }

    public void resetMsgNum() {
        msgNum = 0;
        showNum(msgNumView, 0);
    }

    private void showNum(TextView view, int num) {
        view.setText(String.valueOf(num));
        view.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
    }
}
