/*
 * Collects the nickname and posts it together with the area code, account, password, register type
 * and invite code that start() packed into the intent extras. onCreate binds the field and the
 * button. register() checks the nickname, builds the parameter map from the extras and posts it to
 * the configured register URL while a loading dialog shows. On success LoginHelper is told of the
 * registration and the screen closes; on a network error the dialog closes and an error toast is
 * shown.
 */
package com.garribex.chat.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.garribex.chat.R;
import com.garribex.chat.bean.LoginRegisterResult;
import com.garribex.chat.helper.LoadingDialogHelper;
import com.garribex.chat.helper.LoginHelper;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import java.util.HashMap;
import java.util.Map;

import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;
import okhttp3.Call;

/** The last step of registering: the nickname; sends the registration with the values of the first step. */
public class RegisterUserBasicInfoActivity extends BaseActivity {
    private EditText nicknameEdit;

    /**
     * The extra keys written here must match the ones register() reads back; the account travels
     * under "account" but is sent to the server as telephone.
     */
    public static void start(Context context, String areaCode, String account, String password,
                             int registerType, String inviteCode) {
        context.startActivity(new Intent(context, RegisterUserBasicInfoActivity.class)
                .putExtra("areaCode", areaCode)
                .putExtra("account", account)
                .putExtra("password", password)
                .putExtra("registerType", registerType)
                .putExtra("inviteCode", inviteCode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_basic_info);
        nicknameEdit = findViewById(R.id.et_nickname);
        findViewById(R.id.btn_register_basic).setOnClickListener(v -> register());
    }

    private void register() {
        String nickname = nicknameEdit.getText().toString().trim();
        // Trimming comes first, so a nickname of only spaces counts as empty and is rejected
        // before any dialog or request.
        if (TextUtils.isEmpty(nickname)) {
            ToastUtil.showToast(this, R.string.please_input_nickname);
            return;
        }
        Intent intent = getIntent();
        Map<String, String> params = new HashMap<>();
        params.put("areaCode", intent.getStringExtra("areaCode"));
        params.put("telephone", intent.getStringExtra("account"));
        params.put("password", intent.getStringExtra("password"));
        // Falls back to 1 only for an intent without this extra; start() always sets it.
        params.put("registerType", String.valueOf(intent.getIntExtra("registerType", 1)));
        params.put("inviteCode", intent.getStringExtra("inviteCode"));
        params.put("nickname", nickname);
        // Each of the two callbacks dismisses this dialog first, so it closes whether the call
        // fails or returns.
        LoadingDialogHelper.show(this);
        HttpClientHolder.post().url(coreManager.getConfig().registerUrl).params(params).build()
                .execute(new ResultCallback<LoginRegisterResult>(LoginRegisterResult.class) {
                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialogHelper.dismiss();
                        ToastUtil.showNetError(mContext);
                    }

                    @Override
                    public void onResponse(ObjectResult<LoginRegisterResult> result) {
                        LoadingDialogHelper.dismiss();
                        // Only a result that Result.checkSuccess accepts closes the screen;
                        // otherwise it stays open with the nickname kept for another try.
                        if (Result.checkSuccess(mContext, result)) {
                            ToastUtil.showToast(mContext, R.string.register_success);
                            LoginHelper.notifyRegistered(mContext);
                            finish();
                        }
                    }
                });
    }
}
