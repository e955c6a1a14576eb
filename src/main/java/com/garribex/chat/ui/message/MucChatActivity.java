package com.garribex.chat.ui.message;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garribex.chat.R;
import com.garribex.chat.bean.message.ChatRecord;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;

import java.util.ArrayList;
import java.util.List;

import app.chat.history.ChatHistoryParser;
import app.net.request.HistoryRequest;
import okhttp3.Call;

/** A group's chat: its name and its message history (extras userId = room jid, nickName, isGroupChat). */
public class MucChatActivity extends BaseActivity {
    private final List<String> bodies = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muc_chat);
        ((TextView) findViewById(R.id.tv_title_center)).setText(getIntent().getStringExtra("nickName"));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, bodies);
        ((ListView) findViewById(R.id.chat_content_view)).setAdapter(adapter);
        loadHistory(getIntent().getStringExtra("userId"));
    }

    private void loadHistory(String roomJid) {
        new HistoryRequest()
                .url(coreManager.getConfig().mucHistoryUrl)
                .addParam("access_token", coreManager.getSelfStatus().accessToken)
                .addParam("roomJid", roomJid)
                .addParam("pageIndex", "0")
                .addParam("pageSize", "50")
                .fetchHistory()
                .execute(new ChatHistoryParser() {
                    @Override
                    public void onRequestError(Call call, Exception exception) {
                        ToastUtil.showToast(mContext, exception.getMessage());
                    }

                    @Override
                    public void onRequestSuccess(ArrayResult<ChatRecord> result) {
                        if (result.getResultCode() != 1) {
                            ToastUtil.showToast(mContext, result.getResultMsg());
                            return;
                        }
                        for (ChatRecord record : result.getData()) {
                            bodies.add(record.getBody());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
