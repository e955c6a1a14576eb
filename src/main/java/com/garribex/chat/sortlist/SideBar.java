/*
 * A vertical index bar that draws A to Z and # in equal slots and reports the letter under the
 * finger. setExistMap marks which letters have entries, drawn bold dark gray, with the rest light
 * gray. A touch maps its Y position to a slot, tells the listener and shows the letter in an
 * optional TextView, which is hidden again when the touch ends.
 */
package com.garribex.chat.sortlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** The letter bar beside a sectioned list: A to Z and #, the letters present drawn bold and dark. */
public class SideBar extends View {
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface SideBarListener {
        void onTouchingLetterChanged(String s);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Letters missing from the map count as absent, and so does a stored false.
     */
    private Map<String, Boolean> existMap = new HashMap<>();
    private SideBarListener listener;
    private TextView textView;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setExistMap(Map<String, Boolean> existMap) {
        this.existMap = existMap;
        invalidate();
    }

    public boolean isExist(String letter) {
        return Boolean.TRUE.equals(existMap.get(letter));
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(SideBarListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 540px-tall bar gives 20px per letter; each letter's baseline sits a quarter slot above
        // the bottom of its slot.
        float each = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            boolean exist = isExist(LETTERS[i]);
            paint.setColor(exist ? Color.DKGRAY : Color.LTGRAY);
            paint.setTypeface(exist ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(LETTERS[i], getWidth() / 2f, each * (i + 1) - each / 4, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On release the listener hears nothing; only the letter overlay is hidden.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            return true;
        }
        // With y = 310 on a 540px bar this gives 310 / 540 * 27 = 15.5, so index 15 and letter
        // "P"; the clamp keeps drags above or below the bar at "A" or "#".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        String letter = LETTERS[Math.max(0, Math.min(LETTERS.length - 1, index))];
        if (listener != null) {
            listener.onTouchingLetterChanged(letter);
        }
        if (textView != null) {
            textView.setText(letter);
            textView.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
