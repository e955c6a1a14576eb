/*
 * Lets the user pick one of five chat font steps and previews the choice on two sample text views
 * beside avatars. The step runs from 0 to 4, with 2 as the default. It is read from the
 * "font_size_type" preference and maps to AppConfig.DEFAULT_FONT_SIZE plus the step minus 2.
 * Moving the ControlFontSize slider updates both the preview and fontSizeType. Only the finish
 * button in the title bar saves the step; the back arrow leaves without saving.
 */
package com.garribex.chat.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garribex.chat.R;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.util.AppConfig;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.view.ControlFontSize;
import com.garribex.chat.view.OnSingleClickListener;
import com.makeramen.roundedimageview.RoundedImageView;

public class FontSizeActivity extends BaseActivity {
    /**
     * Step currently chosen on the slider; the finish button stores this value.
     */
    private int fontSizeType = 0;
    private int fontSizeValue = AppConfig.DEFAULT_FONT_SIZE;

    private TextView smallTextView;
    private TextView largeTextView;
    private ControlFontSize fontSizeControl;

    /**
     * Both sample texts always share one size, passed to TextView.setTextSize in sp units.
     */
    private void applyTextSize(int size) {
        smallTextView.setTextSize(size);
        largeTextView.setTextSize(size);
    }

    private void initActionBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.tv_title_center);
        titleText.setText(getString(R.string.font_size));

        TextView title_right = (TextView) findViewById(R.id.tv_title_right);
        title_right.setText(getString(R.string.finish));
        title_right.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Saving happens only here, so slider changes are dropped if the screen is left
                // any other way.
                PreferenceUtil.putInt(FontSizeActivity.this, "font_size_type", fontSizeType);
                finish();
            }
        });
    }

    private void initView() {
        smallTextView = findViewById(R.id.tv1);
        largeTextView = findViewById(R.id.tv2);
        fontSizeControl = findViewById(R.id.control_font);
        fontSizeType = PreferenceUtil.getInt(mContext, "font_size_type", 2);
        // For example, a stored step 0 gives DEFAULT_FONT_SIZE - 2 and step 4 gives
        // DEFAULT_FONT_SIZE + 2. These are the same sizes the slider cases below apply.
        fontSizeValue = AppConfig.DEFAULT_FONT_SIZE + fontSizeType - 2;

        smallTextView.setTextSize(fontSizeValue);
        largeTextView.setTextSize(fontSizeValue);

        ImageView iv = findViewById(R.id.ava1);
        ImageView iv2 = findViewById(R.id.ava2);

        // AVATAR_SHAPE 0 makes the avatar a circle; any other value keeps it square with a corner
        // radius of 35. Views that are not a RoundedImageView keep the shape set by the layout.
        if (iv instanceof RoundedImageView) {
            if (AppConfig.AVATAR_SHAPE == 0) {
                ((RoundedImageView) iv).setOval(true);
            } else {
                ((RoundedImageView) iv).setOval(false);
                ((RoundedImageView) iv).setCornerRadius(35f);
            }

        }
        if (iv2 instanceof RoundedImageView) {
            if (AppConfig.AVATAR_SHAPE == 0) {
                ((RoundedImageView) iv2).setOval(true);
            } else {
                ((RoundedImageView) iv2).setOval(false);
                ((RoundedImageView) iv2).setCornerRadius(35f);
            }

        }

        // Places the slider at the stored step, so the preview and the control start out in
        // agreement.
        fontSizeControl.setCurrentProgress(PreferenceUtil.getInt(mContext, "font_size_type", 2));
        fontSizeControl.setOnPointResultListener(new ControlFontSize.PointResultListener() {
            @Override
            public void onPointResult(int integer) {
                // Point 2 is the default size; each step changes it by one
                switch (integer) {
                    // A point outside 0 to 4 matches no case, so neither the preview nor the
                    // chosen step changes.
                    case 0:
                        fontSizeType = 0;
                        applyTextSize(AppConfig.DEFAULT_FONT_SIZE - 2);
                        break;
                    case 1:
                        fontSizeType = 1;
                        applyTextSize(AppConfig.DEFAULT_FONT_SIZE - 1);
                        break;
                    case 2:
                        fontSizeType = 2;
                        applyTextSize(AppConfig.DEFAULT_FONT_SIZE);
                        break;
                    case 3:
                        fontSizeType = 3;
                        applyTextSize(AppConfig.DEFAULT_FONT_SIZE + 1);
                        break;
                    case 4:
                        fontSizeType = 4;
                        applyTextSize(AppConfig.DEFAULT_FONT_SIZE + 2);
                        break;
                }
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_size);

        initActionBar();
        initView();
    }

}
