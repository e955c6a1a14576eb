/*
 * Holds the action strings of chat broadcasts as shared constants. Senders and receivers must use
 * the same constant for a broadcast to arrive, since an IntentFilter matches the action text
 * exactly.
 */
package com.garribex.chat.broadcast;

public class ChatActions {
    public static final String READ_ACTION = "cc.goodchat.imRead";
    public static final String NAME_CHANGE_ACTION = "cc.goodchat.imNAME_CHANGE";
    public static final String TYPE_DELALL_ACTION = "cc.goodchat.imTYPE_DELALL";
    public static final String SEND_MULTI_NOTIFY_ACTION = "cc.goodchat.imSEND_MULTI_NOTIFY";
    /**
     * Marked deprecated, so the compiler warns at each use, but the value still matches any
     * receiver that registers it.
     */
    @Deprecated
    public final static String COLLECTION_REFRESH_ACTION ="cc.goodchat.imCollectionRefresh";
    public final static String NO_EXECUTABLE_INTENT_ACTION = "cc.goodchat.imNO_EXECUTABLE_INTENT";
    public static final String QC_FINISH_ACTION = "cc.goodchat.imQC_FINISH";
    public static final String LONG_PRESS_ACTION = "cc.goodchat.imlongpress";
    public static final String FINISH_MAIN_ACTION = "cc.goodchat.imFINISH_MAIN";
    public static final String IS_READ_ACTION ="cc.goodchat.imIsRead";
    public static final String MULTI_LOGIN_READ_DELETE_ACTION ="cc.goodchat.imMULTI_LOGIN_READ_DELETE";
    public static final String TYPE_INPUT_ACTION = "cc.goodchat.imTYPE_INPUT";
    public static final String MSG_BACK_ACTION = "cc.goodchat.imMSG_BACK";
    public static final String MSG_EDIT_ACTION = "cc.goodchat.imMSG_EDIT";
    public static final String REFRESH_MANAGER_ACTION = "cc.goodchat.imREFRESH_MANAGER";
    public static final String SINGLE_DOWN_ACTION = "cc.goodchat.imsingledown";
    public static final String SYNC_CLEAN_CHAT_HISTORY_ACTION = "cc.goodchat.imsync_clean_chat_history";
    /**
     * QC_FINISH_ACTION and QC_FINISH_GROUP_ACTION differ only in their suffix, so a filter for one
     * never receives the other.
     */
    public static final String QC_FINISH_GROUP_ACTION = "cc.goodchat.imQC_FINISH_Group";
}
