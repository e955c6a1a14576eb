/*
 * After a login, fetches the user's room list in one large page, saves it through MucRoomManager,
 * joins the rooms over XMPP and opens the main screen. Every outcome ends in openMain: a network
 * error or a result code other than 1 shows a toast and goes on with whatever the store already
 * holds, while success waits for the save callback.
 */
package com.garribex.chat.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.garribex.chat.bean.message.MucRoom;
import com.garribex.chat.db.dao.MucRoomCallback;
import com.garribex.chat.db.dao.MucRoomManager;
import com.garribex.chat.ui.MainActivity;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.util.ToastUtil;
import com.garribex.chat.xmpp.XmppConnector;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;

import app.chat.history.ArrayResultCallback;
import app.net.http.core.HttpClientHolder;
import okhttp3.Call;

/** Runs after a login, before the main screen: downloads the user's rooms into the store, and joins them. */
public class DataDownloadActivity extends BaseActivity {

    public static void start(Context context, int isupdate) {
        context.startActivity(new Intent(context, DataDownloadActivity.class).putExtra("isupdate", isupdate));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pageSize 20000 at pageIndex 0 asks for the rooms in a single page, up to that count.
        HttpClientHolder.get()
                .url(coreManager.getConfig().mucRoomListUrl)
                .addParam("access_token", coreManager.getSelfStatus().accessToken)
                .addParam("type", "0")
                .addParam("pageIndex", "0")
                .addParam("pageSize", "20000")
                .build()
                .execute(new ArrayResultCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onRequestError(Call call, Exception exception) {
                        ToastUtil.showNetError(mContext);
                        openMain();
                    }

                    @Override
                    public void onRequestSuccess(ArrayResult<MucRoom> result) {
                        if (result.getResultCode() != 1) {
                            ToastUtil.showToast(mContext, result.getResultMsg());
                            openMain();
                            return;
                        }
                        // Joining the rooms and opening the main screen both wait for
                        // onSyncComplete, so they follow the save.
                        MucRoomManager.getInstance().saveRooms(new Handler(), coreManager.getSelf().getUserId(), result.getData(), new MucRoomCallback() {
                            @Override
                            public void onSyncComplete() {
                                XmppConnector.getInstance().joinRooms(coreManager.getSelf().getUserId());
                                openMain();
                            }

                            @Override
                            public void onProgress(int current, int total) {
                            }

                            @Override
                            public void update() {
                            }
                        });
                    }
                });
    }

    /** The main screen, with what the store holds. */
    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish keeps this screen out of the back stack, so back from the main screen does not
        // run the download again.
        finish();
    }
}
