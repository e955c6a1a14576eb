/*
 * Shows a small draggable overlay window for as long as the service exists. onCreate adds the
 * inflated view to the WindowManager at a fixed offset from the top-left corner and then wires the
 * preview's listeners, and onDestroy removes the view again. A drag works by adding the change in
 * raw screen coordinates between touch events to the layout params and re-applying them. Bound
 * clients reach the service instance through LocalBinder.
 */
package com.garribex.chat.call;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garribex.chat.R;

public class FloatVideoWindowService extends Service {
    // 悬浮球所需的成员变量
    private WindowManager windowManager;
    /**
     * Shared by showFloatWindow, createLayoutParams and the drag listener; moving the window means
     * changing this object and passing it back to updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    private LayoutInflater inflater;
    private View floatView;
    private LinearLayout smallPreview;
    /**
     * Previous raw screen position of the finger; each move adds only the difference from this
     * point.
     */
    private int lastRawX;
    private int lastRawY;
    private int rawX;
    private int rawY;
    private boolean visible;
    /**
     * downX/downY and moveX/moveY are view-relative positions at press and at release, compared to
     * decide whether the touch was a drag.
     */
    private int downX;
    private int downY;
    private int moveX;
    private int moveY;
    private boolean moved;

    /**
     * Must run after showFloatWindow, because the preview is looked up inside floatView, which
     * stays null until it is inflated.
     */
    private void setupListeners() {

        smallPreview = (LinearLayout) floatView.findViewById(R.id.small_size_preview);
        smallPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        smallPreview.setOnTouchListener(new DragTouchListener());
    }

    /**
     * The params are built and positioned before addView, since the window first appears wherever
     * the params place it.
     */
    private void showFloatWindow() {
        // 获取WindowManager服务
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // 设置LayoutParams(全局变量）相关参数
        layoutParams = createLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;   // 调整悬浮窗口至左上角
        // 以屏幕左上角为原点，设置x、y初始值
        layoutParams.x = 70;
        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, so the
        // window starts 70 px right of it and 210 px below it.
        layoutParams.y = 210;

        inflater = LayoutInflater.from(getApplicationContext());
        floatView = inflater.inflate(R.layout.alert_float_voice_layout, null);
        windowManager.addView(floatView, layoutParams);
    }

    public WindowManager.LayoutParams createLayoutParams() {
        // Assigns the field as well as returning it, so callers get the same object either way.
        layoutParams = new WindowManager.LayoutParams();
        // From API 26 an app's own overlay window must be TYPE_APPLICATION_OVERLAY.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;
        // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL let key input and touches outside the window
        // reach whatever lies beneath, while FLAG_WATCH_OUTSIDE_TOUCH still reports outside
        // touches to the window.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // WRAP_CONTENT sizes the window to the inflated layout, so only that area takes touches.
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return layoutParams;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder, and every one of them leads to this same service
        // instance.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public FloatVideoWindowService getService() {
            return FloatVideoWindowService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showFloatWindow();
        setupListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skips removal when showFloatWindow never got as far as creating the manager and the
        // view.
        if (windowManager != null && floatView != null) {
            windowManager.removeView(floatView);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private class DragTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    // 获取相对手机屏幕左上角X坐标
                    lastRawX = (int) event.getRawX();
                    // 获取相对手机屏幕左上角Y坐标
                    lastRawY = (int) event.getRawY();
                    // 获取相对View左上角坐标
                    downX = (int) event.getX();
                    downY = (int) event.getY();

                    break;
                case MotionEvent.ACTION_UP:
                    moveX = (int) event.getX();
                    moveY = (int) event.getY();
                    // A shift of even one pixel between press and release marks the gesture as
                    // moved: down at (10,10) and up at (10,11) gives moved=true.
                    if (Math.abs(downX - moveX) >= 1 || Math.abs(downY - moveY) >= 1) {
                        moved = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 获取移动时相对于手机屏幕左上角的X坐标
                    rawX = (int) event.getRawX();
                    // 获取移动时相对于手机屏幕左上角的Y坐标
                    rawY = (int) event.getRawY();
                    // Example: the finger goes from raw (300,500) to (320,490), so the window
                    // moves 20 px right and 10 px up.
                    layoutParams.x += rawX - lastRawX;
                    layoutParams.y += rawY - lastRawY;
                    windowManager.updateViewLayout(floatView, layoutParams);
                    // Resetting the baseline makes the next move add only its own step, not the
                    // whole drift since the press.
                    lastRawX = rawX;
                    lastRawY = rawY;
                    break;
                default:
                    break;
            }
            // On press and during moves this returns false, so the view's own touch handling runs;
            // on a release that moved it returns true, which skips onTouchEvent, so a drag never
            // fires the click listener.
            return  moved;
        }
    }
}
