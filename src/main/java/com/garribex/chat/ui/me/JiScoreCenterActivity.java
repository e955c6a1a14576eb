/*
 * Shows the VIP membership plans fetched from the server as a tappable list, lets the user pick
 * one, collects a pay password through a dialog and submits the purchase. onCreate builds the
 * header, wires the buy button, then loads the plans and refreshes the user profile. Tapping a
 * plan maps the view's position in goodsContainer back into vipGoodItems to set
 * selectedVipConfigId and selectedPrice. The buy button needs a chosen id, then passes the entered
 * password to purchaseVip. Each server reply to the purchase triggers refreshUserInfo, which
 * updates the expiry label and posts an EventBus message.
 */
package com.garribex.chat.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.garribex.chat.AppLogger;
import com.garribex.chat.R;
import com.garribex.chat.bean.EventBusMsg;
import com.garribex.chat.bean.User;
import com.garribex.chat.bean.VipGoodItem;
import com.garribex.chat.db.dao.UserManager;
import com.garribex.chat.helper.LoadingDialogHelper;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.ui.me.redpacket.ChangePayPasswordActivity;
import com.garribex.chat.ui.me.redpacket.PayPasswordDialog;
import com.garribex.chat.util.PayPasswordEncoder;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.util.ToastUtil;
import com.garribex.chat.view.ConfirmDialog;
import com.garribex.chat.view.VipGoodView;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.EventBus;

import app.net.http.core.HttpClientHolder;

import app.chat.history.ArrayResultCallback;
import app.net.http.core.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class JiScoreCenterActivity extends BaseActivity {
    /**
     * Replaced as a whole by loadVipGoods; its order must match the child views of goodsContainer,
     * because selection indexes both lists with the same number.
     */
    List<VipGoodItem> vipGoodItems = new ArrayList();
    private LinearLayout goodsContainer;
    private TextView buyButton;
    /**
     * Starts at 0, but no view is marked and selectedVipConfigId stays empty until the user taps a
     * plan, so the buy button refuses to proceed until then.
     */
    private int selectedIndex = 0;// 记录当前选中的项
    private String selectedVipConfigId = "";//记录 选中的 vipConfigId;
    /**
     * Copied from the chosen item and shown only as the amount in the password dialog; the
     * purchase request sends just the config id.
     */
    private int selectedPrice = 0; //vip费
    private String payPassword = "";//输入的支付密码，随购买请求校验
    private TextView expireTextView;

    /**
     * Reads a per-user flag keyed by "isPayPasswordSet" plus the user id; a missing key defaults
     * to true, so only a stored false opens ChangePayPasswordActivity. startActivity does not
     * block, so the caller goes on to show the password dialog anyway.
     */
    private void ensurePayPasswordSet() {
        boolean isSet = PreferenceUtil.getBoolean(this, "isPayPasswordSet" + coreManager.getSelf().getUserId(), true);
        if (!isSet) {
            Intent intent = new Intent(JiScoreCenterActivity.this, ChangePayPasswordActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Sends the encoded password to payPasswordUrl and, on success, goes straight on to
     * purchaseVip with the current payPassword field; a network error closes the screen.
     */
    private void changePayPassword(String password) {
        LoadingDialogHelper.show(this);
        HttpClientHolder.get().url(coreManager.getConfig().payPasswordUrl)
                .addParam("access_token", coreManager.getSelfStatus().accessToken)
                .addParam("payPassword", PayPasswordEncoder.encode(password))
                .build().execute(new ResultCallback<Void>(Void.class) {
            @Override
            public void onError(Call request, Exception e) {
                AppLogger.error("修改支付密码接口调用失败，", e);
                LoadingDialogHelper.dismiss();
                String msg = e.getMessage();
                if (TextUtils.isEmpty(msg)) msg = getString(R.string.net_exception);
                ToastUtil.showToast(JiScoreCenterActivity.this, msg);
                JiScoreCenterActivity.this.finish();
            }

            @Override
            public void onResponse(ObjectResult<Void> result) {
                LoadingDialogHelper.dismiss();
                if (Result.checkSuccess(JiScoreCenterActivity.this, result)) {
                    purchaseVip();
                }
            }
        });
    }

    /**
     * Only when the result code is 1 and the local store reports the update as applied is the
     * in-memory user replaced and the expiry label shown.
     */
    private void refreshUserInfo() {
        HashMap<String, String> params = new HashMap();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        HttpClientHolder.get().url(coreManager.getConfig().userInfoUrl)
                .params(params)
                .build().execute(new ResultCallback<User>(User.class) {
            @Override
            public void onError(Call request, Exception e) {

            }

            @Override
            public void onResponse(ObjectResult<User> result) {
                if (result.getResultCode() == 1) {
                    User user = result.getData();
                    if (UserManager.getInstance().updateUser(user)) {
                        coreManager.setUser(user);
                        if (coreManager.getSelf().getVipEndTime().length() > 0) {
                            expireTextView.setVisibility(View.VISIBLE);
                            expireTextView.setText("会员过期时间:" + coreManager.getSelf().getVipEndTime());
                        }
                        // Tells subscribers of message type 1011 that the stored user has just
                        // been updated.
                        EventBusMsg eventBusMsg = new EventBusMsg();
                        eventBusMsg.setMessageType(1011);
                        EventBus.getDefault().post(eventBusMsg);
                    }
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up before initView and the network calls, because initView uses
        // buyButton and refreshUserInfo's callback writes to expireTextView, which initActionBar
        // assigns.
        setContentView(R.layout.activity_jiscore);
        initActionBar();
        goodsContainer = findViewById(R.id.jilPays);
        buyButton = findViewById(R.id.bbtnBuy);
        initView();
        loadVipGoods();
        refreshUserInfo();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onGoodSelected(View v) {
        // The position matches an index into vipGoodItems because showVipGoods adds one view per
        // item in list order; a view not in the container gives -1 and is ignored.
        int index = goodsContainer.indexOfChild(v);// 找到点击项的索引
        if (index >= 0) {
            selectedIndex = index;// 更新选中索引
            updateGoodSelection();
        }
    }

    /**
     * Kept in a field so purchaseVip, which is also reached from changePayPassword and the confirm
     * dialog, can encode the same password.
     */
    private void onPayPasswordInput(String password) {
        payPassword = password;
        purchaseVip();
    }

    private void loadVipGoods() {
        Map<String, String> params = new HashMap();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        HttpClientHolder.get().params(params)
                .url(coreManager.getConfig().vipGoodsUrl).build().execute(new ArrayResultCallback<VipGoodItem>(VipGoodItem.class) {
            @Override
            public void onRequestError(Call call, Exception e) {
                e.printStackTrace();
                ToastUtil.showNetError(JiScoreCenterActivity.this);
            }

            @Override
            public void onRequestSuccess(ArrayResult<VipGoodItem> result) {
                List<VipGoodItem> datas = result.getData();
                // The field is replaced before the null check; when the server returns no list,
                // the views already on screen are left as they were.
                vipGoodItems = datas;
                if (datas != null) {
                    showVipGoods(datas);
                }
            }
        });

    }

    /**
     * Sends the token, chosen config id and encoded password to buyVipUrl. Any server reply,
     * success or failure, shows its message and reloads the profile so the expiry label reflects
     * the new state; a network error closes the screen.
     */
    private void purchaseVip() {//支付会员
        Map<String, String> params = new HashMap();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("vipConfigId", selectedVipConfigId); //选择的id号
        params.put("payPassword", PayPasswordEncoder.encode(payPassword));
        HttpClientHolder.get().params(params)
                .url(coreManager.getConfig().buyVipUrl).build().execute(new ResultCallback<Void>(Void.class) {

            @Override
            public void onError(Call request, Exception e) {
                ToastUtil.showNetError(JiScoreCenterActivity.this);
                JiScoreCenterActivity.this.finish();
            }

            @Override
            public void onResponse(ObjectResult<Void> result) {
                LoadingDialogHelper.dismiss();
                ToastUtil.showToast(result.getResultMsg());
                refreshUserInfo();
            }
        });
    }

    /**
     * Builds one VipGoodView per item, each 64dp high with an 8dp top margin, sharing one
     * LayoutParams. For an item with number 3 and price 30 the row reads "3个月" and "特惠价: ￥30" with
     * the fixed description.
     */
    private void showVipGoods(List<VipGoodItem> vipGoodItems) {
        // 清空已有的视图
        goodsContainer.removeAllViews();

        // 时间格式化
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 布局参数，控制每个子项的外观
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                SizeUtils.dp2px(64)
        );
        layoutParams.topMargin = SizeUtils.dp2px(8);

        // 点击监听器
        View.OnClickListener clickListener = v -> onGoodSelected(v);

        // 遍历数据，动态添加视图
        for (VipGoodItem item : vipGoodItems) {
            VipGoodView vipGoodView = new VipGoodView(this);
            String durationStr = item.getNumber() + "个月";
            String discountPrice = "特惠价: ￥" + item.getPrice();
            String description = "开通会员会点亮vip标识 以及群聊发文字消息会变颜色";

            // 设置视图信息
            vipGoodView.setInfo(durationStr, discountPrice, description);
            // One listener serves every row; onGoodSelected works out which plan was tapped from
            // the view's position.
            vipGoodView.setOnClickListener(clickListener);

            // 将视图添加到容器中
            goodsContainer.addView(vipGoodView, layoutParams);
        }
    }

    /**
     * On confirm, purchaseVip runs with whatever payPassword currently holds; cancelling does
     * nothing.
     */
    private void showConfirmDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setDialogData(null, "是否 确定购买会员", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                purchaseVip();
            }

            @Override
            public void onCancel() {
            }
        });
        confirmDialog.show();
    }

    /**
     * The system action bar is hidden and the layout's own title row, with tv_title_center and
     * iv_title_left, is used instead. The expiry label starts hidden until refreshUserInfo finds
     * an end time.
     */
    private void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        TextView tvTitle = (TextView) findViewById(R.id.tv_title_center);
        tvTitle.setText(getString(R.string.vip_center));
        expireTextView = findViewById(R.id.expire_tv);
        expireTextView.setVisibility(View.GONE);
        findViewById(R.id.iv_title_left).setOnClickListener(v -> onBackClick(v));
    }

    private void initView() {
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayDialog();
            }
        });
    }

    private void showPayDialog() {
        // Before any plan is tapped selectedVipConfigId is "", so the user gets a toast and no
        // dialog opens.
        if (selectedVipConfigId.isEmpty() || selectedVipConfigId.length() == 0) {
            ToastUtil.showToast("请选择需要支付的会员价格");
            return;
        }
        ensurePayPasswordSet();
        PayPasswordDialog payDialog = new PayPasswordDialog(this);
        payDialog.setTitle("购买会员");
        payDialog.setAmount(String.valueOf(selectedPrice));
        payDialog.setOnPasswordInputListener(password -> {
            onPayPasswordInput(password);
        });
        payDialog.show();
    }

    /**
     * Marks only the view at selectedIndex as selected, clears the rest, and copies that item's id
     * and price. Example: tapping the second of three plans gives index 1, so views 0 and 2 are
     * cleared and the id and price come from vipGoodItems.get(1).
     */
    private void updateGoodSelection() {
        for (int i = 0; i < goodsContainer.getChildCount(); i++) {
            goodsContainer.getChildAt(i).setSelected(i == selectedIndex);// 设置当前 View 是否被选中
            if (i == selectedIndex) {
                VipGoodItem item = vipGoodItems.get(i);//选择
                selectedVipConfigId = item.getId();
                selectedPrice = item.getPrice();
            }
        }
    }
}
