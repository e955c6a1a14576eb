/*
 * Lets the user pick room members to invite into a group call. onCreate reads the caller's extras
 * and the user's own identity, then sets up the title bar, the search field and the list, and
 * loads the room's members from the local database without the user's own entry. Two lists share
 * the same SelectableMember objects: members holds everyone, and filteredMembers holds what the
 * adapter shows, narrowed by the search keyword. The finish button collects the selected members
 * and posts a MeetingInviteEvent on EventBus; when a room id was given, it also requests Agora
 * channel info, which starts the group voice call.
 */
package com.garribex.chat.call;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.garribex.chat.R;
import com.garribex.chat.bean.AgoraInfo;
import com.garribex.chat.bean.Friend;
import com.garribex.chat.bean.RoomMember;
import com.garribex.chat.db.dao.MucRoomManager;
import com.garribex.chat.db.dao.RoomMemberDao;
import com.garribex.chat.helper.AvatarHelper;
import com.garribex.chat.ui.base.BaseActivity;
import com.garribex.chat.util.ToastUtil;
import com.garribex.chat.util.ViewHolder;
import app.net.http.core.HttpClientHolder;
import app.net.http.core.ResultCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSelectActivity extends BaseActivity {
    /**
     * Both lists hold the same SelectableMember objects, so a selection set through either list is
     * seen through the other.
     */
    private List<SelectableMember> members;
    private List<SelectableMember> filteredMembers;
    private ListView inviteList;
    private MemberAdapter memberAdapter;
    private EditText searchEdit;
    /**
     * True while the search field holds a non-blank keyword; onMemberClicked uses it to decide how
     * a list position maps to a member.
     */
    private boolean filtering = false;
    /**
     * Read from the "voicejid" extra; it locates the chat record when roomId is missing and goes
     * into the invite as objectId.
     */
    private String voiceJid;
    private String userId;
    private String roomId;
    private String userName;
    /**
     * Read from the "is_audio_conference" extra, defaulting to false, and passed as the last
     * argument of MeetingInviteEvent.
     */
    private boolean audioConference;


    private void startVoiceCall(String channel, String appId, String ownToken, String fromUserId, String toUserId, String selfName, String roomName, int type) {
        // Uses the roomId field, not a parameter, as the final argument of the call screen.
        ImGroupVoiceCallActivity.Companion.start(mContext, fromUserId, toUserId, selfName, roomName, channel, appId, ownToken, type, roomId);

    }


    private void initTitleBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }


        });
        TextView title = (TextView) findViewById(R.id.tv_title_center);
        title.setText(getString(R.string.select_contacts));
        TextView finishBtn = (TextView) findViewById(R.id.tv_title_right);
        finishBtn.setText(getString(R.string.finish));
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // members is empty when loadMembers found no chat record or no other members, and
                // that case gets the same prompt as an empty selection.
                if (!members.isEmpty()) {
                    List<RoomMember> selectedMembers = new ArrayList<>();
                    //取出选中要邀请的群成员
                    for (int i = 0; i < members.size(); i++) {
                        if (members.get(i).selected) {
                            selectedMembers.add(members.get(i).getMember());
                        }
                    }
                    if (selectedMembers.isEmpty()) {
                        Toast.makeText(v.getContext(), "未选择聊天成员,请选择后重试！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    //会议邀请人
                    List<String> ids = new ArrayList<>(selectedMembers.size());
                    // The array starts with the inviter's own entry, then one entry per invitee
                    // carrying roomId and voiceJid; ids gets only the invitees' user ids.
                    JSONArray jsonArray = new JSONArray();
                    try {
                        jsonArray.put(new JSONObject().put("userId", userId).put("userName", userName));
                        for (RoomMember member : selectedMembers) {
                            ids.add(member.getUserId());
                            jsonArray.put(new JSONObject().put("userId", member.getUserId()).put("userName", member.getUserName())
                                    .put("roomId",roomId)
                                    .put("objectId",voiceJid));
                        }
                    } catch (JSONException e) {
                        // A JSON failure is rethrown unchecked, which ends the handler before any
                        // invite is posted.
                        throw new RuntimeException(e);
                    }
                    jsonArray.toString();
                    // Both branches post the same event except for the final flag, which carries
                    // audioConference.
                    if(audioConference) {
                        EventBus.getDefault().post(new MeetingInviteEvent(roomId, "", userId, userId,
                                userName, voiceJid, ids, true));
                    }else {
                        EventBus.getDefault().post(new MeetingInviteEvent(roomId, "", userId, userId,
                                userName, voiceJid, ids, false));
                    }
                    // Closes the screen; with a room id, the channel-info request is started
                    // first.
                    finishAfterInvite();
                } else {
                    Toast.makeText(v.getContext(), "未选择聊天成员,请选择后重试！", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Finds the room in one of two ways: with no roomId extra it looks up the chat record for
     * voiceJid under the current user and uses that record's room id; otherwise it reads the
     * members of roomId directly.
     */
    private void loadMembers() {
        members = new ArrayList<>();
        filteredMembers = new ArrayList<>();
        String dRoomId = null;
        if (TextUtils.isEmpty(roomId)) {
            Friend friend = MucRoomManager.getInstance().getFriend(userId, voiceJid);
            if (friend == null) {
                // With no chat record, both lists stay empty and no adapter is attached, so the
                // list shows nothing and the finish button reports that nobody is selected.
                return;
            }
            dRoomId = friend.getRoomId();
            List<RoomMember> lm = RoomMemberDao.getInstance().getRoomMembers(dRoomId);
            bindMembers(lm);
        } else {
            List<RoomMember> lm = RoomMemberDao.getInstance().getRoomMembers(roomId);
            bindMembers(lm);
        }
    }

    /**
     * Creates the search watcher, the list and the adapter but does not attach the adapter;
     * bindMembers does that once the members are loaded.
     */
    private void initView() {
        searchEdit = findViewById(R.id.search_edit);
        searchEdit.setHint(getString(R.string.search));
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilding filteredMembers from members on every edit makes each search start
                // from the full list, not from the previous result.
                filteredMembers.clear();
                String keyword = s.toString().trim();
                // The keyword is trimmed, so a blank or spaces-only entry shows everyone again and
                // clears filtering.
                if (TextUtils.isEmpty(keyword)) {
                    filtering = false;
                    filteredMembers.addAll(members);
                } else {
                    filtering = true;
                    for (int i = 0; i < members.size(); i++) {
                        // A case-sensitive substring test on the user name: "an" matches "Dan" but
                        // not "ANNA".
                        if (members.get(i).getMember().getUserName().contains(keyword)) {
                            filteredMembers.add(members.get(i));
                        }
                    }
                }
                memberAdapter.notifyDataSetChanged();
            }
        });
        inviteList = (ListView) findViewById(R.id.invitelist);
        memberAdapter = new MemberAdapter();
        inviteList.setOnItemClickListener((parent, view, position, id) -> {
            onMemberClicked(parent, view, position, id);
        });
    }

    /**
     * With no roomId, only this screen closes. Otherwise finish follows straight after the request
     * is queued, and the call screen is started later from the response callback.
     */
    private void finishAfterInvite() {
        if(TextUtils.isEmpty(roomId)) {
            finish();
        }else{
            // Requested as a group voice call with a server-assigned channel and a fixed room-name
            // string; the roomId argument also serves as the channel in the request.
            requestAgoraInfo(CallConstants.GROUP_VOICE, userId, voiceJid, userName, "群语音", CallConstants.SERVER_CHANNEL, roomId);
            finish();
        }
    }

    /**
     * position indexes filteredMembers, which is the list the adapter shows.
     */
    private void onMemberClicked(AdapterView parent, View view, int position, long id) {
        // While filtering, positions in the two lists differ, so the member is found in members by
        // user id, and every entry with that id takes the new state.
        if(filtering){
            filteredMembers.get(position).setSelected(!filteredMembers.get(position).selected);
            for(int i = 0; i < members.size(); i++){
                if(members.get(i).getMember().getUserId().equals(filteredMembers.get(position).getMember().getUserId())){
                    members.get(i).setSelected(filteredMembers.get(position).selected);
                }
            }
            memberAdapter.notifyDataSetChanged();
        }else{
            // Without a filter, both lists hold the same members in the same order, so the
            // position is valid in both.
            filteredMembers.get(position).setSelected(!filteredMembers.get(position).selected);
            members.get(position).setSelected(filteredMembers.get(position).selected);
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Skips the current user so no one can invite themselves; every other member is wrapped
     * unselected and added to both lists as one shared object.
     */
    private void bindMembers(List<RoomMember> roomMembers) {
        for (int i = 0; i < roomMembers.size(); i++) {
            if (roomMembers.get(i).getUserId().equals(userId)) {
                continue;
            }
            SelectableMember member = new SelectableMember();
            member.setMember(roomMembers.get(i));
            member.setSelected(false);
            members.add(member);
            filteredMembers.add(member);
        }
        // The adapter is attached only here, after the lists are filled.
        inviteList.setAdapter(memberAdapter);
    }

    //获取声网信息，给该用户加入到channel
    public void requestAgoraInfo(int type, String fromUserId, String toUserId, String selfName, String roomName, int callType, String roomId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("channel", roomId);
        // The request sends the userId field and the channel parameter, with the access token
        // taken from the signed-in session status.
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        HttpClientHolder.get().url(coreManager.getConfig().agoraInfoUrl)
                .params(params)
                .build()
                .execute(new ResultCallback<AgoraInfo>(AgoraInfo.class) {
                    @Override
                    public void onResponse(ObjectResult<AgoraInfo> result) {
                        if (result.getData() != null) {
                            AgoraInfo agoraInfo = result.getData();
                            // The room id is the default channel; with SERVER_CHANNEL, the channel
                            // from the response replaces it.
                            String channel = roomId;
                            if (callType == CallConstants.SERVER_CHANNEL) {
                                channel = agoraInfo.getChannel();
                            }
                            // Only GROUP_VOICE starts a call; for any other type the response is
                            // read and nothing more happens.
                            if (type == CallConstants.GROUP_VOICE) {
                                startVoiceCall(channel, agoraInfo.getAppId(), agoraInfo.getOwnToken(), fromUserId, toUserId, selfName, roomName, callType);
                            }
                        } else {
                            // A response without data shows the server's result message, while a
                            // transport failure goes to onError and shows a network-error toast.
                            Toast.makeText(mContext, result.getResultMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(mContext);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the picker show over the lock screen, turn the screen on and keep it on,
        // and run fullscreen.
        int flag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().addFlags(flag);
        setContentView(R.layout.activity_jitsi_invite);
        // userId must be set before loadMembers, which uses it to find the chat record and to
        // leave the user out of the list.
        userId = coreManager.getSelf().getUserId();
        userName = coreManager.getSelf().getNickName();
        audioConference = getIntent().getBooleanExtra("is_audio_conference", false);
        voiceJid = getIntent().getStringExtra("voicejid");
        roomId = getIntent().getStringExtra("roomid");
        // initView must run before loadMembers, because bindMembers attaches the adapter that
        // initView creates to the list that initView finds.
        initTitleBar();
        initView();
        loadMembers();
    }

    /**
     * Reads only filteredMembers, so the list always shows the current search result; item ids are
     * simply positions.
     */
    class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filteredMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.row_select_contacts_jitsi, parent, false);
            }
            CheckBox invite_ck = ViewHolder.get(convertView, R.id.invite_ck);
            ImageView invite_avatar = ViewHolder.get(convertView, R.id.invite_avatar);
            TextView invite_name = ViewHolder.get(convertView, R.id.invite_name);
            // Every bound row sets its checkbox, avatar and name from the model, so a reused
            // convertView never keeps another member's state.
            invite_ck.setChecked(filteredMembers.get(position).selected);
            // If the avatar fails to load, the default avatar drawable is shown instead.
            Glide.with(mContext).load(AvatarHelper.getAvatarUrl(filteredMembers.get(position).member.getUserId(), true))
                    .error(R.drawable.avatar_normal)
                    .into(invite_avatar);
            invite_name.setText(filteredMembers.get(position).getMember().getUserName());
            return convertView;
        }
    }

    /**
     * Pairs a RoomMember with its selection flag; the activity reads the fields directly as well
     * as through the accessors.
     */
    class SelectableMember {
        private RoomMember member;
        private boolean selected;

        public RoomMember getMember() {
            return member;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setMember(RoomMember member) {
            this.member = member;
        }
    }
}
