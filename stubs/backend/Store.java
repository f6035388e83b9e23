package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in backend server: its whole state, seeded from seed.json beside it. Each
 * top-level key of the seed is a collection (a JSON array of objects with an "id") or a settings
 * object; route handlers read and change it under the store's lock. "${base}" in the seed stands
 * for the server's own address, so picture URLs point back at it.
 */
public class Store {

    private final JsonObject data;
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final String base;
    private int nextId = 100000;

    Store(String base) {
        this.base = base;
        InputStream in = Store.class.getResourceAsStream("seed.json");
        String seed = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        data = JsonParser.parseReader(new InputStreamReader(
                new java.io.ByteArrayInputStream(seed.replace("${base}", base).getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public String base() {
        return base;
    }

    /** A collection of the seed, made empty when the seed has none. */
    public JsonArray list(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** A settings object of the seed. */
    public JsonObject object(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonObject());
        }
        return data.getAsJsonObject(name);
    }

    /** The object of a collection whose field has the value, or null. */
    public JsonObject find(String collection, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : list(collection)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && value.equals(o.get(field).getAsString())) {
                return o;
            }
        }
        return null;
    }

    public JsonObject byId(String collection, String id) {
        return find(collection, "id", id);
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    public synchronized String openSession(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    public synchronized String sessionUser(String token) {
        return sessions.get(token);
    }

    /** Keeps an uploaded picture and gives the URL it is served at. */
    public synchronized String keepUpload(byte[] bytes) {
        String name = "upload-" + newId() + ".jpg";
        uploads.put(name, bytes);
        return base + "/img/" + name;
    }

    public synchronized byte[] upload(String name) {
        return uploads.get(name);
    }
}
