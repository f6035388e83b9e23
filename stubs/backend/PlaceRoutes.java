/*
 * Answers the app's community, city-list and saved-address requests, and the map host's suggestion
 * and reverse-geocoder paths, from the lists kept in Store. handle picks a route by host, then by
 * method and path pattern, and returns null when none matches. Routes that name a user go through
 * owner, so the signed-in user can only reach their own addresses. Nearness comes from nearest,
 * which filters by haversine distance and sorts nearest first.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Part of the stand-in backend server: communities (near a point, by name in a city, entering one,
 * the trial community), the city list, the signed-in user's saved addresses, and the map web
 * API's suggestion and geocoder paths (host api.map.baidu.com, answered from the seeded places).
 */
public class PlaceRoutes extends Routes {

    static final String MAP_HOST = "api.map.baidu.com";
    /** Communities farther than this (in km) from the point are not near it. */
    private static final double NEAR_KM = 30;
    /** Places farther than this (in km) from the point are not listed by the geocoder. */
    private static final double POI_KM = 3;
    private static final int MAX_NEAR = 10;

    public PlaceRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        // Unlike the Baidu Map web API, which refuses a request that lacks a valid ak key, this
        // stub answers map-host requests without looking at any key.
        if (MAP_HOST.equals(r.host)) {
            if (r.is("GET", "/place/v2/suggestion")) {
                return suggestion(r);
            }
            if (r.is("GET", "/geocoder/v2")) {
                return geocoder(r);
            }
            return null;
        }
        if (r.is("GET", "/community/autoPositionMerge")) {
            JsonObject data = new JsonObject();
            JsonArray near = nearest(store.list("communities"), r.doubleParam("lat", 0),
                    r.doubleParam("lot", 0), NEAR_KM, MAX_NEAR);
            data.add("communities", near);
            JsonObject out = ok(data);
            if (near.size() == 0) {
                out.addProperty("msg", "附近暂无小区");
            }
            return out;
        }
        if (r.is("GET", "/community/searchMerge")) {
            return ok(search(r.param("manualCity", ""), r.param("search", "")));
        }
        if (r.is("GET", "/community/city_list")) {
            return ok(cityList());
        }
        if (r.is("GET", "/community/into_experience_store")) {
            JsonObject trial = store.find("communities", "experience", "true");
            if (trial == null) {
                throw refuse("暂无体验小区");
            }
            return ok(trial);
        }
        if (r.is("GET", "/community/{id}/get_into")) {
            JsonObject c = store.byId("communities", r.var("id"));
            if (c == null) {
                throw refuse("小区不存在");
            }
            JsonObject info = new JsonObject();
            info.add("community", c);
            return ok(info);
        }
        if (r.is("GET", "/user/{id}/getUserAddress")) {
            JsonObject u = owner(r);
            JsonArray out = new JsonArray();
            for (JsonElement e : store.list("addresses")) {
                if (str(u, "userId").equals(str(e.getAsJsonObject(), "userId"))) {
                    out.add(withCommunity(e.getAsJsonObject()));
                }
            }
            return ok(out);
        }
        if (r.is("POST", "/user/{id}/addUserAddress")) {
            JsonObject u = owner(r);
            JsonObject a = new JsonObject();
            a.addProperty("userAddressId", "a" + store.newId());
            a.addProperty("userId", str(u, "userId"));
            fill(a, r);
            if (a.get("isConfirm").getAsInt() == 1) {
                confirm(u, a);
            }
            store.list("addresses").add(a);
            return ok(withCommunity(a));
        }
        if (r.is("POST", "/user/{id}/modifyUserAddress")) {
            JsonObject a = address(owner(r), r.param("id"));
            fill(a, r);
            return ok(withCommunity(a));
        }
        if (r.is("POST", "/user/{id}/{addressId}/setConfirm")) {
            JsonObject u = owner(r);
            confirm(u, address(u, r.var("addressId")));
            return ok();
        }
        if (r.is("DELETE", "/user/{id}/{addressId}/deleteUserAddress")) {
            JsonObject a = address(owner(r), r.var("addressId"));
            store.list("addresses").remove(a);
            return ok();
        }
        return null;
    }

    /** The signed-in user, who must be the user the path names. */
    private JsonObject owner(Request r) throws Refused {
        JsonObject u = user(r);
        if (!str(u, "userId").equals(r.var("id"))) {
            throw refuse("无权操作该用户的地址");
        }
        return u;
    }

    private JsonObject address(JsonObject u, String addressId) throws Refused {
        JsonObject a = store.find("addresses", "userAddressId", addressId);
        if (a == null || !str(u, "userId").equals(str(a, "userId"))) {
            throw refuse("地址不存在");
        }
        return a;
    }

    /** The fields an address form sends (the contact person comes as "name"); each is required. */
    private void fill(JsonObject a, Request r) throws Refused {
        String[][] fields = {{"name", "contactPerson", "请填写联系人"}, {"phone", "phone", "请填写联系电话"},
                {"communityId", "communityId", "请选择收货地址"}, {"doorNum", "doorNum", "请填写门牌号"}};
        for (String[] f : fields) {
            String value = r.param(f[0], "").trim();
            if (value.length() == 0 || "null".equals(value)) {
                throw refuse(f[2]);
            }
            a.addProperty(f[1], value);
        }
        if (store.byId("communities", str(a, "communityId")) == null) {
            throw refuse("小区不存在");
        }
        a.addProperty("isConfirm", r.intParam("isConfirm", 0) == 1 ? 1 : 0);
    }

    /** Makes the address the user's confirmed one; the user's others are no longer confirmed. */
    private void confirm(JsonObject u, JsonObject confirmed) {
        for (JsonElement e : store.list("addresses")) {
            JsonObject a = e.getAsJsonObject();
            if (str(u, "userId").equals(str(a, "userId"))) {
                a.addProperty("isConfirm", a == confirmed ? 1 : 0);
            }
        }
        confirmed.addProperty("isConfirm", 1);
    }

    /** The address as the app reads it (bean Address): with its community's name and place. */
    private JsonObject withCommunity(JsonObject a) {
        JsonObject out = a.deepCopy();
        out.remove("userId");
        JsonObject c = store.byId("communities", str(a, "communityId"));
        if (c != null) {
            for (String f : new String[] {"city", "area", "name", "addr", "lat", "lot"}) {
                out.add(f, c.get(f));
            }
        }
        return out;
    }

    /** The communities of the city whose name (or address) holds the keyword. */
    private JsonArray search(String city, String keyword) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("communities")) {
            JsonObject c = e.getAsJsonObject();
            String text = str(c, "name") + " " + str(c, "addr");
            if (city.equals(str(c, "city")) && keyword.length() > 0 && text.contains(keyword)) {
                out.add(c);
            }
        }
        return out;
    }

    /** {"hot": [...], "b": [...], ...}: the hot cities, then each city under its letter. */
    private JsonObject cityList() {
        JsonObject data = new JsonObject();
        JsonArray hot = new JsonArray();
        for (JsonElement e : store.list("cities")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject city = new JsonObject();
            city.add("name", c.get("name"));
            city.add("lat", c.get("lat"));
            city.add("lot", c.get("lot"));
            if (c.has("hot") && c.get("hot").getAsBoolean()) {
                hot.add(city);
            }
            String letter = str(c, "letter").toLowerCase();
            if (!data.has(letter)) {
                data.add(letter, new JsonArray());
            }
            data.getAsJsonArray(letter).add(city);
        }
        data.add("hot", hot);
        return data;
    }

    /** The map API's place suggestions: the places of the region whose name holds the query. */
    private JsonElement suggestion(Request r) {
        String query = r.param("query", "");
        String region = r.param("region", "");
        JsonObject out = new JsonObject();
        if (query.length() == 0) {
            out.addProperty("status", 2);
            out.addProperty("message", "Parameter Invalid");
            return out;
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : store.list("places")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "name").contains(query) && (region.length() == 0 || str(p, "city").startsWith(region))) {
                JsonObject s = new JsonObject();
                s.add("name", p.get("name"));
                s.add("city", p.get("city"));
                s.add("district", p.get("district"));
                JsonObject location = new JsonObject();
                location.add("lat", p.get("lat"));
                location.add("lng", p.get("lot"));
                s.add("location", location);
                result.add(s);
            }
        }
        out.addProperty("status", 0);
        out.addProperty("message", "ok");
        out.add("result", result);
        return out;
    }

    /** The map API's reverse geocoder: the point's address (of the nearest place) and places near it. */
    private JsonElement geocoder(Request r) {
        JsonObject out = new JsonObject();
        String[] point = r.param("location", "").split(",");
        double lat;
        double lot;
        try {
            lat = Double.parseDouble(point[0].trim());
            lot = Double.parseDouble(point[1].trim());
        } catch (RuntimeException e) {
            out.addProperty("status", 1);
            out.addProperty("message", "Parameter Invalid");
            return out;
        }
        JsonArray near = nearest(store.list("places"), lat, lot, Double.MAX_VALUE, 1);
        JsonObject component = new JsonObject();
        if (near.size() > 0) {
            for (String f : new String[] {"province", "city", "district", "street"}) {
                component.add(f, near.get(0).getAsJsonObject().get(f));
            }
        }
        JsonArray pois = new JsonArray();
        if ("1".equals(r.param("pois"))) {
            for (JsonElement e : nearest(store.list("places"), lat, lot, POI_KM, MAX_NEAR)) {
                JsonObject p = e.getAsJsonObject();
                JsonObject poi = new JsonObject();
                poi.add("name", p.get("name"));
                poi.add("addr", p.get("addr"));
                JsonObject xy = new JsonObject();
                xy.add("x", p.get("lot"));
                xy.add("y", p.get("lat"));
                poi.add("point", xy);
                pois.add(poi);
            }
        }
        // The real Baidu reverse geocoder also returns fields such as formatted_address and
        // location in its result; this stub sends only addressComponent and pois.
        JsonObject result = new JsonObject();
        result.add("addressComponent", component);
        result.add("pois", pois);
        out.addProperty("status", 0);
        out.add("result", result);
        return out;
    }

    /** The items (with lat and lot) within km of the point, nearest first, at most max of them. */
    private static JsonArray nearest(JsonArray items, final double lat, final double lot, double km, int max) {
        List<JsonObject> near = new ArrayList<JsonObject>();
        for (JsonElement e : items) {
            if (distanceKm(e.getAsJsonObject(), lat, lot) <= km) {
                near.add(e.getAsJsonObject());
            }
        }
        Collections.sort(near, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(distanceKm(a, lat, lot), distanceKm(b, lat, lot));
            }
        });
        JsonArray out = new JsonArray();
        for (Iterator<JsonObject> it = near.iterator(); it.hasNext() && out.size() < max;) {
            out.add(it.next());
        }
        return out;
    }

    /** Distance on the earth's surface (haversine) in km. */
    private static double distanceKm(JsonObject o, double lat, double lot) {
        double dLat = Math.toRadians(o.get("lat").getAsDouble() - lat);
        double dLot = Math.toRadians(o.get("lot").getAsDouble() - lot);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(o.get("lat").getAsDouble())) * Math.sin(dLot / 2) * Math.sin(dLot / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
