package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in backend server: comments on orders, services and technicians, their replies and likes.
 * A comment is kept in "comments" with its author (userId), the shop (sellerId), the users who
 * liked it (likers) and its replies; each answer adds what the asking user sees of it (like,
 * commented, myComment). Tabs: good is 4-5 stars, average 3, bad 1-2, hasImg with pictures.
 */
public class CommentRoutes extends Routes {

    public CommentRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        if (r.is("GET", "/service/{id}/comments")) {
            return ok(tabs(r, "serviceId", r.var("id")));
        }
        if (r.is("GET", "/service/{id}/bytech/comments")) {
            return ok(tabs(r, "sellerId", r.var("id")));
        }
        if (r.is("GET", "/service/{id}/allowComment")) {
            commentable(r, r.var("id"));
            return ok();
        }
        if (r.is("POST", "/service/{id}/comments")) {
            return ok(view(add(r, r.var("id"), null), r.userId()));
        }
        if (r.is("POST", "/order/{id}/buyer_comment")) {
            return commentOrder(r);
        }
        if (r.is("POST", "/order/{id}/update_buyer_comment/{commentId}")) {
            JsonObject c = own(r, r.var("commentId"));
            c.addProperty("comment", text(r.decodedParam("comment")));
            c.addProperty("star", score(r));
            setPictures(c, r.param("imgPath"));
            onOrder(c);
            return ok(view(c, r.userId()));
        }
        if (r.is("POST", "/order/{id}/buyer_delete_comment")) {
            JsonObject c = own(r, r.param("commentId", r.var("id")));
            store.list("comments").remove(c);
            JsonObject order = store.find("orders", "orderId", str(c, "orderId"));
            if (order != null) {
                order.addProperty("commented", false);
                order.remove("comment");
            }
            return ok();
        }
        if (r.is("GET", "/user/{id}/comments")) {
            List<JsonObject> mine = select("userId", r.var("id"), "all");
            JsonArray out = new JsonArray();
            for (JsonObject c : mine) {
                out.add(view(c, r.userId()));
            }
            return ok(page(out, r.intParam("start", 0), r.intParam("size", 20)));
        }
        if (r.is("GET", "/comments/{id}/detail")) {
            return ok(view(comment(r.var("id")), r.userId()));
        }
        if (r.is("POST", "/comments/{id}/reply")) {
            JsonObject u = user(r);
            JsonObject c = comment(r.var("id"));
            String text = r.param("comment", "").trim();
            if (text.length() == 0) {
                throw refuse("请输入评论内容");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("userId", str(u, "userId"));
            reply.addProperty("nick", str(u, "nick"));
            reply.addProperty("comment", text);
            reply.addProperty("createtime", System.currentTimeMillis());
            reply.addProperty("replyTo", r.param("reply_to"));
            reply.addProperty("replyToNick", r.param("reply_to_nick"));
            replies(c).add(reply);
            return ok(view(c, r.userId()));
        }
        if (r.is("POST", "/comments/{id}/like")) {
            String me = str(user(r), "userId");
            JsonArray likers = likers(comment(r.var("id")));
            boolean liked = likers.contains(new JsonPrimitive(me));
            if ("1".equals(r.param("type"))) {
                if (liked) {
                    throw refuse("您已经赞过了");
                }
                likers.add(me);
            } else {
                if (!liked) {
                    throw refuse("您还没有赞过");
                }
                likers.remove(new JsonPrimitive(me));
            }
            return ok();
        }
        return null;
    }

    /** An order's comment: the buyer's own finished order, once. */
    private JsonElement commentOrder(Request r) throws Refused {
        JsonObject u = user(r);
        JsonObject order = store.find("orders", "orderId", r.var("id"));
        if (order == null || !str(u, "userId").equals(str(order, "buyerId"))) {
            throw refuse("订单不存在");
        }
        if (!"FINISHED".equals(str(order, "status"))) {
            throw refuse("订单完成后才能评价");
        }
        if (order.has("commented") && order.get("commented").getAsBoolean()) {
            throw refuse("该订单已评价");
        }
        JsonObject c = add(r, str(order, "serviceId"), order);
        order.addProperty("commented", true);
        onOrder(c);
        return ok(view(c, r.userId()));
    }

    /** A new comment of the signed-in user on the service, from an order or not. */
    private JsonObject add(Request r, String serviceId, JsonObject order) throws Refused {
        JsonObject u = user(r);
        JsonObject service = commentable(r, serviceId);
        JsonObject c = new JsonObject();
        c.addProperty("id", store.newId());
        c.addProperty("comment", text(r.decodedParam("comment")));
        c.addProperty("star", score(r));
        c.addProperty("orderId", order == null ? null : str(order, "orderId"));
        c.addProperty("serviceId", serviceId);
        c.addProperty("serviceTitle", str(service, "serviceTitle"));
        JsonObject owner = service.getAsJsonObject("owner");
        c.addProperty("sellerId", owner == null ? null : str(owner, "userId"));
        c.addProperty("userId", str(u, "userId"));
        c.addProperty("nick", str(u, "nick"));
        c.addProperty("iconUrl", str(u, "iconUrl"));
        c.addProperty("createtime", System.currentTimeMillis());
        c.addProperty("hasOrder", order != null || hasOrdered(str(u, "userId"), serviceId));
        c.addProperty("firstPriceName", order == null ? null : firstPriceName(service, order));
        setPictures(c, r.param("imgPath"));
        c.add("likers", new JsonArray());
        c.add("replyComments", new JsonArray());
        store.list("comments").add(c);
        return c;
    }

    /** The comments of a service or shop under one tab, paged, with the counts of every tab. */
    private JsonObject tabs(Request r, String field, String value) {
        String[] filters = {"all", "good", "average", "bad", "hasImg"};
        String[] counts = {"totalCount", "goodCount", "averageCount", "badCount", "hasImgCount"};
        JsonObject data = new JsonObject();
        for (int i = 0; i < filters.length; i++) {
            data.addProperty(counts[i], select(field, value, filters[i]).size());
        }
        JsonArray shown = new JsonArray();
        for (JsonObject c : select(field, value, r.param("filter", "all"))) {
            shown.add(view(c, r.userId()));
        }
        data.add("comments", page(shown, r.intParam("start", 0), r.intParam("size", 20)));
        return data;
    }

    /** The comments whose field has the value and that the filter lets through, newest first. */
    private List<JsonObject> select(String field, String value, String filter) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : store.list("comments")) {
            JsonObject c = e.getAsJsonObject();
            if (value != null && value.equals(str(c, field)) && passes(c, filter)) {
                out.add(c);
            }
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("createtime").getAsLong(), a.get("createtime").getAsLong());
            }
        });
        return out;
    }

    private static boolean passes(JsonObject c, String filter) {
        int star = c.get("star").getAsInt();
        if ("good".equals(filter)) {
            return star >= 4;
        }
        if ("average".equals(filter)) {
            return star == 3;
        }
        if ("bad".equals(filter)) {
            return star <= 2;
        }
        if ("hasImg".equals(filter)) {
            String img = str(c, "imgPath");
            return img != null && img.length() > 0;
        }
        return true;
    }

    /** A comment as the asking user sees it (bean Comment). */
    private static JsonObject view(JsonObject c, String userId) {
        JsonObject out = c.deepCopy();
        JsonArray likers = out.has("likers") ? out.getAsJsonArray("likers") : new JsonArray();
        out.remove("likers");
        boolean replied = false;
        for (JsonElement e : replies(c)) {
            replied |= userId != null && userId.equals(str(e.getAsJsonObject(), "userId"));
        }
        out.addProperty("likeNum", likers.size());
        out.addProperty("like", userId != null && likers.contains(new JsonPrimitive(userId)));
        out.addProperty("commentNum", replies(c).size());
        out.addProperty("commented", replied);
        out.addProperty("myComment", userId != null && userId.equals(str(c, "userId")));
        return out;
    }

    /** Keeps the order's copy of its comment (order details read it) up to date. */
    private void onOrder(JsonObject c) {
        JsonObject order = store.find("orders", "orderId", str(c, "orderId"));
        if (order != null) {
            order.add("comment", view(c, str(c, "userId")));
        }
    }

    /** The service, if the signed-in user may comment on it: anyone but its own shop. */
    private JsonObject commentable(Request r, String serviceId) throws Refused {
        JsonObject u = user(r);
        JsonObject service = store.byId("services", serviceId);
        if (service == null) {
            throw refuse("服务不存在");
        }
        JsonObject owner = service.getAsJsonObject("owner");
        if (owner != null && str(u, "userId").equals(str(owner, "userId"))) {
            throw refuse("不能评价自己的服务");
        }
        return service;
    }

    private JsonObject own(Request r, String commentId) throws Refused {
        JsonObject u = user(r);
        JsonObject c = comment(commentId);
        if (!str(u, "userId").equals(str(c, "userId"))) {
            throw refuse("只能修改或删除自己的评论");
        }
        return c;
    }

    private JsonObject comment(String id) throws Refused {
        JsonObject c = store.byId("comments", id);
        if (c == null) {
            throw refuse("评论不存在");
        }
        return c;
    }

    private static String text(String comment) throws Refused {
        if (comment == null || comment.trim().length() == 0) {
            throw refuse("评价内容不能为空");
        }
        return comment.trim();
    }

    private static int score(Request r) throws Refused {
        int score = r.intParam("attitude_score", 0);
        if (score < 1 || score > 5) {
            throw refuse("请选择评分");
        }
        return score;
    }

    /** Pictures are the comma-separated URLs of uploads; their thumbnails are the same pictures. */
    private static void setPictures(JsonObject c, String imgPath) {
        c.addProperty("imgPath", imgPath == null ? "" : imgPath);
        c.addProperty("imgThumbPath", imgPath == null ? "" : imgPath);
    }

    private boolean hasOrdered(String userId, String serviceId) {
        for (JsonElement e : store.list("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (userId.equals(str(o, "buyerId")) && serviceId.equals(str(o, "serviceId"))) {
                return true;
            }
        }
        return false;
    }

    private static String firstPriceName(JsonObject service, JsonObject order) {
        JsonArray items = order.getAsJsonArray("items");
        if (items == null || items.size() == 0 || !service.has("prices")) {
            return null;
        }
        String priceId = str(items.get(0).getAsJsonObject(), "priceId");
        for (JsonElement e : service.getAsJsonArray("prices")) {
            if (priceId != null && priceId.equals(str(e.getAsJsonObject(), "priceId"))) {
                return str(e.getAsJsonObject(), "name");
            }
        }
        return null;
    }

    private static JsonArray likers(JsonObject c) {
        if (!c.has("likers")) {
            c.add("likers", new JsonArray());
        }
        return c.getAsJsonArray("likers");
    }

    private static JsonArray replies(JsonObject c) {
        if (!c.has("replyComments")) {
            c.add("replyComments", new JsonArray());
        }
        return c.getAsJsonArray("replyComments");
    }
}
