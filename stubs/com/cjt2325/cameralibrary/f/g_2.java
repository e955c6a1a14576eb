// Stand-in for the camera library's log helper (com.cjt2325.cameralibrary, not served by Maven
// Central): the one call the call screen makes, a log line.
package com.cjt2325.cameralibrary.f;

import android.util.Log;

public class g_2 {
    public static void e(String msg) {
        Log.e("CJT", msg);
    }
}
