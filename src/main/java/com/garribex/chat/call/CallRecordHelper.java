/*
 * Writes one call record as JSON text under the call_record preference key. Each save replaces the
 * previous record, so only the latest call is kept.
 */
package com.garribex.chat.call;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.garribex.chat.util.PreferenceUtil;

/** Keeps the record of the current call (parties, channel, type and state text) in preferences. */
public class CallRecordHelper {
    /**
     * type is TYPE_CALL on the calling side, as CallConstants.SERVER_CHANNEL uses it, and
     * TYPE_RECEIVE otherwise.
     */
    public static final int TYPE_CALL = 1;
    public static final int TYPE_RECEIVE = 2;
    public static final String KEY_CALL_RECORD = "call_record";

    public static void saveRecord(Context context, String myUid, String friendUid, String myName, String friendName,
                                  String channel, String appId, String token, int type, String state,
                                  String meetingId, boolean isVideo) {
        // The true argument makes fastjson keep insertion order, so the stored text lists myUid
        // first and video last.
        JSONObject record = new JSONObject(true);
        record.put("myUid", myUid);
        record.put("friendUid", friendUid);
        record.put("myName", myName);
        record.put("friendName", friendName);
        record.put("channel", channel);
        record.put("type", type);
        record.put("state", state);
        record.put("video", isVideo);
        PreferenceUtil.putString(context, KEY_CALL_RECORD, record.toJSONString());
    }
}
