/*
 * Plain bean filled from the friend table's main columns, plus a display-name rule that falls back
 * to the user id.
 */
package com.garribex.chat.bean;

import android.text.TextUtils;

/** A contact of the signed-in user; a group is stored as one with its room jid as userId. */
public class Friend {
    private String userId;
    private String nickName;
    /**
     * Set for groups; MucRoomManager.getAllRooms treats a non-null roomId as the mark of a group.
     */
    private String roomId;
    private long timeSend;
    private int unReadNum;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getRoomId() { return roomId; }
    public void setRoomId(String roomId) { this.roomId = roomId; }
    public long getTimeSend() { return timeSend; }
    public void setTimeSend(long timeSend) { this.timeSend = timeSend; }
    public int getUnReadNum() { return unReadNum; }
    public void setUnReadNum(int unReadNum) { this.unReadNum = unReadNum; }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so a nickname of "" shows the userId
     * instead.
     */
    public String getShowName() {
        return TextUtils.isEmpty(nickName) ? userId : nickName;
    }
}
