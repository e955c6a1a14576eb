/*
 * Runs services without any server. The first test follows a chain by reading the next started
 * service intent at each step and building that service itself: the broadcast, then
 * RestartService, then ForegroundService and its notification. The second creates the floating
 * call window service and checks that its one window sits at the start position. It then drags the
 * window with synthetic touches and checks that destroying the service removes it.
 */
package com.garribex.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;

import com.garribex.chat.call.FloatVideoWindowService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** The restart chain to the foreground notification, and the floating call window. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void receiverRestartsForegroundServiceWithNotification() {
        // An unrelated action comes first, to show that the receiver starts nothing for it.
        app.sendBroadcast(new Intent("other.action").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // setPackage makes the broadcast explicit, so the app's own receiver gets it.
        app.sendBroadcast(new Intent("cc.goodchat.im.action.broadcasttest.startActivity").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(RestartService.class.getName(), restart.getComponent().getClassName());

        // Flags 0 and start id 1; RestartService must start ForegroundService and then stop
        // itself.
        RestartService restartService = Robolectric.buildService(RestartService.class, restart).create().startCommand(0, 1).get();
        assertTrue(shadowOf(restartService).isStoppedBySelf());
        Intent foreground = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), foreground.getComponent().getClassName());

        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class, foreground).create();
        ShadowService service = shadowOf(controller.startCommand(0, 1).get());
        Notification notification = service.getLastForegroundNotification();
        assertEquals("notify", notification.getChannelId());
        assertEquals("正在运行", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification is posted under the id R.id.notify, and its channel must exist in the
        // NotificationManager.
        assertEquals(R.id.notify, service.getLastForegroundNotificationId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("notify"));
        // A second start command must post again under the same id, so repeated starts replace the
        // notification instead of adding another.
        controller.startCommand(0, 2);
        assertEquals("the same notification again", R.id.notify, service.getLastForegroundNotificationId());
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time 0, the current event time and meta state 0; recycling afterwards returns the
        // event to the shared pool.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void floatWindowIsAddedAndDragged() {
        ServiceController<FloatVideoWindowService> controller = Robolectric.buildService(FloatVideoWindowService.class).create();
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        assertEquals(1, views.size());
        View preview = views.get(0).findViewById(R.id.small_size_preview);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        // The window starts at (70, 210).
        assertEquals(70, params.x);
        assertEquals(210, params.y);
        // Finger down at (10, 10) and up at (45, 40) is a net move of (35, 30), so the window
        // should end at 70+35=105 and 210+30=240; the middle point (40, 50) leaves no trace in the
        // result.
        touch(preview, MotionEvent.ACTION_DOWN, 10, 10);
        touch(preview, MotionEvent.ACTION_MOVE, 40, 50);
        touch(preview, MotionEvent.ACTION_MOVE, 45, 40);
        touch(preview, MotionEvent.ACTION_UP, 45, 40);
        params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(105, params.x);
        assertEquals(240, params.y);
        controller.destroy();
        // Destroying the service must remove its view from the window manager.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().isEmpty());
    }
}
