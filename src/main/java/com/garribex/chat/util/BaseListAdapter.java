/*
 * Base for list adapters over a list the caller supplies; it answers count, item and id, leaving
 * row views to subclasses.
 */
package com.garribex.chat.util;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/** A ListView adapter over a list; subclasses write getView. */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
