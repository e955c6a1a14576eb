/*
 * A screen built in code that says the login expired, with a button back to the login screen.
 */
package com.garribex.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garribex.chat.R;
import com.garribex.chat.ui.account.NewLoginActivity;
import com.garribex.chat.ui.base.BaseActivity;

/** Says that the login has expired and leads back to the login screen. */
public class UserCheckedActivity extends BaseActivity {

    public static void start(Context context) {
        // NEW_TASK lets callers without an activity, such as the application context, start this
        // screen.
        context.startActivity(new Intent(context, UserCheckedActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The padding is in raw pixels, so its size on screen varies with display density.
        root.setPadding(32, 32, 32, 32);
        TextView message = new TextView(this);
        message.setText(R.string.login_expired);
        root.addView(message);
        Button login = new Button(this);
        login.setText(R.string.login_again);
        login.setOnClickListener(v -> {
            // CLEAR_TASK with NEW_TASK empties the task first, so back from the login screen does
            // not return to the expired session's screens.
            startActivity(new Intent(this, NewLoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });
        root.addView(login);
        setContentView(root);
    }
}
