/*
 * Stand-in for the platform's billing service (orders and their status); part of the API
 * stand-in.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the platform's billing service (not the real one): it takes orders from the
 * logged-in user and answers their status. Nobody pays here: an order stays unpaid unless a test
 * marks it paid with markPaid.
 */
public final class RechargeEndpoints {

    /** One order of a logged-in user. */
    public static final class Order {
        public final String id;
        public final String uid;
        public final int amount;
        public final String couponId;
        public boolean paid;

        Order(String id, String uid, int amount, String couponId) {
            this.id = id;
            this.uid = uid;
            this.amount = amount;
            this.couponId = couponId;
        }
    }

    private static RechargeEndpoints instance;

    private final State state;
    private final Map<String, Order> orders = new LinkedHashMap<>();

    private RechargeEndpoints(State state) {
        this.state = state;
    }

    public static void register(ApiServer server) {
        instance = new RechargeEndpoints(server.state);
        server.route("https://api.example/openapiv2/pay-order.html", instance::order);
        server.route("https://api.example/openapiv2/pay-status.html", instance::status);
    }

    /** The orders taken by the running server, oldest first. */
    public static synchronized Map<String, Order> orders() {
        return new LinkedHashMap<>(instance.orders);
    }

    /** A test's own call: the order is paid, as the billing service would learn from the bank. */
    public static synchronized void markPaid(String orderId) {
        instance.orders.get(orderId).paid = true;
    }

    private JSONObject order(ApiServer.Request request) throws Exception {
        State.Account account = state.byState(request.param("state"));
        if (account == null) {
            return ApiServer.reply(403, "请先登录", null);
        }
        int amount;
        try {
            amount = Integer.parseInt(request.param("amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            return ApiServer.reply(400, "金额无效", null);
        }
        synchronized (RechargeEndpoints.class) {
            Order order = new Order("P" + (orders.size() + 1), account.uid, amount, request.param("coupon_id"));
            orders.put(order.id, order);
            return ApiServer.reply(200, "订单已创建，请完成支付",
                    new JSONObject().put("order", order.id).put("amount", amount).put("coupon_id", order.couponId));
        }
    }

    private JSONObject status(ApiServer.Request request) throws Exception {
        State.Account account = state.byState(request.param("state"));
        Order order;
        synchronized (RechargeEndpoints.class) {
            order = orders.get(request.param("order"));
        }
        if (account == null || order == null || !order.uid.equals(account.uid)) {
            return ApiServer.reply(404, "订单不存在", null);
        }
        // PayStatus codes: 0 paid, 3 failed (not paid).
        return ApiServer.reply(200, order.paid ? "支付成功" : "订单未支付",
                new JSONObject().put("order", order.id).put("status", order.paid ? 0 : 3));
    }
}
