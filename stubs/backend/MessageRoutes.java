package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in backend server: the chat service's friend list (host im.example: each entry
 * of seed "friends" is one conversation of selfId with friendId, with the last message and its
 * time) and the app's update package (the general config's downloadUrl).
 */
public class MessageRoutes extends Routes {

    static final String IM_HOST = "im.example";

    public MessageRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        if (IM_HOST.equals(r.host)) {
            if (r.is("GET", "/im-service/friends/query-friends")) {
                return ok(page(friendsOf(self(r)), r.intParam("start", 0), r.intParam("size", 20)));
            }
            if (r.is("GET", "/im-service/friends/delete")) {
                JsonObject friend = friend(self(r), r.param("friendId"));
                if (friend == null) {
                    throw refuse("会话不存在");
                }
                store.list("friends").remove(friend);
                return ok();
            }
            return null;
        }
        if (r.is("GET", "/download/fengwu.apk")) {
            // The new package: a small placeholder file (this body) in place of a real build.
            JsonObject apk = new JsonObject();
            apk.addProperty("package", "com.ralnolin.fengwu");
            apk.addProperty("versionName", str(store.object("config"), "latestVersion"));
            return apk;
        }
        return null;
    }

    /** The user the chat service's selfId names. */
    private String self(Request r) throws Refused {
        String selfId = r.param("selfId");
        if (selfId == null || store.find("users", "userId", selfId) == null) {
            throw refuse("用户不存在");
        }
        return selfId;
    }

    /** The conversations of selfId, the latest message first. */
    private JsonArray friendsOf(String selfId) {
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonElement e : store.list("friends")) {
            if (selfId.equals(str(e.getAsJsonObject(), "selfId"))) {
                mine.add(e.getAsJsonObject());
            }
        }
        Collections.sort(mine, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("lastTime").getAsLong(), a.get("lastTime").getAsLong());
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject f : mine) {
            out.add(f);
        }
        return out;
    }

    private JsonObject friend(String selfId, String friendId) {
        for (JsonElement e : store.list("friends")) {
            JsonObject f = e.getAsJsonObject();
            if (selfId.equals(str(f, "selfId")) && str(f, "friendId") != null && str(f, "friendId").equals(friendId)) {
                return f;
            }
        }
        return null;
    }
}
