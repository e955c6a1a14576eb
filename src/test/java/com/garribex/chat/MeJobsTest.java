/*
 * Robolectric tests that drive the "me" screens through their views, then check both what the
 * screen shows and the users map held by the server field. Most tests begin with signInAs, which
 * logs in over HTTP and stores the token, telephone and encoded password as the current user.
 * Server work finishes asynchronously, so results are waited for with await or awaitStarted rather
 * than asserted right after a click. The private helpers at the end find views, render list rows
 * without recycling, convert sp to pixels and send a finger lift to the font control.
 */
package com.garribex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.bean.User;
import com.garribex.chat.ui.MainActivity;
import com.garribex.chat.ui.account.DataDownloadActivity;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.ui.me.BankWithMoneyActivity;
import com.garribex.chat.ui.me.FontSizeActivity;
import com.garribex.chat.ui.me.InviteCenterActivity;
import com.garribex.chat.ui.me.JiScoreCenterActivity;
import com.garribex.chat.ui.me.SkinStore;
import com.garribex.chat.ui.me.SwitchAccct;
import com.garribex.chat.ui.me.VipActivity;
import com.garribex.chat.ui.me.redpacket.ChangePayPasswordActivity;
import com.garribex.chat.ui.message.MucChatActivity;
import com.garribex.chat.util.AppConfig;
import com.garribex.chat.util.PayPasswordEncoder;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.util.SkinUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The seven jobs of the "me" screens, each as a user does it, against the backend stand-in. */
public class MeJobsTest extends ServerTestBase {

    /**
     * The font size choice must be stored only when the screen is finished with the right title
     * button, and it must then apply to chat message rows as well.
     */
    @Test
    public void fontSizePointsPreviewAndFinishStores() throws Exception {
        FontSizeActivity screen = Robolectric.buildActivity(FontSizeActivity.class).setup().get();
        screen.findViewById(R.id.tv_title_right).performClick();
        // Finishing without a touch stores index 2, the middle of the five points.
        assertEquals(2, PreferenceUtil.getInt(app, "font_size_type", -1)); // unmoved: the default point
        screen = Robolectric.buildActivity(FontSizeActivity.class).setup().get();
        TextView preview = screen.findViewById(R.id.tv1);
        // A lift at the right edge snaps to the last point, index 4, and both preview lines grow
        // to the default size plus 2 sp.
        touch(screen.findViewById(R.id.control_font), 1f);
        assertEquals(sp(screen, AppConfig.DEFAULT_FONT_SIZE + 2), preview.getTextSize(), 0.01);
        assertEquals(sp(screen, AppConfig.DEFAULT_FONT_SIZE + 2), ((TextView) screen.findViewById(R.id.tv2)).getTextSize(), 0.01);
        screen.findViewById(R.id.tv_title_right).performClick();
        assertEquals(4, PreferenceUtil.getInt(app, "font_size_type", -1));
        assertTrue(screen.isFinishing());

        // A fresh screen reads the stored point back, so its preview already starts at the
        // enlarged size.
        FontSizeActivity again = Robolectric.buildActivity(FontSizeActivity.class).setup().get();
        preview = again.findViewById(R.id.tv1);
        assertEquals(sp(again, AppConfig.DEFAULT_FONT_SIZE + 2), preview.getTextSize(), 0.01); // the stored point
        // A lift at the left edge snaps to index 0, which gives the default size minus 2 sp.
        touch(again.findViewById(R.id.control_font), 0f);
        assertEquals(sp(again, AppConfig.DEFAULT_FONT_SIZE - 2), preview.getTextSize(), 0.01);
        // Leaving with the back arrow discards the touched point, so the stored value stays 4.
        again.findViewById(R.id.iv_title_left).performClick();
        assertEquals(4, PreferenceUtil.getInt(app, "font_size_type", -1));

        signInAs("10002", "bob");
        MucChatActivity chat = Robolectric.buildActivity(MucChatActivity.class, new Intent(app, MucChatActivity.class)
                .putExtra("userId", "a1b2c3")).setup().get();
        ListView history = chat.findViewById(R.id.chat_content_view);
        // The room's history loads from the server asynchronously; this room is expected to yield
        // two rows.
        await(() -> history.getAdapter().getCount() == 2);
        // The stored point also sizes the message rows of a group chat, not only the preview
        // screen.
        assertEquals(sp(chat, AppConfig.DEFAULT_FONT_SIZE + 2), ((TextView) row(history, 0)).getTextSize(), 0.01);
    }

    @Test
    public void skinChoiceIsStoredAndMainScreenWearsIt() throws Exception {
        signInAs("10002", "bob");
        SkinStore screen = Robolectric.buildActivity(SkinStore.class).setup().get();
        ListView list = screen.findViewById(R.id.lg_lv);
        assertEquals(SkinUtil.skins.size(), list.getAdapter().getCount());
        // Only the current skin, which is index 0 before any choice, shows its check mark.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.check).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.check).getVisibility());

        // Picking the third skin is expected to store it, show a toast, flag the main screen for
        // recreation, start it and finish this screen.
        list.performItemClick(null, 2, 2);
        assertSame(SkinUtil.skins.get(2), SkinUtil.getCurrentSkin(app));
        assertEquals("皮肤切换成功", ShadowToast.getTextOfLatestToast());
        // needRecreate is a static flag, so it is still set when the MainActivity below is built.
        assertTrue(MainActivity.needRecreate);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The action bar container's private mBackground field is read by reflection; it must be a
        // ColorDrawable holding the chosen skin's label color.
        Object bar = ReflectionHelpers.getField(main.findViewById(androidx.appcompat.R.id.action_bar_container), "mBackground");
        assertEquals(SkinUtil.skins.get(2).getLabelColor(), ((ColorDrawable) bar).getColor());
    }

    @Test
    public void vipShowsServerRowsAndAlipayEndsUnpaid() throws Exception {
        signInAs("10002", "bob");
        VipActivity screen = Robolectric.buildActivity(VipActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.grid);
        // Waits for nine items from the server to fill the grid before the price fields are
        // checked.
        await(() -> grid.getAdapter().getCount() == 9);
        assertEquals("群聊文字颜色", grid.getAdapter().getItem(0));
        // Before any tap, the level and total show their initial values.
        assertEquals("年卡", text(screen, R.id.tv_level2));
        assertEquals("9.9", text(screen, R.id.tv_total));
        ((LinearLayout) screen.findViewById(R.id.ll_select)).getChildAt(2).performClick();
        // Tapping the third option in ll_select changes the total to 698.
        assertEquals("698", text(screen, R.id.tv_total));

        screen.findViewById(R.id.btn_confirm_pay).performClick();
        // The payment is expected to end unfinished: the test waits for that toast, then checks
        // that the server user gained no vipEndTime.
        await(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.users.get("10002").containsKey("vipEndTime"));
    }

    @Test
    public void vipWithBalanceRefusedThenBought() throws Exception {
        // The server user gets a balance of 20 and pay password 123456, encoded the same way the
        // app encodes it.
        signInAs("10002", "bob").fluentPut("balance", 20).put("payPassword", PayPasswordEncoder.encode("123456"));
        JiScoreCenterActivity screen = Robolectric.buildActivity(JiScoreCenterActivity.class).setup().get();
        LinearLayout goods = screen.findViewById(R.id.jilPays);
        // Three goods arrive from the server as child views of jilPays.
        await(() -> goods.getChildCount() == 3);
        // Pressing buy before any good is chosen only shows a toast.
        screen.findViewById(R.id.bbtnBuy).performClick();
        assertEquals("请选择需要支付的会员价格", ShadowToast.getTextOfLatestToast());

        // Tapping the second good selects it; the refusal that follows shows that its price is
        // above the balance of 20.
        goods.getChildAt(1).performClick();
        assertTrue(goods.getChildAt(1).isSelected());
        payWithPassword(screen);
        await(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));

        // The first good fits: after paying, the balance drops from 20 to 10, so its price is 10.
        goods.getChildAt(0).performClick();
        payWithPassword(screen);
        TextView expire = screen.findViewById(R.id.expire_tv);
        await(() -> expire.getVisibility() == View.VISIBLE);
        // The expiry line must show the server's stored vipEndTime exactly, right after the label.
        assertEquals("会员过期时间:" + server.users.get("10002").getString("vipEndTime"), expire.getText().toString());
        assertEquals(10, server.users.get("10002").getIntValue("balance"));
    }

    @Test
    public void inviteCentreListsMaskedAndExchangesScore() throws Exception {
        // Gives bob a score of 150, and two new users name him as their inviter.
        signInAs("10002", "bob").put("score", 150);
        addServerUser("10003", "carol", "secret2", "abcdefghij").put("inviter", "10002");
        addServerUser("10004", "dave", "secret3", "小明").put("inviter", "10002");
        // Marks the pay password as unset for this user, so the first exchange asks for one to be
        // set.
        PreferenceUtil.putBoolean(app, "isPayPasswordSet10002", false);
        InviteCenterActivity screen = Robolectric.buildActivity(InviteCenterActivity.class).setup().get();
        // The count and the score load asynchronously, and the score is shown with two decimals.
        await(() -> "2人".equals(text(screen, R.id.tv_invite_count)) && "150.00".equals(text(screen, R.id.tv_score)));
        RecyclerView list = screen.findViewById(R.id.rv_list);
        // Creates and binds the first row directly through the adapter instead of waiting for
        // layout.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        // A ten-character nickname keeps its first three and last three characters with four
        // asterisks between them: abcdefghij becomes abc****hij.
        assertEquals("abc****hij", ((TextView) row.itemView.findViewById(R.id.tv_nickname)).getText().toString());

        // The exchange button asks for confirmation in an AlertDialog, and its positive button is
        // pressed.
        screen.findViewById(R.id.btn_exchange).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no pay password set, confirming opens ChangePayPasswordActivity instead of
        // exchanging.
        assertEquals(ChangePayPasswordActivity.class.getName(), awaitStarted().getComponent().getClassName());
        ChangePayPasswordActivity change = Robolectric.buildActivity(ChangePayPasswordActivity.class).setup().get();
        type(change, R.id.et_pay_password, "654321");
        change.findViewById(R.id.btn_save).performClick();
        await(change::isFinishing);
        // Saving the new password sets the per-user flag, whose key is isPayPasswordSet followed
        // by the user id.
        assertTrue(PreferenceUtil.getBoolean(app, "isPayPasswordSet10002", false));

        screen.findViewById(R.id.btn_exchange).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second exchange goes through: the score falls from 150 to 50, a cost of 100, and the
        // user gains a non-empty vipEndTime.
        await(() -> "50.00".equals(text(screen, R.id.tv_score)));
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        assertFalse(server.users.get("10002").getString("vipEndTime").isEmpty());
    }

    @Test
    public void bankWithdrawalChecksFieldsAndBalance() throws Exception {
        signInAs("10002", "bob").put("balance", 100);
        // Set before the screen is built, so the later "." and amount inputs are parsed under a
        // comma-decimal locale.
        Locale.setDefault(Locale.GERMANY); // a comma as the decimal separator
        BankWithMoneyActivity screen = Robolectric.buildActivity(BankWithMoneyActivity.class).setup().get();
        String[] tips = {"请输入银行卡姓名", "请输入银行卡账号", "请输入提现金额", "请输入支行名称"};
        int[] fields = {R.id.name_numer_edit, R.id.card_numer_edit, R.id.money_numer_edit, R.id.openbank_numer_edit};
        String[] values = {"张三", "6222020000001234", "150", "工商银行中关村支行"};
        // Each click names the first empty field, and that field is then filled, so the tips come
        // in the order name, card, amount, branch.
        for (int i = 0; i < fields.length; i++) {
            screen.findViewById(R.id.binding_bt).performClick();
            assertEquals(tips[i], ShadowToast.getTextOfLatestToast());
            type(screen, fields[i], values[i]);
        }
        // A lone dot in the amount counts as an empty amount and brings back the amount tip.
        type(screen, R.id.money_numer_edit, ".");
        screen.findViewById(R.id.binding_bt).performClick();
        assertEquals(tips[2], ShadowToast.getTextOfLatestToast());
        type(screen, R.id.money_numer_edit, "150");
        confirmWithdraw(screen);
        // 150 is more than the balance of 100, so the server refuses and the balance stays at 100.
        await(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, server.users.get("10002").getIntValue("balance"));

        type(screen, R.id.money_numer_edit, "60");
        confirmWithdraw(screen);
        await(() -> "提现申请已提交".equals(ShadowToast.getTextOfLatestToast()));
        // 60 is accepted and taken from the balance: 100 - 60 = 40.
        assertEquals(40, server.users.get("10002").getIntValue("balance"));
    }

    @Test
    public void switchAccountSignsInTheSavedOne() throws Exception {
        signInAs("10002", "bob");
        String bobToken = AccountUtil.getUserStatus(app).accessToken;
        addServerUser("10003", "carol", "secret2", "卡罗尔");
        // Two saved logins; only carol's entry carries a display name and an encoded password to
        // sign in with.
        PreferenceUtil.putString(app, "loginList", "{\"10002\":{\"userId\":\"10002\",\"account\":\"bob\"},"
                + "\"10003\":{\"userId\":\"10003\",\"account\":\"carol\",\"userName\":\"卡罗尔\",\"password\":\""
                + PayPasswordEncoder.encode("secret2") + "\"}}");
        // A successful switch must clear these two preferences.
        PreferenceUtil.putString(app, "app_lock_password", "1234");
        PreferenceUtil.putString(app, "push_reg_id", "reg-1");
        SwitchAccct screen = Robolectric.buildActivity(SwitchAccct.class).setup().get();
        ListView list = screen.findViewById(R.id.lg_lv);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("卡罗尔", ((TextView) row(list, 1).findViewById(R.id.username)).getText().toString());
        // Row 0, the account that is signed in, shows its status marker.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.user_status).getVisibility());

        list.performItemClick(null, 0, 0);
        // Choosing the account that is already signed in only shows a toast.
        assertEquals("当前账号已登录", ShadowToast.getTextOfLatestToast());
        String url = PreferenceUtil.getString(app, ApiConstants.SERVER_URL_KEY);
        // Nothing listens on port 1 of localhost, so the logout that comes before the switch
        // fails.
        PreferenceUtil.putString(app, ApiConstants.SERVER_URL_KEY, "http://127.0.0.1:1/"); // the logout fails
        list.performItemClick(null, 1, 1);
        await(() -> "网络异常，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed logout, the latest dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        PreferenceUtil.putString(app, ApiConstants.SERVER_URL_KEY, url);
        list.performItemClick(null, 1, 1);
        // With the real server URL back, the switch signs in as 10003 and opens
        // DataDownloadActivity.
        assertEquals(DataDownloadActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("10003", AccountUtil.getUser(app).getUserId());
        assertTrue(screen.isFinishing());
        assertNull(PreferenceUtil.getString(app, "app_lock_password"));
        assertNull(PreferenceUtil.getString(app, "push_reg_id"));
        // Bob's old token must now get result code 1030101 from user/get.
        assertEquals(1030101, JSONObject.parseObject(get("user/get?access_token=" + bobToken)).getIntValue("resultCode"));
    }

    /** A server user signed in through the server's login route. */
    private JSONObject signInAs(String userId, String account) throws Exception {
        // Each user created here has the password secret1.
        JSONObject stored = addServerUser(userId, account, "secret1", "鲍勃");
        // Logs in over HTTP with the encoded password and takes the access token from the
        // response's data object.
        String token = JSONObject.parseObject(get("user/login?telephone=" + account + "&password="
                + PayPasswordEncoder.encode("secret1"))).getJSONObject("data").getString("access_token");
        signIn(userId, token);
        // The stored user is read back, given the telephone and encoded password, and saved again.
        User user = AccountUtil.getUser(app);
        user.setTelephone(account);
        user.setPassword(PayPasswordEncoder.encode("secret1"));
        new AccountUtil().setUser(user);
        return stored;
    }

    /**
     * A plain OkHttp GET to the config's apiUrl that skips the app's request builders, so nothing
     * is signed or turned into a POST.
     */
    private String get(String route) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(new AccountUtil().getConfig().apiUrl + route).build())
                .execute().body().string();
    }

    /**
     * Opens the pay dialog and types 123456 into its first EditText; the assertions that follow
     * expect a full password to submit the payment.
     */
    private void payWithPassword(JiScoreCenterActivity screen) {
        screen.findViewById(R.id.bbtnBuy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("123456");
    }

    private static void confirmWithdraw(BankWithMoneyActivity screen) {
        // Submits the form, then presses the positive button of the AlertDialog that follows.
        screen.findViewById(R.id.binding_bt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A depth-first search that returns the first view of the given type, the root included, or
     * null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View row(ListView list, int position) {
        // Asks for a row with no convertView, so each call inflates and binds a new one.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static float sp(android.app.Activity activity, int size) {
        // Converts sp to pixels with the screen's metrics, the unit TextView.getTextSize reports.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, activity.getResources().getDisplayMetrics());
    }

    /** Lifts a finger at the fraction of the control's width. */
    private static void touch(View control, float fraction) {
        // Sends only an ACTION_UP, at y = 1 and x = width times fraction, so 1f lands on the right
        // edge and 0f on the left.
        control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, control.getWidth() * fraction, 1, 0));
    }
}
