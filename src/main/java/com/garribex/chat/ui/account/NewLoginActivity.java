/*
 * Runs the login screen: two text fields feed a shared watcher that enables the login button, and
 * a click sends the trimmed credentials as form parameters to the configured login URL. A loading
 * dialog covers the request, and both callbacks close it. A successful reply goes to
 * onLoginSuccess, which stores the session through LoginHelper and then writes preference flags,
 * the pay password, server settings and a JSON map of remembered accounts. It then starts
 * DataDownloadActivity and finishes. The eye icon switches the password field between masked and
 * plain text.
 */
package com.garribex.chat.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.garribex.chat.MyApplication;
import com.garribex.chat.R;
import com.garribex.chat.bean.AccountInfo;
import com.garribex.chat.bean.LoginRegisterResult;
import com.garribex.chat.helper.LoadingDialogHelper;
import com.garribex.chat.helper.LoginHelper;
import com.garribex.chat.helper.LoginSettingsApplier;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.util.DeviceUtil;
import com.garribex.chat.util.PayPasswordEncoder;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class NewLoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private Button registerButton;
    private ImageView passwordEyeImage;
    /**
     * Holds the state togglePasswordVisibility flips; false matches the masked branch it returns
     * to, so the first tap shows the password.
     */
    private boolean passwordVisible = false;
    /**
     * Never reassigned here, so with the value 1 onLoginSuccess takes its else branch and stores
     * othertype 0 and logintype 1.
     */
    private int loginType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);
        initView();
        bindListeners();
    }

    private void initView() {
        usernameEdit = findViewById(R.id.et_username);
        usernameEdit.setHint("用户名或手机号");
        passwordEdit = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.btn_login);
        registerButton = findViewById(R.id.regist_new_btn);
        passwordEyeImage = findViewById(R.id.iv_password_eye);
        // Stays disabled until the watcher sees both fields non-blank; no alpha is set here, so
        // the look before the first edit comes from the layout.
        loginButton.setEnabled(false);

    }

    private void bindListeners() {
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        passwordEyeImage.setOnClickListener(this);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are trimmed, so whitespace-only input counts as empty; a username of
                // "   " keeps the button disabled at alpha 0.5.
                boolean enabled = !TextUtils.isEmpty(usernameEdit.getText().toString().trim())
                        && !TextUtils.isEmpty(passwordEdit.getText().toString().trim());
                loginButton.setEnabled(enabled);
                if (enabled) {
                    loginButton.setAlpha(1);
                } else {
                    loginButton.setAlpha(0.5f);
                }
            }
        };
        // The same watcher is on both fields, so an edit to either one re-checks both.
        usernameEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login) {
            attemptLogin();
        } else if (id == R.id.regist_new_btn) {
            openRegister();
        } else if (id == R.id.iv_password_eye) {
            togglePasswordVisibility();
        }
    }

    private void attemptLogin() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
        }

        final String account = usernameEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();

        // Repeats the watcher's blank checks, so attemptLogin refuses empty input on its own
        // whatever the button state is.
        if (TextUtils.isEmpty(account)) {
            ToastUtil.showToast(this, getString(R.string.hint_input_username));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(this, R.string.please_input_password);
            return;
        }

        // Both onError and onResponse dismiss this dialog first, so it closes on every outcome.
        LoadingDialogHelper.show(this);

        Map<String, String> params = new HashMap<>();
        // The password is trimmed before encoding, and only the encoded form is used after this,
        // both in the request and in the stored account entry.
        final String encodePassword = PayPasswordEncoder.encode(password);
        params.put("password", encodePassword);
        // The account is sent as telephone with a fixed area code of 86 whatever it contains, and
        // device_id and serial carry the same device id.
        params.put("areaCode", "86");
        params.put("telephone", account);
        params.put("registerType", "1");
        params.put("loginType", "0");
        params.put("device_id", DeviceUtil.getDeviceId(NewLoginActivity.this));
        params.put("serial", DeviceUtil.getDeviceId(NewLoginActivity.this));

        HttpClientHolder.post().url(coreManager.getConfig().loginUrl).params(params).build()
                .execute(new ResultCallback<LoginRegisterResult>(LoginRegisterResult.class) {
                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialogHelper.dismiss();
                        ToastUtil.showNetError(NewLoginActivity.this);
                    }

                    @Override
                    public void onResponse(ObjectResult<LoginRegisterResult> result) {
                        LoadingDialogHelper.dismiss();
                        // A null result, a code other than 1, or missing data all count as
                        // failure. The toast falls back to data_exception when the server message
                        // is empty, so code 0 with an empty message shows that string.
                        if (result == null || result.getResultCode() != 1 || result.getData() == null) {
                            final String message = result == null || TextUtils.isEmpty(result.getResultMsg()) ?
                                    getString(R.string.data_exception) :
                                    result.getResultMsg();
                            ToastUtil.showToast(NewLoginActivity.this, message);
                            return;
                        }

                        onLoginSuccess(account, encodePassword, result);
                    }
                });
    }

    /**
     * Runs only after the server reported success. Every step below depends on
     * LoginHelper.saveLoginUser returning true.
     */
    private void onLoginSuccess(String account, String encodePassword, ObjectResult<LoginRegisterResult> result) {
        if (LoginHelper.saveLoginUser(mContext, coreManager, account, encodePassword, result)) {
            PreferenceUtil.putString(mContext, "areaCode", "86");
            // Login type 7 is kept as "othertype" only; other types reset it and go to "logintype"
            if (loginType == 7) {
                PreferenceUtil.putInt(mContext, "othertype", loginType);
            } else {
                PreferenceUtil.putInt(mContext, "othertype", 0);
                PreferenceUtil.putInt(mContext, "logintype", loginType);
            }
            PreferenceUtil.putBoolean(mContext, "loginstatu", true);
            LoginRegisterResult.Settings settings = result.getData().getSettings();
            // Stores the pay password under the returned userId before the settings are applied
            // and initAfterLogin runs.
            MyApplication.getInstance().savePayPassword(result.getData().getUserId(), result.getData().getPayPassword());
            LoginSettingsApplier.applySettings(NewLoginActivity.this, settings);
            MyApplication.getInstance().initAfterLogin();
            // The download screen is started before finish(), so the login screen closes behind
            // it.
            DataDownloadActivity.start(mContext, result.getData().getIsupdate());
            String loginLists = PreferenceUtil.getString(mContext, "loginList");
            // The saved account list is a JSON map. When nothing parses into a map, an empty one
            // is used instead.
            Map loginList = JSON.parseObject(loginLists, Map.class);
            if (loginList == null) {
                loginList = new HashMap<>();
            }

            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setAccount(account);
            accountInfo.setUserId(result.getData().getUserId());
            accountInfo.setPassword(encodePassword);
            accountInfo.setUserName(result.getData().getNickName());
            // Keyed by userId, so logging in again as the same user replaces that entry instead of
            // adding a second one.
            loginList.put(result.getData().getUserId(), accountInfo);
            PreferenceUtil.putString(mContext, "loginList", JSON.toJSONString(loginList));
            finish();
        } else {
            // Reached when saving the session fails; an empty server message falls back to
            // tip_incomplete_information.
            String message = TextUtils.isEmpty(result.getResultMsg()) ?
                    getString(R.string.tip_incomplete_information) :
                    result.getResultMsg();
            ToastUtil.showToast(mContext, message);
        }
    }

    private void openRegister() {
        startActivity(new Intent(this, NewRegisterActivity.class));
    }

    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        if (passwordVisible) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordEyeImage.setImageResource(R.drawable.ic_eye_open);
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordEyeImage.setImageResource(R.drawable.ic_eye_close);
        }
        // Puts the cursor back at the end of the text after the transformation is switched.
        passwordEdit.setSelection(passwordEdit.getText().length());
    }
}
