package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in backend server: the general config, the city of a position, users (login,
 * register, verification codes, passwords, profile, location) and the statistics the app reports.
 */
public class UserRoutes extends Routes {

    /** The SMS code last 'sent' to each phone; each is accepted once. */
    private final Map<String, String> codes = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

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
        if (r.is("POST", "/users/login_phone")) {
            return loginPhone(r);
        }
        if (r.is("POST", "/users")) {
            return register(r);
        }
        if (r.is("GET", "/users/exist/bynick")) {
            return ok(store.find("users", "nick", r.param("nick")) != null);
        }
        if (r.is("GET", "/users/exist/byphone")) {
            return ok(store.find("users", "phone", r.param("phone")) != null);
        }
        if (r.is("GET", "/verify/obtain")) {
            // For a phone that already has another account the app signs in to it instead.
            JsonObject owner = store.find("users", "phone", r.param("phone"));
            sendCode(r.param("phone"));
            JsonObject data = new JsonObject();
            data.addProperty("login_phone", owner != null && !str(owner, "userId").equals(r.param("userId")));
            return ok(data);
        }
        if (r.is("GET", "/verify/pure_obtain")) {
            if ("login".equals(r.param("purpose")) && store.find("users", "phone", r.param("phone")) == null) {
                throw refuse("该手机号未注册");
            }
            sendCode(r.param("phone"));
            return ok();
        }
        if (r.is("GET", "/verify/validate")) {
            return validate(r);
        }
        if (r.is("POST", "/user/modify_password/{id}")) {
            JsonObject u = owner(r);
            u.addProperty("password", newPassword(r.decodedParam("new_pwd")));
            return ok();
        }
        if (r.is("POST", "/user/{id}") && r.param("password") != null && r.param("sex") == null) {
            // A new password alone, after the code of the phone was validated (forgotten password).
            JsonObject u = owner(r);
            u.addProperty("password", newPassword(r.decodedParam("password")));
            return ok(profile(u, true));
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

    /** Logs in with the phone and the code sent to it; the answer carries the password to keep. */
    private JsonElement loginPhone(Request r) throws Refused {
        String phone = r.param("phone", "");
        JsonObject u = store.find("users", "phone", phone);
        if (u == null) {
            throw refuse("该手机号未注册");
        }
        checkCode(phone, r.param("code"));
        r.setCookie(BackendServer.SESSION_COOKIE, store.openSession(str(u, "userId")));
        JsonObject out = profile(u, true);
        out.add("password", u.get("password"));
        return ok(out);
    }

    /** A new account from nick, phone, password and the code sent to the phone. */
    private JsonElement register(Request r) throws Refused {
        String nick = r.decodedParam("nick");
        String phone = r.param("phone", "");
        if (nick != null && store.find("users", "nick", nick) != null) {
            throw refuse("该昵称已被使用");
        }
        if (store.find("users", "phone", phone) != null) {
            throw refuse("该手机号已注册");
        }
        String password = newPassword(r.decodedParam("password"));
        checkCode(phone, r.param("verifyCode"));
        String id = store.newId();
        while (store.find("users", "userId", id) != null) {
            id = store.newId();
        }
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("userId", id);
        u.addProperty("nick", nick == null ? phone : nick);
        u.addProperty("nickName", nick == null ? phone : nick);
        u.addProperty("phone", phone);
        u.addProperty("phoneCertified", true);
        u.addProperty("password", password);
        u.addProperty("iconUrl", store.base() + "/img/user-" + id + ".png");
        u.addProperty("sex", 0);
        u.addProperty("level", 0);
        u.addProperty("easeMobId", id);
        u.addProperty("easeMobPwd", "em" + id);
        u.addProperty("hasService", false);
        JsonObject wallet = new JsonObject();
        wallet.addProperty("money", 0.0);
        u.add("wallet", wallet);
        u.addProperty("couponCount", 0);
        store.list("users").add(u);
        JsonObject data = new JsonObject();
        data.addProperty("userId", id);
        data.addProperty("easeMobPwd", "em" + id);
        return ok(data);
    }

    /**
     * Checks the code sent to the phone. With a userId the phone becomes that user's, certified;
     * without one the phone's owner is signed in (to set a forgotten password).
     */
    private JsonElement validate(Request r) throws Refused {
        String phone = r.param("phone", "");
        String userId = r.param("userId", null);
        JsonObject owner = store.find("users", "phone", phone);
        JsonObject u = userId == null ? owner : store.find("users", "userId", userId);
        if (u == null) {
            throw refuse(userId == null ? "该手机号未注册" : "用户不存在");
        }
        if (owner != null && owner != u) {
            throw refuse("该手机号已被其他账号使用");
        }
        checkCode(phone, r.param("code"));
        u.addProperty("phone", phone);
        u.addProperty("phoneCertified", true);
        r.setCookie(BackendServer.SESSION_COOKIE, store.openSession(str(u, "userId")));
        JsonObject data = new JsonObject();
        data.addProperty("userId", str(u, "userId"));
        data.addProperty("personalInfoCompleted", true);
        return ok(data);
    }

    /** 'Sends' a new four-digit code to the phone: it goes to the server's log. */
    private void sendCode(String phone) throws Refused {
        if (phone == null || !phone.matches("1[3-9]\\d{9}")) {
            throw refuse("手机号码不正确");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        BackendServer.log("SMS to " + phone + ": code " + code);
    }

    private void checkCode(String phone, String code) throws Refused {
        if (code == null || !code.equals(codes.get(phone))) {
            throw refuse("验证码错误");
        }
        codes.remove(phone);
    }

    /** The signed-in user, who must be the one the path names. */
    private JsonObject owner(Request r) throws Refused {
        JsonObject u = user(r);
        if (!str(u, "userId").equals(r.var("id"))) {
            throw refuse("请先登录");
        }
        return u;
    }

    private static String newPassword(String password) throws Refused {
        if (password == null || password.length() < 6 || password.length() > 20) {
            throw refuse("密码为6-20位");
        }
        return password;
    }

    /** The user as the app reads it (bean User), without the password. */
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
