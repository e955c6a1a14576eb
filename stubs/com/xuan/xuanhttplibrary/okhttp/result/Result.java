// Stand-in for the xuan HTTP library's result type (outside code that is not served): the server's
// resultCode and resultMsg, and the success check the screens call.
package com.xuan.xuanhttplibrary.okhttp.result;

import android.content.Context;
import android.text.TextUtils;

import com.garribex.chat.util.ToastUtil;

public class Result {
    public static final int CODE_SUCCESS = 1;

    private int resultCode;
    private String resultMsg;

    /** Shows the server's message when the result is not a success; true when resultCode is 1. */
    public static boolean checkSuccess(Context context, Result result) {
        if (result == null) {
            ToastUtil.showDataError(context);
            return false;
        }
        if (result.getResultCode() != CODE_SUCCESS) {
            if (!TextUtils.isEmpty(result.getResultMsg())) {
                ToastUtil.showToast(context, result.getResultMsg());
            } else {
                ToastUtil.showDataError(context);
            }
            return false;
        }
        return true;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
