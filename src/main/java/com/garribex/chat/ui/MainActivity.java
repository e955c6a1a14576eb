package com.garribex.chat.ui;

import android.os.Bundle;

import com.garribex.chat.R;
import com.garribex.chat.ui.base.BaseActivity;

/** The main screen after sign-in. */
public class MainActivity extends BaseActivity {
    /** Set by screens that change the look (font size, skin): the main screen recreates itself. */
    public static boolean needRecreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRecreate) {
            needRecreate = false;
            recreate();
        }
    }
}
