// Part of the chat backend stand-in (see ChatServer): the voice info of a group call, over the
// "rooms" of data.json.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class CallRoutes {
    static final String APP_ID = "local-voice";

    static void register(ChatServer server) {
        Map<String, String> tokens = new HashMap<>();
        // the voice engine's app id, the channel (the room's jid, where the call's messages go) and
        // the user's own token for it; channel is the room's id (or its jid)
        server.route("user/agora/info", call -> {
            String userId = call.self().getString("userId");
            String channel = call.param("channel");
            JSONArray rooms = server.data.getJSONArray("rooms");
            for (int i = 0; rooms != null && i < rooms.size(); i++) {
                JSONObject room = rooms.getJSONObject(i);
                if (channel.equals(room.getString("id")) || channel.equals(room.getString("jid"))) {
                    String key = userId + "/" + room.getString("jid");
                    if (!tokens.containsKey(key)) tokens.put(key, UUID.randomUUID().toString().replace("-", ""));
                    JSONObject info = new JSONObject(true);
                    info.put("appId", APP_ID);
                    info.put("channel", room.getString("jid"));
                    info.put("ownToken", tokens.get(key));
                    return info;
                }
            }
            throw new ChatServer.Refusal(0, "群组不存在");
        });
    }
}
