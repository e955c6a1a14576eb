/*
 * Fetches the server config at launch, saves it to preferences, then opens the main or login
 * screen and closes itself. A failure shows a message and a retry button that repeats the fetch.
 * When UpdateRecovery.consumeRecovery returns true for this version code, a toast names the
 * installed version first.
 */
package com.garribex.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.BuildConfig;
import com.garribex.chat.R;
import com.garribex.chat.helper.LoginHelper;
import com.garribex.chat.ui.account.NewLoginActivity;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.update.UpdateRecovery;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;
import okhttp3.Call;

/** The launcher: loads the server's config, then opens the login screen or, when signed in, the main screen. */
public class SplashActivity extends BaseActivity {
    private TextView stateText;
    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        stateText = findViewById(R.id.tv_splash_state);
        retryButton = findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(v -> loadConfig());
        if (UpdateRecovery.consumeRecovery(this, BuildConfig.VERSION_CODE)) {
            ToastUtil.showToast(this, getString(R.string.update_installed, BuildConfig.VERSION_NAME));
        }
        loadConfig();
    }

    private void loadConfig() {
        // Resetting the text and hiding retry lets each retry start from the loading state.
        stateText.setText(R.string.loading_config);
        retryButton.setVisibility(View.GONE);
        HttpClientHolder.get().url(coreManager.getConfig().configUrl).build()
                .execute(new ResultCallback<JSONObject>(JSONObject.class) {
                    @Override
                    public void onError(Call call, Exception e) {
                        showFailure(getString(R.string.net_exception));
                    }

                    @Override
                    public void onResponse(ObjectResult<JSONObject> result) {
                        // Only result code 1 with data counts as success; otherwise the server's
                        // message is shown, or a generic one when it has none.
                        if (result.getResultCode() != 1 || result.getData() == null) {
                            showFailure(result.getResultMsg() == null ? getString(R.string.data_exception) : result.getResultMsg());
                            return;
                        }
                        // Stored before routing, so it is in place by the time the next screen
                        // starts.
                        PreferenceUtil.putString(mContext, AccountUtil.KEY_CONFIG, result.getData().toJSONString());
                        // An expired login (STATUS_USER_EXPIRED) counts as signed out here, as
                        // does no saved user, and both go to the login screen.
                        boolean signedIn = LoginHelper.checkLoginStatus(mContext, coreManager) == LoginHelper.STATUS_USER_SAVED;
                        startActivity(new Intent(mContext, signedIn ? MainActivity.class : NewLoginActivity.class));
                        finish();
                    }
                });
    }

    private void showFailure(String message) {
        stateText.setText(message);
        retryButton.setVisibility(View.VISIBLE);
    }
}
