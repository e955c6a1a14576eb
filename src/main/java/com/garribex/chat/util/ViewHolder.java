package com.garribex.chat.util;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {
    /** The child view with this id, looked up once per row view and kept in its tag. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> views = (SparseArray<View>) view.getTag();
        if (views == null) {
            views = new SparseArray<>();
            view.setTag(views);
        }
        View child = views.get(id);
        if (child == null) {
            child = view.findViewById(id);
            views.put(id, child);
        }
        return (T) child;
    }
}
