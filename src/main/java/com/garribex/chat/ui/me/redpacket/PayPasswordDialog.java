/*
 * Builds a small dialog in code: a title, an amount line and a numeric password field capped at
 * six characters. Callers set the title, amount and listener before showing it. A text watcher
 * reacts when the sixth digit is entered, closing the dialog and passing the digits to the
 * listener. With fewer digits nothing is passed on, and there is no confirm button.
 */
package com.garribex.chat.ui.me.redpacket;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Asks for the six-digit pay password of a payment; the listener gets it once six digits are in. */
public class PayPasswordDialog extends Dialog {
    private final TextView titleView;
    private final TextView amountView;
    private final EditText passwordEdit;
    private OnPasswordInputListener listener;

    public PayPasswordDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(48, 48, 48, 48);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        root.addView(titleView);
        amountView = new TextView(context);
        amountView.setTextSize(28);
        root.addView(amountView);
        passwordEdit = new EditText(context);
        passwordEdit.setHint("请输入6位支付密码");
        passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The filter keeps the text at six characters or fewer, so the watcher's equality test is
        // met exactly when the sixth digit arrives.
        passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 6) {
                    // Dismissed before the listener runs, so whatever the listener shows next
                    // appears after this dialog has closed.
                    dismiss();
                    if (listener != null) {
                        listener.onInputFinish(s.toString());
                    }
                }
            }
        });
        root.addView(passwordEdit);
        setContentView(root);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setAmount(String amount) {
        // The amount is shown as passed after the currency sign, with no formatting: "12.5" stays
        // "12.5".
        amountView.setText("￥" + amount);
    }

    public void setOnPasswordInputListener(OnPasswordInputListener listener) {
        this.listener = listener;
    }

    public interface OnPasswordInputListener {
        void onInputFinish(String password);
    }
}
