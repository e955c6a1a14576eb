/*
 * Collects a card holder name, card number, branch name and amount, and submits a bank-card
 * withdrawal. The submit button runs validateInput, then confirmWithdraw asks the user to confirm.
 * On confirm, requestBalance fetches the current balance, stores it on the user held by
 * coreManager, and calls submitWithdraw only when the entered amount does not exceed it.
 * submitWithdraw shows a loading dialog that its callbacks dismiss, and reports the server's
 * message.
 */
package com.garribex.chat.ui.me;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garribex.chat.R;
import com.garribex.chat.bean.redpacket.Balance;
import com.garribex.chat.helper.LoadingDialogHelper;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.util.ToastUtil;
import com.garribex.chat.view.ConfirmDialog;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import de.greenrobot.event.EventBus;

import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public class BankWithMoneyActivity extends BaseActivity {
    private EditText nameEdit, cardNumberEdit, bankNameEdit, moneyEdit;
    private Uri tempUri, pendingUri;
    private static final int TYPE_ONE = 1;
    private static final int TYPE_TWO = 2;
    private static final int TYPE_THREE = 3;
    private static final int TYPE_FIVE = 5;
    private void requestBalance() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        HttpClientHolder.get()
                .url(coreManager.getConfig().balanceUrl)
                .params(params)
                .build()
                .execute(new ResultCallback<Balance>(Balance.class) {
                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(BankWithMoneyActivity.this);
                    }

                    @Override
                    public void onResponse(ObjectResult<Balance> result) {
                        // A result code other than 1, or a missing payload, stops here with a
                        // data-error toast, so no withdrawal is sent and the stored balance stays
                        // as it was.
                        if (result.getResultCode() != 1 || result.getData() == null) {
                            ToastUtil.showDataError(BankWithMoneyActivity.this);
                            return;
                        }
                        // Rounds to two decimals before storing, e.g. 12.3456 becomes "12.35" and
                        // then 12.35, with a point as the separator whatever the device's locale.
                        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                        Balance balance = result.getData();
                        // The rounded balance is written to the user held by coreManager before
                        // the comparison below, so it replaces the stored value even when the
                        // withdrawal is then refused.
                        coreManager.getSelf().setBalance(Double.parseDouble(df.format(balance.getBalance())));
                        // The amount text already passed the pattern in validateInput, so parsing
                        // succeeds: "12." gives 12.0 and ".5" gives 0.5. The test is strict, so an
                        // amount equal to the balance, such as 12.35 against 12.35, goes on to
                        // submitWithdraw.
                        if (Double.parseDouble(moneyEdit.getText().toString().trim()) > coreManager.getSelf().getBalance()) {
                            ToastUtil.showToast(mContext, getString(R.string.balance_not_enough));
                        } else {
                            submitWithdraw();
                        }
                    }
                });
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void submitWithdraw() {
        // Each of the callbacks below dismisses this dialog before showing its toast.
        LoadingDialogHelper.show(this);
        Map<String, String> params = new ArrayMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("contextType", "5");
        params.put("contextName", nameEdit.getText().toString().trim());
        params.put("contextNo", cardNumberEdit.getText().toString().trim());
        params.put("contextBankName", bankNameEdit.getText().toString().trim());
        // The amount is sent as the trimmed text the user typed, without reformatting, so "12." is
        // sent as is.
        params.put("money", moneyEdit.getText().toString().trim());
        HttpClientHolder.get()
                .url(coreManager.getConfig().bankWithdrawUrl)
                .params(params)
                .build()
                .execute(new ResultCallback<Void>(Void.class) {
                    public void onTelecomError(android.telecom.Call call, Exception e) {
                        LoadingDialogHelper.dismiss();
                        ToastUtil.showNetError(BankWithMoneyActivity.this);
                    }

                    public void onApiFailure(ObjectResult<Void> response) {
                        LoadingDialogHelper.dismiss();
                        ToastUtil.showToast(BankWithMoneyActivity.this, response.getResultMsg());
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialogHelper.dismiss();
                        ToastUtil.showNetError(BankWithMoneyActivity.this);
                    }

                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialogHelper.dismiss();
                        // The server's message is shown whatever the result code. The form is
                        // neither cleared nor closed, so the same details can be submitted again.
                        ToastUtil.showToast(BankWithMoneyActivity.this, result.getResultMsg());
                    }
                });
    }

    private void confirmWithdraw() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        // Only the confirm button does anything: it starts requestBalance, so the balance check
        // runs at this point rather than when the screen opens. Cancel just closes the dialog.
        dialog.setDialogData(null, "是否 确定银行卡提现", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                requestBalance();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    /**
     * Checks that each trimmed field is non-empty and that the amount is a number, in the order
     * name, card number, amount, branch name; the first failing one is reported.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
            ToastUtil.showToast(this, "请输入银行卡姓名");
            return false;
        }
        if (TextUtils.isEmpty(cardNumberEdit.getText().toString().trim())) {
            ToastUtil.showToast(this, "请输入银行卡账号");
            return false;
        }
        // Accepts digits with an optional point and fraction, or a point followed by digits. "12",
        // "12.", "12.5" and ".5" pass, while "", "-1", "1,5" and "1e3" fail. Zero, such as "0",
        // passes this check.
        if (!moneyEdit.getText().toString().trim().matches("\\d+\\.?\\d*|\\.\\d+")) {
            ToastUtil.showToast(this, "请输入提现金额");
            return false;
        }
        if (TextUtils.isEmpty(bankNameEdit.getText().toString().trim())) {
            ToastUtil.showToast(this, "请输入支行名称");
            return false;
        }
        return true;
    }

    private void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        TextView titleText = (TextView) findViewById(R.id.tv_title_center);
        titleText.setText("银行卡提现");
        // The back arrow closes the screen without sending anything.
        findViewById(R.id.iv_title_left).setOnClickListener(view -> onBackClicked(view));
    }

    private void initView() {
        nameEdit = (EditText) findViewById(R.id.name_numer_edit);
        cardNumberEdit = (EditText) findViewById(R.id.card_numer_edit);
        bankNameEdit = (EditText) findViewById(R.id.openbank_numer_edit);
        moneyEdit = (EditText) findViewById(R.id.money_numer_edit);
        // The submit button moves on to the confirmation dialog only when every field passes
        // validateInput.
        findViewById(R.id.binding_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    confirmWithdraw();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_money);

        // The layout must already be set here, because initActionBar and initView look up its
        // views by id.
        initActionBar();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
