/*
 * A vertical LinearLayout built in code with three stacked text lines of 16, 14 and 11 sp, which
 * setInfo fills. The selected state drives the background: setSelected switches between two fixed
 * colors. The constructor calls it with false, so a new view starts with the unselected color.
 */
package com.garribex.chat.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One VIP good: duration, price and description; a selected good is tinted. */
public class VipGoodView extends LinearLayout {
    private final TextView durationView;
    private final TextView priceView;
    private final TextView descriptionView;

    public VipGoodView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The padding values are raw pixels, so the side inset does not change with screen
        // density.
        setPadding(24, 0, 24, 0);
        durationView = addText(16);
        priceView = addText(14);
        descriptionView = addText(11);
        setSelected(false);
    }

    private TextView addText(int size) {
        TextView text = new TextView(getContext());
        // The one-argument setTextSize takes sp units.
        text.setTextSize(size);
        addView(text);
        return text;
    }

    public void setInfo(String duration, String price, String description) {
        durationView.setText(duration);
        priceView.setText(price);
        descriptionView.setText(description);
    }

    @Override
    public void setSelected(boolean selected) {
        // The super call keeps the state that isSelected reports, and it also passes the state on
        // to the child text views.
        super.setSelected(selected);
        setBackgroundColor(selected ? Color.parseColor("#FFE0B2") : Color.parseColor("#F5F5F5"));
    }
}
