/*
 * Turns an OkHttp response into an ObjectResult and hands it, or the failure, to the subclass on
 * the main thread. Network failures, a non-200 code, a null body, unparsable JSON and data that
 * cannot be converted all end in onError. A parsed answer goes to onResponse(ObjectResult), unless
 * its result code is one of the two handled as an expired login.
 */
package app.net.http.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.MyApplication;
import com.garribex.chat.ui.UserCheckedActivity;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Object result callback: parses {resultCode, resultMsg, data} into an ObjectResult and reports on
 * the main thread, handling an expired login like ArrayResultCallback.
 */
public abstract class ResultCallback<T> implements Callback {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Class<T> dataClass;

    public ResultCallback(Class<T> dataClass) {
        this.dataClass = dataClass;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        handler.post(() -> onError(call, e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        ObjectResult<T> result;
        // The try-with-resources closes the response whether parsing succeeds or throws, so the
        // connection is released before anything is posted.
        try (Response body = response) {
            if (body.code() != 200 || body.body() == null) {
                throw new IOException("服务器请求异常");
            }
            JSONObject resultJO = JSON.parseObject(body.body().string());
            if (resultJO == null) {
                throw new IOException("无效响应");
            }
            result = new ObjectResult<>();
            // fastjson's getIntValue reads a missing resultCode as 0, so such an answer still
            // reaches onResponse.
            result.setResultCode(resultJO.getIntValue("resultCode"));
            result.setResultMsg(resultJO.getString("resultMsg"));
            String data = resultJO.getString("data");
            // Void.class means no data is wanted, and String.class keeps the raw data text. Any
            // other class is parsed from that text, so {"data":{"id":1}} with a bean class yields
            // that bean. An empty or absent data leaves getData null.
            if (!TextUtils.isEmpty(data) && dataClass != Void.class) {
                result.setData(dataClass == String.class ? dataClass.cast(data) : JSON.parseObject(data, dataClass));
            }
        } catch (Exception e) {
            handler.post(() -> onError(call, e));
            return;
        }
        handler.post(() -> {
            // Either code runs onError first, then sets userStatus to 2 and starts
            // UserCheckedActivity; onResponse is not called for it.
            if (result.getResultCode() == 1030101 || result.getResultCode() == 1030102) {
                onError(call, new IOException("登录状态已过期"));
                MyApplication.getInstance().userStatus = 2;
                UserCheckedActivity.start(MyApplication.getContext());
            } else {
                onResponse(result);
            }
        });
    }

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(ObjectResult<T> result);
}
