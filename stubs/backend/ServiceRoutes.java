package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in backend server: one service or price item in full, similar and related
 * items, shop pictures, favourites. Favourites are kept in "favorites" ({userId, serviceId} for a
 * shop, plus priceId for an item) in the order they were added; shop pictures in "companyImages"
 * (service id to pictures); the services a coupon may be used for in "couponServices" (coupon id to
 * service ids).
 */
public class ServiceRoutes extends Routes {

    public ServiceRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        if (r.is("GET", "/service/full/{id}")) {
            return ok(priceInfo(r, r.var("id")));
        }
        if (r.is("GET", "/service/company_imgs/{id}")) {
            service(r.var("id"));
            JsonArray imgs = store.object("companyImages").getAsJsonArray(r.var("id"));
            return ok(imgs == null ? new JsonArray() : imgs);
        }
        if (r.is("GET", "/service/{id}")) {
            return ok(serviceInfo(service(r.var("id")), r.userId()));
        }
        if (r.is("GET", "/servicePrice/similar")) {
            return ok(page(similar(r.param("priceId"), r.param("manualCity")), 0, r.intParam("size", 6)));
        }
        if (r.is("GET", "/servicePrice/similarPricesByPriceId")) {
            return ok(sameKind(r.param("priceId")));
        }
        if (r.is("GET", "/servicePrice/{id}/related")) {
            return ok(related(r.var("id")));
        }
        if (r.is("POST", "/favorites")) {
            return addFavorite(r);
        }
        if (r.is("DELETE", "/favorites")) {
            return deleteFavorite(r, "serviceId", r.param("serviceId"), "未关注该店铺");
        }
        if (r.is("DELETE", "/favorites/price")) {
            return deleteFavorite(r, "priceId", r.param("priceId"), "未关注该商品");
        }
        if (r.is("GET", "/favorites/byuser/{id}")) {
            return ok(favorites(r, "serviceId"));
        }
        if (r.is("GET", "/favorites/byuser/price/{id}")) {
            return ok(favorites(r, "priceId"));
        }
        if (r.is("GET", "/coupon/{id}/applys")) {
            return ok(page(couponServices(r.var("id"), r.param("manualCity")), r.intParam("start", 0),
                    r.intParam("size", 20)));
        }
        if (r.is("GET", "/chat/allow")) {
            String to = r.param("to");
            return ok(to != null && !to.equals(r.param("from")) && store.find("users", "userId", to) != null);
        }
        return null;
    }

    private JsonObject service(String id) throws Refused {
        JsonObject s = store.byId("services", id);
        if (s == null) {
            throw refuse("服务不存在");
        }
        return s;
    }

    /** The service of a price item, or a refusal when no service sells it. */
    private JsonObject serviceOfPrice(String priceId) throws Refused {
        for (JsonElement e : store.list("services")) {
            if (priceIn(e.getAsJsonObject(), priceId) != null) {
                return e.getAsJsonObject();
            }
        }
        throw refuse("商品不存在");
    }

    private static JsonObject priceIn(JsonObject service, String priceId) {
        for (JsonElement p : service.getAsJsonArray("prices")) {
            if (p.getAsJsonObject().get("id").getAsString().equals(priceId)) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** The service as the shop page reads it: the user's favourite marks on it and its items. */
    private JsonObject serviceInfo(JsonObject s, String userId) {
        JsonObject out = s.deepCopy();
        out.addProperty("favorite", favorite(userId, "serviceId", str(s, "id")) >= 0);
        for (JsonElement p : out.getAsJsonArray("prices")) {
            p.getAsJsonObject().addProperty("favorite", favorite(userId, "priceId", str(p.getAsJsonObject(), "id")) >= 0);
        }
        return out;
    }

    /**
     * One item with its shop: the item (under the key "sericePrice", as the app reads it), the shop
     * without its items, the item's promotion, its detail pictures and how many items of the same kind
     * the shop has besides it.
     */
    private JsonObject priceInfo(Request r, String priceId) throws Refused {
        JsonObject s = serviceOfPrice(priceId);
        JsonObject service = serviceInfo(s, r.userId());
        JsonObject price = priceIn(service, priceId);
        service.add("prices", new JsonArray());
        JsonObject out = new JsonObject();
        out.add("sericePrice", price);
        out.add("service", service);
        out.add("promotion", price.has("promotion") ? price.get("promotion") : new JsonObject());
        out.add("imgs", price.has("imgs") ? price.get("imgs") : s.get("imgs"));
        out.addProperty("similarItems", sameKind(priceId).size() - 1);
        return out;
    }

    /** The items of the same shop and the same kind (catName) as the item, the item included. */
    private JsonArray sameKind(String priceId) throws Refused {
        JsonObject s = serviceOfPrice(priceId);
        String kind = str(priceIn(s, priceId), "catName");
        JsonArray out = new JsonArray();
        for (JsonElement p : s.getAsJsonArray("prices")) {
            if (kind != null && kind.equals(str(p.getAsJsonObject(), "catName"))) {
                out.add(p);
            }
        }
        return out;
    }

    /** The shop's other items. */
    private JsonArray related(String priceId) throws Refused {
        JsonArray out = new JsonArray();
        for (JsonElement p : serviceOfPrice(priceId).getAsJsonArray("prices")) {
            if (!priceId.equals(str(p.getAsJsonObject(), "id"))) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Items of other shops of the item's category in the city, the nearest in price first.
     */
    private JsonArray similar(String priceId, String city) throws Refused {
        JsonObject s = serviceOfPrice(priceId);
        final double price = priceIn(s, priceId).get("price").getAsDouble();
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : store.list("services")) {
            JsonObject other = e.getAsJsonObject();
            if (!str(other, "id").equals(str(s, "id")) && str(s, "categoryId").equals(str(other, "categoryId"))
                    && (city == null || city.equals(str(other, "city")))) {
                for (JsonElement p : other.getAsJsonArray("prices")) {
                    found.add(p.getAsJsonObject());
                }
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(Math.abs(a.get("price").getAsDouble() - price),
                        Math.abs(b.get("price").getAsDouble() - price));
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject p : found) {
            out.add(p);
        }
        return out;
    }

    /** The index of the user's favourite of a shop (field serviceId) or an item (priceId), else -1. */
    private int favorite(String userId, String field, String id) {
        JsonArray all = store.list("favorites");
        for (int i = 0; i < all.size(); i++) {
            JsonObject f = all.get(i).getAsJsonObject();
            if (str(f, "userId").equals(userId) && id != null && id.equals(str(f, field))
                    && f.has("priceId") == "priceId".equals(field)) {
                return i;
            }
        }
        return -1;
    }

    /** Follows a shop (serviceId) or one of its items (priceId); following twice changes nothing. */
    private JsonElement addFavorite(Request r) throws Refused {
        String userId = str(user(r), "userId");
        String priceId = r.param("priceId");
        JsonObject f = new JsonObject();
        f.addProperty("userId", userId);
        if (priceId == null) {
            f.addProperty("serviceId", str(service(r.param("serviceId")), "id"));
        } else {
            f.addProperty("serviceId", str(serviceOfPrice(priceId), "id"));
            f.addProperty("priceId", priceId);
        }
        String field = priceId == null ? "serviceId" : "priceId";
        if (favorite(userId, field, str(f, field)) < 0) {
            store.list("favorites").add(f);
        }
        return ok();
    }

    private JsonElement deleteFavorite(Request r, String field, String id, String notFollowed) throws Refused {
        int i = favorite(str(user(r), "userId"), field, id);
        if (i < 0) {
            throw refuse(notFollowed);
        }
        store.list("favorites").remove(i);
        return ok();
    }

    /** The signed-in user's followed shops (services) or items (prices), newest first. */
    private JsonArray favorites(Request r, String field) throws Refused {
        String userId = str(user(r), "userId");
        if (!userId.equals(r.var("id"))) {
            throw refuse("无权查看");
        }
        JsonArray all = store.list("favorites");
        JsonArray out = new JsonArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject f = all.get(i).getAsJsonObject();
            if (!userId.equals(str(f, "userId")) || f.has("priceId") != "priceId".equals(field)) {
                continue;
            }
            JsonObject s = serviceInfo(service(str(f, "serviceId")), userId);
            JsonObject item = "priceId".equals(field) ? priceIn(s, str(f, "priceId")) : s;
            if (item != null) {
                out.add(item);
            }
        }
        return out;
    }

    /** The services of the city that a coupon may be used for. */
    private JsonArray couponServices(String couponId, String city) throws Refused {
        JsonArray ids = store.object("couponServices").getAsJsonArray(couponId);
        if (ids == null) {
            throw refuse("优惠券不存在");
        }
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject s = store.byId("services", id.getAsString());
            if (s != null && (city == null || city.equals(str(s, "city")))) {
                out.add(s);
            }
        }
        return out;
    }
}
