// Stand-in for the chat app's own backend server (not available): a small HTTP server on
// 127.0.0.1 with an in-memory store seeded from data.json. Run: ChatServer <port> [data.json]
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ChatServer {
    /** One route: answers data for resultCode 1, or throws Refusal. */
    public interface Route {
        Object handle(Call call) throws Refusal;
    }

    /** A refused request: resultCode and message. */
    public static class Refusal extends Exception {
        final int code;

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request's parameters (query and form) and the server it reached. */
    public class Call {
        public final Map<String, String> params;
        /** Keys a route adds to the answer beside data (e.g. its own resultMsg). */
        public final JSONObject answer = new JSONObject(true);

        Call(Map<String, String> params) {
            this.params = params;
        }

        public String param(String key) throws Refusal {
            String value = params.get(key);
            if (value == null || value.isEmpty()) throw new Refusal(0, "缺少参数 " + key);
            return value;
        }

        /** The user of access_token; resultCode 1030101 when the token is unknown. */
        public JSONObject self() throws Refusal {
            String userId = tokens.get(params.get("access_token"));
            if (userId == null) throw new Refusal(1030101, "登录状态已过期");
            return users.get(userId);
        }
    }

    public final JSONObject data;
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;

    public ChatServer(File dataFile) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray seeded = data.getJSONArray("users");
        if (seeded != null) {
            for (int i = 0; i < seeded.size(); i++) {
                JSONObject user = seeded.getJSONObject(i);
                users.put(user.getString("userId"), user);
            }
        }
        route("config", call -> data.getJSONObject("config"));
        route("user/simpleRegister", this::register);
        route("user/login", this::login);
        route("user/get", call -> publicUser(call.self()));
        route("user/logout", call -> {
            call.self();
            tokens.remove(call.params.get("access_token"));
            return null;
        });
        VipRoutes.register(this);
        RoomRoutes.register(this);
        CallRoutes.register(this);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    private Object register(Call call) throws Refusal {
        String account = call.param("telephone");
        for (JSONObject user : users.values()) {
            if (account.equals(user.getString("account"))) throw new Refusal(0, "账号已被注册");
        }
        int mode = data.getJSONObject("config").getIntValue("inviteCodeMode");
        String inviteCode = call.params.get("inviteCode");
        boolean hasCode = inviteCode != null && !inviteCode.isEmpty();
        if (mode == 1 && !hasCode) throw new Refusal(0, "请填写邀请码");
        JSONObject inviter = null;
        if (mode > 0 && hasCode) {
            for (JSONObject user : users.values()) {
                if (inviteCode.equals(user.getString("inviteCode"))) inviter = user;
            }
            if (inviter == null) throw new Refusal(0, "邀请码无效");
        }
        int next = 10001; // 10000 (notices) and 10001 (new friends) are the app's own
        for (String id : users.keySet()) next = Math.max(next, Integer.parseInt(id));
        JSONObject user = new JSONObject(true);
        user.put("userId", String.valueOf(next + 1));
        user.put("account", account);
        user.put("telephone", account);
        user.put("nickName", call.param("nickname"));
        user.put("password", call.param("password"));
        user.put("inviteCode", String.valueOf(next + 1));
        if (inviter != null) user.put("inviter", inviter.getString("userId"));
        users.put(user.getString("userId"), user);
        registerXmpp(user.getString("userId"), user.getString("password"));
        return publicUser(user);
    }

    private Object login(Call call) throws Refusal {
        String account = call.param("telephone");
        for (JSONObject user : users.values()) {
            if (account.equals(user.getString("account"))) {
                if (!user.getString("password").equals(call.params.get("password"))) break;
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, user.getString("userId"));
                JSONObject result = new JSONObject(true);
                result.put("userId", user.getString("userId"));
                result.put("nickName", user.getString("nickName"));
                result.put("access_token", token);
                result.put("payPassword", user.containsKey("payPassword") ? "1" : "0");
                result.put("isupdate", 0);
                result.put("settings", data.getJSONObject("settings"));
                return result;
            }
        }
        throw new Refusal(0, "账号或密码错误");
    }

    /** Creates the user's account on the chat's XMPP server (xmpp/xmpp.sh), when the script is there. */
    private static void registerXmpp(String userId, String password) {
        if (!new File("xmpp/xmpp.sh").isFile()) return;
        try {
            new ProcessBuilder("bash", "xmpp/xmpp.sh", "register", userId, password)
                    .inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            System.err.println("xmpp account " + userId + ": " + e);
        }
    }

    /** The user as the app reads it: everything but the password and the pay password. */
    public static JSONObject publicUser(JSONObject user) {
        JSONObject copy = new JSONObject(true);
        copy.putAll(user);
        copy.remove("password");
        copy.remove("payPassword");
        return copy;
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        Route route = routes.get(exchange.getRequestURI().getPath().substring(1));
        JSONObject answer = new JSONObject(true);
        if (route == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        try {
            answer.put("resultCode", 1);
            answer.put("resultMsg", "成功");
            Call call = new Call(params);
            answer.put("data", route.handle(call));
            answer.putAll(call.answer);
        } catch (Refusal refusal) {
            answer.put("resultCode", refusal.code);
            answer.put("resultMsg", refusal.getMessage());
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String encoded, Map<String, String> into) throws IOException {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        int port = new ChatServer(dataFile).start(Integer.parseInt(args[0]));
        System.out.println("chat server on http://127.0.0.1:" + port + "/");
    }
}
