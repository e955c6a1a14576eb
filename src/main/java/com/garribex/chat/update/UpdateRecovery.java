/*
 * Keeps one source and target build pair, plus a flag, in a private preferences file. The pair is
 * written before an install, cleared on failure, and consumed once a build at or beyond the target
 * runs.
 */
package com.garribex.chat.update;

import android.content.Context;
import android.content.SharedPreferences;

/** One-shot recovery marker for update installs; normal user preferences are untouched. */
public final class UpdateRecovery {
    public static void markUpgrade(Context context, long source, long target) {
        if (target <= source) throw new IllegalArgumentException("No upgrade");
        // commit writes synchronously and reports failure, and that failure becomes an exception
        // so callers know the marker was not stored.
        if (!preferences(context).edit().putLong("from", source).putLong("to", target)
                .putBoolean("profile", true).commit()) {
            throw new IllegalStateException("无法保存更新恢复标记");
        }
    }

    public static void clearRecovery(Context context) { preferences(context).edit().clear().apply(); }

    public static boolean consumeRecovery(Context context, long currentBuild) {
        SharedPreferences values = preferences(context);
        // Missing keys default to Long.MAX_VALUE, so both comparisons fail. With from 40 and to
        // 42, build 42 matches and clears the marker, while build 41 leaves it in place.
        boolean matches = values.getBoolean("profile", false)
                && currentBuild > values.getLong("from", Long.MAX_VALUE)
                && currentBuild >= values.getLong("to", Long.MAX_VALUE);
        if (matches) values.edit().clear().commit();
        return matches;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("goodchat_update", Context.MODE_PRIVATE);
    }
}
