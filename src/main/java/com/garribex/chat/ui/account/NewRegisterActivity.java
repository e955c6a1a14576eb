/*
 * Runs the registration screen, which checks the account and password locally and then passes them
 * to RegisterUserBasicInfoActivity instead of calling the server itself. A shared text watcher
 * enables the register button once both fields are non-blank. inviteCodeMode from the core config
 * decides whether the invite field is shown, optional or required. The agreement line below the
 * form is a spannable string with two clickable ranges, and the eye icon toggles password masking
 * as on the login screen.
 */
package com.garribex.chat.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garribex.chat.R;
import com.garribex.chat.bean.LoginRegisterResult;
import com.garribex.chat.helper.LoginHelper;
import com.garribex.chat.helper.UsernameValidator;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.util.PayPasswordEncoder;
import com.garribex.chat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

public class NewRegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText inviteCodeEdit;
    private Button registerButton;
    private Button loginButton;
    private ImageView passwordEyeImage;
    private TextView privacyText;
    private boolean passwordVisible = false;
    /**
     * Starts at 1 and is overwritten by UsernameValidator in attemptRegister before startBasicInfo
     * passes it on.
     */
    private int registerType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_register);
        initView();
        bindListeners();
        setupAgreementText();
    }

    private void initView() {
        usernameEdit = findViewById(R.id.et_username);
        usernameEdit.setHint("用户名或手机号");
        passwordEdit = findViewById(R.id.et_password);
        inviteCodeEdit = findViewById(R.id.et_invitecode);
        registerButton = findViewById(R.id.btn_register);
        loginButton = findViewById(R.id.go_btn_login);
        passwordEyeImage = findViewById(R.id.iv_password_eye);
        privacyText = findViewById(R.id.tv_privacy);
        registerButton.setEnabled(false);
        // Invite code mode: 0 hidden, 1 required, 2 optional
        if (coreManager.getConfig().inviteCodeMode > 0) {
            findViewById(R.id.et_invite_view).setVisibility(View.VISIBLE);
            // Mode 2 only changes the hint; mode 1 keeps the layout's hint and is enforced later
            // in attemptRegister.
            if (coreManager.getConfig().inviteCodeMode == 2) {
                inviteCodeEdit.setHint("填写邀请码(选填)");
            }
        } else {
            findViewById(R.id.et_invite_view).setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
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
                // Trimmed checks, so a field holding only spaces keeps the button disabled at
                // alpha 0.5.
                boolean enabled = !TextUtils.isEmpty(usernameEdit.getText().toString().trim())
                        && !TextUtils.isEmpty(passwordEdit.getText().toString().trim());
                registerButton.setEnabled(enabled);
                if (enabled) {
                    registerButton.setAlpha(1);
                } else {
                    registerButton.setAlpha(0.5f);
                }
            }
        };
        usernameEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_register) {
            attemptRegister();
        } else if (id == R.id.go_btn_login) {
            closePage();
        } else if (id == R.id.iv_password_eye) {
            togglePasswordVisibility();
        }
    }

    private void closePage() {
        finish();
    }

    private void attemptRegister() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
        }

        final String account = usernameEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();

        // Checks run in order: blank account, blank password, account type, password length, then
        // invite code; the first failure shows its toast and stops.
        if (TextUtils.isEmpty(account)) {
            ToastUtil.showToast(this, getString(R.string.hint_input_username));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(this, R.string.please_input_password);
            return;
        }

        // A negative result means the account fits neither the username rule nor the phone rule in
        // the toast text.
        registerType = UsernameValidator.getAccountType(account);
        if (registerType < 0) {
            ToastUtil.showToast(this, "用户名需以字母开头，4-20位字母、数字或下划线；手机号需6-15位数字");
            return;
        }

        // Length is measured after the trim, so " abc12 " counts as 5 characters and is rejected.
        if (password.length() < 6) {
            ToastUtil.showToast(this, "密码长度不能小于6位");
            return;
        }

        // Only mode 1 blocks an empty invite code; in mode 2 whatever was typed, including
        // nothing, is passed on.
        if (coreManager.getConfig().inviteCodeMode == 1 && TextUtils.isEmpty(inviteCodeEdit.getText().toString().trim())) {
            ToastUtil.showToast(this, "请输入邀请码！");
            return;
        }
        startBasicInfo(account, password);
    }

    /**
     * The mobile argument holds the account of either type. The password is encoded here, so the
     * next screen never receives the plain text.
     */
    private void startBasicInfo(String mobile, String password) {
        String areaCode = "86";
        // Uses the same encoder as the login screen, so the password sent at registration and at
        // login is encoded the same way.
        String encodePassword = PayPasswordEncoder.encode(password);
        RegisterUserBasicInfoActivity.start(this,
                areaCode,
                mobile,
                encodePassword,
                registerType,
                inviteCodeEdit.getText().toString().trim());
    }

    private void onRegisterSuccess(String mobile, String encodePassword, ObjectResult<LoginRegisterResult> result) {
        ToastUtil.showToast(this, R.string.register_success);
        result.getData();
        LoginHelper.notifyRegistered(this);
        finish();
    }

    private void setupAgreementText() {
        SpannableStringBuilder builder = new SpannableStringBuilder("注册即代表您同意《用户协议》和《隐私政策》");

        // Offsets 8 to 14 cover the first bracketed title in the 21-character text, with both ends
        // included; the second span uses 15 to 21.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                showUserAgreement();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Blue text with no underline marks both links.
                ds.setColor(getResources().getColor(R.color.blue));
                ds.setUnderlineText(false);
            }
        }, 8, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                showPrivacyPolicy();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue));
                ds.setUnderlineText(false);
            }
        }, 15, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyText.setText(builder);
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpans.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showUserAgreement() {
        ToastUtil.showToast(this, "打开用户协议");
    }

    private void showPrivacyPolicy() {
        ToastUtil.showToast(this, "打开隐私政策");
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
