package com.garribex.chat.helper;

import java.util.regex.Pattern;

/** Tells a username from a phone number, by the rule the register screen's toast states. */
public final class UsernameValidator {
    public static final int TYPE_PHONE = 0;
    public static final int TYPE_USERNAME = 1;

    private static final Pattern USERNAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{3,19}");
    private static final Pattern PHONE = Pattern.compile("[0-9]{6,15}");

    private UsernameValidator() {
    }

    /** TYPE_USERNAME, TYPE_PHONE, or -1 when the account is neither. */
    public static int getAccountType(String account) {
        if (USERNAME.matcher(account).matches()) {
            return TYPE_USERNAME;
        }
        if (PHONE.matcher(account).matches()) {
            return TYPE_PHONE;
        }
        return -1;
    }
}
