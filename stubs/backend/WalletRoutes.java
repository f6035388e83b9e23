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
 * Part of the stand-in backend server: the profile and its pictures, the wallet, recharges, accounts and withdrawals, income, referral and coupons.
 * The wallet is the user's "wallet" {"money"}; the income account (bindings and balances, bean
 * Account) is the user's "av". Recharges through WeChat or Alipay stay unpaid, as their billing
 * stand-ins never pay; an exchange code adds its money once; a withdrawal takes from the account's
 * balance (to the wallet at once, to Alipay or a bank card under review).
 */
public class WalletRoutes extends Routes {

    private static final long DAY = 24L * 3600 * 1000;

    public WalletRoutes(Store store) {
        super(store);
    }

    @Override
    public JsonElement handle(Request r) throws Refused {
        // The profile and its pictures.
        if (r.is("POST", "/user/picture")) {
            user(r);
            return ok(urlOf(upload(r)));
        }
        if (r.is("POST", "/user/{id}/head_picture")) {
            JsonObject u = owner(r);
            JsonObject data = new JsonObject();
            String url = upload(r);
            u.addProperty("iconUrl", url);
            data.addProperty("iconUrl", url);
            return ok(data);
        }
        if (r.is("POST", "/user/{id}/pictures")) {
            JsonObject u = owner(r);
            JsonObject picture = urlOf(upload(r));
            picture.addProperty("id", store.newId());
            if (!u.has("pictures")) {
                u.add("pictures", new JsonArray());
            }
            u.getAsJsonArray("pictures").add(picture);
            return ok(picture);
        }
        if (r.is("DELETE", "/user/{id}/{pictureId}")) {
            JsonObject u = owner(r);
            if (!removeById(u.has("pictures") ? u.getAsJsonArray("pictures") : new JsonArray(), "id", r.var("pictureId"))) {
                throw refuse("图片不存在");
            }
            return ok();
        }
        if (r.is("POST", "/user/{id}")) {
            return modifyUser(r);
        }
        // The wallet and recharges.
        if (r.is("GET", "/pay/wallet/{id}")) {
            JsonObject u = owner(r);
            JsonObject data = new JsonObject();
            data.addProperty("userId", str(u, "userId"));
            data.addProperty("money", money(u));
            return ok(data);
        }
        if (r.is("GET", "/pay/wallet/{id}/detail")) {
            JsonObject u = owner(r);
            return ok(page(newestFirst(mine("consumeItems", u)), r.intParam("start", 0), r.intParam("size", 20)));
        }
        if (r.is("POST", "/pay/wallet/{id}/{way}") && r.var("way").matches("wxpay|alipay|netpay")) {
            return recharge(r, owner(r));
        }
        if (r.is("GET", "/admin/pay/wallet/{id}/recharge")) {
            JsonObject data = new JsonObject();
            data.addProperty("money", money(owner(r)));
            return ok(data);
        }
        if (r.is("GET", "/netPay/rechargeState")) {
            JsonObject u = user(r);
            JsonObject recharge = store.find("recharges", "orderNo", r.param("orderNo"));
            if (recharge == null || !str(u, "userId").equals(str(recharge, "userId"))) {
                throw refuse("充值订单不存在");
            }
            return ok(recharge.get("paid").getAsBoolean() ? "1" : "0");
        }
        if (r.is("GET", "/pay/recharge_options/{id}")) {
            owner(r);
            return ok(store.list("rechargeOptions"));
        }
        if (r.is("GET", "/pay/recharge_promotion")) {
            user(r);
            return ok(str(store.object("rechargePromotion"), "text"));
        }
        // Coupons.
        if (r.is("GET", "/coupon/user/{id}")) {
            return ok(userCoupons(r, owner(r)));
        }
        if (r.is("GET", "/coupon/{allocId}/remove")) {
            JsonObject u = user(r);
            JsonObject alloc = store.find("userCoupons", "couponAllocId", r.var("allocId"));
            if (alloc == null || !str(u, "userId").equals(str(alloc, "userId"))) {
                throw refuse("代金券不存在");
            }
            removeById(store.list("userCoupons"), "couponAllocId", r.var("allocId"));
            countCoupons(u);
            return ok();
        }
        if (r.is("POST", "/coupon/exchange")) {
            return exchange(r, user(r));
        }
        if (r.is("GET", "/promotion/manual_coupons")) {
            return ok(manualCoupons(r, user(r)));
        }
        if (r.is("POST", "/promotion/manual_coupons/{id}")) {
            JsonObject u = user(r);
            JsonObject coupon = store.byId("coupons", r.var("id"));
            if (coupon == null || !coupon.get("manual").getAsBoolean()) {
                throw refuse("代金券不存在");
            }
            take(u, coupon);
            return ok();
        }
        if (r.is("GET", "/promotion/apply/{id}")) {
            return ok(apply(owner(r), r.param("type", "")));
        }
        // The income account, its bindings, details and withdrawals.
        if (r.is("GET", "/account/{id}")) {
            return ok(account(owner(r)));
        }
        if (r.is("POST", "/account/{id}")) {
            return bind(r, owner(r));
        }
        if (r.is("GET", "/account/{id}/balance_detail")) {
            JsonObject data = new JsonObject();
            data.add("details", page(newestFirst(mine("incomes", owner(r))), r.intParam("start", 0), r.intParam("size", 20)));
            return ok(data);
        }
        if (r.is("GET", "/account/{id}/detail")) {
            JsonArray items = new JsonArray();
            String type = r.param("type", "");
            for (JsonElement e : newestFirst(mine("incomes", owner(r)))) {
                if (type.length() == 0 || "all".equals(type) || type.equals(str(e.getAsJsonObject(), "kind"))) {
                    items.add(e);
                }
            }
            return ok(page(items, r.intParam("start", 0), r.intParam("size", 20)));
        }
        if (r.is("GET", "/account/{id}/detail/{detailId}")) {
            JsonObject u = owner(r);
            JsonObject item = store.byId("incomes", r.var("detailId"));
            if (item == null || !str(u, "userId").equals(str(item, "userId"))) {
                throw refuse("明细不存在");
            }
            return ok(item);
        }
        if (r.is("POST", "/withdraw")) {
            return withdraw(r, user(r));
        }
        if (r.is("GET", "/withdraw")) {
            return ok(page(newestFirst(mine("withdrawals", user(r))), r.intParam("start", 0), r.intParam("size", 20)));
        }
        // Referral.
        if (r.is("GET", "/user/tuiguang/{id}")) {
            return ok(generalize(owner(r)));
        }
        return null;
    }

    /** The signed-in user, who must be the one the path names. */
    private JsonObject owner(Request r) throws Refused {
        JsonObject u = user(r);
        if (!str(u, "userId").equals(r.var("id"))) {
            throw refuse("无权操作其他用户");
        }
        return u;
    }

    private String upload(Request r) throws Refused {
        byte[] bytes = r.file("file");
        if (bytes == null || bytes.length == 0) {
            throw refuse("请选择图片");
        }
        return store.keepUpload(bytes);
    }

    private static JsonObject urlOf(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        return o;
    }

    /** modifyUserInfo: nick (unique), sex, allowNear, and a password when one is sent. */
    private JsonElement modifyUser(Request r) throws Refused {
        JsonObject u = owner(r);
        String nick = r.decodedParam("nick");
        if (nick != null) {
            nick = nick.trim();
            int length = 0;
            for (char c : nick.toCharArray()) {
                length += c > 127 ? 2 : 1;
            }
            if (length < 4 || length > 20) {
                throw refuse("昵称必须为2-10个字");
            }
            JsonObject other = store.find("users", "nick", nick);
            if (other != null && other != u) {
                throw refuse("昵称已被使用");
            }
            u.addProperty("nick", nick);
            u.addProperty("nickName", nick);
        }
        String phone = r.decodedParam("phone");
        if (phone != null && !phone.equals(str(u, "phone"))) {
            throw refuse("请先验证新手机号");
        }
        if (r.param("sex") != null) {
            u.addProperty("sex", r.intParam("sex", 0) == 1 ? 1 : 0);
        }
        if (r.param("allowNear") != null) {
            u.addProperty("allowNear", r.intParam("allowNear", 0) == 1);
        }
        String password = r.decodedParam("password");
        if (password != null) {
            if (password.length() < 6) {
                throw refuse("密码至少6位");
            }
            u.addProperty("password", password);
        }
        return ok(UserRoutes.profile(u, true));
    }

    private static double money(JsonObject u) {
        return u.getAsJsonObject("wallet").get("money").getAsDouble();
    }

    private static void addMoney(JsonObject u, double amount) {
        u.getAsJsonObject("wallet").addProperty("money", round(money(u) + amount));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** The items of a collection that belong to the user. */
    private JsonArray mine(String collection, JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list(collection)) {
            if (str(u, "userId").equals(str(e.getAsJsonObject(), "userId"))) {
                out.add(e);
            }
        }
        return out;
    }

    private static JsonArray newestFirst(JsonArray items) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : items) {
            list.add(e.getAsJsonObject());
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("createtime").getAsLong(), a.get("createtime").getAsLong());
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject o : list) {
            out.add(o);
        }
        return out;
    }

    private static boolean removeById(JsonArray items, String field, String value) {
        for (int i = 0; i < items.size(); i++) {
            if (value != null && value.equals(str(items.get(i).getAsJsonObject(), field))) {
                items.remove(i);
                return true;
            }
        }
        return false;
    }

    /** A recharge order by WeChat (wxpay), Alipay (alipay) or bank (netpay); it is paid only when its billing pays. */
    private JsonElement recharge(Request r, JsonObject u) throws Refused {
        String way = r.var("way");
        double bill = r.doubleParam("bill", 0);
        if (bill <= 0 || bill > 100000) {
            throw refuse("充值金额不在范围内");
        }
        String orderNo = "R" + store.newId();
        JsonObject recharge = new JsonObject();
        recharge.addProperty("orderNo", orderNo);
        recharge.addProperty("userId", str(u, "userId"));
        recharge.addProperty("bill", bill);
        recharge.addProperty("way", way);
        recharge.addProperty("referer", r.param("referer"));
        recharge.addProperty("paid", false);
        recharge.addProperty("createtime", System.currentTimeMillis());
        store.list("recharges").add(recharge);
        JsonObject data = new JsonObject();
        data.addProperty("payId", orderNo);
        // In this stub the WeChat fields are made up: appid and partnerid are fixed, prepayid is
        // only the order number with "wx" in front, and sign is the hex of the order number's
        // hashCode. WeChat Pay's app payment instead needs a prepayid issued by WeChat's unified
        // order and a sign computed over these fields with the merchant key, so WeChat would not
        // accept this answer as a payable order.
        if ("wxpay".equals(way)) {
            data.addProperty("appid", "wx-stand-in");
            data.addProperty("partnerid", "stand-in");
            data.addProperty("prepayid", "wx" + orderNo);
            data.addProperty("noncestr", Long.toHexString(System.nanoTime()));
            data.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            data.addProperty("package", "Sign=WXPay");
            data.addProperty("sign", Integer.toHexString(orderNo.hashCode()));
        } else if ("alipay".equals(way)) {
            // The Alipay order string here carries only out_trade_no, total_fee and subject, with
            // no app_id, sign or sign_type. Alipay's app payment takes an order string that the
            // server has signed with its private key.
            data.addProperty("orderInfo", "out_trade_no=" + orderNo + "&total_fee=" + bill + "&subject=wallet");
        } else {
            data.addProperty("orderNo", orderNo);
            data.addProperty("url", store.base() + "/page/netpay.html?orderNo=" + orderNo);
        }
        return ok(data);
    }

    /** A coupon as the app reads it (bean Coupon): the template with the user's allocation. */
    private JsonObject couponView(JsonObject coupon, JsonObject alloc) {
        JsonObject c = coupon.deepCopy();
        long now = System.currentTimeMillis();
        long end = c.get("endTime").getAsLong();
        c.addProperty("expired", end < now);
        c.addProperty("willExpire", end >= now && end - now < 3 * DAY);
        if (alloc != null) {
            c.addProperty("couponAllocId", str(alloc, "couponAllocId"));
            c.addProperty("used", alloc.get("used").getAsBoolean());
            c.addProperty("createtime", alloc.get("createtime").getAsLong());
        }
        return c;
    }

    /**
     * The user's coupons, newest first. Without showNotAvailable=true, used and expired ones are
     * left out, and so are ones for another service or, unless ignoreMinBill, above the bill.
     */
    private JsonArray userCoupons(Request r, JsonObject u) {
        boolean all = "true".equals(r.param("showNotAvailable"));
        boolean ignoreMinBill = "true".equals(r.param("ignoreMinBill"));
        String serviceId = r.param("serviceId", "");
        double bill = r.doubleParam("bill", -1);
        JsonArray out = new JsonArray();
        for (JsonElement e : newestFirst(mine("userCoupons", u))) {
            JsonObject c = couponView(store.byId("coupons", str(e.getAsJsonObject(), "couponId")), e.getAsJsonObject());
            if (!all) {
                String only = str(c, "serviceId");
                if (c.get("used").getAsBoolean() || c.get("expired").getAsBoolean()
                        || (only != null && !only.equals(serviceId))
                        || (!ignoreMinBill && bill >= 0 && c.get("minBill").getAsDouble() > bill)) {
                    continue;
                }
            }
            out.add(c);
        }
        return out;
    }

    /** Keeps the user's count of usable coupons (the Me tab shows it) in step. */
    private void countCoupons(JsonObject u) {
        int n = 0;
        for (JsonElement e : mine("userCoupons", u)) {
            JsonObject c = couponView(store.byId("coupons", str(e.getAsJsonObject(), "couponId")), e.getAsJsonObject());
            if (!c.get("used").getAsBoolean() && !c.get("expired").getAsBoolean()) {
                n++;
            }
        }
        u.addProperty("couponCount", n);
    }

    private JsonObject allocation(JsonObject u, String couponId) {
        for (JsonElement e : mine("userCoupons", u)) {
            if (couponId.equals(str(e.getAsJsonObject(), "couponId"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The coupons one can take, in the user's city, with whether the user took each and how many are gone. */
    private JsonArray manualCoupons(Request r, JsonObject u) {
        String city = r.param("manualCity", "");
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("coupons")) {
            JsonObject coupon = e.getAsJsonObject();
            String only = str(coupon, "city");
            if (!coupon.get("manual").getAsBoolean() || (only != null && !only.equals(city))) {
                continue;
            }
            JsonObject c = couponView(coupon, null);
            if (c.get("expired").getAsBoolean()) {
                continue;
            }
            double total = coupon.get("total").getAsDouble();
            c.addProperty("linqu", allocation(u, str(coupon, "id")) != null);
            c.addProperty("linquRatio", round(coupon.get("taken").getAsDouble() / total));
            c.addProperty("canLinqu", coupon.get("taken").getAsDouble() < total);
            out.add(c);
        }
        return out;
    }

    /** Gives the user one of the coupon, as long as some are left and the user has none yet. */
    private JsonObject take(JsonObject u, JsonObject coupon) throws Refused {
        if (allocation(u, str(coupon, "id")) != null) {
            throw refuse("您已经领取过该代金券");
        }
        if (coupon.get("taken").getAsInt() >= coupon.get("total").getAsInt()) {
            throw refuse("代金券已抢完");
        }
        if (u.get("level").getAsInt() < coupon.get("minLinquLevel").getAsInt()) {
            throw refuse("会员等级不足，不能领取");
        }
        coupon.addProperty("taken", coupon.get("taken").getAsInt() + 1);
        JsonObject alloc = new JsonObject();
        alloc.addProperty("couponAllocId", "A" + store.newId());
        alloc.addProperty("couponId", str(coupon, "id"));
        alloc.addProperty("userId", str(u, "userId"));
        alloc.addProperty("used", false);
        alloc.addProperty("createtime", System.currentTimeMillis());
        store.list("userCoupons").add(alloc);
        countCoupons(u);
        return alloc;
    }

    /** An exchange code: its money goes into the wallet, once. */
    private JsonElement exchange(Request r, JsonObject u) throws Refused {
        JsonObject code = store.find("exchangeCodes", "code", r.param("code", "").trim());
        if (code == null) {
            throw refuse("兑换码不存在");
        }
        if (str(code, "usedBy") != null) {
            throw refuse("兑换码已被使用");
        }
        double amount = code.get("money").getAsDouble();
        code.addProperty("usedBy", str(u, "userId"));
        addMoney(u, amount);
        JsonObject item = new JsonObject();
        item.addProperty("userId", str(u, "userId"));
        item.addProperty("createtime", System.currentTimeMillis());
        item.addProperty("title", "兑换码兑换");
        item.addProperty("imageUrl", "");
        item.addProperty("bill", amount);
        item.addProperty("type", "兑换");
        store.list("consumeItems").add(item);
        JsonObject data = new JsonObject();
        data.addProperty("money", amount);
        data.addProperty("balance", money(u));
        return ok(data);
    }

    /**
     * A promotion's pages and whether the user may take part: "linqu" gives its coupon once,
     * "firstOrder" applies after the user's first paid order.
     */
    private JsonObject apply(JsonObject u, String type) throws Refused {
        JsonObject promotion = store.object("promotions").getAsJsonObject(type);
        if (promotion == null) {
            throw refuse("活动不存在");
        }
        JsonObject data = promotion.deepCopy();
        boolean apply;
        if ("linqu".equals(type)) {
            JsonObject coupon = store.byId("coupons", str(promotion, "couponId"));
            apply = allocation(u, str(coupon, "id")) == null && coupon.get("taken").getAsInt() < coupon.get("total").getAsInt();
            if (apply) {
                take(u, coupon);
            }
        } else {
            int paid = 0;
            for (JsonElement e : store.list("orders")) {
                JsonObject o = e.getAsJsonObject();
                if (str(u, "userId").equals(str(o, "buyerId")) && o.has("paid") && o.get("paid").getAsInt() == 1) {
                    paid++;
                }
            }
            apply = paid == 1;
        }
        data.addProperty("apply", apply);
        data.remove("couponId");
        return data;
    }

    /** The income account (bean Account). */
    private static JsonObject account(JsonObject u) {
        if (!u.has("av")) {
            JsonObject av = new JsonObject();
            av.addProperty("totalBalance", 0.0);
            av.addProperty("todayIncome", 0.0);
            av.addProperty("totalWithdraw", 0.0);
            av.addProperty("totalReview", 0.0);
            av.addProperty("totalPending", 0.0);
            u.add("av", av);
        }
        return u.getAsJsonObject("av");
    }

    /** changeBindingCard: an Alipay account (account and name) and/or a bank card. */
    private JsonElement bind(Request r, JsonObject u) throws Refused {
        String alipay = r.param("alipayAccount");
        String bankAccount = r.param("bankAccount");
        if (alipay == null && bankAccount == null) {
            throw refuse("请填写账户信息");
        }
        JsonObject av = account(u);
        if (alipay != null) {
            if (r.param("alipayName", "").length() == 0) {
                throw refuse("请输入您的姓名");
            }
            av.addProperty("alipayAccount", alipay);
            av.addProperty("alipayName", r.param("alipayName"));
        }
        if (bankAccount != null) {
            if (!bankAccount.matches("[0-9]{16,19}")) {
                throw refuse("请输入正确银行卡号");
            }
            String[] fields = {"bankName", "bankKaihu", "bankProvince", "bankCity", "bankBranch"};
            for (String f : fields) {
                if (r.param(f, "").length() == 0) {
                    throw refuse("请填写完整的银行卡信息");
                }
            }
            av.addProperty("bankAccount", bankAccount);
            for (String f : fields) {
                av.addProperty(f, r.param(f));
            }
            if (r.param("idcardNum") != null) {
                av.addProperty("idcardNum", r.param("idcardNum"));
            }
        }
        return ok(av);
    }

    /**
     * Takes bill from the account's balance: to the wallet at once, to the bound Alipay account or
     * bank card as a withdrawal under review. More than the balance is refused.
     */
    private JsonElement withdraw(Request r, JsonObject u) throws Refused {
        JsonObject av = account(u);
        double bill = r.doubleParam("bill", -1);
        String to = r.param("accountType", "");
        double balance = av.get("totalBalance").getAsDouble();
        if (bill <= 0 || bill > 100000) {
            throw refuse("提现金额不在范围内");
        }
        if (bill > balance + 0.001) {
            throw refuse("提现金额超出可提现余额");
        }
        String title;
        String account;
        if ("wallet".equals(to)) {
            title = "提现到钱包";
            account = str(u, "userId");
        } else if ("alipay".equals(to) || "bank".equals(to)) {
            account = str(av, "alipay".equals(to) ? "alipayAccount" : "bankAccount");
            if (account == null || !account.equals(r.param("accountAccount"))) {
                throw refuse("请先绑定提现账户");
            }
            if (bill < 100) {
                throw refuse("提现金额不能低于100元");
            }
            title = "alipay".equals(to) ? "提现到支付宝" : "提现到银行卡";
        } else {
            throw refuse("请先选择或添加提现账户");
        }
        long now = System.currentTimeMillis();
        boolean done = "wallet".equals(to);
        av.addProperty("totalBalance", round(balance - bill));
        if (done) {
            av.addProperty("totalWithdraw", round(av.get("totalWithdraw").getAsDouble() + bill));
            addMoney(u, bill);
            JsonObject item = new JsonObject();
            item.addProperty("userId", str(u, "userId"));
            item.addProperty("createtime", now);
            item.addProperty("title", title);
            item.addProperty("imageUrl", "");
            item.addProperty("bill", bill);
            item.addProperty("type", "提现转入");
            store.list("consumeItems").add(item);
        } else {
            av.addProperty("totalReview", round(av.get("totalReview").getAsDouble() + bill));
        }
        JsonObject w = new JsonObject();
        w.addProperty("id", store.newId());
        w.addProperty("userId", str(u, "userId"));
        w.addProperty("createtime", now);
        w.addProperty("modifytime", now);
        w.addProperty("bill", bill);
        w.addProperty("state", done ? "已到账" : "审核中");
        w.addProperty("accountType", to);
        w.addProperty("accountAccount", account);
        w.addProperty("accountName", r.param("accountName", str(av, "alipayName")));
        w.addProperty("accountOther", r.param("accountOther"));
        w.addProperty("title", title);
        w.addProperty("to", to);
        store.list("withdrawals").add(w);
        JsonObject detail = new JsonObject();
        detail.addProperty("id", store.newId());
        detail.addProperty("userId", str(u, "userId"));
        detail.addProperty("kind", "withdraw");
        detail.addProperty("type", "提现");
        detail.addProperty("note", title.substring(3));
        detail.addProperty("bill", -bill);
        detail.addProperty("balance", av.get("totalBalance").getAsDouble());
        detail.addProperty("createtime", now);
        detail.addProperty("balancetime", now);
        store.list("incomes").add(detail);
        return ok(w);
    }

    /**
     * The referral page: the user's referral income and the pictures to share; firstBonus the first
     * time it is fetched after a bonus was credited (the user keeps the count of bonuses told).
     */
    private JsonObject generalize(JsonObject u) {
        double income = 0;
        int bonuses = 0;
        for (JsonElement e : mine("incomes", u)) {
            if ("referral".equals(str(e.getAsJsonObject(), "kind"))) {
                income += e.getAsJsonObject().get("bill").getAsDouble();
                bonuses++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("income", round(income));
        JsonArray urlData = new JsonArray();
        for (JsonElement e : store.object("generalize").getAsJsonArray("urlData")) {
            JsonObject share = e.getAsJsonObject().deepCopy();
            if (share.has("url")) {
                share.add("url", new JsonPrimitive(str(share, "url") + "?userId=" + str(u, "userId")));
            }
            urlData.add(share);
        }
        data.add("urlData", urlData);
        data.addProperty("firstBonus", bonuses > (u.has("bonusesTold") ? u.get("bonusesTold").getAsInt() : 0));
        u.addProperty("bonusesTold", bonuses);
        return data;
    }
}
