/*
 * Shows the current user's group chat rooms as an alphabetically sectioned list with a letter
 * sidebar. Pull-to-refresh calls loadMucRooms, which fetches the room list from the server and
 * saves it through MucRoomManager. When saving completes, syncMucMessages joins each room over
 * XMPP if connected and then calls refreshList. refreshList reads the locally stored rooms on a
 * background executor, builds the sections, and swaps them into friendSections on the main thread.
 * The adapter renders that list by reference. refreshList is also triggered by a group-update
 * broadcast, by EventBus messages of type 1017 and by onResume. onLazyInit must set currentUserId
 * before any of these run, because every room query is keyed by it.
 */
package com.garribex.chat.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garribex.chat.MyApplication;
import com.garribex.chat.R;
import com.garribex.chat.adapter.FriendSectionAdapter;
import com.garribex.chat.bean.EventBusMsg;
import com.garribex.chat.bean.Friend;
import com.garribex.chat.bean.message.MucRoom;
import com.garribex.chat.broadcast.MsgBroadcastSender;
import com.garribex.chat.broadcast.MucGroupBroadcasts;
import com.garribex.chat.db.dao.MucRoomCallback;
import com.garribex.chat.db.dao.MucRoomManager;
import com.garribex.chat.sortlist.SideBar;
import com.garribex.chat.sortlist.SortSection;
import com.garribex.chat.sortlist.SortUtils;
import com.garribex.chat.sortlist.SortedSectionList;
import com.garribex.chat.ui.message.MucChatActivity;
import com.garribex.chat.util.ExecutorHelper;
import com.garribex.chat.util.ToastUtil;
import com.garribex.chat.xmpp.helper.XmppClientUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;

import app.net.http.core.HttpClientHolder;
import app.chat.history.ArrayResultCallback;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 群聊
 */
public class GroupFragment extends BaseFragment implements
        FriendSectionAdapter.OnItemClickListener {
    private SmartRefreshLayout refreshLayout;
    private SideBar sideBar;
    private EditText searchEdit;
    private TextView cancelView;
    private TextView dialogTextView;
    private RecyclerView recyclerView;
    private FriendSectionAdapter adapter;
    private String currentUserId;
    private String TAG = "GroupFragment";
    /**
     * The same list instance is given to the adapter. It is cleared and refilled only inside the
     * main-thread runnable in refreshList, so the adapter never sees it change off the main
     * thread.
     */
    private List<SortSection<Friend>> friendSections = new ArrayList<>();
    /**
     * Created with the fragment. It is passed to MucRoomManager.saveRooms, which uses it for the
     * save callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Registered in initViews and unregistered in onDestroy. Only MUC_GROUP_UPDATE_ACTION intents
     * trigger a reload.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MucGroupBroadcasts.MUC_GROUP_UPDATE_ACTION)) {
                refreshList();
            }
        }
    };
    private SortedSectionList<Friend> sectionHelper = new
            SortedSectionList<>();

    /**
     * Does nothing while XMPP is disconnected. Otherwise, on the executor, it joins every stored
     * room, passing each room's timeSend, and then rebuilds the list.
     */
    private void syncMucMessages() {
        if (XmppClientUtil.isConnected()) {
            ExecutorHelper.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    List<Friend> friends = MucRoomManager.getInstance().getAllRooms(currentUserId);
                    for (int i = 0; i < friends.size(); i++) {
                        XmppClientUtil.joinRoom(friends.get(i).getUserId(), friends.get(i).getTimeSend());
                    }
                    refreshList();
                }
            });
        }
    }

    /**
     * Runs only on the first lazy init, so the adapter, the listeners and the broadcast receiver
     * are each set up once.
     */
    private void initViews() {
        recyclerView = (RecyclerView) findView(R.id.recycler_group);
        refreshLayout = (SmartRefreshLayout) findView(R.id.refresh_group_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FriendSectionAdapter(getActivity(),
                friendSections);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        dialogTextView = (TextView) findView(R.id.text_dialog);
        sideBar = (SideBar) findView(R.id.sidebar);
        searchList = (RecyclerView) findView(R.id.rv_search_list);
        searchList.setVisibility(View.GONE);
        searchEdit = (EditText) findView(R.id.search_edit);
        searchEdit.setHint(R.string.search_for_friends);
        cancelView = (TextView) findView(R.id.tv_cancel);
        findView(R.id.include2).setBackgroundColor(getResources().getColor(R.color.white));
        setupSearch(searchEdit, cancelView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                             int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //一旦滑动列表就把输入法收起
                inputManager.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx,
                                   int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Pull-to-refresh always goes to the server. The spinner is closed by the error branches
        // below or by refreshList after a successful sync.
        refreshLayout.setOnRefreshListener(new OnRefreshListener
                () {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadMucRooms();
            }
        });
        sideBar = (SideBar) findView(R.id.sidebar);
        dialogTextView = (TextView) findView(R.id.text_dialog);
        sideBar.setTextView(dialogTextView);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.SideBarListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Maps the touched letter to the adapter position of its section. Touching "M"
                // scrolls to the first room whose show name sorts under M.
                int position = adapter.getPositionForSection
                        (s.charAt(0));
                recyclerView.scrollToPosition(position);
            }
        });
        getActivity().registerReceiver(updateReceiver, MucGroupBroadcasts.createMucGroupFilter());
    }

    /**
     * Asks for page 0 with a page size of 20000, so the full room list arrives in a single
     * request.
     */
    private void loadMucRooms() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("type", "0");
        params.put("pageIndex", "0");
        params.put("pageSize", "20000");
        HttpClientHolder.get()
                .url(coreManager.getConfig().mucRoomListUrl)
                .params(params)
                .build()
                .execute(new ArrayResultCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onRequestError(Call call, Exception ex) {
                        // The spinner is stopped with a failure state so the user can pull again.
                        ToastUtil.showNetError(getActivity());
                        refreshLayout.finishRefresh(false);
                    }

                    @Override
                    public void onRequestSuccess(ArrayResult<MucRoom> result) {
                        // A result code of 1 means success. The rooms are then persisted, and
                        // onSyncComplete starts the XMPP join and list rebuild.
                        if (result.getResultCode() == 1) {
                            MucRoomManager.getInstance().saveRooms(handler, currentUserId, result.getData(), new MucRoomCallback() {
                                @Override
                                public void onSyncComplete() {
                                    syncMucMessages();
                                }

                                @Override
                                public void onProgress(int current, int total) {
                                }

                                @Override
                                public void update() {
                                    // Redraws with whatever data the adapter holds. Any exception
                                    // here is printed and swallowed so a save callback cannot
                                    // crash the fragment.
                                    try {
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            refreshLayout.finishRefresh(false);
                        }
                    }
                });
    }

    @Override
    protected void showSideBar() {
        sideBar.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMucUpdate(EventBusMsg msgs) {
        // Only message type 1017 is handled. The reload is posted to the application handler.
        if (msgs.getMessageType() == 1017) {
            MyApplication.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
        }
    }

    @Override
    public void onItemClick(int position, RecyclerView.ViewHolder
                                    holder) {
        // position indexes friendSections directly, the same list the adapter draws.
        Friend friend = friendSections.get(position).getData();
        Intent intent = new Intent(getActivity(), MucChatActivity.class);
        intent.putExtra("userId", friend.getUserId());
        intent.putExtra("nickName", friend.getNickName());
        intent.putExtra("isGroupChat", true);
        startActivity(intent);
        // The unread-count reset and UI update broadcasts go out only when this room had unread
        // messages.
        if (friend.getUnReadNum() > 0) {
            MsgBroadcastSender.sendMsgNumReset(getActivity());
            MsgBroadcastSender.sendMsgUiUpdate(getActivity());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group;
    }

    @Override
    protected void onLazyInit(Bundle savedInstanceState, boolean firstLazyInit) {
        super.onLazyInit(savedInstanceState, firstLazyInit);
        // Paired with the unregister call in onDestroy. currentUserId is set next and must be in
        // place before any refresh runs.
        EventBus.getDefault().register(this);
        currentUserId = coreManager.getSelf().getUserId();
        if (firstLazyInit) {
            initViews();
        }
    }

    @Override
    protected void onUserVisible(boolean isUserVisible) {
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that initViews registered on the activity.
        getActivity().unregisterReceiver(updateReceiver);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from local storage on every resume so changes made while the fragment was hidden
        // show up.
        refreshList();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshList() {
        // Queries the stored rooms off the main thread. Only the finished sections are handed to
        // the UI thread.
        ExecutorHelper.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<Friend> sourceFriends = MucRoomManager.getInstance().getAllRooms(currentUserId);
                Map<String, Boolean> existMap = new HashMap<>();
                // Groups rooms by the first letter of getShowName. It also fills existMap with the
                // letters that have rooms, which the sidebar uses to mark available letters.
                final List<SortSection<Friend>> sections = SortUtils
                        .buildSections(sourceFriends, existMap, Friend::getShowName);

                // The swap runs on the main thread 300 ms after the query, replacing the list's
                // contents in place so the adapter keeps its reference.
                MyApplication.applicationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sideBar.setExistMap(existMap);
                        friendSections.clear();
                        friendSections.addAll(sections);
                        adapter.notifyDataSetChanged();
                    }
                }, 300);
                // Called from the worker thread right after the swap is posted, so the spinner
                // closes before the new rows appear.
                refreshLayout.finishRefresh();
            }
        });
    }
}
