/*
 * Draws a grey line with five evenly spaced dots and a white thumb on the selected dot. Every
 * touch event snaps the thumb to the nearest dot and redraws it, but the listener hears the index
 * only when the finger lifts. Indexes run from 0 to 4, and setCurrentProgress clamps anything
 * outside that range.
 */
package com.garribex.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A bar with five points; touching it moves the thumb to the nearest point and reports it. */
public class ControlFontSize extends View {
    private static final int POINTS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentProgress;
    private PointResultListener listener;

    public ControlFontSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentProgress(int progress) {
        // Clamps to 0..4, so 7 becomes 4 and -1 becomes 0, and onDraw never reads a point off the
        // bar.
        currentProgress = Math.max(0, Math.min(POINTS - 1, progress));
        invalidate();
    }

    public void setOnPointResultListener(PointResultListener listener) {
        this.listener = listener;
    }

    private float pointX(int index) {
        // Half the height is kept as a margin on each side so the thumb, whose radius is 0.8 of
        // half the height, stays inside the view. Example: width 400 and height 40 give a margin
        // of 20 and points at 20, 110, 200, 290 and 380.
        float margin = getHeight() / 2f;
        return margin + (getWidth() - 2 * margin) * index / (POINTS - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(3);
        canvas.drawLine(pointX(0), y, pointX(POINTS - 1), y, paint);
        for (int i = 0; i < POINTS; i++) {
            canvas.drawCircle(pointX(i), y, 8, paint);
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(pointX(currentProgress), y, y * 0.8f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int nearest = 0;
        for (int i = 1; i < POINTS; i++) {
            // Strict less-than keeps the lower index on a tie, so a touch exactly between two dots
            // picks the left one.
            if (Math.abs(event.getX() - pointX(i)) < Math.abs(event.getX() - pointX(nearest))) {
                nearest = i;
            }
        }
        setCurrentProgress(nearest);
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onPointResult(nearest);
        }
        // Returning true keeps the rest of the gesture coming to this view, so moves keep updating
        // the thumb until the lift.
        return true;
    }

    public interface PointResultListener {
        void onPointResult(int point);
    }
}
