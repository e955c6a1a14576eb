/*
 * Immutable event: all fields are final and set once in the constructor. It carries the room, its
 * subject and jid, who invites, and the chosen user ids.
 */
package com.garribex.chat.call;

import java.util.List;

/** Members chosen in GroupSelectActivity, to be invited into the room's voice call. */
public class MeetingInviteEvent {
    public final String roomId;
    public final String subject;
    public final String fromUserId;
    public final String inviterId;
    public final String inviterName;
    public final String roomJid;
    /**
     * The constructor stores the caller's list reference without copying it, so later changes to
     * that list show through the event.
     */
    public final List<String> userIds;
    public final boolean audioConference;

    public MeetingInviteEvent(String roomId, String subject, String fromUserId, String inviterId,
                              String inviterName, String roomJid, List<String> userIds, boolean audioConference) {
        this.roomId = roomId;
        this.subject = subject;
        this.fromUserId = fromUserId;
        this.inviterId = inviterId;
        this.inviterName = inviterName;
        this.roomJid = roomJid;
        this.userIds = userIds;
        this.audioConference = audioConference;
    }
}
