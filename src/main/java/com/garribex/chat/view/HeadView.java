/*
 * A RoundedImageView switched to oval mode in its constructor, so a square image shows as a
 * circle.
 */
package com.garribex.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;

/** An account's round avatar. */
public class HeadView extends RoundedImageView {
    public HeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOval(true);
    }
}
