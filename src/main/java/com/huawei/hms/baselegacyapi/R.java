package com.huawei.hms.baselegacyapi;

/**
 * Class to hold resource IDs.
 */
public final class R {
    private R() {
    }

    /**
     * Color resource IDs.
     */
    public static final class color {
        public static final int emui_color_gray_1 = 0x7f0600f0;

        public static final int emui_color_gray_10 = 0x7f0600f1;

        public static final int emui_color_gray_7 = 0x7f0600f2;

        private color() {
        }
    }

    /**
     * ID resource IDs.
     */
    public static final class id {
        public static final int enable_service_text = 0x7f0902e7;

        private id() {
        }
    }

    /**
     * Layout file IDs.
     */
    public static final class layout {
        public static final int activity_endisable_service = 0x7f0c006b;

        private layout() {
        }
    }

    /**
     * String resource IDs.
     */
    public static final class string {
        public static final int hms_apk_not_installed_hints = 0x7f11030d;

        public static final int hms_bindfaildlg_message = 0x7f11030e;

        public static final int hms_bindfaildlg_title = 0x7f11030f;

        public static final int hms_confirm = 0x7f110310;

        public static final int hms_is_spoof = 0x7f110311;

        public static final int hms_spoof_hints = 0x7f110313;

        private string() {
        }
    }

    /**
     * Style resource IDs.
     */
    public static final class style {
        public static final int Base_Translucent = 0x7f1200e1;

        private style() {
        }
    }
}
