/*
 * One room of the room list. MucRoomManager.saveRooms stores its jid as the friend row's userId,
 * its id as roomId and its name as nickName. It saves the members only when the list is non-null.
 */
package com.garribex.chat.bean.message;

import com.garribex.chat.bean.RoomMember;

import java.util.List;

/** One room of the room list answer, with its members. */
public class MucRoom {
    private String id;
    private String jid;
    private String name;
    private List<RoomMember> members;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<RoomMember> getMembers() { return members; }
    public void setMembers(List<RoomMember> members) { this.members = members; }
}
