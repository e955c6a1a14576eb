/*
 * Defines the fixed list of skins, each a name with a label colour and an icon colour, and stores
 * the chosen skin's name in preferences. getCurrentSkin matches the stored name against the list
 * and falls back to the first entry; setCurrentSkin saves the name.
 */
package com.garribex.chat.util;

import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

/** The app's skins; the chosen one is kept in preferences by name. */
public class SkinUtil {
    private static final String KEY_SKIN = "current_skin";

    /**
     * Order matters, since the first entry is the fallback. Only the last entry uses different
     * label and icon colours.
     */
    public static final List<SkinItem> skins = Arrays.asList(
            new SkinItem("默认蓝", Color.parseColor("#1E88E5"), Color.parseColor("#1E88E5")),
            new SkinItem("清新绿", Color.parseColor("#43A047"), Color.parseColor("#43A047")),
            new SkinItem("活力橙", Color.parseColor("#FB8C00"), Color.parseColor("#FB8C00")),
            new SkinItem("经典黑", Color.parseColor("#212121"), Color.parseColor("#424242")));

    /** The stored skin, or the first one when none (or an unknown one) is stored. */
    public static SkinItem getCurrentSkin(Context context) {
        String name = PreferenceUtil.getString(context, KEY_SKIN);
        for (SkinItem skin : skins) {
            // Comparing from the list side means a null stored name matches nothing and the loop
            // falls through to the default.
            if (skin.getName().equals(name)) {
                return skin;
            }
        }
        return skins.get(0);
    }

    public static void setCurrentSkin(Context context, SkinItem skin) {
        PreferenceUtil.putString(context, KEY_SKIN, skin.getName());
    }

    public static class SkinItem {
        private final String name;
        private final int labelColor;
        private final int iconColor;

        SkinItem(String name, int labelColor, int iconColor) {
            this.name = name;
            this.labelColor = labelColor;
            this.iconColor = iconColor;
        }

        public String getName() { return name; }
        public int getLabelColor() { return labelColor; }
        public int getIconColor() { return iconColor; }
    }
}
