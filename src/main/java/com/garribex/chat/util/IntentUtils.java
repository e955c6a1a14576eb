package com.garribex.chat.util;

import android.content.Intent;
import android.os.Bundle;

public final class IntentUtils {
    private IntentUtils() {
    }

    /** Unparcels the extras of an intent from another app once; extras that cannot be read are dropped. */
    public static void check(Intent intent) {
        try {
            intent.hasExtra("");
        } catch (RuntimeException e) {
            intent.replaceExtras((Bundle) null);
        }
    }
}
