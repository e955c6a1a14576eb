package com.garribex.chat.helper;

import android.widget.ImageView;

import com.garribex.chat.R;

/** Shows users' avatars. */
public class AvatarHelper {
    private static AvatarHelper instance;

    public static synchronized AvatarHelper getInstance() {
        if (instance == null) {
            instance = new AvatarHelper();
        }
        return instance;
    }

    public void displayAvatar(String userId, ImageView imageView) {
        imageView.setImageResource(R.color.colorPrimary);
    }
}
