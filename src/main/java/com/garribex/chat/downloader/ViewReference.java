package com.garribex.chat.downloader;

import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ViewReference {
    protected Reference<View> viewRef;
    private boolean noView;

    public ViewReference(View view) {
        if (view == null) {
            noView = true;
            return;
        }
        viewRef = new WeakReference<>(view);
    }

    /**
     * Return a hash of weak reference or this instance <br>
     * This hash will compare two instance of View class
     */
    public int identityHash() {
        if (noView) {
            return super.hashCode();
        }

        View view = viewRef.get();
        return view == null ? super.hashCode() : view.hashCode();
    }

    public View getView() {
        if (noView) {
            return null;
        }
        return viewRef.get();
    }

    public boolean isViewCleared() {
        if (noView) {
            return false;
        }
        return viewRef.get() == null;
    }
}
