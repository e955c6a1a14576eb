// Part of the chat backend stand-in (see ChatServer): VIP, score, balance, pay password, bank
// withdrawal, invite list and the Alipay order. Buying VIP takes the user's pay password. Alipay
// orders are only made here; nothing grants VIP for them.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class VipRoutes {
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static void register(ChatServer server) {
        server.route("user/get", call -> {
            JSONObject user = ChatServer.publicUser(call.self());
            user.putIfAbsent("score", 0);
            user.putIfAbsent("balance", 0);
            user.putIfAbsent("vipEndTime", "");
            return user;
        });
        server.route("vip/config", call -> {
            call.self();
            JSONObject config = new JSONObject(true);
            config.put("vipConfig", server.data.getJSONArray("vipConfig"));
            config.put("priceList", server.data.getJSONArray("vipPrices"));
            return config;
        });
        server.route("vip/goods", call -> {
            call.self();
            return server.data.getJSONArray("vipGoods");
        });
        server.route("vip/buy", call -> {
            JSONObject user = call.self();
            JSONObject good = find(server.data.getJSONArray("vipGoods"), call.param("vipConfigId"));
            if (!call.param("payPassword").equals(user.getString("payPassword"))) {
                throw new ChatServer.Refusal(0, "支付密码错误");
            }
            if (user.getDoubleValue("balance") < good.getDoubleValue("price")) {
                throw new ChatServer.Refusal(0, "余额不足");
            }
            user.put("balance", user.getDoubleValue("balance") - good.getDoubleValue("price"));
            extendVip(user, good.getIntValue("number"));
            call.answer.put("resultMsg", "购买成功");
            return null;
        });
        server.route("vip/exchange", call -> {
            JSONObject user = call.self();
            int needed = server.data.getJSONObject("config").getIntValue("vipExchangeScore");
            if (user.getDoubleValue("score") < needed) {
                throw new ChatServer.Refusal(0, "积分不足");
            }
            user.put("score", user.getDoubleValue("score") - needed);
            extendVip(user, 1);
            call.answer.put("resultMsg", "兑换成功");
            return null;
        });
        server.route("alipay/order", call -> {
            call.self();
            JSONObject price = find(server.data.getJSONArray("vipPrices"), call.param("priceId"));
            return "out_trade_no=" + UUID.randomUUID().toString().replace("-", "")
                    + "&total_amount=" + price.getString("price") + "&subject=" + price.getString("levelName");
        });
        // sets the pay password when the user has none; afterwards only the same one passes
        server.route("user/payPassword", call -> {
            JSONObject user = call.self();
            String payPassword = call.param("payPassword");
            if (user.containsKey("payPassword") && !payPassword.equals(user.getString("payPassword"))) {
                throw new ChatServer.Refusal(0, "支付密码错误");
            }
            user.put("payPassword", payPassword);
            return null;
        });
        server.route("user/balance", call -> {
            JSONObject balance = new JSONObject();
            balance.put("balance", call.self().getDoubleValue("balance"));
            return balance;
        });
        server.route("user/bankWithdraw", call -> {
            JSONObject user = call.self();
            double money = Double.parseDouble(call.param("money"));
            if (money > user.getDoubleValue("balance")) {
                throw new ChatServer.Refusal(0, "余额不足");
            }
            user.put("balance", user.getDoubleValue("balance") - money);
            call.answer.put("resultMsg", "提现申请已提交");
            return null;
        });
        server.route("user/inviteList", call -> {
            String userId = call.self().getString("userId");
            JSONArray invited = new JSONArray();
            for (JSONObject user : server.users.values()) {
                if (userId.equals(user.getString("inviter"))) invited.add(ChatServer.publicUser(user));
            }
            call.answer.put("count", invited.size());
            return invited;
        });
    }

    private static JSONObject find(JSONArray items, String id) throws ChatServer.Refusal {
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.getJSONObject(i).getString("id"))) return items.getJSONObject(i);
        }
        throw new ChatServer.Refusal(0, "商品不存在");
    }

    /** Moves vipEndTime on by months, from now or from a later end. */
    private static void extendVip(JSONObject user, int months) {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        Calendar end = Calendar.getInstance();
        String current = user.getString("vipEndTime");
        try {
            if (current != null && !current.isEmpty() && format.parse(current).after(new Date())) {
                end.setTime(format.parse(current));
            }
        } catch (ParseException ignored) {
            // an unreadable end time counts as none
        }
        end.add(Calendar.MONTH, months);
        user.put("vipEndTime", format.format(end.getTime()));
    }
}
