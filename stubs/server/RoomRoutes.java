// Part of the chat backend stand-in (see ChatServer): the group routes, over the "rooms" of data.json.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class RoomRoutes {
    static void register(ChatServer server) {
        // the rooms the user is a member of, with their members
        server.route("room/list/his", call -> {
            String userId = call.self().getString("userId");
            JSONArray list = new JSONArray();
            for (JSONObject room : rooms(server)) {
                for (Object member : room.getJSONArray("members")) {
                    if (userId.equals(((JSONObject) member).getString("userId"))) {
                        JSONObject copy = new JSONObject(true);
                        copy.putAll(room);
                        copy.remove("messages");
                        list.add(copy);
                    }
                }
            }
            return page(call, list);
        });
        // the room's stored messages, each with a string body
        server.route("tigase/tig_muc_msgs", call -> {
            call.self();
            String jid = call.param("roomJid");
            for (JSONObject room : rooms(server)) {
                if (jid.equals(room.getString("jid"))) {
                    JSONArray messages = room.getJSONArray("messages");
                    return page(call, messages == null ? new JSONArray() : messages);
                }
            }
            throw new ChatServer.Refusal(0, "群组不存在");
        });
    }

    private static java.util.List<JSONObject> rooms(ChatServer server) {
        JSONArray rooms = server.data.getJSONArray("rooms");
        return rooms == null ? new java.util.ArrayList<>() : rooms.toJavaList(JSONObject.class);
    }

    private static JSONArray page(ChatServer.Call call, JSONArray list) {
        int index = Integer.parseInt(call.params.getOrDefault("pageIndex", "0"));
        int size = Integer.parseInt(call.params.getOrDefault("pageSize", String.valueOf(Math.max(1, list.size()))));
        JSONArray page = new JSONArray();
        for (int i = index * size; i < list.size() && i < (index + 1) * size; i++) page.add(list.get(i));
        return page;
    }
}
