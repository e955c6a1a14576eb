/*
 * Asks the server to create an Alipay order for a price id, then hands the returned order string
 * to Alipay's PayTask and shows whether the payment completed. recharge makes the request with the
 * caller's access token. pay runs the SDK on a new thread and switches back to the activity's UI
 * thread for the toast.
 */
package com.garribex.chat.ui.me.redpacket.alipay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.garribex.chat.R;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import java.util.Map;

import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;
import okhttp3.Call;

/** Pays with Alipay: the server makes the order, Alipay's SDK pays it, the outcome is shown. */
public class AlipayHelper {
    /**
     * The resultStatus that counts as paid; any other status takes the memo branch.
     */
    private static final String PAID = "9000";

    public static void recharge(Activity activity, AccountUtil coreManager, String priceId) {
        HttpClientHolder.get().url(coreManager.getConfig().alipayOrderUrl)
                .addParam("access_token", coreManager.getSelfStatus().accessToken)
                .addParam("priceId", priceId)
                .build().execute(new ResultCallback<String>(String.class) {
            @Override
            public void onError(Call call, Exception e) {
                ToastUtil.showNetError(activity);
            }

            @Override
            public void onResponse(ObjectResult<String> result) {
                if (Result.checkSuccess(activity, result)) {
                    // The order string the server returned is passed to the SDK unchanged.
                    pay(activity, result.getData());
                }
            }
        });
    }

    /** PayTask blocks, so it runs off the main thread; the outcome is shown back on it. */
    private static void pay(Activity activity, String orderInfo) {
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            activity.runOnUiThread(() -> {
                if (PAID.equals(result.get("resultStatus"))) {
                    ToastUtil.showToast(activity, R.string.pay_success);
                } else {
                    String memo = result.get("memo");
                    // A memo from Alipay is shown as is; without one the generic pay_unfinished
                    // text is shown instead.
                    ToastUtil.showToast(activity, TextUtils.isEmpty(memo) ? activity.getString(R.string.pay_unfinished) : memo);
                }
            });
        }).start();
    }
}
