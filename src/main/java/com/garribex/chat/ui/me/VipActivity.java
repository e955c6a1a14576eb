/*
 * Shows the VIP feature comparison table and price tiers and starts an Alipay payment for the
 * chosen tier. onCreate creates priceList and calls initView, which binds the views, shows
 * built-in prices, then calls loadVipConfig. The server response fills priceList, rebinds the grid
 * and up to three tier rows, and refreshes the selection. Tapping a tier updates selectedIndex and
 * the highlighted row and total, and pay charges priceList at that index. A user update event with
 * type 1011 re-fetches the user profile.
 */
package com.garribex.chat.ui.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garribex.chat.R;
import com.garribex.chat.bean.EventBusMsg;
import com.garribex.chat.bean.User;
import com.garribex.chat.bean.VipConfigBean;
import com.garribex.chat.bean.VipConfigResp;
import com.garribex.chat.bean.VipPriceBean;
import com.garribex.chat.db.dao.UserManager;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.ui.me.redpacket.alipay.AlipayHelper;
import com.garribex.chat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class VipActivity extends BaseActivity {
    private GridView gridView;
    private ArrayAdapter<String> vipAdapter;
    private LinearLayout selectLayout;
    private TextView firstPrice;
    private TextView secondPrice;
    private TextView thirdPrice;
    private TextView firstLevel;
    private TextView secondLevel;
    private TextView thirdLevel;
    private TextView totalPrice;
    /**
     * Empty until loadVipConfig succeeds, and appended to rather than replaced on each successful
     * load.
     */
    private List<VipPriceBean> priceList;

    private final Object lock = new Object();

    /**
     * The index of the tapped child in selectLayout. It is also the index into priceList used by
     * onPayClicked.
     */
    private int selectedIndex = 0;
    private String placeholder = "000";


    /**
     * Fetches the current user with the access token. The local copy and coreManager are replaced,
     * and event 1011 is posted, only when the result code is 1 and UserManager reports an update.
     * Network errors are ignored.
     */
    private void refreshUserInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);

        HttpClientHolder.get().url(coreManager.getConfig().userInfoUrl)
                .params(params)
                .build()
                .execute(new ResultCallback<User>(User.class) {
                    @Override
                    public void onError(Call call, Exception exception) { }

                    @Override
                    public void onResponse(ObjectResult<User> result) {
                        if (result.getResultCode() == 1) {
                            User u = result.getData();
                            if (UserManager.getInstance().updateUser(u)) {
                                coreManager.setUser(u);
                                EventBusMsg msg = new EventBusMsg();
                                msg.setMessageType(1011);
                                EventBus.getDefault().post(msg);
                            }
                        }
                    }
                });
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onPayClicked(View v) {
        // Until the config loads, priceList is empty and a tap on pay does nothing.
        if (priceList.size() > 0) {
            VipPriceBean bean = priceList.get(selectedIndex);
            AlipayHelper.recharge(this, coreManager, bean.id);
        }
    }

    private void onTypeSelected(View v) {
        // Tier rows are found by their position among selectLayout's children, so the layout order
        // must match the order of the price list.
        selectedIndex = selectLayout.indexOfChild(v);
        updateSelection();
    }

    private void loadVipConfig() {
        HttpClientHolder.get().url(coreManager.getConfig().vipConfigUrl)
            .addParam("access_token", coreManager.getSelfStatus().accessToken)
                .build()
                .execute(new ResultCallback<VipConfigResp>(VipConfigResp.class) {
            @Override
            public void onError(Call call, Exception ex) {
                // Falls back to the generic network message when the exception has none.
                String message = ex.getMessage();
                if (TextUtils.isEmpty(message)) {
                    message = getString(R.string.net_exception);
                }
                ToastUtil.showToast(VipActivity.this, message);
            }

            @Override
            public void onResponse(ObjectResult<VipConfigResp> result) {
                // checkSuccess decides whether to go on. On failure, nothing is bound and
                // priceList stays as it was.
                if (!Result.checkSuccess(VipActivity.this, result)) {
                    return;
                }
                VipConfigResp configResp = result.getData();
                priceList.addAll(configResp.priceList);
                bindVipConfig(configResp);
                // Re-runs the selection so the total shows the server price that replaced the
                // built-in one at the same index.
                updateSelection();
            }
        });
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, VipActivity.class);
        context.startActivity(intent);
    }

    /**
     * Flattens the feature table into the adapter as three cells per feature: name, normal value,
     * then VIP value. Two features give six strings. It also shows, hides and fills up to three
     * tier rows from priceList.
     */
    private void bindVipConfig(VipConfigResp config) {
        List<String> items = new ArrayList<>();
        for (VipConfigBean i : config.vipConfig) {
            items.add(i.function);
            items.add(i.normal);
            items.add(i.vip);
        }

        vipAdapter.clear();
        vipAdapter.addAll(items);
        vipAdapter.notifyDataSetChanged();
        gridView.invalidateViews();

        // With no tiers, the whole selector is hidden. Otherwise the first row is always filled.
        if (config.priceList.size() < 1) {
            selectLayout.setVisibility(View.GONE);
        } else {
            selectLayout.setVisibility(View.VISIBLE);

            VipPriceBean priceBean1 = config.priceList.get(0);
            firstLevel.setText(priceBean1.levelName);
            firstPrice.setText(priceBean1.price.toString());

            // One tier hides rows two and three, two tiers hide only row three, and three or more
            // show all three. Any tier past the third is not shown.
            if (config.priceList.size() < 2) {
                ((View)secondLevel.getParent()).setVisibility(View.GONE);
                ((View)thirdLevel.getParent()).setVisibility(View.GONE);
            } else {
                ((View)secondLevel.getParent()).setVisibility(View.VISIBLE);

                VipPriceBean priceBean2 = config.priceList.get(1);
                secondLevel.setText(priceBean2.levelName);
                secondPrice.setText(priceBean2.price.toString());

                if (config.priceList.size() < 3) {
                    ((View)thirdLevel.getParent()).setVisibility(View.GONE);
                } else {
                    ((View)thirdLevel.getParent()).setVisibility(View.VISIBLE);
                    VipPriceBean priceBean3 = config.priceList.get(2);
                    thirdLevel.setText(priceBean3.levelName);
                    thirdPrice.setText(priceBean3.price.toString());
                }
            }
        }
    }

    private void updateSelection() {
        // Indexes other than 0 to 2 leave the total unchanged.
        switch (selectedIndex) {
            case 0:
                totalPrice.setText(firstPrice.getText());
                break;
            case 1:
                totalPrice.setText(secondPrice.getText());
                break;
            case 2:
                totalPrice.setText(thirdPrice.getText());
                break;
        }

        // Marks the tapped child and all its direct children as selected and clears the rest, so
        // selectors in the layout can restyle the highlighted tier.
        for (int i = 0; i < selectLayout.getChildCount(); i += 1) {
            View child = selectLayout.getChildAt(i);
            boolean selected = i == selectedIndex;
            child.setSelected(selected);

            LinearLayout view;
            // A child that is not a LinearLayout takes the second child's views for its inner
            // loop.
            if (child instanceof LinearLayout) {
                view = (LinearLayout)child;
            } else {
                view = (LinearLayout)selectLayout.getChildAt(1);
            }

            for (int j = 0; j < view.getChildCount(); j += 1) {
                view.getChildAt(j).setSelected(selected);
            }
        }

    }

    private void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        ((TextView)findViewById(R.id.tv_title_center)).setText("VIP");
        findViewById(R.id.iv_title_left).setOnClickListener(v -> onBackClicked(v));
    }

    private void initView() {
        this.gridView = (GridView)findViewById(R.id.grid);
        this.vipAdapter = new ArrayAdapter<>(this, R.layout.item_vip);
        this.gridView.setAdapter(this.vipAdapter);

        selectLayout = (LinearLayout)findViewById(R.id.ll_select);

        firstPrice = (TextView)findViewById(R.id.tv_price1);
        secondPrice = (TextView)findViewById(R.id.tv_price2);
        thirdPrice = (TextView)findViewById(R.id.tv_price3);

        firstLevel = (TextView)findViewById(R.id.tv_level1);
        secondLevel = (TextView)findViewById(R.id.tv_level2);
        thirdLevel = (TextView)findViewById(R.id.tv_level3);


        totalPrice = (TextView)findViewById(R.id.tv_total);

        // The two extra price views are drawn with a strike-through, keeping the paint's existing
        // flags.
        TextView tmp = (TextView)findViewById(R.id.tv_price20);
        tmp.getPaint().setFlags(tmp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        tmp = (TextView)findViewById(R.id.tv_price30);
        tmp.getPaint().setFlags(tmp.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);

        // Binds a newly built response first, so the grid and tier rows get their state before any
        // server data arrives.
        bindVipConfig(new VipConfigResp());

        findViewById(R.id.btn_confirm_pay).setOnClickListener(v -> onPayClicked(v));

        // Listeners are attached after that first bind, so every child of selectLayout responds to
        // taps.
        for (int i = 0; i < selectLayout.getChildCount(); i += 1) {
            selectLayout.getChildAt(i).setOnClickListener(v -> onTypeSelected(v));
        }

        // Built-in prices show until loadVipConfig replaces them. updateSelection then copies the
        // first one into the total.
        firstPrice.setText("9.9");
        secondPrice.setText("198");
        thirdPrice.setText("698");

        updateSelection();

        loadVipConfig();
    }

    /**
     * Handled on the main thread. Only message type 1011 triggers a profile refresh, which is also
     * the type refreshUserInfo posts after a successful update.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserUpdateEvent(EventBusMsg info) {
        if (info.getMessageType() == 1011) {
            refreshUserInfo();
        }
    }

    @Override
    protected void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);

        // Created before initView so the network callback always has a list to append to.
        priceList = new ArrayList<>();

        initActionBar();
        initView();
    }
}
