package com.garribex.chat.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garribex.chat.R;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(SkinUtil.getCurrentSkin(this).getLabelColor()));
    }

    /** The "me" screens and the update screen, one menu item each, in this order. */
    private static final Class<?>[] MENU_SCREENS = {FontSizeActivity.class, SkinStore.class, VipActivity.class,
            JiScoreCenterActivity.class, InviteCenterActivity.class, BankWithMoneyActivity.class, SwitchAccct.class,
            UpdateActivity.class};
    private static final int[] MENU_TITLES = {R.string.menu_font_size, R.string.menu_skin, R.string.menu_vip,
            R.string.menu_vip_balance, R.string.menu_invite, R.string.menu_bank, R.string.menu_switch_account,
            R.string.menu_update};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_SCREENS.length; i++) {
            menu.add(Menu.NONE, i, i, MENU_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
            needRecreate = false;
            recreate();
        }
    }
}
