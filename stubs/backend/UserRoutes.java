package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the stand-in backend server: the general config, the city of a position, users (login,
 * register, verification codes, passwords, profile, location) and the statistics the app reports.
 */
public class UserRoutes extends Routes {

    public UserRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        if (r.is("GET", "/config")) {
            return ok(store.object("config"));
        }
        if (r.is("GET", "/user/city")) {
            double lat = r.doubleParam("lat", 0);
            double lot = r.doubleParam("lot", 0);
            JsonObject city = nearestCity(lat, lot);
            if (lat != 0 && lot != 0) {
                // A given point comes back as sent (the screens then list what is near it); without
                // one the answer is the city's own point.
                city.addProperty("lat", lat);
                city.addProperty("lot", lot);
            }
            return ok(city);
        }
        if (r.is("POST", "/users/login")) {
            return login(r);
        }
        if (r.is("POST", "/user/{id}/location")) {
            JsonObject u = user(r);
            JsonObject city = nearestCity(r.doubleParam("lat", 0), r.doubleParam("lot", 0));
            JsonObject location = new JsonObject();
            location.addProperty("lat", r.doubleParam("lat", 0));
            location.addProperty("lot", r.doubleParam("lot", 0));
            u.add("location", location);
            return ok(city);
        }
        if (r.path.startsWith("/stat/")) {
            // Statistics the app reports (calls, chats, banner clicks, events): kept, not answered.
            JsonObject event = new JsonObject();
            event.addProperty("path", r.path);
            event.addProperty("userId", r.userId());
            store.list("events").add(event);
            return ok();
        }
        if (r.is("GET", "/user/{id}")) {
            JsonObject u = store.find("users", "userId", r.var("id"));
            if (u == null) {
                throw refuse("用户不存在");
            }
            return ok(profile(u, u.get("userId").getAsString().equals(r.userId())));
        }
        return null;
    }

    /** Logs in by phone or nick with the password; the answer sets the session cookie. */
    private JsonElement login(Request r) throws Refused {
        String name = r.param("user_name", "");
        JsonObject u = store.find("users", "phone", name);
        if (u == null) {
            u = store.find("users", "nick", name);
        }
        if (u == null || !r.param("password", "").equals(str(u, "password"))) {
            throw refuse("用户名或密码错误");
        }
        r.setCookie(BackendServer.SESSION_COOKIE, store.openSession(str(u, "userId")));
        return ok(profile(u, true));
    }

    /** The user as the app reads it (bean User); the password never leaves the server. */
    static JsonObject profile(JsonObject u, boolean owner) {
        JsonObject out = u.deepCopy();
        out.remove("password");
        if (!owner) {
            out.remove("phone");
            out.remove("wallet");
            out.remove("av");
        }
        return out;
    }

    /** The seeded city nearest to the point (the first city when no point is given). */
    JsonObject nearestCity(double lat, double lot) {
        JsonArray cities = store.list("cities");
        JsonObject best = cities.get(0).getAsJsonObject();
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : cities) {
            JsonObject c = e.getAsJsonObject();
            double dLat = c.get("lat").getAsDouble() - lat;
            double dLot = c.get("lot").getAsDouble() - lot;
            double distance = dLat * dLat + dLot * dLot;
            if ((lat != 0 || lot != 0) && distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("city", str(best, "name"));
        out.add("lat", best.get("lat"));
        out.add("lot", best.get("lot"));
        return out;
    }
}
