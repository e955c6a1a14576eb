package com.garribex.chat.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garribex.chat.ui.MainActivity;
import com.garribex.chat.ui.base.BaseActivity;

/** Runs after a login, before the main screen. */
public class DataDownloadActivity extends BaseActivity {

    public static void start(Context context, int isupdate) {
        context.startActivity(new Intent(context, DataDownloadActivity.class).putExtra("isupdate", isupdate));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
