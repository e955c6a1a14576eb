/*
 * Hosts the group list and a menu of settings screens, and shows unread counts on two tabs. A
 * receiver built with this activity listens for three broadcast actions from onCreate until
 * onDestroy; the public update methods keep msgNum, the running message total, and the tab badges
 * in step. A screen that sets needRecreate makes the next onResume rebuild the activity.
 */
package com.garribex.chat.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.garribex.chat.R;
import com.garribex.chat.broadcast.MsgBroadcastSender;
import com.garribex.chat.broadcast.UpdateUnReadReceiver;
import com.garribex.chat.fragment.GroupFragment;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.ui.me.BankWithMoneyActivity;
import com.garribex.chat.ui.me.FontSizeActivity;
import com.garribex.chat.ui.me.InviteCenterActivity;
import com.garribex.chat.ui.me.JiScoreCenterActivity;
import com.garribex.chat.ui.me.SkinStore;
import com.garribex.chat.ui.me.SwitchAccct;
import com.garribex.chat.ui.me.VipActivity;
import com.garribex.chat.update.UpdateActivity;
import com.garribex.chat.util.SkinUtil;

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
        // Colored from the skin at creation time; a recreate runs onCreate again and so picks up a
        // new skin.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(SkinUtil.getCurrentSkin(this).getLabelColor()));
        msgNumView = findViewById(R.id.main_tab_one_tv);
        newFriendNumView = findViewById(R.id.main_tab_two_tv);
        // On a restore the fragment manager re-adds GroupFragment itself; adding it here too would
        // stack a second copy.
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

    /** The "me" screens and the update screen, one menu item each, in this order. */
    private static final Class<?>[] MENU_SCREENS = {FontSizeActivity.class, SkinStore.class, VipActivity.class,
            JiScoreCenterActivity.class, InviteCenterActivity.class, BankWithMoneyActivity.class, SwitchAccct.class,
            UpdateActivity.class};
    /**
     * Must stay index-aligned with MENU_SCREENS: item id i shows MENU_TITLES[i] and opens
     * MENU_SCREENS[i].
     */
    private static final int[] MENU_TITLES = {R.string.menu_font_size, R.string.menu_skin, R.string.menu_vip,
            R.string.menu_vip_balance, R.string.menu_invite, R.string.menu_bank, R.string.menu_switch_account,
            R.string.menu_update};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The index serves as both the item id and the order, and onOptionsItemSelected relies on
        // that.
        for (int i = 0; i < MENU_SCREENS.length; i++) {
            menu.add(Menu.NONE, i, i, MENU_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids outside the table fall through to the default handling.
        if (item.getItemId() >= 0 && item.getItemId() < MENU_SCREENS.length) {
            startActivity(new Intent(this, MENU_SCREENS[item.getItemId()]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRecreate) {
            // Reset before recreate, since the field is static, so the new instance does not
            // recreate again in its own onResume.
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
        // Clamped at zero: with 3 unread, decreasing by 5 gives 0, not -2. Any operation other
        // than OPERATION_INCREASE subtracts.
        msgNum = Math.max(0, operation == MsgBroadcastSender.OPERATION_INCREASE ? msgNum + count : msgNum - count);
        showNum(msgNumView, msgNum);
    }

    public void updateNewFriendMsgNum(int num) {
        // Shows the given total as it is; unlike msgNum it is not stored.
        showNum(newFriendNumView, num);
    }

    public void resetMsgNum() {
        msgNum = 0;
        showNum(msgNumView, 0);
    }

    private void showNum(TextView view, int num) {
        view.setText(String.valueOf(num));
        // A zero count hides the badge, and so does a negative one.
        view.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
    }
}
