package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in backend server: the cart, placing orders, paying, the orders and their changes, tracking and express.
 * <p>
 * An order of "orders" keeps its items as {priceId, quantity} of its service's prices, its money
 * (totalPrice: what the order costs before the coupon, fees included; coupon: the coupon's amount),
 * statusId (the codes the app reads, see DESC), paid, and its actions, newest first, which are its
 * history: {actionTime, buyerStatusDesc} and, for the history screen, note, ext and extType (1: a
 * phone number, 2: the express code of the parcel whose traces the step keeps as "express"). Money paid from the wallet comes off the
 * buyer's "wallet": {"money"}.
 * </p>
 */
public class OrderRoutes extends Routes {

    /** statusId -> the text the buyer sees. */
    private static final String[] DESC = {"待接单", "服务中", "服务完成", "已取消", "商家已取消", "已关闭", "待评价",
            "已完成", "已完成", "待付款", "服务中", "退款申请中", "退款中", "已退款"};

    /** statusId -> the OrderManager.OrderState it is listed under, kept as the order's "status". */
    private static final String[] STATE = {"NEW", "ONGOING", "FINISHED", "CANCELED", "CANCELED", "CANCELED",
            "FINISHED", "COMPLETED", "COMPLETED", "PENDING_PAY", "ONGOING", "PENDING_REFUND", "PENDING_REFUND",
            "CANCELED"};

    /** statusIds of each OrderManager.OrderState the order list filters by. */
    private static List<Integer> statesOf(String state) {
        if ("NEW".equals(state)) {
            return Arrays.asList(0);
        } else if ("PENDING_PAY".equals(state)) {
            return Arrays.asList(9);
        } else if ("ONGOING".equals(state)) {
            return Arrays.asList(1, 10);
        } else if ("ONGOING2".equals(state)) {
            return Arrays.asList(0, 1, 10, 11, 12);
        } else if ("FINISHED".equals(state) || "PENDING_COMMENT".equals(state)) {
            return Arrays.asList(2, 6);
        } else if ("COMPLETED".equals(state)) {
            return Arrays.asList(7, 8);
        } else if ("CANCELED".equals(state)) {
            return Arrays.asList(3, 4, 5, 13);
        } else if ("PENDING_REFUND".equals(state)) {
            return Arrays.asList(11, 12);
        }
        return null;
    }

    public OrderRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        if (r.is("GET", "/servicePrice/shoppingcar")) {
            return cart(r.param("servicePriceIds", ""));
        }
        if (r.is("POST", "/orders/v2")) {
            return ok(listForm(submit(r, body(r))));
        }
        if (r.is("POST", "/orders/dynamic_extra_fee")) {
            JsonObject body = body(r);
            JsonObject fee = new JsonObject();
            fee.addProperty("bill", extraFee(service(str(body, "serviceId")), body));
            fee.addProperty("name", "远程取送费");
            return ok(fee);
        }
        if (r.is("GET", "/orders/bought_by/{userId}")) {
            return boughtBy(r);
        }
        if (r.is("GET", "/orders/status_changed/{userId}")) {
            JsonObject u = user(r);
            JsonObject changed = new JsonObject();
            changed.addProperty("buy", changedSince(u, "buyerId", "ordersSeenAt"));
            changed.addProperty("sell", changedSince(u, "sellerId", "ordersSeenAt"));
            return ok(changed);
        }
        if (r.is("GET", "/orders/sold_by/{userId}/count")) {
            JsonObject u = user(r);
            List<Integer> states = statesOf(r.param("status", "NEW"));
            int count = 0;
            for (JsonElement e : store.list("orders")) {
                JsonObject o = e.getAsJsonObject();
                if (str(u, "userId").equals(str(o, "sellerId")) && states != null
                        && states.contains(o.get("statusId").getAsInt())) {
                    count++;
                }
            }
            return ok(count);
        }
        if (r.is("POST", "/orders/buyer_delete_order/{id}")) {
            JsonObject o = order(r);
            need(o, "订单未结束，不能删除", 3, 4, 5, 7, 8, 13);
            o.addProperty("deletedByBuyer", true);
            return ok();
        }
        if (r.is("GET", "/order/{id}")) {
            return ok(details(order(r)));
        }
        if (r.is("PUT", "/order/{id}")) {
            JsonObject o = order(r);
            need(o, "商家已接单，不能再修改备注", 0, 9);
            o.addProperty("note", r.param("note", ""));
            o.addProperty("modifyTime", System.currentTimeMillis());
            return ok();
        }
        if (r.is("POST", "/order/{id}/buyer_cancel")) {
            return cancel(r, order(r));
        }
        if (r.is("POST", "/order/{id}/buyer_apply_refund_v2")) {
            return applyRefund(r, order(r));
        }
        if (r.is("POST", "/order/{id}/buyer_cancel_apply_refund")) {
            JsonObject o = order(r);
            need(o, "订单没有退款申请", 11);
            JsonObject refund = o.getAsJsonObject("refund");
            o.remove("refund");
            setStatus(o, refund.get("fromStatus").getAsInt(), "已撤销退款申请", null);
            return ok();
        }
        if (r.is("POST", "/order/{id}/buyer_confirm")) {
            JsonObject o = order(r);
            need(o, "商家尚未完成服务，不能确认", 1, 10);
            setStatus(o, 6, "已确认服务完成", null);
            return ok();
        }
        if (r.is("POST", "/order/{id}/reminder")) {
            JsonObject o = order(r);
            need(o, "当前状态不能催单", 0, 1);
            long now = System.currentTimeMillis();
            if (o.has("remindedAt") && now - o.get("remindedAt").getAsLong() < 10 * 60 * 1000) {
                throw refuse("您已经催过单了，请10分钟后再试");
            }
            o.addProperty("remindedAt", now);
            return ok();
        }
        if (r.is("GET", "/order/{id}/again")) {
            return ok(again(order(r)));
        }
        if (r.is("POST", "/order/{id}/append_order_bill")) {
            return appendBill(r, order(r));
        }
        if (r.is("GET", "/order/{id}/track")) {
            return ok(track(order(r)));
        }
        if (r.is("GET", "/order/{id}/express_tracking")) {
            JsonObject express = express(order(r), r.param("express_code"));
            if (express == null) {
                throw refuse("暂无该单号的物流信息");
            }
            return ok(express);
        }
        if (r.is("POST", "/pay/direct_pay") || r.is("POST", "/pay/direct_pay_append")) {
            return payFromWallet(r);
        }
        if (r.is("POST", "/pay/ali_prepay") || r.is("POST", "/pay/ali_prepay_append")) {
            return aliPrepay(r);
        }
        if (r.is("GET", "/express/my")) {
            int newNum = 0;
            int sendingNum = 0;
            for (JsonElement e : store.list("express_parcels")) {
                JsonObject parcel = e.getAsJsonObject();
                if (str(parcel, "phone").equals(r.param("phone"))) {
                    if ("NEW".equals(str(parcel, "status"))) {
                        newNum++;
                    } else if ("SENDING".equals(str(parcel, "status"))) {
                        sendingNum++;
                    }
                }
            }
            JsonObject counts = new JsonObject();
            counts.addProperty("newNum", newNum);
            counts.addProperty("sendingNum", sendingNum);
            return ok(counts);
        }
        if (r.is("POST", "/express/send_time")) {
            // The user's waiting parcels take the time and wait for delivery.
            JsonObject u = user(r);
            JsonArray parcels = new JsonArray();
            for (JsonElement e : store.list("express_parcels")) {
                JsonObject parcel = e.getAsJsonObject();
                if (str(parcel, "phone").equals(str(u, "phone")) && "NEW".equals(str(parcel, "status"))) {
                    parcel.addProperty("status", "SENDING");
                    parcel.addProperty("sendTime", r.param("sendTime"));
                    parcels.add(parcel);
                }
            }
            if (parcels.size() == 0) {
                throw refuse("当前没有可配送的快递");
            }
            return ok(parcels);
        }
        if (r.is("POST", "/user/user_complain")) {
            return complain(r);
        }
        return null;
    }

    // ******************** cart ********************

    /** The current state of the cart's lines: each price id with its service's buying rules. */
    private JsonElement cart(String ids) {
        JsonArray lines = new JsonArray();
        for (String id : ids.split(",")) {
            for (JsonElement e : store.list("services")) {
                JsonObject s = e.getAsJsonObject();
                JsonObject p = price(s, id.trim());
                if (p != null) {
                    JsonObject line = new JsonObject();
                    line.addProperty("serviceId", str(s, "id"));
                    line.addProperty("priceId", str(p, "id"));
                    line.add("name", p.get("name"));
                    line.add("price", p.get("price"));
                    line.add("priceUnit", p.get("priceUnit"));
                    line.addProperty("limitNum", num(p, "limitNum"));
                    line.addProperty("stockNum", num(p, "stockNum"));
                    line.addProperty("minBuyNum", str(p, "minBuyNum"));
                    line.addProperty("fixFee", num(s, "fixFee"));
                    line.addProperty("noFixFeePrice", num(s, "noFixFeePrice"));
                    line.addProperty("minBuyPrice", num(s, "minBuyPrice"));
                    line.addProperty("isManyItems", (int) num(s, "isManyItems"));
                    JsonObject promotion = s.getAsJsonObject("promotion");
                    line.add("promotion", promotion != null && promotion.has("total_reduce")
                            ? promotion.get("total_reduce") : new JsonArray());
                    lines.add(line);
                }
            }
        }
        return ok(lines);
    }

    // ******************** placing an order ********************

    private static JsonObject body(Request r) throws Refused {
        if (r.json() == null || !r.json().isJsonObject()) {
            throw refuse("订单信息有误");
        }
        return r.json().getAsJsonObject();
    }

    /** Checks the submitted order against the service and the buyer, and keeps it. */
    private JsonObject submit(Request r, JsonObject body) throws Refused {
        String userId = r.userId() != null ? r.userId() : str(body, "userId");
        JsonObject buyer = store.find("users", "userId", userId);
        if (buyer == null) {
            throw refuse("请先登录");
        }
        JsonObject s = service(str(body, "serviceId"));
        JsonArray wanted = body.has("items") ? body.getAsJsonArray("items") : new JsonArray();
        if (wanted.size() == 0) {
            throw refuse("请至少选择一个项目");
        }
        JsonArray items = new JsonArray();
        double total = 0;
        for (JsonElement e : wanted) {
            JsonObject item = e.getAsJsonObject();
            JsonObject p = price(s, str(item, "priceId"));
            int quantity = item.get("quantity").getAsInt();
            if (p == null) {
                throw refuse("商品已下架，请重新选择");
            }
            int min = str(p, "minBuyNum") == null ? 1 : Integer.parseInt(str(p, "minBuyNum"));
            if (quantity < Math.max(min, 1)) {
                throw refuse(String.format("%s%d个起购", str(p, "name"), min));
            }
            if (num(p, "limitNum") > 0 && quantity > num(p, "limitNum")) {
                throw refuse(String.format("%s每单限购%d份", str(p, "name"), (int) num(p, "limitNum")));
            }
            JsonObject kept = new JsonObject();
            kept.addProperty("priceId", str(p, "id"));
            kept.addProperty("quantity", quantity);
            items.add(kept);
            total += num(p, "price") * quantity;
        }
        if (str(body, "city") == null || str(body, "address") == null) {
            throw refuse("请指定服务地址");
        }
        if (str(body, "house") == null || str(body, "house").trim().length() == 0) {
            throw refuse("请填写具体楼号、门牌号");
        }
        String phone = str(body, "phone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw refuse("请填写正确的手机号");
        }
        if (total < num(s, "minBuyPrice")) {
            throw refuse(String.format("该店铺%s元起购", money(num(s, "minBuyPrice"))));
        }
        // The extra fee the buyer was shown: set on the service's extra page, or asked of
        // /orders/dynamic_extra_fee when the service prices it itself.
        double extraFee = Math.max(0, num(body, "extraFee"));
        double fixFee = 0;
        if (num(s, "fixFee") > 0 && (num(s, "noFixFeePrice") == 0 || num(s, "noFixFeePrice") > total + extraFee)) {
            fixFee = num(s, "fixFee");
        }
        double cost = round(total + fixFee + extraFee);

        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("orderId", store.newId());
        o.addProperty("buyerId", str(buyer, "userId"));
        o.addProperty("sellerId", str(s.getAsJsonObject("owner"), "userId"));
        o.addProperty("serviceId", str(s, "id"));
        o.add("items", items);
        o.addProperty("paid", 0);
        o.addProperty("onlinePay", (int) num(s, "onlinePay"));
        o.addProperty("totalPrice", cost);
        o.addProperty("fixFee", fixFee);
        o.addProperty("extraFee", extraFee);
        o.addProperty("coupon", 0);
        o.addProperty("createTime", now);
        o.addProperty("appointTime", 0);
        for (String field : new String[] {"city", "area", "street", "house", "communityId", "address", "contactPerson",
                "note", "extraInfo"}) {
            o.addProperty(field, str(body, field) == null ? "" : str(body, field));
        }
        o.addProperty("lat", num(body, "addrLat"));
        o.addProperty("lot", num(body, "addrLot"));
        o.addProperty("buyerPhone", phone);
        o.add("actions", new JsonArray());
        String couponId = str(body, "couponId");
        if (couponId != null && couponId.length() > 0) {
            useCoupon(o, buyer, couponId);
        }
        if (num(s, "supportAppointment") == 1) {
            // An appointment: the shop confirms it first, and it is paid afterwards.
            setStatus(o, 0, "预约已提交，等待商家确认", null);
        } else if (due(o) < 0.01 && !o.has("couponId")) {
            // Nothing to pay. An order its coupon covers is settled by a payment of 0, which
            // takes the coupon.
            o.addProperty("paid", 1);
            setStatus(o, 0, "订单已提交", null);
        } else {
            setStatus(o, 9, "订单已提交，待支付", null);
        }
        store.list("orders").add(o);
        return o;
    }

    /** The pick-up fee of a service that prices it itself: 2 yuan a km beyond 3 km from the shop. */
    private double extraFee(JsonObject s, JsonObject body) throws Refused {
        if (!s.has("dynamicPricing") || !s.get("dynamicPricing").getAsBoolean()) {
            return 0;
        }
        if (!body.has("addrLat") || !body.has("addrLot")) {
            throw refuse("请先选择服务地址");
        }
        double km = distance(num(s, "lat"), num(s, "lot"), num(body, "addrLat"), num(body, "addrLot"));
        return km <= 3 ? 0 : Math.ceil(km - 3) * 2;
    }

    private static double distance(double lat1, double lot1, double lat2, double lot2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLot = Math.toRadians(lot2 - lot1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLot / 2) * Math.sin(dLot / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Takes the buyer's coupon (of "userCoupons", defined in "coupons") off the order. It stays
     * the buyer's until the order is paid (the order list finds its amount among them).
     */
    private void useCoupon(JsonObject o, JsonObject buyer, String couponId) throws Refused {
        JsonObject c = store.byId("coupons", couponId);
        if (coupon(buyer, couponId) == null || num(c, "endTime") < System.currentTimeMillis()
                || (str(c, "serviceId") != null && !str(c, "serviceId").equals(str(o, "serviceId")))) {
            throw refuse("代金券不可用");
        }
        if (num(o, "totalPrice") < num(c, "minBill")) {
            throw refuse(String.format("满%s元才能使用该代金券", money(num(c, "minBill"))));
        }
        o.addProperty("couponId", couponId);
        o.addProperty("coupon", Math.min(num(c, "bill"), num(o, "totalPrice")));
    }

    /** The buyer's unused allocation of the coupon, else null. */
    private JsonObject coupon(JsonObject buyer, String couponId) {
        for (JsonElement e : store.list("userCoupons")) {
            JsonObject a = e.getAsJsonObject();
            if (couponId.equals(str(a, "couponId")) && str(buyer, "userId").equals(str(a, "userId"))
                    && !a.get("used").getAsBoolean()) {
                return a;
            }
        }
        return null;
    }

    // ******************** the buyer's orders ********************

    private JsonElement boughtBy(Request r) throws Refused {
        JsonObject u = user(r);
        if (!str(u, "userId").equals(r.var("userId"))) {
            throw refuse("无权查看该订单");
        }
        List<Integer> states = statesOf(r.param("status"));
        List<JsonObject> mine = new ArrayList<JsonObject>();
        int pendingPay = 0;
        int ongoing = 0;
        int pendingComment = 0;
        for (JsonElement e : store.list("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (!str(u, "userId").equals(str(o, "buyerId")) || o.has("deletedByBuyer")) {
                continue;
            }
            settled(o);
            int status = o.get("statusId").getAsInt();
            pendingPay += statesOf("PENDING_PAY").contains(status) ? 1 : 0;
            ongoing += statesOf("ONGOING2").contains(status) ? 1 : 0;
            pendingComment += statesOf("PENDING_COMMENT").contains(status) ? 1 : 0;
            if (states == null || states.contains(status)) {
                mine.add(o);
            }
        }
        Collections.sort(mine, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong());
            }
        });
        JsonArray all = new JsonArray();
        for (JsonObject o : mine) {
            all.add(listForm(o));
        }
        u.addProperty("ordersSeenAt", System.currentTimeMillis());
        JsonObject answer = ok(page(all, r.intParam("start", 0), r.intParam("size", 20)));
        answer.addProperty("pending_pay", pendingPay);
        answer.addProperty("onging", ongoing);
        answer.addProperty("pending_comment", pendingComment);
        return answer;
    }

    /** Whether an order of the user (as field says) changed since the user last listed them. */
    private boolean changedSince(JsonObject u, String field, String seenKey) {
        long seen = u.has(seenKey) ? u.get(seenKey).getAsLong() : 0;
        for (JsonElement e : store.list("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (str(u, "userId").equals(str(o, field)) && o.get("modifyTime").getAsLong() > seen) {
                return true;
            }
        }
        return false;
    }

    /** The buyer's order named by the path, else a refusal. */
    private JsonObject order(Request r) throws Refused {
        JsonObject o = store.find("orders", "orderId", r.var("id"));
        if (o == null || o.has("deletedByBuyer")) {
            throw refuse("订单不存在");
        }
        if (!str(o, "buyerId").equals(str(user(r), "userId"))) {
            throw refuse("无权操作该订单");
        }
        return settled(o);
    }

    /** A finished order its buyer has commented on (the comments keep "commented") is completed. */
    private static JsonObject settled(JsonObject o) {
        int status = o.get("statusId").getAsInt();
        if ((status == 2 || status == 6) && o.has("commented") && o.get("commented").getAsBoolean()) {
            setStatus(o, 7, "已评价", null);
        }
        return o;
    }

    private static void need(JsonObject o, String refusal, Integer... states) throws Refused {
        if (!Arrays.asList(states).contains(o.get("statusId").getAsInt())) {
            throw refuse(refusal);
        }
    }

    /** Moves the order to a state and records it in its history. */
    private static void setStatus(JsonObject o, int statusId, String what, String note) {
        long now = System.currentTimeMillis();
        o.addProperty("statusId", statusId);
        o.addProperty("status", STATE[statusId]);
        o.addProperty("modifyTime", now);
        JsonObject action = new JsonObject();
        action.addProperty("actionTime", now);
        action.addProperty("buyerStatusDesc", what);
        if (note != null) {
            action.addProperty("note", note);
        }
        JsonArray actions = new JsonArray();
        actions.add(action);
        actions.addAll(o.getAsJsonArray("actions"));
        o.add("actions", actions);
    }

    /** What is still to pay for the order: its cost less the coupon. */
    private static double due(JsonObject o) {
        return Math.max(0, round(num(o, "totalPrice") - num(o, "coupon")));
    }

    /** The order as the app's list reads it (bean Order). */
    private JsonObject listForm(JsonObject o) throws Refused {
        JsonObject s = service(str(o, "serviceId"));
        JsonObject out = new JsonObject();
        for (String field : new String[] {"orderId", "statusId", "paid", "createTime", "modifyTime", "appointTime",
                "totalPrice", "fixFee", "coupon", "couponId"}) {
            if (o.has(field)) {
                out.add(field, o.get(field));
            }
        }
        out.addProperty("statusDesc", DESC[o.get("statusId").getAsInt()]);
        out.addProperty("noFixFeePrice", num(s, "noFixFeePrice"));
        JsonObject service = new JsonObject();
        for (String field : new String[] {"id", "title", "serviceTitle", "phone", "imgUrl", "category", "categoryId"}) {
            service.add(field, s.get(field));
        }
        out.add("service", service);
        out.add("category", s.get("category"));
        out.add("servImgUrl", s.get("imgUrl"));
        out.add("items", items(o, s));
        out.add("buyer", person(str(o, "buyerId")));
        out.add("seller", person(str(o, "sellerId")));
        return out;
    }

    /** The order's items as prices of its service, with the quantity bought. */
    private static JsonArray items(JsonObject o, JsonObject s) {
        JsonArray items = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject p = price(s, str(item, "priceId"));
            JsonObject line = p == null ? new JsonObject() : p.deepCopy();
            line.add("id", item.get("priceId"));
            line.add("quantity", item.get("quantity"));
            items.add(line);
        }
        return items;
    }

    private JsonElement person(String userId) {
        JsonObject u = store.find("users", "userId", userId);
        if (u == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject out = new JsonObject();
        for (String field : new String[] {"userId", "nick", "phone", "iconUrl", "easeMobId"}) {
            out.add(field, u.get(field));
        }
        return out;
    }

    /** One order as its details screen reads it (bean OrderDetails). */
    private JsonObject details(JsonObject o) throws Refused {
        JsonObject s = service(str(o, "serviceId"));
        JsonObject seller = store.find("users", "userId", str(o, "sellerId"));
        JsonObject buyer = store.find("users", "userId", str(o, "buyerId"));
        JsonObject out = new JsonObject();
        for (String field : new String[] {"orderId", "paid", "onlinePay", "appointTime", "note", "serviceId",
                "contactPerson", "buyerPhone", "address", "totalPrice", "fixFee", "extraFee", "extraFeeName",
                "couponId", "comment"}) {
            if (o.has(field)) {
                out.add(field, o.get(field));
            }
        }
        out.addProperty("statusId", String.valueOf(o.get("statusId").getAsInt()));
        out.add("createtime", o.get("createTime"));
        out.addProperty("couponBill", num(o, "coupon"));
        out.add("serviceTitle", s.get("title"));
        out.add("serviceSummary", s.get("description"));
        out.add("servImgUrl", s.get("imgUrl"));
        out.add("categoryId", s.get("categoryId"));
        out.add("serviceCategory", s.get("categoryId"));
        out.addProperty("noFixFeePrice", num(s, "noFixFeePrice"));
        out.addProperty("sellerId", str(o, "sellerId"));
        out.addProperty("sellerPhone", str(s, "phone"));
        out.addProperty("sellerEaseMobId", seller == null ? null : str(seller, "easeMobId"));
        out.addProperty("userPhone", str(buyer, "phone"));
        out.add("items", items(o, s));
        JsonObject append = o.getAsJsonObject("appendOrder");
        if (append != null && num(append, "paid") == 1) {
            out.add("appendOrder", append);
        }
        JsonArray actions = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("actions")) {
            JsonObject action = new JsonObject();
            action.add("actionTime", e.getAsJsonObject().get("actionTime"));
            action.add("buyerStatusDesc", e.getAsJsonObject().get("buyerStatusDesc"));
            actions.add(action);
        }
        out.add("orderActions", actions);
        return out;
    }

    /** The order's history, newest first, with the express traces of an express step. */
    private JsonArray track(JsonObject o) {
        JsonArray steps = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("actions")) {
            JsonObject action = e.getAsJsonObject();
            JsonObject step = new JsonObject();
            step.add("buyerTitle", action.get("buyerStatusDesc"));
            step.add("createtime", action.get("actionTime"));
            for (String field : new String[] {"note", "ext", "extType"}) {
                if (action.has(field)) {
                    step.add(field, action.get(field));
                }
            }
            if (action.has("express")) {
                step.add("express", action.get("express"));
            }
            steps.add(step);
        }
        return steps;
    }

    /** The traces of the order's parcel with the express code, kept with the step that sent it. */
    private static JsonObject express(JsonObject o, String expressCode) {
        for (JsonElement e : o.getAsJsonArray("actions")) {
            JsonObject express = e.getAsJsonObject().getAsJsonObject("express");
            if (express != null && str(express, "expressCode").equals(expressCode)) {
                return express;
            }
        }
        return null;
    }

    // ******************** changes of an order ********************

    private JsonElement cancel(Request r, JsonObject o) throws Refused {
        need(o, "商家已接单，不能直接取消，请申请退款", 0, 9);
        if (num(o, "paid") == 1) {
            moveMoney(store.find("users", "userId", str(o, "buyerId")), o, due(o), "退款");
        }
        String note = r.param("note", "").trim();
        setStatus(o, 3, "订单已取消", note.length() == 0 ? null : note);
        return ok();
    }

    private JsonElement applyRefund(Request r, JsonObject o) throws Refused {
        need(o, "该订单当前不能申请退款", 0, 1, 10);
        if (num(o, "paid") != 1) {
            throw refuse("订单尚未支付，无需退款");
        }
        double bill = r.doubleParam("bill", 0);
        if (bill < 0.01 || bill > due(o) + 0.001) {
            throw refuse(String.format("退款金额需在0.01至%s元之间", money(due(o))));
        }
        String note = r.decodedParam("note");
        if (note == null || note.trim().length() == 0) {
            throw refuse("请输入退款理由！");
        }
        JsonObject refund = new JsonObject();
        refund.addProperty("bill", round(bill));
        refund.addProperty("note", note.trim());
        refund.addProperty("breakAppointment", "true".equals(r.param("break_appointment")));
        refund.addProperty("fromStatus", o.get("statusId").getAsInt());
        o.add("refund", refund);
        setStatus(o, 11, "已申请退款" + money(bill) + "元，等待商家处理", note.trim());
        return ok();
    }

    private JsonElement again(JsonObject o) throws Refused {
        JsonObject s = service(str(o, "serviceId"));
        JsonArray prices = items(o, s);
        for (JsonElement e : prices) {
            if (price(s, str(e.getAsJsonObject(), "id")) == null) {
                // The shop changed its items: the app sends the buyer to choose again.
                return JsonNull.INSTANCE;
            }
        }
        JsonObject again = new JsonObject();
        again.add("city", o.get("city"));
        again.add("communityArea", o.get("area"));
        again.add("communityId", o.get("communityId"));
        again.add("street", o.get("street"));
        again.add("house", o.get("house"));
        again.add("lat", o.get("lat"));
        again.add("lng", o.get("lot"));
        again.add("prices", prices);
        return again;
    }

    private JsonElement appendBill(Request r, JsonObject o) throws Refused {
        need(o, "该订单当前不能补差价", 1, 2, 6, 7, 8, 10);
        JsonObject append = o.getAsJsonObject("appendOrder");
        if (append != null && num(append, "paid") == 1) {
            throw refuse("本订单已经补过差价了，不能再补差价啦");
        }
        double bill = r.doubleParam("bill", 0);
        if (bill < 0.01) {
            throw refuse("金额最低为0.01元");
        }
        append = new JsonObject();
        append.addProperty("id", store.newId());
        append.addProperty("orderId", str(o, "orderId"));
        append.addProperty("bill", round(bill));
        append.addProperty("paid", 0);
        o.add("appendOrder", append);
        return ok(append);
    }

    // ******************** paying ********************

    /** Pays an order (or the extra bill appended to it) from the buyer's wallet. */
    private JsonElement payFromWallet(Request r) throws Refused {
        JsonObject u = user(r);
        JsonObject o = payable(r, u);
        JsonObject append = appendOrder(r, o);
        String couponId = r.param("couponId", "");
        if (append == null && couponId.length() > 0 && !"null".equals(couponId) && !o.has("couponId")) {
            useCoupon(o, u, couponId);
        }
        JsonObject alloc = append == null && o.has("couponId") ? coupon(u, str(o, "couponId")) : null;
        if (append == null && o.has("couponId") && alloc == null) {
            throw refuse("代金券已使用，请重新下单");
        }
        double bill = append == null ? due(o) : num(append, "bill");
        if (Math.abs(r.doubleParam("wallet", -1) - bill) > 0.005) {
            throw refuse(String.format("支付金额有误，应付%s元", money(bill)));
        }
        JsonObject wallet = u.getAsJsonObject("wallet");
        if (wallet == null || num(wallet, "money") + 0.001 < bill) {
            throw refuse("钱包余额不足");
        }
        if (bill > 0) {
            moveMoney(u, o, -bill, "消费");
        }
        if (append != null) {
            append.addProperty("paid", 1);
            o.addProperty("totalPrice", round(num(o, "totalPrice") + bill));
            setStatus(o, o.get("statusId").getAsInt(), "已补差价" + money(bill) + "元", null);
            return ok();
        }
        if (alloc != null) {
            alloc.addProperty("used", true);
            u.addProperty("couponCount", Math.max(0, (int) num(u, "couponCount") - 1));
        }
        o.addProperty("paid", 1);
        setStatus(o, o.get("statusId").getAsInt() == 9 ? 0 : o.get("statusId").getAsInt(), "已支付（钱包）", null);
        return ok();
    }

    /** Starts an Alipay payment of an order: the payment's id and the signed order text. */
    private JsonElement aliPrepay(Request r) throws Refused {
        JsonObject u = user(r);
        JsonObject o = payable(r, u);
        JsonObject append = appendOrder(r, o);
        double bill = append == null ? due(o) : num(append, "bill");
        JsonObject prepay = new JsonObject();
        prepay.addProperty("payId", "ali" + store.newId());
        // The order text carries only out_trade_no, total_fee and subject, with no partner,
        // notify_url, sign or sign_type. A real Alipay order string for the app SDK must be
        // signed, or the Alipay client refuses it. The prepay also leaves the order unpaid, since
        // nothing here answers Alipay's payment notice.
        prepay.addProperty("orderInfo", "out_trade_no=" + str(o, "orderId") + "&total_fee=" + money(bill)
                + "&subject=" + str(service(str(o, "serviceId")), "title"));
        return ok(prepay);
    }

    /** The buyer's order named by orderId that may be paid now. */
    private JsonObject payable(Request r, JsonObject u) throws Refused {
        JsonObject o = store.find("orders", "orderId", r.param("orderId"));
        if (o == null || !str(u, "userId").equals(str(o, "buyerId"))) {
            throw refuse("订单不存在");
        }
        if (r.param("appendOrderId", "").length() == 0) {
            need(o, "该订单当前不能支付", 0, 1, 9, 10);
            if (num(o, "paid") == 1) {
                throw refuse("订单已支付");
            }
        }
        return o;
    }

    /** The unpaid extra bill the request names, null when it names none. */
    private static JsonObject appendOrder(Request r, JsonObject o) throws Refused {
        String id = r.param("appendOrderId", "");
        if (id.length() == 0) {
            return null;
        }
        JsonObject append = o.getAsJsonObject("appendOrder");
        if (append == null || !id.equals(str(append, "id"))) {
            throw refuse("补差价订单不存在");
        }
        if (num(append, "paid") == 1) {
            throw refuse("已支付");
        }
        return append;
    }

    /** Puts money into (or takes it out of) the user's wallet, with a record of the wallet's details. */
    private void moveMoney(JsonObject u, JsonObject o, double bill, String type) {
        JsonObject wallet = u.getAsJsonObject("wallet");
        wallet.addProperty("money", round(num(wallet, "money") + bill));
        JsonObject service = store.byId("services", str(o, "serviceId"));
        JsonObject item = new JsonObject();
        item.addProperty("userId", str(u, "userId"));
        item.addProperty("createtime", System.currentTimeMillis());
        item.add("title", service.get("title"));
        item.add("imageUrl", service.get("imgUrl"));
        item.addProperty("bill", Math.abs(bill));
        item.addProperty("type", type);
        store.list("consumeItems").add(item);
    }

    // ******************** complaints ********************

    private JsonElement complain(Request r) throws Refused {
        JsonObject u = user(r);
        String target = r.param("denfendant_id", "");
        if (store.find("users", "userId", target) == null) {
            throw refuse("被举报的用户不存在");
        }
        if (target.equals(str(u, "userId"))) {
            throw refuse("不能举报自己");
        }
        String reason = r.decodedParam("reason");
        if (reason == null || reason.trim().length() == 0) {
            throw refuse("请选择举报原因");
        }
        JsonObject complaint = new JsonObject();
        complaint.addProperty("id", store.newId());
        complaint.addProperty("userId", str(u, "userId"));
        complaint.addProperty("defendantId", target);
        complaint.addProperty("reason", reason.trim());
        complaint.addProperty("createTime", System.currentTimeMillis());
        store.list("complaints").add(complaint);
        return ok();
    }

    // ******************** helpers ********************

    private JsonObject service(String id) throws Refused {
        JsonObject s = store.byId("services", id);
        if (s == null) {
            throw refuse("服务不存在");
        }
        return s;
    }

    private static JsonObject price(JsonObject s, String priceId) {
        if (priceId == null || !s.has("prices")) {
            return null;
        }
        for (JsonElement e : s.getAsJsonArray("prices")) {
            if (priceId.equals(str(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static double num(JsonObject o, String field) {
        try {
            return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsDouble() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format("%.2f", v);
    }
}
