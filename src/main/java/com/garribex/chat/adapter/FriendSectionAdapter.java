/*
 * RecyclerView adapter with one row per letter-tagged friend. Rows that share a first letter are
 * expected to be adjacent. A row shows its letter header only when it is the earliest row with
 * that letter, found by the same linear scan that getPositionForSection offers to an index bar.
 * Clicks go to an optional listener with the holder's current position.
 */
package com.garribex.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garribex.chat.R;
import com.garribex.chat.bean.Friend;
import com.garribex.chat.sortlist.SortSection;

import java.util.List;

/** Friends (groups) in letter sections: each row shows its letter when it starts a section. */
public class FriendSectionAdapter extends RecyclerView.Adapter<FriendSectionAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(int position, RecyclerView.ViewHolder holder);
    }

    private final Context context;
    private final List<SortSection<Friend>> sections;
    private OnItemClickListener onItemClickListener;

    public FriendSectionAdapter(Context context, List<SortSection<Friend>> sections) {
        this.context = context;
        this.sections = sections;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /** The position of the first row of the letter's section, or -1. */
    public int getPositionForSection(char section) {
        // Compares only the first char of each first letter, so every first letter must be
        // non-empty. For letters A, A, B, a lookup of 'B' returns 2.
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).getFirstLetter().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_friend_section, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        SortSection<Friend> section = sections.get(position);
        // For sections A, A, B, rows 0 and 2 show their header and row 1 hides it, because the
        // scan for 'A' returns 0.
        boolean first = getPositionForSection(section.getFirstLetter().charAt(0)) == position;
        holder.catalog.setVisibility(first ? View.VISIBLE : View.GONE);
        holder.catalog.setText(section.getFirstLetter());
        holder.name.setText(section.getData().getShowName());
        int unread = section.getData().getUnReadNum();
        // The count text is set even when hidden, so a recycled row never keeps another friend's
        // number.
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(String.valueOf(unread));
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // The position is read at click time, so it stays right after inserts or removals.
                // It can be RecyclerView.NO_POSITION while the row is being removed.
                onItemClickListener.onItemClick(holder.getAdapterPosition(), holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView catalog, name, unread;

        Holder(View itemView) {
            super(itemView);
            catalog = itemView.findViewById(R.id.catalog);
            name = itemView.findViewById(R.id.nick_name_tv);
            unread = itemView.findViewById(R.id.num_tv);
        }
    }
}
