package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the stand-in backend server: the base of each group of paths. handle answers a request
 * of its group with the whole JSON body, or null when the path is not its own; refuse ends a
 * request with the app's error form {"status":"error","msg":...}.
 */
public abstract class Routes {

    /** Ends a request with an error that the app shows. */
    public static class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        public Refused(String msg) {
            super(msg);
        }
    }

    protected static final Gson GSON = new Gson();
    protected final Store store;

    protected Routes(Store store) {
        this.store = store;
    }

    public abstract JsonElement handle(Request r) throws Refused;

    /** {"status":"ok","data":data} */
    protected static JsonObject ok(Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return o;
    }

    protected static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return o;
    }

    protected static Refused refuse(String msg) {
        return new Refused(msg);
    }

    /** The signed-in user of the request, or a refusal the app shows. */
    protected JsonObject user(Request r) throws Refused {
        JsonObject u = store.find("users", "userId", r.userId());
        if (u == null) {
            throw refuse("请先登录");
        }
        return u;
    }

    /** The items of a list from start, at most size of them, as the app pages its lists. */
    protected static JsonArray page(JsonArray all, int start, int size) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(start, 0); i < all.size() && out.size() < size; i++) {
            out.add(all.get(i));
        }
        return out;
    }

    protected static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }
}
