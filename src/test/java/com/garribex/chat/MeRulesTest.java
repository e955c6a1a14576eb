/*
 * Tests the pay-password screen and the VIP and withdrawal screens against the local server that
 * ServerTestBase starts, checking both what the user sees and what the server stored for the user.
 * The first test signs in with a token the server issued. It checks that the digit dialog reports
 * only a full six-digit entry, then saves a password, and finally pays with a wrong one to show
 * that the balance stays as it was. The second test makes the server refuse a call and then stops
 * it, checking that each screen shows a toast and changes nothing.
 */
package com.garribex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.ui.me.BankWithMoneyActivity;
import com.garribex.chat.ui.me.JiScoreCenterActivity;
import com.garribex.chat.ui.me.VipActivity;
import com.garribex.chat.ui.me.redpacket.ChangePayPasswordActivity;
import com.garribex.chat.ui.me.redpacket.PayPasswordDialog;
import com.garribex.chat.util.PayPasswordEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.ChatServer;

/** The rules and error paths the "me" screens rest on. */
public class MeRulesTest extends ServerTestBase {

    @Test
    public void payPasswordNeedsSixDigitsAndOnlyTheSetOnePays() throws Exception {
        addServerUser("10002", "bob", "secret1", "鲍勃");
        // The token comes from a real login, unlike the fixed string in the second test, so server
        // routes that check it accept these calls.
        signIn("10002", login("bob"));
        List<String> entered = new ArrayList<>();
        ChangePayPasswordActivity change = Robolectric.buildActivity(ChangePayPasswordActivity.class).setup().get();
        PayPasswordDialog dialog = new PayPasswordDialog(change);
        dialog.setOnPasswordInputListener(entered::add);
        dialog.show();
        EditText digits = findEdit(dialog);
        // Five digits must not reach the listener.
        digits.setText("12345");
        assertTrue(entered.isEmpty());
        // Seven digits give exactly one callback holding only the first six ("123456"), and the
        // dialog closes itself.
        digits.setText("1234567");
        assertEquals("[123456]", entered.toString());
        assertFalse(dialog.isShowing());

        // A three-digit password is rejected before any request: a toast appears, the screen stays
        // open and the server record still has no payPassword.
        type(change, R.id.et_pay_password, "123");
        change.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入6位数字支付密码", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        assertNull(server.users.get("10002").getString("payPassword"));

        type(change, R.id.et_pay_password, "258147");
        change.findViewById(R.id.btn_save).performClick();
        // Saving is asynchronous, and the screen finishes only once the server has answered.
        await(change::isFinishing);
        server.users.get("10002").put("balance", 20);
        JiScoreCenterActivity vip = Robolectric.buildActivity(JiScoreCenterActivity.class).setup().get();
        LinearLayout goods = vip.findViewById(R.id.jilPays);
        // The three goods rows are built from the server's answer, so the test waits for them
        // before clicking.
        await(() -> goods.getChildCount() == 3);
        goods.getChildAt(0).performClick();
        vip.findViewById(R.id.bbtnBuy).performClick();
        // Six digits in the dialog that the buy button opened submit the payment at once with the
        // wrong password.
        findEdit(ShadowDialog.getLatestDialog()).setText("999999");
        await(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20, server.users.get("10002").getIntValue("balance"));
        // The server keeps the encoded form of the saved password, not the plain digits.
        assertEquals(PayPasswordEncoder.encode("258147"), server.users.get("10002").getString("payPassword"));
    }

    @Test
    public void refusingOrUnreachableServerLeavesScreensAsTheyWere() throws Exception {
        signIn("10002", "token");
        // This route now always fails with code 0 and a message, and the screen must show that
        // message as a toast.
        server.route("vip/config", call -> { throw new ChatServer.Refusal(0, "暂无会员"); });
        Robolectric.buildActivity(VipActivity.class).setup();
        await(() -> "暂无会员".equals(ShadowToast.getTextOfLatestToast()));
        // With the server stopped, the requests that follow fail to connect at all.
        server.stop();
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The selection area stays hidden because no VIP data arrived.
        assertEquals(View.GONE, vip.findViewById(R.id.ll_select).getVisibility());

        BankWithMoneyActivity bank = Robolectric.buildActivity(BankWithMoneyActivity.class).setup().get();
        type(bank, R.id.name_numer_edit, "张三");
        type(bank, R.id.card_numer_edit, "6222");
        type(bank, R.id.money_numer_edit, "1");
        type(bank, R.id.openbank_numer_edit, "支行");
        bank.findViewById(R.id.binding_bt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the confirm dialog sends the withdrawal, and the failed
        // connection yields the generic network-error toast.
        await(() -> "网络异常，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns the first EditText among the direct children of the first view in the dialog's
     * content area, or null if there is none; nested views are not searched.
     */
    private static EditText findEdit(android.app.Dialog dialog) {
        android.view.ViewGroup group = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) return (EditText) group.getChildAt(i);
        }
        return null;
    }

    /**
     * The password is always "secret1", encoded the same way addServerUser stores it, so the
     * server's comparison matches; the result is the access_token from the data object.
     */
    private String login(String account) throws Exception {
        return call("user/login?telephone=" + account + "&password=" + PayPasswordEncoder.encode("secret1"))
                .getJSONObject("data").getString("access_token");
    }

    /**
     * Sends a blocking GET to the configured API base plus the route and parses the body as JSON.
     */
    private JSONObject call(String route) throws Exception {
        return JSONObject.parseObject(new OkHttpClient().newCall(new Request.Builder()
                .url(new AccountUtil().getConfig().apiUrl + route).build()).execute().body().string());
    }
}
