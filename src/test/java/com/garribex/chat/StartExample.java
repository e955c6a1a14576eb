package com.garribex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garribex.chat.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import server.ChatServer;

/**
 * Starts the chat backend stand-in and launches the app as Android would: the launcher activity of
 * the manifest, then each screen it opens, printing what each screen shows (see README.md).
 * System properties: chat.port (default: any free port), chat.data (default stubs/server/data.json).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ChatServer server = new ChatServer(new File(System.getProperty("chat.data", "stubs/server/data.json")));
        // Port 0 lets the server pick a free port, and start returns the port it actually bound.
        int port = server.start(Integer.getInteger("chat.port", 0));
        System.out.println("chat server on http://127.0.0.1:" + port + "/");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The app reads its server address from this preference, so it must be set before the
        // first screen is built.
        PreferenceUtil.putString(app, ApiConstants.SERVER_URL_KEY, "http://127.0.0.1:" + port + "/");

        // Resolves the launcher activity the way a home screen would, from the package's
        // MAIN/LAUNCHER entry.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, launcher.activityInfo.name);
        // Follows at most five screens, and stops early when a screen starts nothing.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            intent = null;
            // Polls up to 100 times. Each round runs pending main-thread work and then checks for
            // a started screen. It sleeps 50 ms between rounds only while the screen is still
            // open, which gives about five seconds per screen.
            for (int i = 0; i < 100 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedActivity();
                if (intent == null && !activity.isFinishing()) Thread.sleep(50);
            }
            // "(closed)" marks a screen that finished itself, for example a splash that handed
            // over.
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
            print(activity.getWindow().getDecorView());
        }
        server.stop();
    }

    /**
     * Walks the tree depth-first and prunes any invisible view together with all of its children.
     * A text view is printed only when it has text or a hint: an empty one shows its hint in
     * brackets, and an edit field's text is quoted.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean empty = text.getText().length() == 0;
            if (!empty || text.getHint() != null) {
                System.out.println(view.getClass().getSimpleName() + ": "
                        + (empty ? "[" + text.getHint() + "]" : text instanceof EditText ? "\"" + text.getText() + "\"" : text.getText()));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
