package com.garribex.chat.ui.base;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    protected Context mContext;
    protected AccountUtil coreManager;

    /** Sets the screen's state; runs before the window exists, so it must not touch it. */
    protected void initState() {
        mContext = this;
        coreManager = new AccountUtil();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (coreManager == null) {
            initState();
        }
        super.onCreate(savedInstanceState);
    }
}
