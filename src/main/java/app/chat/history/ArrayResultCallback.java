/*
 * Handles an OkHttp response as a JSON list result and hands the outcome to abstract handlers on
 * the Android main thread. A transport failure, a non-200 status, a null body or any parse error
 * all end in onRequestError through notifyFailure. A parsed body goes through parseResponse, which
 * subclasses may override, and then dispatchResult. On the main thread, dispatchResult turns a
 * cancelled call or either of two expired-login codes into an error, and passes any other result
 * to onRequestSuccess.
 */
package app.chat.history;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.MyApplication;
import com.garribex.chat.ui.UserCheckedActivity;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OK 通用Item列表Array结果回调
 */
public abstract class ArrayResultCallback<T> implements Callback {
    // 主线程消息收发器
    private Handler handler;

    /**
     * Element type given to fastjson when it parses the data array.
     */
    private Class<T> dataClass;

    public ArrayResultCallback(Class<T> dataClass) {
        this.dataClass = dataClass;

        // Binds to the main looper, so both handlers run on the UI thread even though OkHttp calls
        // back on a worker thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 通知请求错误
     *
     * @param exception 错误异常
     */
    protected void notifyFailure(final Call call, final Exception exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onRequestError(call, exception);
            }
        });
    }

    /**
     * 解析响应文本
     *
     * @param responseBody 响应文本
     * @return 列表结果
     */
    protected ArrayResult<T> parseResponse(String responseBody) throws IOException {
        JSONObject resultJO = JSON.parseObject(responseBody);
        // A null parse result is rejected here, so the code below never reads fields from a null
        // object.
        if (resultJO == null) {
            throw new IOException("无效响应");
        }
        ArrayResult<T> result = new ArrayResult<>();
        result.setResultCode(resultJO.getIntValue("resultCode"));
        result.setResultMsg(resultJO.getString("resultMsg"));

        String data = resultJO.getString("data");
        // When data is missing or empty, the result's data is never set, so onRequestSuccess can
        // receive a result whose data was never filled in.
        if (!TextUtils.isEmpty(data)) {
            result.setData(JSON.parseArray(data, dataClass));
        }
        return result;
    }

    /**
     * 分发结果
     */
    protected void deliverResult(ArrayResult<T> result) {
        // Passing a null call skips the cancellation check in dispatchResult.
        dispatchResult(null, result);
    }

    /**
     * 分发结果
     */
    protected void dispatchResult(final Call call, final ArrayResult<T> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked when the posted task runs, so a call cancelled after
                // parsing is still reported as an error.
                if (call != null && call.isCanceled()) {
                    onRequestError(call, new IOException("请求已取消"));
                    return;
                }

                // The error is reported first, then userStatus is set to 2 and UserCheckedActivity
                // is started; onRequestSuccess is not called for these codes.
                if (result.getResultCode() == 1030101 ||
                        result.getResultCode() == 1030102) {
                    onRequestError(call, new IOException("登录状态已过期"));
                    MyApplication.getInstance().userStatus = 2;
                    UserCheckedActivity.start(MyApplication.getContext());

                } else {
                    onRequestSuccess(result);
                }
            }
        });
    }

    @Override
    public void onFailure(Call call, IOException e) {
        notifyFailure(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // try-with-resources closes the response on every path, including when parsing throws.
        try (Response responseC = response) {
            if (responseC.code() != 200 || responseC.body() == null) {
                notifyFailure(call, new IOException("服务器请求异常"));

            } else {
                dispatchResult(call, parseResponse(responseC.body().string()));
            }
        } catch (Exception throwable) {
            // Any exception from reading or parsing, including runtime ones from fastjson, is
            // reported as this single generic IOException, and the original cause is not passed
            // on.
            notifyFailure(call, new IOException("数据解析或读取异常"));
        }
    }

    /**
     * 请求错误
     */
    public abstract void onRequestError(Call call, Exception exception);

    /**
     * 请求成功
     */
    public abstract void onRequestSuccess(ArrayResult<T> arrayResult);
}
