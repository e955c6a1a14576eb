/*
 * Lists the saved accounts and switches the session to the one the user taps. initView builds the
 * list with the signed-in account first, then the accounts stored as JSON under the "loginList"
 * preference, minus the current user. A tap runs switchAccount, which posts a logout; its success
 * callback tears down the lock state, push, the XMPP link and the local login before calling
 * loginWithAccount with the stored password. onLoginResult then saves the new user and settings,
 * adds the account to "loginList" keyed by user id, starts the data download and closes this
 * screen.
 */
package com.garribex.chat.ui.me;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.MyApplication;
import com.garribex.chat.R;
import com.garribex.chat.bean.AccountInfo;
import com.garribex.chat.bean.LoginRegisterResult;
import com.garribex.chat.helper.AvatarHelper;
import com.garribex.chat.helper.LoadingDialogHelper;
import com.garribex.chat.helper.LoginHelper;
import com.garribex.chat.helper.LoginSettingsApplier;
import com.garribex.chat.push.PushHelper;
import com.garribex.chat.ui.account.DataDownloadActivity;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.ui.lock.LockHelper;
import com.garribex.chat.util.BaseListAdapter;
import com.garribex.chat.util.DeviceUtil;
import com.garribex.chat.util.PayPasswordEncoder;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.util.ToastUtil;
import com.garribex.chat.util.ViewHolder;
import com.garribex.chat.view.HeadView;
import com.garribex.chat.xmpp.XmppConnector;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;
import okhttp3.Call;

public class SwitchAccct extends BaseActivity {
    private ListView accountListView;
    private AccountAdapter accountAdapter;
    private List<AccountInfo> accounts;
    /**
     * Not reassigned in this class, so onLoginResult always takes the branch for a value other
     * than 7.
     */
    private int loginType = 1;
    private String lastAccount;
    private TextView titleView;

    private void initListListener() {
        accountListView = (ListView) findViewById(R.id.lg_lv);
        accountAdapter = new AccountAdapter(this, accounts);
        accountListView.setAdapter(accountAdapter);
        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountInfo accountInfo = accounts.get(position);
                // Matching is by user id. Tapping the signed-in account only shows a toast saying
                // it is already logged in, and nothing is sent.
                if (accountInfo.getUserId().equals(coreManager.getSelf().getUserId())) {
                    ToastUtil.showToast(SwitchAccct.this,"当前账号已登录");
                    return;
                }
                // The dialog stays up across both requests. Only the logout error path and the
                // login callbacks dismiss it.
                LoadingDialogHelper.show((Activity) mContext);
                switchAccount(accountInfo);
            }
        });
    }

    /**
     * Logs in again with the account string and the password saved in "loginList", and sends the
     * area code fixed at 86 and this device's id. A result code of 1 goes on to onLoginResult. Any
     * other code shows the server message, and the old session is already gone by this point.
     */
    private void loginWithAccount(AccountInfo account) {
        String accts = account.getAccount();

        LoadingDialogHelper.show(this);
        Map<String, String> params = new HashMap<>();
        params.put("password", account.getPassword());
        params.put("areaCode", "86");
        params.put("telephone", accts);
        params.put("registerType", "1");
        params.put("device_id", DeviceUtil.getDeviceId(this));

        HttpClientHolder.get().url(coreManager.getConfig().loginUrl)
                .params(params)
                .build()
                .execute(new ResultCallback<LoginRegisterResult>(LoginRegisterResult.class) {
                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialogHelper.dismiss();
                        ToastUtil.showNetError(SwitchAccct.this);
                    }

                    @Override
                    public void onResponse(ObjectResult<LoginRegisterResult> result) {
                        LoadingDialogHelper.dismiss();
                        if (result.getResultCode() == 1) {
                            onLoginResult(accts, account.getPassword(), result);
                        } else {
                            ToastUtil.showToast(SwitchAccct.this, result.getResultMsg());
                        }
                    }
                });
    }

    private void onLoginResult(final String account, String password, final ObjectResult<LoginRegisterResult> result) {
        // saveLoginUser decides success. When it returns false, no preference is written and the
        // screen stays open with an error toast.
        if (LoginHelper.saveLoginUser(mContext, coreManager, account, password, result)) {
            PreferenceUtil.putString(mContext, "areaCode", "86");
            // With loginType left at 1, this stores othertype 0 and logintype 1.
            if (loginType == 7) {
                PreferenceUtil.putInt(mContext, "othertype", loginType);
            } else {
                PreferenceUtil.putInt(mContext, "othertype", 0);
                PreferenceUtil.putInt(mContext, "logintype", loginType);
            }
            PreferenceUtil.putBoolean(mContext, "loginstatu", true);
            LoginRegisterResult.Settings settings = result.getData().getSettings();
            // The settings and pay password are applied before initAfterLogin, so the app's
            // post-login setup sees the new user's values.
            MyApplication.getInstance().savePayPassword(result.getData().getUserId(), result.getData().getPayPassword());
            LoginSettingsApplier.applySettings(this, settings);
            MyApplication.getInstance().initAfterLogin();
            DataDownloadActivity.start(mContext, result.getData().getIsupdate());

            //存储切换登录的账号信息
            Map<String, AccountInfo> loginAccounts = JSON.parseObject(PreferenceUtil.getString
                    (mContext, "loginList"), Map.class);
            // No "loginList" stored yet, for example on the first switch, yields null, so a fresh
            // map is used.
            if (loginAccounts == null) {
                loginAccounts = new HashMap<>();
            }
            AccountInfo info = new AccountInfo();
            info.setAccount(account);
            info.setUserId(result.getData().getUserId());
            info.setPassword(password);
            info.setUserName(result.getData().getNickName());
            // Keyed by user id, so logging in again overwrites that user's entry instead of adding
            // a duplicate.
            loginAccounts.put(result.getData().getUserId(), info);
            PreferenceUtil.putString(mContext, "loginList", JSON.toJSONString(loginAccounts));

            LoadingDialogHelper.dismiss();
            finish();
        } else {
            String errMessage = TextUtils.isEmpty(result.getResultMsg()) ? getString(R
                    .string.tip_incomplete_information) : result.getResultMsg();
            ToastUtil.showToast(mContext, errMessage);
        }
    }

    /**
     * Logs out the current user on the server before logging in as accountInfo. If the logout
     * request fails, only the dialog closes and the current session is left intact.
     */
    private void switchAccount(final AccountInfo accountInfo) {
        Map<String, String> params = new HashMap();
        String phone = coreManager.getSelf().getTelephone();
        // The stored area code falls back to 86. It is stripped from the front of the phone number
        // before encoding, so "8612345" is sent as the encoded form of "12345", while a number
        // without that prefix is sent whole.
        String areaCode = String.valueOf(PreferenceUtil.getInt(MyApplication.getContext(), "areCode", 86));
        params.put("telephone", PayPasswordEncoder.encode(phone.startsWith(areaCode)?phone.substring
                (areaCode.length()):phone));
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("areaCode", String.valueOf(86));
        params.put("deviceKey", "android");
        HttpClientHolder.get().url(coreManager.getConfig().logoutUrl).params
                (params).build().execute(new ResultCallback<String>(String.class) {
            @Override
            public void onError(Call call, Exception e) {
                LoadingDialogHelper.dismiss();
                ToastUtil.showNetError(SwitchAccct.this);
            }

            @Override
            public void onResponse(ObjectResult<String> result) {
                // Shows the dialog again with a "switching account" message, and loginWithAccount
                // shows it once more. The login callbacks dismiss it.
                LoadingDialogHelper.show((Activity) mContext, "正在切换账号中...");
                LockHelper.clear();
                PushHelper.getInstance(mContext).stop();
                MyApplication.getInstance().userStatus = 1;
                XmppConnector.getInstance().disconnect();
                LoginHelper.logout(mContext);
                loginWithAccount(accountInfo);
            }
        });
    }

    private void initView() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title_center);
        titleView.setText("切换账号");

        // The signed-in user is always first, built from coreManager rather than from "loginList",
        // so the list is never empty.
        accounts = new ArrayList<>();
        AccountInfo info = new AccountInfo();
        info.setUserId(coreManager.getSelf().getUserId());
        info.setPassword(coreManager.getSelf().getPassword());
        info.setAccount(coreManager.getSelf().getAccount());
        info.setUserName(coreManager.getSelf().getNickName());
        accounts.add(info);
        Map<String, Object> loginAccounts = JSON.parseObject(PreferenceUtil.getString(mContext,
                "loginList"), Map.class);
        if (loginAccounts == null) {
            loginAccounts = new HashMap<>();
        }
        Set<Map.Entry<String, Object>> entries = loginAccounts.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            // Each stored value is a JSONObject, so the cast matches what JSON.parseObject
            // produces for a raw Map.
            AccountInfo accountInfo = ((JSONObject) next.getValue()).toJavaObject(AccountInfo.class);
            // The check uses the raw "userId" field, so the current user appears only once, as the
            // first row.
            if (!((JSONObject) next.getValue()).getString("userId").equals(coreManager.getSelf().getUserId())) {
                accounts.add(accountInfo);
            }
        }

        initListListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activity_switch_language);
        initView();
    }

    class AccountAdapter extends BaseListAdapter<AccountInfo> {

        public AccountAdapter(Context context, List<AccountInfo> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = ViewHolder.get(context, convertView,
                    parent, R.layout.item_account, position);
            TextView username = (TextView) viewHolder.getView(R.id.username);
            ImageView loginStatus = (ImageView) viewHolder.getView(R.id.user_status);
            HeadView headView = (HeadView) viewHolder.getView(R.id.user_head);
            username.setText(items.get(position).getUserName());
            // The status icon follows the account string, while the click handler compares user
            // ids.
            if (coreManager.getSelf().getAccount().equals(items.get(position).getAccount())) {
                loginStatus.setVisibility(View.VISIBLE);
            } else {
                loginStatus.setVisibility(View.GONE);
            }
            AvatarHelper.getInstance().displayAvatar(items.get(position).getUserId(), headView);
            return viewHolder.getConvertView();
        }
    }
}
