/*
 * Lets the user enter a six-digit pay password and sends its MD5 hex digest with the access token
 * to the pay password URL. On success it stores a per-user flag saying the password is set.
 * onCreate hides the action bar in favour of the layout's own title bar, whose left icon closes
 * the screen. savePayPassword checks the length and reads the user id before the request; the
 * callback then writes the flag under that id and finishes.
 */
package com.garribex.chat.ui.me.redpacket;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.garribex.chat.R;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.util.PayPasswordEncoder;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;
import okhttp3.Call;

/** Sets the six-digit pay password on the server and records that it is set. */
public class ChangePayPasswordActivity extends BaseActivity {
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pay_password);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        ((TextView) findViewById(R.id.tv_title_center)).setText(R.string.set_pay_password);
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
        passwordEdit = findViewById(R.id.et_pay_password);
        findViewById(R.id.btn_save).setOnClickListener(v -> savePayPassword());
    }

    private void savePayPassword() {
        String password = passwordEdit.getText().toString().trim();
        // Only the length is checked here, after trimming, so "12345 " counts as five characters
        // and is rejected.
        if (password.length() != 6) {
            ToastUtil.showToast(this, R.string.tip_pay_password_six);
            return;
        }
        // Read before the request so the flag goes under the user who made it; getSelf() must not
        // be null, so a signed-in user is required.
        String userId = coreManager.getSelf().getUserId();
        HttpClientHolder.get().url(coreManager.getConfig().payPasswordUrl)
                .addParam("access_token", coreManager.getSelfStatus().accessToken)
                .addParam("payPassword", PayPasswordEncoder.encode(password))
                .build().execute(new ResultCallback<Void>(Void.class) {
            @Override
            public void onError(Call call, Exception e) {
                ToastUtil.showNetError(ChangePayPasswordActivity.this);
            }

            @Override
            public void onResponse(ObjectResult<Void> result) {
                if (Result.checkSuccess(ChangePayPasswordActivity.this, result)) {
                    // The key joins the prefix and the user id, e.g. user 1001 gives
                    // isPayPasswordSet1001, so each account on the device keeps its own flag.
                    PreferenceUtil.putBoolean(ChangePayPasswordActivity.this, "isPayPasswordSet" + userId, true);
                    ToastUtil.showToast(ChangePayPasswordActivity.this, R.string.tip_pay_password_set);
                    finish();
                }
            }
        });
    }
}
