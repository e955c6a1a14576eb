package com.garribex.chat.util;

public class AppConfig {
    /** Chat text size in sp at the middle point of the font size control. */
    public static final int DEFAULT_FONT_SIZE = 15;
    /** 0: round avatars; otherwise rounded squares. */
    public static final int AVATAR_SHAPE = 0;
}
