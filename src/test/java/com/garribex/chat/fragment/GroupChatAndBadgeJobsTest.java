package com.garribex.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.garribex.chat.R;
import com.garribex.chat.broadcast.MsgBroadcastSender;
import com.garribex.chat.ui.MainActivity;
import com.garribex.chat.ui.message.MucChatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 3 and 5: opening a group's chat with its history, and the unread badges of MainActivity. */
public class GroupChatAndBadgeJobsTest extends GroupTestBase {

    private Intent tapFirstGroup() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        RecyclerView list = main.findViewById(R.id.recycler_group);
        await(() -> list.getAdapter().getItemCount() == 1);
        GroupListJobsTest.row(list, 0).performClick();
        return nextStarted();
    }

    @Test
    public void tappingAGroupOpensItsChatWithHistoryAndResetsUnread() throws Exception {
        storeFriend("a1b2c3", "Android开发", "r1", 2);
        Intent intent = tapFirstGroup();
        assertEquals(MucChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("a1b2c3", intent.getStringExtra("userId"));
        assertTrue(intent.getBooleanExtra("isGroupChat", false));
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) sent.add(broadcast.getAction());
        assertTrue(sent.contains(MsgBroadcastSender.MSG_NUM_RESET_ACTION));
        assertTrue(sent.contains(MsgBroadcastSender.MSG_UI_UPDATE_ACTION));

        MucChatActivity chat = open(MucChatActivity.class, intent);
        assertEquals("Android开发", ((TextView) chat.findViewById(R.id.tv_title_center)).getText().toString());
        ListView history = chat.findViewById(R.id.chat_content_view);
        await(() -> history.getAdapter().getCount() == 2);
        assertEquals("大家好", history.getAdapter().getItem(0));
        assertEquals("明天开会", history.getAdapter().getItem(1));
    }

    @Test
    public void malformedHistoryShowsTheErrorAndNoList() throws Exception {
        server.data.getJSONArray("rooms").getJSONObject(0).put("messages", JSON.parseArray("[{\"body\":\"好\"},{\"body\":5}]"));
        storeFriend("a1b2c3", "Android开发", "r1", 0);
        MucChatActivity chat = open(MucChatActivity.class, tapFirstGroup());
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("数据解析或读取异常", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) chat.findViewById(R.id.chat_content_view)).getAdapter().getCount());
    }

    @Test
    public void unreadBroadcastsChangeTheBadges() throws Exception {
        storeFriend("10001", "新朋友", null, 4);
        MainActivity main = open(MainActivity.class, null);
        TextView msgNum = main.findViewById(R.id.main_tab_one_tv);
        TextView newFriendNum = main.findViewById(R.id.main_tab_two_tv);

        MsgBroadcastSender.sendMsgNumUpdate(app, true, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", msgNum.getText().toString());
        assertEquals(View.VISIBLE, msgNum.getVisibility());
        MsgBroadcastSender.sendMsgNumUpdate(app, false, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", msgNum.getText().toString());

        MsgBroadcastSender.sendNewFriendMsgNumUpdate(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", newFriendNum.getText().toString());

        MsgBroadcastSender.sendMsgNumReset(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, msgNum.getVisibility());
    }
}
