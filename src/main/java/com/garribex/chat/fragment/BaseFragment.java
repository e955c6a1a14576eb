/*
 * Base for main-screen pages that inflate a layout, put off their first setup until the page is
 * visible, and offer a group-name search. onCreateView inflates the layout and keeps the saved
 * state; onResume and onHiddenChanged then call onLazyInit once, from whichever first sees the
 * page both resumed and not hidden, and report visibility to onUserVisible each time. Subclasses
 * assign searchList before calling setupSearch, which wires an edit box and a cancel button to it.
 */
package com.garribex.chat.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garribex.chat.adapter.FriendSectionAdapter;
import com.garribex.chat.bean.Friend;
import com.garribex.chat.db.dao.MucRoomManager;
import com.garribex.chat.sortlist.SortSection;
import com.garribex.chat.sortlist.SortUtils;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.ui.message.MucChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A page of the main screen: inflates getLayoutId() and runs onLazyInit once, when it is first shown. */
public abstract class BaseFragment extends Fragment {
    protected AccountUtil coreManager = new AccountUtil();
    protected InputMethodManager inputManager;
    protected RecyclerView searchList;
    /**
     * findView needs onCreateView to have run first, or rootView is still null.
     */
    private View rootView;
    /**
     * Kept so the deferred onLazyInit, which may run long after onCreateView, still gets the saved
     * state.
     */
    private Bundle savedState;
    /**
     * Makes onLazyInit run once per fragment instance, whichever of onResume or onHiddenChanged
     * gets there first.
     */
    private boolean lazyInitDone;

    protected abstract int getLayoutId();

    protected void onLazyInit(Bundle savedInstanceState, boolean firstLazyInit) {
    }

    protected void onUserVisible(boolean isUserVisible) {
    }

    protected void showSideBar() {
    }

    protected void refreshList() {
    }

    protected View findView(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inputManager = (InputMethodManager) inflater.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        savedState = savedInstanceState;
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        // A page added hidden is skipped here and gets its setup in onHiddenChanged when first
        // shown.
        if (!lazyInitDone && !isHidden()) {
            lazyInitDone = true;
            onLazyInit(savedState, true);
        }
        super.onResume();
        onUserVisible(!isHidden());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // isResumed stops a page unhidden before it resumes from setting up early; onResume then
        // handles it.
        if (!hidden && !lazyInitDone && isResumed()) {
            lazyInitDone = true;
            onLazyInit(savedState, true);
        }
        onUserVisible(!hidden);
    }

    /** Typing lists the user's groups whose name holds the text in searchList; cancel ends the search. */
    protected void setupSearch(final EditText edit, TextView cancel) {
        // The adapter and the click handler share this list, so a clicked position indexes the
        // list built last.
        final List<SortSection<Friend>> results = new ArrayList<>();
        final FriendSectionAdapter searchAdapter = new FriendSectionAdapter(getActivity(), results);
        searchAdapter.setOnItemClickListener((position, holder) -> {
            Friend friend = results.get(position).getData();
            Intent intent = new Intent(getActivity(), MucChatActivity.class);
            intent.putExtra("userId", friend.getUserId());
            intent.putExtra("nickName", friend.getNickName());
            intent.putExtra("isGroupChat", true);
            startActivity(intent);
        });
        searchList.setLayoutManager(new LinearLayoutManager(getActivity()));
        searchList.setAdapter(searchAdapter);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String key = s.toString().trim();
                List<Friend> matches = new ArrayList<>();
                if (key.length() > 0) {
                    // Each text change re-reads all of the signed-in user's rooms and keeps those
                    // whose shown name contains the trimmed text, case-sensitively: "ab" matches
                    // "Tab Club" but not "AB".
                    for (Friend friend : MucRoomManager.getInstance().getAllRooms(coreManager.getSelf().getUserId())) {
                        if (friend.getShowName().contains(key)) {
                            matches.add(friend);
                        }
                    }
                }
                results.clear();
                // The letters-present map is thrown away here; only the sorted sections are used.
                results.addAll(SortUtils.buildSections(matches, new HashMap<>(), Friend::getShowName));
                searchAdapter.notifyDataSetChanged();
                searchList.setVisibility(key.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        cancel.setOnClickListener(v -> {
            // Clearing the text fires afterTextChanged, which empties and hides the list; then the
            // keyboard closes and showSideBar lets a subclass restore its own view.
            edit.setText("");
            inputManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            showSideBar();
        });
    }
}
