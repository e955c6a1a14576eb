/*
 * Builds avatar URLs on the configured API host and loads thumbnails into image views with Glide.
 */
package com.garribex.chat.helper;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garribex.chat.MyApplication;
import com.garribex.chat.R;
import com.garribex.chat.ui.base.AccountUtil;

/** Users' avatars: their URL on the server and loading them into a view. */
public class AvatarHelper {
    private static final AvatarHelper instance = new AvatarHelper();

    public static AvatarHelper getInstance() {
        return instance;
    }

    public static String getAvatarUrl(String userId, boolean isThumb) {
        // For user 42 with isThumb true this gives apiUrl + "avatar/t/42.jpg"; false uses "o/"
        // instead.
        return AccountUtil.getApiConstants(MyApplication.getContext()).apiUrl
                + "avatar/" + (isThumb ? "t/" : "o/") + userId + ".jpg";
    }

    public void displayAvatar(String userId, ImageView imageView) {
        // Always loads the thumbnail; the default avatar shows while loading and when the load
        // fails.
        Glide.with(MyApplication.getContext())
                .load(getAvatarUrl(userId, true))
                .placeholder(R.drawable.avatar_normal)
                .error(R.drawable.avatar_normal)
                .into(imageView);
    }
}
