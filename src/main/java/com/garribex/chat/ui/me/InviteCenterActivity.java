/*
 * Shows the user's score, how many users they invited and a list of those users, and lets the
 * score be exchanged for VIP. onCreate starts two independent requests. loadInviteList parses the
 * raw response with fastjson and hands the count and users to showInviteList on the UI thread.
 * loadUserScore refreshes the stored user and the score text. The exchange button opens a
 * confirmation dialog; confirming checks a per-user pay-password flag and then either opens
 * ChangePayPasswordActivity or calls exchangeForVip, which reloads the score afterwards.
 */
package com.garribex.chat.ui.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garribex.chat.R;
import com.garribex.chat.bean.EventBusMsg;
import com.garribex.chat.bean.User;
import com.garribex.chat.db.dao.UserManager;
import com.garribex.chat.helper.AvatarHelper;
import com.garribex.chat.helper.LoadingDialogHelper;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.ui.me.redpacket.ChangePayPasswordActivity;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import de.greenrobot.event.EventBus;

import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class InviteCenterActivity extends BaseActivity implements View.OnClickListener {
    private TextView scoreView;
    private TextView inviteCountView;
    private TextView exchangeButton;
    private RecyclerView listView;



    /**
     * Binds each invited User to an item_invite_user row, showing the avatar looked up by user id
     * and a nickname that may be partly masked.
     */
    private BaseQuickAdapter<User, BaseViewHolder> inviteAdapter = new BaseQuickAdapter<User, BaseViewHolder>(R.layout.item_invite_user) {

        @Override
        protected void convert(@NonNull BaseViewHolder helper, User item) {
            ImageView headImg = helper.getView(R.id.iv_head_img);
            AvatarHelper.getInstance().displayAvatar(item.getUserId(), headImg);


            // Mask characters 3 to 6 of long nicknames
            String nickName = item.getNickName();
            // Only nicknames longer than 7 characters are masked: "abcdefghij" becomes
            // "abc****hij". A 7-character name is shown as is, and a null name passes through
            // unchanged.
            if (nickName != null && nickName.length() > 7) {
                StringBuilder starName = new StringBuilder(nickName);
                for (int i = 3; i < 7; i++) {
                    if (i < starName.length()) {
                        starName.setCharAt(i, '*');
                    }
                }
                nickName = starName.toString();
            }
            helper.setText(R.id.tv_nickname, nickName);

            helper.setText(R.id.tv_time, "2024-04-21 12:10:01");
        }
    };

    private void checkPayPasswordThenExchange() {
        // The flag is stored per user id and defaults to true, so a user with no stored flag goes
        // straight to the exchange.
        boolean isPayPasswordSet = PreferenceUtil.getBoolean(this, "isPayPasswordSet" + coreManager.getSelf().getUserId() , true);
        if (!isPayPasswordSet){
            Intent intent = new Intent(this, ChangePayPasswordActivity.class);
            startActivity(intent);
            // Returning here means no exchange is made; the user has to start it again after
            // setting a password.
            return;
        }
        exchangeForVip();
    }

    private void loadUserScore() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        HttpClientHolder.get()
                .url(coreManager.getConfig().userInfoUrl)
                .params(params)
                .build()
                .execute(new ResultCallback<User>(User.class) {
                    // A network failure is ignored, and the shown score stays as it was.
                    @Override
                    public void onError(Call call, Exception e) {

                    }

                    @Override
                    public void onResponse(ObjectResult<User> result) {
                        // Any result code other than 1 is dropped without a message.
                        if (result.getResultCode() != 1){
                            return;
                        }
                        User loginUser = result.getData();
                        // If the local user record cannot be updated, coreManager, the score text
                        // and the event below are all left untouched.
                        if (!UserManager.getInstance().updateUser(loginUser)) {
                            return;
                        }
                        coreManager.setUser(loginUser);

                        // Formats with two decimals in the device's default locale, so 12.5
                        // becomes "12.50", or "12,50" in a locale that uses a comma separator.
                        DecimalFormat df2 = new DecimalFormat("0.00");
                        String score = df2.format(loginUser.getScore());

                        scoreView.setText(score);

                        // Posted only after coreManager holds the updated user, so listeners read the
                        // new values.
                        EventBusMsg msg = new EventBusMsg();
                        msg.setMessageType(1011);
                        EventBus.getDefault().post(msg);
                    }
                });
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onExchangeConfirmed(DialogInterface di, int which) {
        di.dismiss();
        checkPayPasswordThenExchange();
    }

    private void loadInviteList() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);

        HttpClientHolder.get()
                .params(params)
                .url(coreManager.getConfig().inviteListUrl)
                .build()
                .execute(new Callback() {
                    private void notifyInviteList(int count, List<User> invitedUsers) {
                        InviteCenterActivity.this.showInviteList(count, invitedUsers);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Only HTTP 200 is parsed. Any other status closes the body and goes to
                        // onFailure, which only prints the stack trace, so the list and count stay
                        // as they were.
                        if (response.code() == 200) {
                            try {
                                String resData = response.body().string();

                                JSONObject jsonObject = JSON.parseObject(resData);
                                String data = jsonObject.getString("data");
                                // fastjson gives 0 when "count" is absent, and parseArray on a
                                // missing "data" gives null, which showInviteList turns into an
                                // empty list.
                                int count = jsonObject.getIntValue("count");
                                List<User> invitedUsers = JSON.parseArray(data, User.class);

                                // View updates are posted with runOnUiThread because Android views
                                // may only be changed on the main thread.
                                InviteCenterActivity.this.runOnUiThread(() -> notifyInviteList(count, invitedUsers));
                            } catch (Exception e) {
                                // Any body or parsing error becomes an IOException that onFailure
                                // only logs; nothing is shown to the user.
                                onFailure(call, new IOException("数据解析异常"));
                            }
                        } else {
                            response.close();
                            onFailure(call, new IOException("服务器请求异常"));
                        }
                    }
                });
    }

    private void showExchangeDialog() {
        String msg = "花费" + String.valueOf(coreManager.getConfig().vipExchangeScore) + "积分兑换VIP!";
        // The cost shown comes from vipExchangeScore in the config. Only the positive button
        // continues, through onExchangeConfirmed.
        new AlertDialog.Builder(this)
                .setTitle("兑换VIP")
                .setMessage(msg)
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("兑换", (dialog, which) -> onExchangeConfirmed(dialog, which))
                .show();
    }

    private void exchangeForVip() {
        LoadingDialogHelper.show(this);
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);

        HttpClientHolder.get()
                .params(params)
                .url(coreManager.getConfig().exchangeVipUrl)
                .build()
                .execute(new ResultCallback<Void>(Void.class) {
                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialogHelper.dismiss();
                        ToastUtil.showNetError(InviteCenterActivity.this);
                    }

                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialogHelper.dismiss();
                        // The server message is shown whatever the result code. The score is
                        // reloaded either way, so the screen reflects any deduction.
                        ToastUtil.showToast(result.getResultMsg());

                        loadUserScore();
                    }
                });
    }

    private void showInviteList(int count, List<User> invitedUsers) {
        // The count comes from the response's "count" field, not from the list size, so the two
        // can differ.
        inviteCountView.setText(count + "人");

        if (invitedUsers == null) {
            invitedUsers = new ArrayList<>();
        }
        // setList replaces all rows, so an empty list clears the previous ones.
        inviteAdapter.setList(invitedUsers);
    }

    private void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        TextView titleText = (TextView) findViewById(R.id.tv_title_center);
        titleText.setText(getString(R.string.invite_list));
        findViewById(R.id.iv_title_left).setOnClickListener(view -> onBackClicked(view));
    }

    private void initView() {
        scoreView = (TextView) findViewById(R.id.tv_score);
        inviteCountView = (TextView) findViewById(R.id.tv_invite_count);
        exchangeButton = (TextView) findViewById(R.id.btn_exchange);
        listView = (RecyclerView) findViewById(R.id.rv_list);
        listView.setAdapter(inviteAdapter);

        // Clicks are routed through onClick, which matches on the view id.
        exchangeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_exchange) {
            showExchangeDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_center);

        initActionBar();
        initView();
        // The two requests run independently and may complete in either order; each updates only
        // its own views.
        loadInviteList();
        loadUserScore();
    }
}
