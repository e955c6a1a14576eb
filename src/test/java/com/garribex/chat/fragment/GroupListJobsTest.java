package com.garribex.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.garribex.chat.R;
import com.garribex.chat.bean.EventBusMsg;
import com.garribex.chat.broadcast.MucGroupBroadcasts;
import com.garribex.chat.db.dao.RoomMemberDao;
import com.garribex.chat.sortlist.SideBar;
import com.garribex.chat.ui.MainActivity;
import com.garribex.chat.ui.account.DataDownloadActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;

import de.greenrobot.event.EventBus;

/** Jobs 1, 2 and 4: the group list in MainActivity, its refresh, search and update signals. */
public class GroupListJobsTest extends GroupTestBase {
    private MainActivity main;

    private RecyclerView list() {
        return main.findViewById(R.id.recycler_group);
    }

    static View row(RecyclerView rv, int i) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.getChildAt(i);
    }

    static String name(RecyclerView rv, int i) {
        return ((TextView) row(rv, i).findViewById(R.id.nick_name_tv)).getText().toString();
    }

    @Test
    public void afterSignInTheUsersGroupsShowInLetterSectionsAndPullToRefreshReloads() throws Exception {
        open(DataDownloadActivity.class, null);
        Intent next = awaitStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = open(MainActivity.class, next);
        await(() -> list().getAdapter().getItemCount() == 3);

        assertEquals("Android开发", name(list(), 0));
        assertEquals("A", ((TextView) row(list(), 0).findViewById(R.id.catalog)).getText().toString());
        assertEquals("Beta测试", name(list(), 1));
        assertEquals("产品讨论", name(list(), 2));
        assertEquals("#", ((TextView) row(list(), 2).findViewById(R.id.catalog)).getText().toString());
        SideBar sideBar = main.findViewById(R.id.sidebar);
        assertTrue(sideBar.isExist("A") && sideBar.isExist("B") && sideBar.isExist("#"));
        assertFalse(sideBar.isExist("C"));
        assertEquals(2, RoomMemberDao.getInstance().getRoomMembers("r1").size());

        server.data.getJSONArray("rooms").getJSONObject(3).getJSONArray("members")
                .add(JSON.parseObject("{\"userId\":\"10002\",\"userName\":\"小明\"}"));
        SmartRefreshLayout refresh = main.findViewById(R.id.refresh_group_list);
        refresh.autoRefresh();
        await(() -> list().getAdapter().getItemCount() == 4);
        assertEquals("Apple", name(list(), 1));
        assertEquals(2, RoomMemberDao.getInstance().getRoomMembers("r4").size());

        server.stop();
        await(refresh::autoRefresh); // once the last refresh has settled; it leaves None at once
        await(() -> refresh.getState() == RefreshState.None); // a failed refresh ends too
    }

    @Test
    public void searchListsMatchingGroupsAndCancelReturnsToTheList() throws Exception {
        storeFriend("a1b2c3", "Android开发", "r1", 0);
        storeFriend("d4e5f6", "Beta测试", "r2", 0);
        main = open(MainActivity.class, null);
        EditText search = main.findViewById(R.id.search_edit);
        RecyclerView results = main.findViewById(R.id.rv_search_list);

        search.setText("测试");
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Beta测试", name(results, 0));

        main.findViewById(R.id.tv_cancel).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sidebar).getVisibility());
        await(() -> list().getAdapter().getItemCount() == 2);
    }

    @Test
    public void groupUpdateBroadcastAndEvent1017RefreshTheList() throws Exception {
        main = open(MainActivity.class, null);
        await(() -> true);
        Thread.sleep(200);
        await(() -> list().getAdapter().getItemCount() == 0);

        storeFriend("a1b2c3", "Android开发", "r1", 0);
        MucGroupBroadcasts.sendMucGroupUpdate(app);
        await(() -> list().getAdapter().getItemCount() == 1);

        storeFriend("d4e5f6", "Beta测试", "r2", 0);
        EventBusMsg msg = new EventBusMsg();
        msg.setMessageType(1017);
        EventBus.getDefault().post(msg);
        await(() -> list().getAdapter().getItemCount() == 2);
    }
}
