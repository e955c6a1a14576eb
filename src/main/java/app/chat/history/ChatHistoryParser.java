/*
 * Parses chat history responses into ChatRecord lists and checks them more strictly than the base
 * parser. The resultCode must be a whole JSON number. When it is 1, data must be an array whose
 * elements are all objects with a string body. Any other shape throws IOException, which the
 * inherited onResponse reports through onRequestError.
 */
package app.chat.history;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.bean.message.ChatRecord;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;

import java.io.IOException;

public abstract class ChatHistoryParser extends ArrayResultCallback<ChatRecord> {

    public ChatHistoryParser() {
        super(ChatRecord.class);
    }

    @Override
    protected ArrayResult<ChatRecord> parseResponse(String responseBody) throws IOException {
        final JSONObject resultJO = JSON.parseObject(responseBody);
        // A missing code, or one sent as a string such as "1", fails this instanceof check.
        if (resultJO == null || !(resultJO.get("resultCode") instanceof Number)) {
            throw new IOException("无效历史响应");
        }

        // JSON 结构是 resultCode + data 这样的 ArrayResult
        ArrayResult<ChatRecord> result = new ArrayResult<>();
        result.setResultCode(resultJO.getIntValue("resultCode"));
        // Rejects fractional codes. For example, 1.5 is read as int 1, and 1.5 != 1.0 fails this
        // check.
        if (((Number) resultJO.get("resultCode")).doubleValue() != result.getResultCode()) {
            throw new IOException("无效历史业务码");
        }

        // 通过检测结果业务码，确认服务器返回结果有效
        if (result.getResultCode() == 1) {

            Object dataObj = resultJO.get("data");
            if (!(dataObj instanceof JSONArray)) {
                throw new IOException("历史列表缺失或类型错误");
            }

            JSONArray dataJA = (JSONArray) dataObj;

            // 检测List所有元素是否为对象
            for (Object objElement : dataJA) {
                if (!(objElement instanceof JSONObject)) {
                    throw new IOException("无效历史记录");
                }

                // A missing or non-string body rejects the whole list, not just that record.
                Object contentObj = ((JSONObject) objElement).get("body");
                if (!(contentObj instanceof String)) {
                    throw new IOException("无效历史记录");
                }
            }

            // 解析内容
            result.setData(JSON.parseArray(dataJA.toJSONString(), ChatRecord.class));
        }
        // A code other than 1 is returned with no data and is not validated further;
        // dispatchResult still checks it for the expired-login codes.
        return result;
    }
}
