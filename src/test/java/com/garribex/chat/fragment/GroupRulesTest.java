package com.garribex.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import com.alibaba.fastjson.JSON;
import com.garribex.chat.ApiConstants;
import com.garribex.chat.R;
import com.garribex.chat.adapter.FriendSectionAdapter;
import com.garribex.chat.bean.Friend;
import com.garribex.chat.bean.User;
import com.garribex.chat.bean.message.ChatMessage;
import com.garribex.chat.bean.message.MucRoom;
import com.garribex.chat.db.dao.ChatMessageDao;
import com.garribex.chat.db.dao.MucRoomCallback;
import com.garribex.chat.db.dao.MucRoomManager;
import com.garribex.chat.db.dao.RoomMemberDao;
import com.garribex.chat.db.dao.UserManager;
import com.garribex.chat.sortlist.SideBar;
import com.garribex.chat.sortlist.SortSection;
import com.garribex.chat.sortlist.SortUtils;
import com.garribex.chat.ui.MainActivity;
import com.garribex.chat.ui.account.DataDownloadActivity;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the group jobs rest on: sections and letters, the side bar, the store, empty and failed refreshes. */
public class GroupRulesTest extends GroupTestBase {

    private static Friend friend(String name) {
        Friend friend = new Friend();
        friend.setUserId(name);
        friend.setNickName(name);
        return friend;
    }

    @Test
    public void sectionsSortByLetterWithHashLastAndMarkTheLettersPresent() {
        List<Friend> friends = new ArrayList<>();
        for (String name : new String[]{"beta", "中文群", "Alpha", "3D", "alpha2"}) friends.add(friend(name));
        Map<String, Boolean> exist = new HashMap<>();
        List<SortSection<Friend>> sections = SortUtils.buildSections(friends, exist, Friend::getShowName);

        List<String> order = new ArrayList<>();
        for (SortSection<Friend> s : sections) order.add(s.getFirstLetter() + s.getData().getShowName());
        assertEquals("[AAlpha, Aalpha2, Bbeta, #3D, #中文群]", order.toString());
        assertEquals(3, exist.size());
        FriendSectionAdapter adapter = new FriendSectionAdapter(app, sections);
        assertEquals(2, adapter.getPositionForSection('B'));
        assertEquals(3, adapter.getPositionForSection('#'));
        assertEquals(-1, adapter.getPositionForSection('C'));
    }

    @Test
    public void sideBarTouchReportsTheLetterAndShowsItUntilRelease() {
        SideBar sideBar = new SideBar(app, null);
        TextView dialog = new TextView(app);
        List<String> touched = new ArrayList<>();
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(touched::add);
        sideBar.layout(0, 0, 20, 270);
        long t = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 15, 0));
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 265, 0));
        assertEquals("[B, #]", touched.toString());
        assertEquals("#", dialog.getText().toString());
        assertEquals(View.VISIBLE, dialog.getVisibility());
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 265, 0));
        assertEquals(View.GONE, dialog.getVisibility());
    }

    @Test
    public void saveRoomsStoresEachRoomAsAFriendWithItsMembers() throws Exception {
        List<MucRoom> rooms = JSON.parseArray("[{\"id\":\"r1\",\"jid\":\"j1\",\"name\":\"一群\",\"members\":"
                + "[{\"userId\":\"10002\",\"userName\":\"小明\"},{\"userId\":\"10003\",\"userName\":\"小红\"}]},"
                + "{\"id\":\"r2\",\"jid\":\"j2\",\"name\":\"二群\"}]", MucRoom.class);
        List<String> calls = new ArrayList<>();
        MucRoomCallback callback = new MucRoomCallback() {
            public void onSyncComplete() { calls.add("complete"); }
            public void onProgress(int current, int total) { calls.add(current + "/" + total); }
            public void update() { calls.add("update"); }
        };
        MucRoomManager.getInstance().saveRooms(new Handler(Looper.getMainLooper()), "10002", rooms, callback);
        await(() -> calls.contains("complete"));
        assertEquals("[1/2, 2/2, update, complete]", calls.toString());
        Friend stored = MucRoomManager.getInstance().getFriend("10002", "j1");
        assertEquals("一群", stored.getNickName());
        assertEquals("r1", stored.getRoomId());
        assertEquals("小红", RoomMemberDao.getInstance().getRoomMembers("r1").get(1).getUserName());
        assertNull(MucRoomManager.getInstance().getFriend("10003", "j1"));

        rooms.get(0).setName("一群改");
        rooms.get(0).setMembers(rooms.get(0).getMembers().subList(0, 1));
        calls.clear();
        MucRoomManager.getInstance().saveRooms(new Handler(Looper.getMainLooper()), "10002", rooms, callback);
        await(() -> calls.contains("complete"));
        assertEquals(2, MucRoomManager.getInstance().getAllRooms("10002").size());
        assertEquals("一群改", MucRoomManager.getInstance().getFriend("10002", "j1").getNickName());
        assertEquals(1, RoomMemberDao.getInstance().getRoomMembers("r1").size());
    }

    @Test
    public void storeRefusesADuplicateMessageAndKeepsTheSignedInUser() {
        ChatMessage message = new ChatMessage();
        message.setPacketId("p1");
        assertTrue(ChatMessageDao.getInstance().insertMessage("10002", "j1", message));
        assertFalse(ChatMessageDao.getInstance().insertMessage("10002", "j1", message));
        User user = AccountUtil.getUser(app);
        user.setPassword("pw");
        new AccountUtil().setUser(user);
        user = new User(); // the server's user answer carries no password
        user.setUserId("10002");
        user.setScore(12);
        assertTrue(UserManager.getInstance().updateUser(user));
        assertEquals(12, AccountUtil.getUser(app).getScore(), 0);
        assertEquals("pw", AccountUtil.getUser(app).getPassword()); // the next start's XMPP login needs it
    }

    @Test
    public void failedRoomDownloadIsSaidAndTheMainScreenStillOpens() throws Exception {
        PreferenceUtil.putString(app, ApiConstants.SERVER_URL_KEY, "http://127.0.0.1:1/");
        open(DataDownloadActivity.class, null);
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals(app.getString(R.string.net_exception), ShadowToast.getTextOfLatestToast());
    }
}
