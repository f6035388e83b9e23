package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in backend server: the home page, categories and tags, service and goods lists, search, hot words and auto-complete.
 * Lists hold the services (and their price items) of the city the request names, filtered and
 * sorted as asked (sort_by recommend, price, sales, score, distance, new) and paged by start and
 * size. A price item's sales are counted from the orders held.
 */
public class CatalogRoutes extends Routes {

    public CatalogRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        if (r.is("GET", "/config/banners")) {
            return ok(inCity(store.list("banners"), r.param("city")));
        }
        if (r.is("GET", "/indexEvent/all")) {
            JsonObject data = new JsonObject();
            data.add("activity", inCity(store.list("homePromotions"), r.param("city")));
            return ok(data);
        }
        if (r.is("GET", "/category/for_filter")) {
            return ok(categoriesOffered(r.param("manualCity"), r.param("category")));
        }
        if (r.is("GET", "/category/withtags")) {
            return ok(categoriesWithTags(r.param("manualCity")));
        }
        if (r.is("GET", "/category/secondary_tags")) {
            return ok(store.object("secondaryTags"));
        }
        if (r.is("GET", "/service_items/recommend_top")) {
            return ok(page(recommendTop(r), r.intParam("start", 0), r.intParam("size", 10)));
        }
        if (r.is("GET", "/service_items/filter")) {
            return ok(itemsInCategory(r));
        }
        if (r.is("GET", "/service_items/search")) {
            return ok(search(r));
        }
        if (r.is("GET", "/services")) {
            List<JsonObject> services = services(r.param("manualCity"));
            sort(services, "sale".equals(r.param("sort")) ? "sales" : r.param("sort", "recommend"), false, r);
            return ok(page(array(services), r.intParam("start", 0), r.intParam("size", 20)));
        }
        if (r.is("GET", "/services/filter")) {
            return ok(page(array(servicesInCategory(r)), r.intParam("start", 0), r.intParam("size", 20)));
        }
        if (r.is("GET", "/services/recommend")) {
            return ok(recommendAfterOrder(r));
        }
        if (r.is("GET", "/services/market_hot")) {
            return ok(store.list("hotWords"));
        }
        if (r.is("GET", "/services/auto_complete_words")) {
            return ok(autoComplete(r.param("word", "")));
        }
        if (r.is("GET", "/service/get_price_tags/{id}")) {
            JsonObject service = store.byId("services", r.var("id"));
            if (service == null) {
                throw refuse("服务不存在");
            }
            Set<String> tags = new LinkedHashSet<String>();
            for (JsonElement p : service.getAsJsonArray("prices")) {
                tags.add(str(p.getAsJsonObject(), "catName"));
            }
            for (JsonElement t : service.getAsJsonArray("searchTags")) {
                tags.add(t.getAsString());
            }
            return ok(GSON.toJsonTree(tags));
        }
        return null;
    }

    /** The entries for the city, and those for every city (no "city" field). */
    private static JsonArray inCity(JsonArray all, String city) {
        JsonArray out = new JsonArray();
        for (JsonElement e : all) {
            String c = str(e.getAsJsonObject(), "city");
            if (c == null || city == null || c.equals(city)) {
                out.add(e);
            }
        }
        return out;
    }

    /** The services of the city (all of them when the request names none), in the seed's order. */
    private List<JsonObject> services(String city) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : inCity(store.list("services"), city)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The price items of the city's services, each with the sales the orders count. */
    private List<JsonObject> items(String city) {
        Map<String, Integer> sales = new LinkedHashMap<String, Integer>();
        for (JsonElement o : store.list("orders")) {
            JsonArray lines = o.getAsJsonObject().getAsJsonArray("items");
            for (int i = 0; lines != null && i < lines.size(); i++) {
                JsonObject line = lines.get(i).getAsJsonObject();
                String id = str(line, "priceId");
                int n = line.has("quantity") ? line.get("quantity").getAsInt() : 1;
                sales.put(id, (sales.containsKey(id) ? sales.get(id) : 0) + n);
            }
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject service : services(city)) {
            for (JsonElement p : service.getAsJsonArray("prices")) {
                JsonObject item = p.getAsJsonObject().deepCopy();
                Integer sold = sales.get(str(item, "id"));
                item.addProperty("salesNum", sold == null ? 0 : sold);
                out.add(item);
            }
        }
        return out;
    }

    private JsonObject serviceOf(JsonObject item) {
        return store.byId("services", str(item, "serviceId"));
    }

    /** Sorts services or price items as sort_by asks; only a price sort can go either way. */
    private void sort(List<JsonObject> list, final String sortBy, final boolean ascending, Request r) {
        final double lat = r.doubleParam("lat", 0);
        final double lot = r.doubleParam("lot", 0);
        Comparator<JsonObject> order;
        if ("price".equals(sortBy)) {
            order = new Comparator<JsonObject>() {
                public int compare(JsonObject a, JsonObject b) {
                    int c = Double.compare(a.get("price").getAsDouble(), b.get("price").getAsDouble());
                    return ascending ? c : -c;
                }
            };
        } else if ("sales".equals(sortBy)) {
            order = new Comparator<JsonObject>() {
                public int compare(JsonObject a, JsonObject b) {
                    return sales(b) - sales(a);
                }
            };
        } else if ("score".equals(sortBy) || "new".equals(sortBy) || "distance".equals(sortBy)) {
            order = new Comparator<JsonObject>() {
                public int compare(JsonObject a, JsonObject b) {
                    JsonObject sa = a.has("prices") ? a : serviceOf(a);
                    JsonObject sb = b.has("prices") ? b : serviceOf(b);
                    if ("score".equals(sortBy)) {
                        return Double.compare(Double.parseDouble(str(sb, "serviceScore")),
                                Double.parseDouble(str(sa, "serviceScore")));
                    }
                    if ("new".equals(sortBy)) {
                        return Long.compare(sb.get("createtime").getAsLong(), sa.get("createtime").getAsLong());
                    }
                    return Double.compare(distance(sa, lat, lot), distance(sb, lat, lot));
                }
            };
        } else {
            return;
        }
        Collections.sort(list, order);
    }

    /** A price item's sales, or a service's finished orders and those of the orders held. */
    private int sales(JsonObject o) {
        if (!o.has("prices")) {
            return o.get("salesNum").getAsInt();
        }
        int n = o.get("completeOrderNum").getAsInt();
        for (JsonElement order : store.list("orders")) {
            if (str(o, "id").equals(str(order.getAsJsonObject(), "serviceId"))) {
                n++;
            }
        }
        return n;
    }

    private static double distance(JsonObject service, double lat, double lot) {
        double dLat = service.get("lat").getAsDouble() - lat;
        double dLot = service.get("lot").getAsDouble() - lot;
        return dLat * dLat + dLot * dLot;
    }

    /** The categories, each tag with its picture and whether the city has a service for it. */
    private JsonArray categoriesWithTags(String city) {
        Set<String> offered = new LinkedHashSet<String>();
        for (JsonObject item : items(city)) {
            offered.add(str(item, "catId") + "/" + str(item, "catName"));
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("categories")) {
            JsonObject category = e.getAsJsonObject();
            String id = str(category, "id");
            JsonArray tags = new JsonArray();
            JsonArray names = category.getAsJsonArray("tags");
            for (int i = 0; i < names.size(); i++) {
                JsonObject tag = new JsonObject();
                tag.addProperty("id", id + "-" + i);
                tag.addProperty("name", names.get(i).getAsString());
                tag.addProperty("catId", id);
                tag.addProperty("tagImgUrl", store.base() + "/img/tag-" + id + "-" + i + ".png");
                tag.addProperty("tagColorfulImgUrl", store.base() + "/img/tag-color-" + id + "-" + i + ".png");
                tag.addProperty("hasService", offered.contains(id + "/" + names.get(i).getAsString()));
                tags.add(tag);
            }
            JsonObject one = new JsonObject();
            one.addProperty("id", id);
            one.addProperty("name", str(category, "name"));
            one.add("tags", tags);
            out.add(one);
        }
        return out;
    }

    /** The one category asked for, or else those with services in the city. */
    private JsonArray categoriesOffered(String city, String asked) {
        Set<String> offered = new LinkedHashSet<String>();
        for (JsonObject service : services(city)) {
            offered.add(str(service, "categoryId"));
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("categories")) {
            String id = str(e.getAsJsonObject(), "id");
            if (asked == null ? offered.contains(id) : asked.equals(id)) {
                out.add(e);
            }
        }
        return out;
    }

    /** The city's services of a category that sell an item of the tags asked, the nearest first. */
    private List<JsonObject> servicesInCategory(Request r) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject service : services(r.param("manualCity"))) {
            boolean tagged = false;
            for (JsonElement p : service.getAsJsonArray("prices")) {
                tagged |= anyEquals(r.param("tags"), str(p.getAsJsonObject(), "catName"));
            }
            if (tagged && r.param("category", "").equals(str(service, "categoryId"))) {
                found.add(service);
            }
        }
        sort(found, "distance", true, r);
        return found;
    }

    /** Per category of the city: its tags and its price items, the nearest first (six at most). */
    private JsonArray recommendTop(Request r) {
        List<JsonObject> items = items(r.param("manualCity"));
        sort(items, "distance", true, r);
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("categories")) {
            JsonObject category = e.getAsJsonObject();
            JsonArray chosen = new JsonArray();
            for (JsonObject item : items) {
                if (str(category, "id").equals(str(serviceOf(item), "categoryId")) && chosen.size() < 6) {
                    chosen.add(item);
                }
            }
            if (chosen.size() > 0) {
                JsonObject one = new JsonObject();
                one.addProperty("categoryId", str(category, "id"));
                one.addProperty("categoryName", str(category, "name"));
                one.add("tagList", category.get("tags"));
                one.add("items", chosen);
                out.add(one);
            }
        }
        return out;
    }

    /** One category's price items, by tag (item category or shop) and sub-tags (words of the item name). */
    private JsonObject itemsInCategory(Request r) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject item : items(r.param("manualCity"))) {
            if (str(serviceOf(item), "categoryId").equals(r.param("category"))
                    && (anyEquals(r.param("tag"), str(item, "catName")) || anyEquals(r.param("tag"), str(item, "serviceTitle")))
                    && anyIn(r.param("secondaryTags1"), str(item, "name"))
                    && anyIn(r.param("secondaryTags2"), str(item, "name"))) {
                found.add(item);
            }
        }
        sort(found, r.param("sort_by", "recommend"), !"desc".equals(r.param("sort")), r);
        JsonObject data = new JsonObject();
        data.addProperty("totalNum", found.size());
        data.add("items", page(array(found), r.intParam("start", 0), r.intParam("size", 20)));
        return data;
    }

    /**
     * The price items whose service name or tags, item name or item category hold every word of
     * the text (all of them for no words), narrowed by shop (serviceIds), item category (tag) and
     * item-name words (secondaryTags2). filterView offers the shops, categories and sub-tags of
     * the items the words found.
     */
    private JsonObject search(Request r) {
        String[] words = r.param("text", "").trim().split("\\s+");
        List<JsonObject> matched = new ArrayList<JsonObject>();
        for (JsonObject item : items(r.param("manualCity"))) {
            JsonObject service = serviceOf(item);
            String haystack = str(service, "title") + " " + service.get("searchTags") + " "
                    + str(item, "name") + " " + str(item, "catName");
            boolean all = true;
            for (String word : words) {
                all &= haystack.contains(word);
            }
            if (all) {
                matched.add(item);
            }
        }
        JsonObject serviceMap = new JsonObject();
        JsonObject inScope = new JsonObject();
        JsonObject scores = new JsonObject();
        Set<String> tags = new LinkedHashSet<String>();
        Set<String> subTags = new LinkedHashSet<String>();
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject item : matched) {
            JsonObject service = serviceOf(item);
            serviceMap.addProperty(str(service, "id"), str(service, "title"));
            inScope.add(str(service, "id"), service.get("inDistanceScope"));
            scores.add(str(service, "id"), service.get("serviceScore"));
            tags.add(str(item, "catName"));
            JsonArray groups = store.object("secondaryTags").getAsJsonArray(str(item, "catName"));
            for (int g = 0; groups != null && g < groups.size(); g++) {
                for (JsonElement t : groups.get(g).getAsJsonObject().getAsJsonArray("tags")) {
                    if (str(item, "name").contains(t.getAsString())) {
                        subTags.add(t.getAsString());
                    }
                }
            }
            if (anyEquals(r.param("serviceIds"), str(service, "id"))
                    && anyEquals(r.param("tag"), str(item, "catName"))
                    && anyIn(r.param("secondaryTags2"), str(item, "name"))) {
                found.add(item);
            }
        }
        sort(found, r.param("sort_by", "recommend"), "asc".equals(r.param("sort")), r);
        JsonObject filterView = new JsonObject();
        filterView.add("serviceMap", serviceMap);
        filterView.add("serviceInScopeMap", inScope);
        filterView.add("serviceScoreMap", scores);
        filterView.add("priceTagList", GSON.toJsonTree(tags));
        filterView.add("priceSubTagList", GSON.toJsonTree(subTags));
        JsonObject data = new JsonObject();
        data.addProperty("totalNum", found.size());
        data.add("items", page(array(found), r.intParam("start", 0), r.intParam("size", 20)));
        data.add("filterView", filterView);
        return data;
    }

    /** After an order: the other services of its category in the city, then the rest. */
    private JsonArray recommendAfterOrder(Request r) throws Refused {
        JsonObject order = store.find("orders", "orderId", r.param("orderId"));
        if (order == null) {
            throw refuse("订单不存在");
        }
        JsonObject bought = store.byId("services", str(order, "serviceId"));
        JsonArray same = new JsonArray();
        JsonArray others = new JsonArray();
        for (JsonObject service : services(r.param("manualCity"))) {
            if (service == bought) {
                continue;
            }
            if (bought != null && str(bought, "categoryId").equals(str(service, "categoryId"))) {
                same.add(service);
            } else {
                others.add(service);
            }
        }
        same.addAll(others);
        return same;
    }

    /** Hot words, service names and tags and item names that hold the word, ten at most. */
    private JsonArray autoComplete(String word) {
        Set<String> words = new LinkedHashSet<String>();
        for (JsonElement w : store.list("hotWords")) {
            words.add(w.getAsString());
        }
        for (JsonObject service : services(null)) {
            words.add(str(service, "title"));
            for (JsonElement t : service.getAsJsonArray("searchTags")) {
                words.add(t.getAsString());
            }
            for (JsonElement p : service.getAsJsonArray("prices")) {
                words.add(str(p.getAsJsonObject(), "name"));
            }
        }
        JsonArray out = new JsonArray();
        for (String w : words) {
            if (w.contains(word) && out.size() < 10) {
                out.add(new JsonPrimitive(w));
            }
        }
        return out;
    }

    /** Whether the value is one of the comma-joined choices (no choices: any value). */
    private static boolean anyEquals(String choices, String value) {
        if (choices == null || choices.length() == 0) {
            return true;
        }
        for (String c : choices.split(",")) {
            if (c.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the text holds one of the comma-joined words (no words: any text). */
    private static boolean anyIn(String choices, String text) {
        if (choices == null || choices.length() == 0) {
            return true;
        }
        for (String c : choices.split(",")) {
            if (text.contains(c)) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list) {
            out.add(o);
        }
        return out;
    }
}
