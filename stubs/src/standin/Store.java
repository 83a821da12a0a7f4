/*
 * Stand-in for the app's backend (test/run support only, not part of the app): the in-memory store
 * seeded from stubs/seed.json and the work behind every endpoint of notes/server-api.md. All
 * methods run under the store's lock (StandInServer calls handle() synchronized).
 */
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class Store {
    public static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final String AUTH_LOST = "商家认证已失效，请重新绑定设备";
    /** The app publisher's signing certificate (stand-in bytes, hex): the packages the stand-in serves are signed with it. */
    public static final String APP_SIGNER = HexFormat.of().formatHex("stand-in publisher certificate of com.jalvalin.pos".getBytes(StandardCharsets.UTF_8));

    /** A rejected request: HTTP status and the Chinese message the app shows. */
    public static final class Fail extends RuntimeException {
        public final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One API request as the server hands it over. */
    public static final class Req {
        public String method = "GET", path = "", deviceToken = "", sessionToken = "";
        public Map<String, String> query = new HashMap<>();
        public Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Object> device, session, employee;

        String q(String name) {
            return query.getOrDefault(name, "");
        }
    }

    final Map<String, Object> merchant, store;
    Map<String, Object> appRelease;
    byte[] appPackage;
    final List<Map<String, Object>> deviceCodes, employees, categories, shelves, products, campaigns, activities,
            rechargePlans, members, coupons, groupBuyCodes;
    final List<Map<String, Object>> batches = new ArrayList<>(), alerts = new ArrayList<>(), attempts = new ArrayList<>(),
            attendance = new ArrayList<>(), rechargeOrders = new ArrayList<>();
    final Map<String, Map<String, Object>> skus = new LinkedHashMap<>(), devices = new HashMap<>(), sessions = new HashMap<>(),
            orders = new LinkedHashMap<>(), intents = new HashMap<>(), intentsByRequest = new HashMap<>(),
            heartbeats = new LinkedHashMap<>(), diagnostics = new LinkedHashMap<>();
    final Map<String, Integer> dailyCounters = new HashMap<>();
    final Set<String> usedAuthCodes = new HashSet<>();
    final SecureRandom random = new SecureRandom();
    long seq, idSeq = 1000;
    Map<String, Object> lastHeartbeat;

    public Store(Path seedFile) throws java.io.IOException {
        Map<String, Object> seed = Json.parseObject(Files.readString(seedFile, StandardCharsets.UTF_8));
        Instant now = now();
        merchant = m(seed, "merchant");
        store = m(seed, "store");
        offerAppUpdate(m(seed, "appRelease"));
        deviceCodes = list(seed, "deviceCodes");
        for (Map<String, Object> code : deviceCodes) {
            code.put("expiresAt", now.plus(Duration.ofDays(n(code, "expiresInDays"))).toString());
            code.put("usedAt", "");
        }
        employees = list(seed, "employees");
        categories = list(seed, "categories");
        shelves = list(seed, "shelves");
        products = list(seed, "products");
        for (Map<String, Object> p : products) {
            p.putIfAbsent("enabled", true);
            for (Map<String, Object> g : list(p, "optionGroups")) {
                for (Map<String, Object> o : list(g, "options")) {
                    o.putIfAbsent("enabled", true);
                    o.put("priceCents", cents(o.get("price")));
                }
            }
            for (Map<String, Object> k : list(p, "skus")) {
                k.put("productId", p.get("id"));
                k.putIfAbsent("enabled", true);
                k.put("priceCents", cents(k.get("price")));
                k.put("lastInventoryAt", "");
                k.put("lastInventoryBy", "");
                k.put("seq", 0L);
                skus.put(s(k, "id"), k);
                long dated = 0;
                for (Map<String, Object> b : list(k, "batches")) {
                    newBatch(s(k, "id"), today().minusDays(n(b, "producedDaysAgo")).toString(), n(b, "quantity"));
                    dated += n(b, "quantity");
                }
                k.remove("batches");
                long stock = n(k, "stock");
                if (stock > dated) newBatch(s(k, "id"), "", stock - dated);
                if (stock < dated) consume(s(k, "id"), dated - stock, "soldQuantity", false);
            }
        }
        campaigns = list(seed, "campaigns");
        for (Map<String, Object> c : campaigns) {
            c.put("startAt", now.minus(Duration.ofDays(n(c, "startDaysAgo"))).toString());
            c.put("endAt", now.plus(Duration.ofDays(n(c, "endInDays"))).toString());
        }
        activities = list(seed, "activities");
        rechargePlans = list(seed, "rechargePlans");
        members = list(seed, "members");
        for (Map<String, Object> mb : members) mb.put("balanceCents", cents(mb.get("balance")));
        coupons = list(seed, "coupons");
        for (Map<String, Object> c : coupons) {
            c.put("status", "available");
            c.put("expiresAt", now.plus(Duration.ofDays(n(c, "expiresInDays"))).toString());
        }
        groupBuyCodes = list(seed, "groupBuyCodes");
        List<Map<String, Object>> seedOrders = list(seed, "orders");
        seedOrders.sort(Comparator.comparingLong(o -> -n(o, "minutesAgo")));
        for (Map<String, Object> so : seedOrders) seedOrder(so, now);
    }

    // ---- small helpers ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1] == null ? Json.NULL : kv[i + 1]);
        return map;
    }

    static String s(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null || v == Json.NULL ? "" : v.toString();
    }

    static long n(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Number x ? Math.round(x.doubleValue()) : 0;
    }

    static double d(Map<String, Object> m, String k, double fallback) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Number x ? x.doubleValue() : fallback;
    }

    static boolean b(Map<String, Object> m, String k, boolean fallback) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Boolean x ? x : fallback;
    }

    static Map<String, Object> m(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    static List<Map<String, Object>> list(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (!(v instanceof List)) return new ArrayList<>();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : (List<Object>) v) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    static List<String> strings(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        List<String> out = new ArrayList<>();
        if (v instanceof List) for (Object o : (List<Object>) v) out.add(String.valueOf(o));
        return out;
    }

    static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
        for (Map<String, Object> item : items) if (s(item, key).equals(value)) return item;
        return null;
    }

    static long cents(Object yuan) {
        if (!(yuan instanceof Number x)) return 0;
        return new BigDecimal(x.toString()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    static double yuan(long cents) {
        return BigDecimal.valueOf(cents, 2).doubleValue();
    }

    static long percentOf(long base, double fraction) {
        return BigDecimal.valueOf(base).multiply(BigDecimal.valueOf(fraction)).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    static LocalDate date(String value, String message) {
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException e) {
            throw new Fail(400, message);
        }
    }

    static String sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String newId(String prefix) {
        return prefix + (++idSeq);
    }

    String token(String prefix) {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte x : bytes) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Marks an entity changed: it gets the next value of the merchant's change sequence. */
    void touch(Map<String, Object> entity) {
        entity.put("seq", ++seq);
    }

    /** The seq of a cursor "<prefix>.<seq>", or -1 when it is empty, foreign or unknown. */
    long cursorSeq(String cursor, String prefix) {
        if (cursor == null || !cursor.startsWith(prefix + ".")) return -1;
        String tail = cursor.substring(prefix.length() + 1);
        if (!tail.matches("0|[1-9][0-9]{0,14}")) return -1;
        long value = Long.parseLong(tail);
        return value > seq ? -1 : value;
    }

    static String maskPhone(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    // ---- routing ----

    public synchronized Map<String, Object> handle(Req r) {
        String key = r.method + " " + r.path;
        switch (key) {
            case "POST /api/pos/device/bind": return bind(r);
            case "POST /api/pos/login": device(r); return login(r);
            case "GET /api/pos/bootstrap": return bootstrap(r);
            case "GET /api/pos/app-update": return appUpdate(r);
            case "POST /sim/orders": return simOrder(r.body);
            default: break;
        }
        String[] seg = r.path.split("/");
        if (r.path.startsWith("/sim/payment-intents/") && seg.length == 5 && "POST".equals(r.method)) {
            return simPay(decode(seg[3]), seg[4], r);
        }
        if (!r.path.startsWith("/api/")) throw new Fail(404, "接口不存在");
        auth(r);
        switch (key) {
            case "POST /api/pos/logout": r.session.put("revoked", true); return obj();
            case "GET /api/pos/resident-context": return residentContext(r);
            case "GET /api/pos/sync": return sync(r);
            case "POST /api/pos/inventory": return inventory(r);
            case "GET /api/pos/inventory-expiry": return expiry();
            case "GET /api/pos/font-theme": return obj("merchantId", s(merchant, "id"), "fontTheme", obj("id", s(store, "fontThemeId")));
            case "GET /api/pos/receipt-template": return obj("merchantId", s(merchant, "id"), "receiptTemplate", m(store, "receiptTemplate"));
            case "POST /api/quote": return obj("quote", quoteView(price(r.body)));
            case "POST /api/pos/payment-intents": return createIntent(r);
            case "GET /api/pos/payment-intents/recover": return recover(r.q("clientRequestId"), "sale");
            case "GET /api/pos/members/recharges/recover": return recover(r.q("clientRequestId"), "recharge");
            case "POST /api/pos/members/login": return memberLogin(r);
            case "POST /api/pos/members/lookup": return memberLookup(r);
            case "POST /api/pos/members/register": return memberRegister(r);
            case "POST /api/pos/member-code": return memberCode(r);
            case "GET /api/pos/order-feed": return orderFeed(r);
            case "GET /api/pos/order-search": return orderSearch(r);
            case "GET /api/pos/alerts": return alertFeed(r);
            case "POST /api/pos/alerts/acknowledge": return acknowledge(r);
            case "POST /api/pos/device/heartbeat": return heartbeat(r);
            case "POST /api/pos/device/diagnostics": return deviceDiagnostics(r);
            case "GET /api/pos/report-feed": return reportFeed(r);
            case "GET /api/pos/sku-sales-feed": return skuSalesFeed(r);
            case "GET /api/pos/douyin/records": return douyinRecords();
            case "POST /api/pos/attendance": return clockIn(r);
            default: break;
        }
        if (seg.length == 6 && r.path.startsWith("/api/pos/payment-intents/") && "POST".equals(r.method)) {
            Map<String, Object> intent = intents.get(decode(seg[4]));
            if (intent == null) throw new Fail(404, "收款单不存在");
            if ("status".equals(seg[5])) return intentResponse(intent);
            if ("cancel".equals(seg[5])) return cancelIntent(intent);
        }
        if (r.path.startsWith("/api/pos/orders/") && (seg.length == 5 || seg.length == 6)) {
            Map<String, Object> order = orders.get(decode(seg[4]));
            if (order == null) throw new Fail(404, "订单不存在");
            if (seg.length == 5 && "GET".equals(r.method)) return obj("order", orderView(order));
            if (seg.length == 6 && "POST".equals(r.method)) {
                switch (seg[5]) {
                    case "refund-preview": return refundPreview(order, r.body);
                    case "refund": return refund(order, r);
                    case "delivery-plan": return deliveryPlan(order, r.body);
                    default: break;
                }
            }
        }
        if (seg.length == 5 && r.path.startsWith("/api/pos/douyin/") && "POST".equals(r.method)) return douyin(seg[4], r);
        throw new Fail(404, "接口不存在");
    }

    static String decode(String segment) {
        return URLDecoder.decode(segment, StandardCharsets.UTF_8);
    }

    Map<String, Object> device(Req r) {
        Map<String, Object> dev = devices.get(r.deviceToken);
        if (dev == null || b(dev, "revoked", false) || Instant.parse(s(dev, "expiresAt")).isBefore(now())) {
            throw new Fail(403, AUTH_LOST);
        }
        r.device = dev;
        return dev;
    }

    Map<String, Object> session(Req r) {
        Map<String, Object> sess = sessions.get(r.sessionToken);
        if (sess == null || b(sess, "revoked", false) || !s(sess, "deviceId").equals(s(r.device, "id"))) return null;
        Map<String, Object> emp = find(employees, "id", s(sess, "employeeId"));
        if (emp == null || !b(emp, "active", true)) return null;
        r.session = sess;
        r.employee = emp;
        return sess;
    }

    void auth(Req r) {
        device(r);
        if (session(r) == null) throw new Fail(401, "登录已失效，请重新输入员工 PIN");
    }

    // ---- identity ----

    Map<String, Object> bind(Req r) {
        String code = s(r.body, "deviceCode"), installation = s(r.body, "installationId");
        if (!code.matches("\\d{6}")) throw new Fail(400, "请输入 6 位设备码");
        Map<String, Object> dc = find(deviceCodes, "code", code);
        if (dc == null || !s(dc, "usedAt").isEmpty() || Instant.parse(s(dc, "expiresAt")).isBefore(now())) {
            throw new Fail(400, "设备码无效、已使用或已过期，请在商家后台重新生成");
        }
        if (installation.isEmpty()) throw new Fail(400, "缺少安装标识");
        dc.put("usedAt", now().toString());
        String deviceId = null;
        for (Map<String, Object> old : devices.values()) {
            if (installation.equals(s(old, "installationId")) && !b(old, "revoked", false)) {
                old.put("revoked", true);
                deviceId = s(old, "id");
            }
        }
        if (deviceId == null) deviceId = newId("d");
        String token = token("dt_");
        String name = s(r.body, "deviceName").isBlank() ? "收银机" : s(r.body, "deviceName");
        Map<String, Object> dev = obj("id", deviceId, "name", name, "type", s(dc, "deviceType"), "installationId", installation,
                "expiresAt", now().plus(Duration.ofDays(365)).toString(), "revoked", false);
        devices.put(token, dev);
        return obj("deviceToken", token, "expiresAt", dev.get("expiresAt"),
                "merchant", obj("merchantCode", s(merchant, "merchantCode"), "merchantName", s(merchant, "merchantName"), "shopName", s(merchant, "shopName")),
                "device", obj("id", deviceId, "name", name, "type", dev.get("type")));
    }

    /** A new unused device code (for tests that bind more than once). */
    public synchronized String issueDeviceCode() {
        String code;
        do code = String.format("%06d", random.nextInt(1_000_000)); while (find(deviceCodes, "code", code) != null);
        deviceCodes.add(obj("code", code, "deviceType", "pos", "expiresAt", now().plus(Duration.ofDays(1)).toString(), "usedAt", ""));
        return code;
    }

    Map<String, Object> login(Req r) {
        String pin = s(r.body, "pin");
        if (!pin.matches("\\d{4}")) throw new Fail(400, "请输入 4 位员工 PIN");
        Map<String, Object> emp = null;
        for (Map<String, Object> e : employees) if (pin.equals(s(e, "pin")) && b(e, "active", true)) emp = e;
        // 400, not 401: the JDK's HttpURLConnection (the app's, under Robolectric) drops a 401's body after a streamed request body.
        if (emp == null) throw new Fail(400, "PIN 不正确，请重新输入");
        String token = token("st_");
        sessions.put(token, obj("token", token, "employeeId", s(emp, "id"), "deviceId", s(r.device, "id"), "createdAt", now().toString(), "revoked", false));
        return obj("employee", employeeView(emp), "posToken", token);
    }

    static Map<String, Object> employeeView(Map<String, Object> e) {
        return obj("id", s(e, "id"), "name", s(e, "name"), "role", s(e, "role"));
    }

    Map<String, Object> bootstrap(Req r) {
        if (r.deviceToken.isEmpty()) return obj("products", new ArrayList<>());
        device(r);
        if (session(r) == null) {
            return obj("merchant", obj("id", s(merchant, "id")), "store", storeView(), "capabilities", m(store, "capabilities"), "products", new ArrayList<>());
        }
        Map<String, Object> out = catalog();
        out.put("merchantId", s(merchant, "id"));
        out.put("catalogVersion", catalogVersion());
        out.put("inventoryCursor", "inv." + seq);
        out.put("employee", employeeView(r.employee));
        return out;
    }

    Map<String, Object> residentContext(Req r) {
        return obj("merchantId", s(merchant, "id"),
                "merchant", obj("id", s(merchant, "id"), "merchantCode", s(merchant, "merchantCode"), "name", s(merchant, "merchantName")),
                "device", obj("id", s(r.device, "id"), "name", s(r.device, "name"), "type", s(r.device, "type")),
                "employee", employeeView(r.employee), "store", storeView(), "capabilities", m(store, "capabilities"), "serverTime", now().toString());
    }

    Map<String, Object> appUpdate(Req r) {
        long current = r.q("versionCode").matches("\\d{1,9}") ? Long.parseLong(r.q("versionCode")) : 0;
        if (appRelease == null || n(appRelease, "versionCode") <= current) return obj("available", false, "update", null);
        Map<String, Object> update = new LinkedHashMap<>(appRelease);
        update.put("apkUrl", "/downloads/pos/" + n(appRelease, "versionCode") + "/jalvalin-pos.apk");
        Map<String, Object> out = new LinkedHashMap<>(update);
        out.put("available", true);
        out.put("update", update);
        return out;
    }

    Map<String, Object> heartbeat(Req r) {
        Map<String, Object> beat = new LinkedHashMap<>(r.body);
        beat.put("deviceId", s(r.device, "id"));
        beat.put("employeeId", s(r.employee, "id"));
        beat.put("receivedAt", now().toString());
        heartbeats.put(s(r.device, "id"), beat);
        lastHeartbeat = beat;
        return obj("serverTime", now().toString());
    }

    Map<String, Object> deviceDiagnostics(Req r) {
        Map<String, Object> report = new LinkedHashMap<>(r.body);
        report.put("receivedAt", now().toString());
        diagnostics.put(s(r.device, "id"), report);
        return obj();
    }

    Map<String, Object> clockIn(Req r) {
        Map<String, Object> record = obj("id", newId("at"), "employeeId", s(r.employee, "id"), "employeeName", s(r.employee, "name"),
                "deviceId", s(r.device, "id"), "at", now().toString());
        attendance.add(record);
        return obj("record", record);
    }

    // ---- catalog and inventory ----

    /** A hash of what the catalog holds apart from stock, so stock changes travel as inventory rows only. */
    String catalogVersion() {
        StringBuilder sb = new StringBuilder(Json.write(campaigns) + Json.write(shelves) + Json.write(rechargePlans) + Json.write(store));
        for (Map<String, Object> p : products) {
            Map<String, Object> copy = new LinkedHashMap<>(p);
            copy.remove("skus");
            sb.append(Json.write(copy));
            for (Map<String, Object> k : list(p, "skus")) sb.append(s(k, "id")).append(s(k, "name")).append(n(k, "priceCents")).append(b(k, "enabled", true));
        }
        return "c" + sha256(sb.toString()).substring(0, 12);
    }

    Map<String, Object> storeView() {
        return obj("name", s(store, "name"), "contactPhone", s(store, "contactPhone"), "fontTheme", obj("id", s(store, "fontThemeId")),
                "receiptTemplate", m(store, "receiptTemplate"));
    }

    Map<String, Object> catalog() {
        List<Object> sale = new ArrayList<>(), all = new ArrayList<>(), shelfViews = new ArrayList<>(), campaignViews = new ArrayList<>(), plans = new ArrayList<>();
        for (Map<String, Object> p : products) {
            all.add(productView(p));
            if (b(p, "enabled", true)) sale.add(productView(p));
        }
        for (Map<String, Object> sh : shelves) shelfViews.add(obj("id", sh.get("id"), "name", sh.get("name"), "enabled", b(sh, "enabled", true), "productIds", sh.get("productIds")));
        for (Map<String, Object> c : campaigns) {
            Map<String, Object> view = new LinkedHashMap<>(c);
            view.remove("startDaysAgo");
            view.remove("endInDays");
            campaignViews.add(view);
        }
        for (Map<String, Object> plan : rechargePlans) plans.add(new LinkedHashMap<>(plan));
        // The sale tab starts on category "all" and builds its chips from these only: 全部 comes first.
        List<Object> chips = new ArrayList<>(List.of(obj("id", "all", "name", "全部", "sort", 0L)));
        chips.addAll(categories);
        return obj("merchant", obj("id", s(merchant, "id")), "products", sale, "inventoryProducts", all, "categories", chips,
                "inventoryShelves", shelfViews, "campaigns", campaignViews, "activities", activities, "rechargePlans", plans,
                "miniapp", m(store, "miniapp"), "store", storeView(), "capabilities", m(store, "capabilities"), "membership", m(store, "membership"));
    }

    Map<String, Object> productView(Map<String, Object> p) {
        List<Object> skuViews = new ArrayList<>(), groups = new ArrayList<>(), shelfIds = new ArrayList<>();
        long total = 0, min = Long.MAX_VALUE;
        boolean soldOut = true;
        for (Map<String, Object> k : list(p, "skus")) {
            skuViews.add(skuView(k));
            total += Math.max(0, n(k, "stock"));
            if (b(k, "enabled", true)) {
                min = Math.min(min, n(k, "priceCents"));
                if (n(k, "stock") > 0) soldOut = false;
            }
        }
        for (Map<String, Object> g : list(p, "optionGroups")) {
            List<Object> options = new ArrayList<>();
            for (Map<String, Object> o : list(g, "options")) options.add(obj("id", o.get("id"), "name", o.get("name"), "price", yuan(n(o, "priceCents")), "enabled", b(o, "enabled", true)));
            groups.add(obj("id", g.get("id"), "name", g.get("name"), "required", b(g, "required", false), "maxSelections", n(g, "maxSelections"), "options", options));
        }
        for (Map<String, Object> sh : shelves) if (strings(sh, "productIds").contains(s(p, "id"))) shelfIds.add(sh.get("id"));
        return obj("id", p.get("id"), "name", p.get("name"), "type", s(p, "type"), "categoryId", s(p, "categoryId"), "shelfIds", shelfIds,
                "shelfLifeDays", n(p, "shelfLifeDays"), "enabled", b(p, "enabled", true), "coverImage", s(p, "coverImage"), "emoji", s(p, "emoji"),
                "color", s(p, "color"), "barcode", s(p, "barcode"), "code", s(p, "code"), "minPrice", yuan(min == Long.MAX_VALUE ? 0 : min),
                "totalStock", total, "soldOut", soldOut, "skus", skuViews, "optionGroups", groups);
    }

    static Map<String, Object> skuView(Map<String, Object> k) {
        return obj("id", k.get("id"), "productId", k.get("productId"), "name", k.get("name"), "enabled", b(k, "enabled", true), "price", yuan(n(k, "priceCents")),
                "stock", n(k, "stock"), "barcode", s(k, "barcode"), "code", s(k, "code"), "image", s(k, "image"),
                "lastInventoryAt", s(k, "lastInventoryAt"), "lastInventoryBy", s(k, "lastInventoryBy"));
    }

    static Map<String, Object> inventoryRow(Map<String, Object> k) {
        return obj("productId", k.get("productId"), "skuId", k.get("id"), "stock", n(k, "stock"),
                "lastInventoryAt", s(k, "lastInventoryAt"), "lastInventoryBy", s(k, "lastInventoryBy"));
    }

    Map<String, Object> product(String productId) {
        return find(products, "id", productId);
    }

    Map<String, Object> sync(Req r) {
        String version = catalogVersion();
        boolean fullCatalog = !version.equals(r.q("catalogVersion"));
        long since = cursorSeq(r.q("inventoryCursor"), "inv");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> k : skus.values()) if (since < 0 || n(k, "seq") > since) rows.add(inventoryRow(k));
        Map<String, Object> out = obj("merchantId", s(merchant, "id"), "catalogVersion", version, "inventoryCursor", "inv." + seq,
                "catalogMode", fullCatalog ? "full" : "delta");
        if (fullCatalog) out.put("catalog", catalog());
        out.put("inventoryMode", since < 0 ? "full" : "delta");
        out.put("inventory", rows);
        Map<String, Object> cat = catalog();
        for (String k : new String[]{"store", "capabilities", "activities", "membership", "rechargePlans"}) out.put(k, cat.get(k));
        out.put("employee", employeeView(r.employee));
        return out;
    }

    Map<String, Object> newBatch(String skuId, String productionDate, long quantity) {
        Map<String, Object> batch = obj("id", newId("b"), "skuId", skuId, "productionDate", productionDate, "initialQuantity", quantity,
                "soldQuantity", 0L, "removedQuantity", 0L);
        batches.add(batch);
        return batch;
    }

    static long remaining(Map<String, Object> batch) {
        return n(batch, "initialQuantity") - n(batch, "soldQuantity") - n(batch, "removedQuantity");
    }

    /** Takes qty out of a SKU's batches, oldest production date first (undated last), or puts sold units back (newest first). */
    void consume(String skuId, long qty, String field, boolean giveBack) {
        List<Map<String, Object>> own = new ArrayList<>();
        for (Map<String, Object> b : batches) if (skuId.equals(s(b, "skuId"))) own.add(b);
        own.sort(Comparator.comparing(b -> s(b, "productionDate").isEmpty() ? "9999" : s(b, "productionDate")));
        if (giveBack) java.util.Collections.reverse(own);
        for (Map<String, Object> b : own) {
            if (qty <= 0) break;
            long take = Math.min(qty, giveBack ? n(b, field) : remaining(b));
            b.put(field, n(b, field) + (giveBack ? -take : take));
            qty -= take;
        }
    }

    Map<String, Object> inventory(Req r) {
        List<Map<String, Object>> updates = list(r.body, "updates");
        if (updates.isEmpty()) throw new Fail(400, "没有需要同步的库存");
        for (Map<String, Object> u : updates) {
            Map<String, Object> k = skus.get(s(u, "skuId"));
            if (k == null) throw new Fail(404, "商品规格不存在：" + s(u, "skuId"));
            if (!(u.get("stock") instanceof Long) || n(u, "stock") < 0 || n(u, "stock") > 999999) throw new Fail(400, "库存数量无效");
            String pd = s(u, "productionDate");
            if (!pd.isEmpty() && date(pd, "生产日期无效").isAfter(today())) throw new Fail(400, "生产日期不能晚于今天");
            if (b(u, "assignUndated", false)) {
                if (n(u, "stock") != n(k, "stock")) throw new Fail(409, "库存已变化，请刷新后重试");
                if (pd.isEmpty()) throw new Fail(400, "请选择生产日期");
                long undated = 0;
                for (Map<String, Object> b : batches) if (s(b, "skuId").equals(s(k, "id")) && s(b, "productionDate").isEmpty()) undated += remaining(b);
                if (undated <= 0) throw new Fail(409, "没有未记录生产日期的库存");
            }
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> u : updates) {
            Map<String, Object> k = skus.get(s(u, "skuId"));
            long current = n(k, "stock"), next = n(u, "stock");
            String pd = s(u, "productionDate");
            if (b(u, "assignUndated", false)) {
                for (Map<String, Object> b : batches) {
                    if (s(b, "skuId").equals(s(k, "id")) && s(b, "productionDate").isEmpty() && remaining(b) > 0) b.put("productionDate", pd);
                }
            } else if (next > current) {
                // The app sends no date for 新增生产：今天: stock with a shelf life is produced today (in the shop's zone).
                boolean dated = n(product(s(k, "productId")), "shelfLifeDays") > 0;
                newBatch(s(k, "id"), pd.isEmpty() && dated ? today().toString() : pd, next - current);
            } else if (next < current) {
                consume(s(k, "id"), current - next, "removedQuantity", false);
            }
            k.put("stock", next);
            k.put("lastInventoryAt", now().toString());
            k.put("lastInventoryBy", s(r.employee, "name"));
            touch(k);
            rows.add(inventoryRow(k));
        }
        return obj("inventory", rows, "inventoryCursor", "inv." + seq);
    }

    Map<String, Object> expiry() {
        LocalDate today = today();
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> b : batches) {
            Map<String, Object> k = skus.get(s(b, "skuId"));
            Map<String, Object> p = product(s(k, "productId"));
            long life = n(p, "shelfLifeDays");
            if (life <= 0 || remaining(b) <= 0) continue;
            String pd = s(b, "productionDate"), expires = "", status = "unknown";
            if (!pd.isEmpty()) {
                LocalDate until = LocalDate.parse(pd).plusDays(life);
                expires = until.toString();
                status = until.isBefore(today) ? "expired" : until.equals(today) ? "today" : until.equals(today.plusDays(1)) ? "tomorrow" : "fresh";
            }
            rows.add(obj("id", b.get("id"), "skuId", k.get("id"), "productId", p.get("id"), "productName", p.get("name"), "skuName", k.get("name"),
                    "productionDate", pd, "expiresOn", expires, "shelfLifeDays", life, "configuredShelfLifeDays", life, "status", status,
                    "initialQuantity", n(b, "initialQuantity"), "soldQuantity", n(b, "soldQuantity"), "removedQuantity", n(b, "removedQuantity"),
                    "remainingQuantity", remaining(b)));
        }
        return obj("expiry", obj("date", today.toString(), "batches", rows));
    }

    // ---- pricing ----

    /** Cart lines from checkout items [{skuId, quantity, selectedOptions}], priced from the store. */
    List<Map<String, Object>> lines(List<Map<String, Object>> items) {
        if (items.isEmpty()) throw new Fail(400, "购物车为空");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> k = skus.get(s(item, "skuId"));
            Map<String, Object> p = k == null ? null : product(s(k, "productId"));
            if (k == null || !b(k, "enabled", true) || !b(p, "enabled", true)) throw new Fail(409, "商品已下架，请移出购物车");
            long qty = n(item, "quantity");
            if (qty < 1 || qty > 999) throw new Fail(400, "商品数量无效");
            long unit = n(k, "priceCents");
            List<Object> chosen = new ArrayList<>();
            Map<String, Map<String, Object>> picked = new HashMap<>();
            for (Map<String, Object> sel : list(item, "selectedOptions")) picked.put(s(sel, "groupId"), sel);
            for (Map<String, Object> g : list(p, "optionGroups")) {
                Map<String, Object> sel = picked.remove(s(g, "id"));
                List<String> ids = strings(sel, "optionIds");
                if (ids.isEmpty()) {
                    if (b(g, "required", false)) throw new Fail(400, "请选择" + s(g, "name"));
                    continue;
                }
                if (ids.size() > Math.max(1, n(g, "maxSelections"))) throw new Fail(400, s(g, "name") + "选择过多");
                List<Object> names = new ArrayList<>();
                long groupPrice = 0;
                for (String id : ids) {
                    Map<String, Object> o = find(list(g, "options"), "id", id);
                    if (o == null || !b(o, "enabled", true)) throw new Fail(409, "商品选项已变化，请重新选择");
                    names.add(o.get("name"));
                    groupPrice += n(o, "priceCents");
                }
                unit += groupPrice;
                chosen.add(obj("groupId", g.get("id"), "groupName", g.get("name"), "optionIds", new ArrayList<Object>(ids), "optionNames", names, "price", yuan(groupPrice)));
            }
            if (!picked.isEmpty()) throw new Fail(409, "商品选项已变化，请重新选择");
            out.add(obj("skuId", k.get("id"), "productId", p.get("id"), "productName", p.get("name"), "skuName", k.get("name"), "emoji", s(p, "emoji"),
                    "unitCents", unit, "quantity", qty, "selectedOptions", chosen, "lineCents", unit * qty));
        }
        return out;
    }

    /** Discount in cents of a campaign or coupon rule over the cart lines. */
    static long ruleDiscount(Map<String, Object> rule, List<Map<String, Object>> lines) {
        String scope = s(rule, "scopeType");
        List<Map<String, Object>> in = new ArrayList<>();
        for (Map<String, Object> l : lines) {
            if (scope.isEmpty() || "all".equals(scope) || "products".equals(scope) && strings(rule, "productIds").contains(s(l, "productId"))
                    || "skus".equals(scope) && strings(rule, "skuIds").contains(s(l, "skuId"))) in.add(l);
        }
        long base = 0, off = 0;
        for (Map<String, Object> l : in) base += n(l, "lineCents");
        boolean reached = base > 0 && base >= cents(rule.get("threshold"));
        switch (s(rule, "type")) {
            case "threshold_discount":
                return reached ? base - percentOf(base, d(rule, "discount", 1)) : 0;
            case "second_discount":
                for (Map<String, Object> l : in) off += n(l, "quantity") / Math.max(2, n(rule, "nth")) * (n(l, "unitCents") - percentOf(n(l, "unitCents"), d(rule, "discount", 1)));
                return off;
            case "buy_x_get_y":
                for (Map<String, Object> l : in) off += n(l, "quantity") / Math.max(1, n(rule, "buyQuantity") + n(rule, "getQuantity")) * n(rule, "getQuantity") * n(l, "unitCents");
                return off;
            case "gift":
            case "delivery": // free delivery: the quote carries no delivery fee
                return 0;
            default:
                return reached ? Math.min(base, cents(rule.get("value"))) : 0;
        }
    }

    Map<String, Object> memberByPhone(String phone) {
        return phone.isEmpty() ? null : find(members, "phone", phone);
    }

    List<Map<String, Object>> walletOf(Map<String, Object> member) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : coupons) {
            if (member != null && s(c, "memberId").equals(s(member, "id")) && "available".equals(s(c, "status"))
                    && Instant.parse(s(c, "expiresAt")).isAfter(now())) out.add(c);
        }
        return out;
    }

    /** The quote for a checkout body: lines, discounts, payable and the collection total after fold/reduction/final price. */
    Map<String, Object> price(Map<String, Object> body) {
        List<Map<String, Object>> lines = lines(list(body, "items"));
        Map<String, Object> member = memberByPhone(s(body, "memberPhone"));
        if (member == null && !s(body, "memberPhone").isEmpty()) throw new Fail(404, "未找到该会员");
        String mode = s(body, "mode").isEmpty() ? "pickup" : s(body, "mode");
        long subtotal = 0;
        for (Map<String, Object> l : lines) subtotal += n(l, "lineCents");
        long best = 0, stacked = 0;
        List<Object> applied = new ArrayList<>();
        Instant now = now();
        for (Map<String, Object> c : campaigns) {
            if (!b(c, "enabled", true) || now.isBefore(Instant.parse(s(c, "startAt"))) || now.isAfter(Instant.parse(s(c, "endAt")))
                    || !strings(c, "modes").contains(mode) || b(c, "memberOnly", false) && member == null) continue;
            long off = ruleDiscount(c, lines);
            if (off <= 0) continue;
            applied.add(obj("id", c.get("id"), "name", c.get("name"), "discount", yuan(off)));
            if (b(c, "stackable", false)) stacked += off;
            else best = Math.max(best, off);
        }
        long campaign = Math.min(subtotal, best + stacked);
        boolean memberRate = member != null && b(body, "useMemberDiscount", true) && d(member, "discount", 1) < 1;
        long memberFull = memberRate ? (subtotal - campaign) - percentOf(subtotal - campaign, d(member, "discount", 1)) : 0;
        List<Map<String, Object>> wallet = walletOf(member), chosen = new ArrayList<>();
        if ("manual".equals(s(body, "couponSelectionMode"))) {
            for (String id : strings(body, "couponIds")) {
                Map<String, Object> c = find(wallet, "walletId", id);
                // A wallet coupon that no longer applies is left out; the app then shows its choice as not applicable.
                if (c != null && ruleDiscount(c, lines) > 0) chosen.add(c);
            }
        } else if (b(body, "autoCoupon", true)) {
            Map<String, Object> top = null;
            long topGain = memberFull;
            for (Map<String, Object> c : wallet) {
                long gain = ruleDiscount(c, lines) + (b(c, "withMemberDiscount", true) ? memberFull : 0);
                if (ruleDiscount(c, lines) > 0 && gain > topGain) {
                    top = c;
                    topGain = gain;
                }
            }
            if (top != null) chosen.add(top);
        }
        long couponOff = 0;
        for (Map<String, Object> c : chosen) {
            couponOff += ruleDiscount(c, lines);
            if (!b(c, "withMemberDiscount", true)) memberRate = false;
        }
        long memberOff = memberRate ? memberFull : 0;
        couponOff = Math.min(couponOff, subtotal - campaign - memberOff);
        long payable = subtotal - campaign - memberOff - couponOff;
        double fold = d(body, "discountFold", 10);
        long manual = cents(body.get("manualDiscount"));
        if (!(fold > 0 && fold <= 10) || manual < 0) throw new Fail(400, "优惠金额无效");
        long collection;
        if (body.get("finalPrice") instanceof Number) {
            collection = cents(body.get("finalPrice"));
            if (collection < 0 || collection > payable) throw new Fail(400, "最终实收不能大于优惠前应收金额");
        } else {
            collection = Math.max(0, BigDecimal.valueOf(payable).multiply(BigDecimal.valueOf(fold)).divide(BigDecimal.TEN)
                    .setScale(0, RoundingMode.HALF_UP).longValue() - manual);
        }
        return obj("lines", lines, "member", member, "wallet", wallet, "chosen", chosen, "campaigns", applied, "mode", mode,
                "subtotal", subtotal, "campaign", campaign, "memberOff", memberOff, "couponOff", couponOff, "payable", payable, "collection", collection);
    }

    Map<String, Object> quoteView(Map<String, Object> q) {
        List<Object> available = new ArrayList<>(), selected = new ArrayList<>();
        for (Map<String, Object> c : list(q, "wallet")) {
            if (ruleDiscount(c, list(q, "lines")) <= 0) continue; // availableCoupons: the coupons this cart can use
            available.add(obj("walletId", c.get("walletId"), "name", c.get("name"), "type", s(c, "type"), "value", d(c, "value", 0),
                    "discount", d(c, "discount", 1), "nth", n(c, "nth"), "buyQuantity", n(c, "buyQuantity"), "getQuantity", n(c, "getQuantity"),
                    "threshold", d(c, "threshold", 0), "withMemberDiscount", b(c, "withMemberDiscount", true),
                    "applicable", ruleDiscount(c, list(q, "lines")) > 0, "expiresAt", c.get("expiresAt")));
        }
        for (Map<String, Object> c : list(q, "chosen")) selected.add(obj("walletId", c.get("walletId"), "name", c.get("name")));
        Map<String, Object> member = m(q, "member");
        return obj("subtotal", yuan(n(q, "subtotal")), "campaignDiscount", yuan(n(q, "campaign")), "memberDiscount", yuan(n(q, "memberOff")),
                "couponDiscount", yuan(n(q, "couponOff")), "pointsDiscount", 0, "deliveryFee", 0, "packagingFee", 0, "payable", yuan(n(q, "payable")),
                "member", member == null ? null : memberView(member), "availableCoupons", available, "selectedCoupons", selected, "campaigns", q.get("campaigns"));
    }

    // ---- members ----

    Map<String, Object> memberView(Map<String, Object> mb) {
        return obj("id", mb.get("id"), "phone", mb.get("phone"), "name", s(mb, "name"), "nickname", s(mb, "nickname"), "level", s(mb, "level"),
                "customerCode", s(mb, "customerCode"), "balance", yuan(n(mb, "balanceCents")), "points", n(mb, "points"),
                "couponCount", walletOf(mb).size(), "discount", d(mb, "discount", 1), "paymentPinEnabled", !s(mb, "paymentPin").isEmpty(),
                "paymentPinConfigured", !s(mb, "paymentPin").isEmpty());
    }

    Map<String, Object> memberLogin(Req r) {
        String phone = s(r.body, "phone");
        if (!phone.matches("1\\d{10}")) throw new Fail(400, "请输入 11 位手机号");
        Map<String, Object> mb = memberByPhone(phone);
        return mb == null ? obj("members", new ArrayList<>()) : obj("member", memberView(mb));
    }

    Map<String, Object> memberLookup(Req r) {
        String mode = s(r.body, "mode"), query = s(r.body, "query").trim();
        if (!"name".equals(mode) && !"code".equals(mode)) throw new Fail(400, "查询方式无效");
        if (query.isEmpty() || query.length() > ("name".equals(mode) ? 40 : 64)) throw new Fail(400, "请输入查询内容");
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> mb : members) {
            boolean hit = "name".equals(mode) ? s(mb, "name").contains(query) || s(mb, "nickname").contains(query)
                    : "code".equals(mode) && (query.equalsIgnoreCase(s(mb, "customerCode")) || query.equals(s(mb, "memberCode")));
            if (hit && found.size() < 20) found.add(memberView(mb));
        }
        return obj("members", found);
    }

    Map<String, Object> memberRegister(Req r) {
        String phone = s(r.body, "phone"), name = s(r.body, "name").trim();
        if (!phone.matches("1\\d{10}")) throw new Fail(400, "请输入 11 位手机号");
        if (name.length() > 40) throw new Fail(400, "姓名过长");
        if (memberByPhone(phone) != null) throw new Fail(409, "该手机号已是会员");
        Map<String, Object> mb = obj("id", newId("mb"), "phone", phone, "name", name, "nickname", "", "level", "普通会员",
                "customerCode", String.format("C%04d", members.size() + 1), "discount", 1L, "balanceCents", 0L, "points", 0L, "paymentPin", "", "memberCode", "");
        members.add(mb);
        return obj("member", memberView(mb));
    }

    Map<String, Object> memberCode(Req r) {
        String code = s(r.body, "code").trim();
        for (Map<String, Object> mb : members) if (!code.isEmpty() && code.equals(s(mb, "memberCode"))) return obj("member", memberView(mb));
        throw new Fail(404, "会员码无效或已过期，请顾客刷新会员码");
    }

    // ---- payment intents ----

    Map<String, Object> createIntent(Req r) {
        Map<String, Object> body = r.body;
        String requestId = s(body, "clientRequestId");
        if (requestId.isEmpty() || requestId.length() > 128) throw new Fail(400, "缺少收款请求编号");
        String fingerprint = sha256(Json.write(body));
        Map<String, Object> existing = intentsByRequest.get(requestId);
        if (existing != null) {
            if (!fingerprint.equals(s(existing, "fingerprint"))) throw new Fail(409, "收款请求编号已被其他收款使用");
            return intentResponse(existing);
        }
        String provider = s(body, "provider"), flow = s(body, "flow"), method;
        Map<String, Object> pay = m(m(store, "capabilities"), "posPayments");
        switch (flow) {
            case "cash":
                if (!"cash".equals(provider) || !b(body, "cashReceived", false)) throw new Fail(400, "请确认已收到现金");
                method = "cash";
                break;
            case "merchant_qr":
                if (!b(pay, provider + "MerchantQr", false)) throw new Fail(409, "门店未开通该收款码");
                method = "auto".equals(provider) ? "" : provider;
                break;
            case "customer_scan":
                if (!b(pay, "autoCustomerScan", false)) throw new Fail(409, "门店未开通扫码收款");
                String code = s(body, "authCode");
                if (!code.matches("1[0-5]\\d{16}|(2[5-9]|30)\\d{14,22}")) throw new Fail(422, "付款码无效，请顾客刷新后重扫");
                if (usedAuthCodes.contains(code)) throw new Fail(422, "付款码已使用，请顾客刷新付款码");
                method = code.startsWith("1") ? "wechat" : "alipay";
                break;
            default:
                throw new Fail(400, "收款方式无效");
        }
        Map<String, Object> intent = obj("id", newId("pi_"), "clientRequestId", requestId, "fingerprint", fingerprint, "provider", provider,
                "flow", flow, "status", "pending", "createdAt", now().toString(), "expiresAt", now().plus(Duration.ofMinutes(5)).toString(),
                "deviceId", s(r.device, "id"), "employeeId", s(r.employee, "id"));
        if ("member_recharge".equals(s(body, "collectionType"))) {
            Map<String, Object> mb = memberByPhone(s(body, "memberPhone"));
            Map<String, Object> plan = find(rechargePlans, "id", s(body, "planId"));
            if (mb == null) throw new Fail(404, "未找到该会员");
            if (plan == null) throw new Fail(404, "充值方案已下架，请重新选择");
            intent.putAll(obj("kind", "recharge", "memberId", mb.get("id"), "planId", plan.get("id"), "amountCents", cents(plan.get("amount")), "balanceCents", 0L));
        } else {
            Map<String, Object> q = price(body);
            if (cents(body.get("quotePayable")) != n(q, "payable") || cents(body.get("quotedCollectionTotal")) != n(q, "collection")) {
                throw new Fail(409, "应收金额已变化，请核对后重新收款");
            }
            Map<String, Object> mb = m(q, "member");
            long collection = n(q, "collection");
            long balance = mb != null && b(body, "balancePreference", false) ? Math.min(collection, n(mb, "balanceCents")) : 0;
            if (balance > 0 && !s(mb, "paymentPin").isEmpty() && !s(mb, "paymentPin").equals(s(body, "balancePin"))) {
                throw new Fail(422, "会员支付密码错误");
            }
            checkStock(list(q, "lines"));
            intent.putAll(obj("kind", "sale", "quote", q, "body", body, "memberId", mb == null ? "" : mb.get("id"),
                    "amountCents", collection - balance, "balanceCents", balance));
        }
        if ("customer_scan".equals(flow)) usedAuthCodes.add(s(body, "authCode"));
        intent.put("method", method);
        intents.put(s(intent, "id"), intent);
        intentsByRequest.put(requestId, intent);
        if ("merchant_qr".equals(flow) && n(intent, "amountCents") > 0) {
            String payload = "https://pay.standin.invalid/q/" + s(intent, "id");
            intent.put("qrPayload", payload);
            intent.put("qrImage", StandInServer.qrDataUrl(payload));
        } else {
            complete(intent, method.isEmpty() ? "wechat" : method);
        }
        return intentResponse(intent);
    }

    void checkStock(List<Map<String, Object>> lines) {
        Map<String, Long> need = new HashMap<>();
        for (Map<String, Object> l : lines) need.merge(s(l, "skuId"), n(l, "quantity"), Long::sum);
        for (Map.Entry<String, Long> e : need.entrySet()) {
            Map<String, Object> k = skus.get(e.getKey());
            if (n(k, "stock") < e.getValue()) throw new Fail(409, "库存不足：" + s(product(s(k, "productId")), "name") + " · " + s(k, "name"));
        }
    }

    /** The channel part was paid: books the sale (order, stock, member assets) or the recharge. */
    void complete(Map<String, Object> intent, String method) {
        Map<String, Object> mb = find(members, "id", s(intent, "memberId"));
        if ("recharge".equals(s(intent, "kind"))) {
            Map<String, Object> plan = find(rechargePlans, "id", s(intent, "planId"));
            mb.put("balanceCents", n(mb, "balanceCents") + n(intent, "amountCents") + cents(plan.get("giftBalance")));
            mb.put("points", n(mb, "points") + n(plan, "giftPoints"));
            for (Map<String, Object> reward : list(plan, "publicRewards")) {
                for (long i = 0; i < n(reward, "quantity"); i++) {
                    coupons.add(obj("walletId", newId("w"), "memberId", mb.get("id"), "name", s(reward, "name"), "type", s(reward, "type"),
                            "value", d(reward, "value", 0), "threshold", d(reward, "threshold", 0), "withMemberDiscount", true, "status", "available",
                            "expiresAt", now().plus(Duration.ofDays(n(reward, "validDays"))).toString()));
                }
            }
            Map<String, Object> rec = obj("id", newId("ro"), "memberId", mb.get("id"), "planId", plan.get("id"), "planName", plan.get("name"),
                    "amount", yuan(n(intent, "amountCents")), "giftBalance", d(plan, "giftBalance", 0), "giftPoints", n(plan, "giftPoints"),
                    "rewardsStatus", "granted", "method", method, "createdAt", now().toString(), "clientRequestId", intent.get("clientRequestId"));
            rechargeOrders.add(rec);
            intent.put("rechargeOrderId", rec.get("id"));
            intent.put("status", "success");
            return;
        }
        Map<String, Object> q = m(intent, "quote");
        try {
            checkStock(list(q, "lines"));
            if (mb != null && n(mb, "balanceCents") < n(intent, "balanceCents")) throw new Fail(409, "会员余额不足");
        } catch (Fail f) {
            intent.put("status", "failed");
            intent.put("message", f.getMessage() + "，款项将原路退回");
            return;
        }
        List<Object> payments = new ArrayList<>();
        if (n(intent, "balanceCents") > 0) payments.add(obj("method", "balance", "amountCents", n(intent, "balanceCents"), "refundedCents", 0L));
        if (n(intent, "amountCents") > 0) payments.add(obj("method", method, "amountCents", n(intent, "amountCents"), "refundedCents", 0L));
        List<String> walletIds = new ArrayList<>();
        for (Map<String, Object> c : list(q, "chosen")) {
            c.put("status", "used");
            walletIds.add(s(c, "walletId"));
        }
        Map<String, Object> order = newOrder(s(intent, "employeeId").isEmpty() ? null : s(intent, "employeeId"), now(), list(q, "lines"));
        order.putAll(obj("channel", "pos", "sourcePlatform", "pos", "mode", q.get("mode"), "deviceId", intent.get("deviceId"),
                "memberId", s(intent, "memberId"), "campaignCents", n(q, "campaign"), "memberCents", n(q, "memberOff"), "couponCents", n(q, "couponOff"),
                "manualCents", n(q, "payable") - n(q, "collection"), "finalCents", n(q, "collection"), "payments", payments, "walletIds", walletIds,
                "provider", intent.get("provider"), "flow", intent.get("flow")));
        for (Map<String, Object> l : list(q, "lines")) {
            Map<String, Object> k = skus.get(s(l, "skuId"));
            k.put("stock", n(k, "stock") - n(l, "quantity"));
            consume(s(k, "id"), n(l, "quantity"), "soldQuantity", false);
            touch(k);
        }
        if (mb != null) {
            mb.put("balanceCents", n(mb, "balanceCents") - n(intent, "balanceCents"));
            mb.put("points", n(mb, "points") + n(q, "collection") / 100);
        }
        touch(order);
        intent.put("orderId", order.get("id"));
        intent.put("status", "success");
    }

    Map<String, Object> intentResponse(Map<String, Object> intent) {
        if ("pending".equals(s(intent, "status")) && Instant.parse(s(intent, "expiresAt")).isBefore(now())) intent.put("status", "expired");
        String status = s(intent, "status");
        Map<String, Object> view = obj("id", intent.get("id"), "status", status, "amount", yuan(n(intent, "amountCents")),
                "balanceAmount", yuan(n(intent, "balanceCents")), "provider", intent.get("provider"), "flow", intent.get("flow"),
                "expiresAt", intent.get("expiresAt"), "clientRequestId", intent.get("clientRequestId"));
        if ("pending".equals(status) && intent.containsKey("qrImage")) view.put("qrImage", intent.get("qrImage"));
        Map<String, Object> out = obj("status", status, "paymentIntent", view);
        if (intent.containsKey("message")) out.put("message", intent.get("message"));
        Map<String, Object> mb = find(members, "id", s(intent, "memberId"));
        if ("success".equals(status)) {
            if (intent.containsKey("orderId")) out.put("order", orderView(orders.get(s(intent, "orderId"))));
            if (intent.containsKey("rechargeOrderId")) out.put("rechargeOrder", find(rechargeOrders, "id", s(intent, "rechargeOrderId")));
            if (mb != null) out.put("member", memberView(mb));
        }
        return out;
    }

    Map<String, Object> cancelIntent(Map<String, Object> intent) {
        intentResponse(intent);
        if ("pending".equals(s(intent, "status"))) intent.put("status", "canceled");
        return intentResponse(intent);
    }

    Map<String, Object> recover(String requestId, String kind) {
        Map<String, Object> intent = intentsByRequest.get(requestId);
        if (intent == null || !kind.equals(s(intent, "kind"))) return obj("status", "not_found");
        return intentResponse(intent);
    }

    /** The customer's phone: pays (or fails) a pending merchant-QR intent. */
    Map<String, Object> simPay(String id, String action, Req r) {
        Map<String, Object> intent = intents.get(id);
        if (intent == null) throw new Fail(404, "收款单不存在");
        intentResponse(intent);
        if (!"pending".equals(s(intent, "status"))) throw new Fail(409, "收款单状态为 " + s(intent, "status") + "，无法支付");
        if ("fail".equals(action)) {
            intent.put("status", "failed");
            intent.put("message", "顾客支付失败");
        } else if ("pay".equals(action)) {
            String method = s(intent, "method").isEmpty() ? s(r.body, "method") : s(intent, "method");
            complete(intent, "alipay".equals(method) ? "alipay" : "wechat");
        } else {
            throw new Fail(404, "接口不存在");
        }
        return intentResponse(intent);
    }

    // ---- orders ----

    Map<String, Object> newOrder(String employeeId, Instant placedAt, List<Map<String, Object>> lines) {
        LocalDate day = placedAt.atZone(ZONE).toLocalDate();
        int daily = dailyCounters.merge(day.toString(), 1, Integer::sum);
        long subtotal = 0;
        for (Map<String, Object> l : lines) subtotal += n(l, "lineCents");
        String id = newId("o");
        Map<String, Object> order = obj("id", id, "orderNo", "P" + day.toString().replace("-", "") + String.format("%04d", daily),
                "dailyOrderNo", String.format("%03d", daily), "placedAt", placedAt.toString(), "businessDate", day.toString(),
                "status", "completed", "deliveryStatus", "", "employeeId", employeeId == null ? "" : employeeId, "items", lines,
                "subtotalCents", subtotal, "refundCents", 0L, "refundedQuantities", new LinkedHashMap<String, Object>(), "note", "",
                "refunds", new ArrayList<>(), "deliveryFeeCents", 0L);
        orders.put(id, order);
        return order;
    }

    void seedOrder(Map<String, Object> so, Instant now) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> it : list(so, "items")) {
            List<Object> selected = new ArrayList<>();
            Map<String, Object> k = skus.get(s(it, "skuId"));
            for (Map<String, Object> g : list(product(s(k, "productId")), "optionGroups")) {
                List<Object> ids = new ArrayList<>();
                for (Map<String, Object> o : list(g, "options")) if (strings(it, "options").contains(s(o, "id"))) ids.add(o.get("id"));
                if (!ids.isEmpty()) selected.add(obj("groupId", g.get("id"), "optionIds", ids));
            }
            items.add(obj("skuId", it.get("skuId"), "quantity", n(it, "quantity"), "selectedOptions", selected));
        }
        Map<String, Object> order = newOrder(s(so, "employeeId"), now.minus(Duration.ofMinutes(n(so, "minutesAgo"))), lines(items));
        orders.remove(s(order, "id"));
        order.put("id", s(so, "id"));
        orders.put(s(so, "id"), order);
        long fee = cents(so.get("deliveryFee")), memberCents = cents(so.get("memberDiscount"));
        long total = n(order, "subtotalCents") - memberCents + fee;
        Map<String, Object> mb = find(members, "id", s(so, "memberId"));
        order.putAll(obj("channel", so.get("channel"), "sourcePlatform", so.get("sourcePlatform"), "mode", so.get("mode"),
                "status", s(so, "status").isEmpty() ? "completed" : s(so, "status"), "deliveryStatus", s(so, "deliveryStatus"), "note", s(so, "note"),
                "memberId", mb == null ? "" : mb.get("id"), "memberCents", memberCents, "deliveryFeeCents", fee, "finalCents", total,
                "payments", new ArrayList<Object>(List.of(obj("method", s(so, "payMethod"), "amountCents", total, "refundedCents", 0L))),
                "platformDaySeq", s(so, "platformDaySeq"), "externalOrderId", s(so, "externalOrderId"),
                "externalPaymentStatus", "pos".equals(s(so, "channel")) ? "" : "paid"));
        Map<String, Object> task = m(so, "delivery");
        if (task != null) {
            order.put("delivery", obj("taskId", task.get("taskId"), "planId", "pl-1", "timing", s(task, "timing"),
                    "reservedAt", now.plus(Duration.ofMinutes(n(task, "reservedInMinutes"))).toString(),
                    "responseDueAt", now.plus(Duration.ofMinutes(n(task, "responseDueInMinutes"))).toString(),
                    "needsResponse", true, "planMode", "", "leadMinutes", 0L, "dispatchAt", "", "status", "pending_confirmation", "failureReason", "", "lastRequestId", ""));
        }
        Map<String, Object> refunded = m(so, "refundedQuantities");
        if (refunded != null) {
            List<Object> items2 = new ArrayList<>();
            for (String sku : refunded.keySet()) items2.add(obj("skuId", sku, "quantity", n(refunded, sku)));
            Map<String, Object> calc = refundCalc(order, obj("type", "partial", "items", items2));
            applyRefund(order, calc, "顾客退货", false);
        }
        touch(order);
        if (b(so, "alert", false)) {
            Map<String, Object> alert = obj("id", "al-" + s(order, "id"), "type", "new_order", "orderId", order.get("id"), "orderNo", order.get("orderNo"),
                    "readAt", "", "createdAt", order.get("placedAt"));
            alerts.add(alert);
        }
    }

    /**
     * A customer's mini-program or a delivery platform places a paid order, stored as a seed order is, with its
     * new_order alert. Body: channel (default miniapp), sourcePlatform (default the channel, or wechat_miniapp), mode pickup|delivery,
     * items [{skuId, quantity, options: [option ids]}], deliveryFee, note, and for a delivery that needs the shop's
     * plan, delivery {timing, reservedInMinutes, responseDueInMinutes} (it gets a delivery task as seed order o3).
     */
    Map<String, Object> simOrder(Map<String, Object> body) {
        String mode = s(body, "mode");
        Map<String, Object> so = new LinkedHashMap<>(body), task = m(body, "delivery");
        if (!"delivery".equals(mode) && (task != null || !"pickup".equals(mode))) throw new Fail(400, "取餐方式无效");
        so.putAll(obj("id", newId("o"), "minutesAgo", 0L, "payMethod", "wechat", "alert", true, "status", "delivery".equals(mode) ? "pending_delivery" : ""));
        so.putIfAbsent("sourcePlatform", so.containsKey("channel") ? so.get("channel") : "wechat_miniapp");
        so.putIfAbsent("channel", "miniapp");
        if (task != null) {
            task.put("taskId", newId("t"));
            so.put("deliveryStatus", "pending_confirmation");
        }
        seedOrder(so, now());
        return obj("order", orderView(orders.get(s(so, "id"))));
    }

    /** A feed/search row. The app reads the row's id under the key "" (PosHelper.parseOrders): it is served there too. */
    Map<String, Object> orderSummary(Map<String, Object> o) {
        return obj("id", o.get("id"), "", o.get("id"), "orderNo", o.get("orderNo"), "pickupCode", o.get("dailyOrderNo"), "dailyOrderNo", o.get("dailyOrderNo"),
                "placedAt", o.get("placedAt"), "businessDate", o.get("businessDate"), "channel", o.get("channel"), "sourcePlatform", o.get("sourcePlatform"),
                "mode", o.get("mode"), "status", o.get("status"), "finalPayableCents", n(o, "finalCents"), "refundCents", n(o, "refundCents"),
                "deliveryStatus", s(o, "deliveryStatus"));
    }

    public Map<String, Object> orderView(Map<String, Object> o) {
        List<Object> items = new ArrayList<>(), payments = new ArrayList<>();
        for (Map<String, Object> l : list(o, "items")) {
            // The receipt reads an item's spec line under the key "" (PosHelper.printOrderReceipt): the spec name is served there too.
            items.add(obj("skuId", l.get("skuId"), "productId", l.get("productId"), "productName", l.get("productName"), "skuName", l.get("skuName"), "", l.get("skuName"),
                    "emoji", l.get("emoji"), "unitPrice", yuan(n(l, "unitCents")), "quantity", n(l, "quantity"), "selectedOptions", l.get("selectedOptions")));
        }
        for (Map<String, Object> p : list(o, "payments")) {
            payments.add(obj("method", p.get("method"), "amount", yuan(n(p, "amountCents")), "amountCents", n(p, "amountCents"), "refundedCents", n(p, "refundedCents")));
        }
        Map<String, Object> mb = find(members, "id", s(o, "memberId"));
        Map<String, Object> row = deliveryRow(o);
        return obj("id", o.get("id"), "orderNo", o.get("orderNo"), "dailyOrderNo", o.get("dailyOrderNo"), "pickupCode", o.get("dailyOrderNo"),
                "placedAt", o.get("placedAt"), "businessDate", o.get("businessDate"), "channel", o.get("channel"), "sourcePlatform", o.get("sourcePlatform"),
                "mode", o.get("mode"), "status", o.get("status"), "deliveryStatus", s(o, "deliveryStatus"), "finalPayable", yuan(n(o, "finalCents")),
                "refundAmount", yuan(n(o, "refundCents")), "note", s(o, "note"), "items", items, "refundedQuantities", o.get("refundedQuantities"),
                "quote", obj("subtotal", yuan(n(o, "subtotalCents")), "campaignDiscount", yuan(n(o, "campaignCents")), "deliveryFee", yuan(n(o, "deliveryFeeCents")),
                        "packagingFee", 0, "memberDiscount", yuan(n(o, "memberCents")), "couponDiscount", yuan(n(o, "couponCents")),
                        "manualDiscount", yuan(n(o, "manualCents")), "payable", yuan(n(o, "finalCents") + n(o, "manualCents")),
                        "member", mb == null ? null : obj("phone", maskPhone(s(mb, "phone")), "name", s(mb, "name"))),
                "payments", payments, "posPayment", obj("simulation", b(m(m(store, "capabilities"), "posPayments"), "simulation", false),
                        "provider", s(o, "provider"), "flow", s(o, "flow")),
                "receipt", obj("storeName", s(store, "name"), "storePhone", s(store, "contactPhone"), "amountDue", yuan(n(o, "finalCents")),
                        "memberPhoneMasked", mb == null ? "" : maskPhone(s(mb, "phone"))),
                "platformDaySeq", s(o, "platformDaySeq"), "externalOrderId", s(o, "externalOrderId"), "externalPaymentStatus", s(o, "externalPaymentStatus"),
                "deliveryDispatch", row);
    }

    /** Orders of a business-date range, newest first. */
    List<Map<String, Object>> ordersBetween(LocalDate start, LocalDate end) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : orders.values()) {
            LocalDate day = LocalDate.parse(s(o, "businessDate"));
            if (!day.isBefore(start) && !day.isAfter(end)) out.add(o);
        }
        out.sort(Comparator.comparing((Map<String, Object> o) -> s(o, "placedAt")).thenComparing(o -> s(o, "id")).reversed());
        return out;
    }

    LocalDate[] range(Req r, int maxDays) {
        LocalDate start = date(r.q("startDate"), "日期无效"), end = date(r.q("endDate"), "日期无效");
        if (end.isBefore(start) || ChronoUnit.DAYS.between(start, end) + 1 > maxDays) throw new Fail(400, "查询日期范围不能超过" + maxDays + "天");
        return new LocalDate[]{start, end};
    }

    /** full / unchanged / delta over items with a seq, per §5. */
    Map<String, Object> feed(String prefix, String cursor, List<Map<String, Object>> items, int limit, java.util.function.Function<Map<String, Object>, Object> view) {
        long since = cursorSeq(cursor, prefix);
        String mode = since < 0 ? "full" : since == seq ? "unchanged" : "delta";
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> item : items) if (since < 0 || since != seq && n(item, "seq") > since) rows.add(view.apply(item));
        if (rows.size() > limit) rows = new ArrayList<>(rows.subList(0, limit));
        return obj("mode", mode, "cursor", prefix + "." + seq, "rows", rows, "removedIds", new ArrayList<>());
    }

    Map<String, Object> orderFeed(Req r) {
        LocalDate[] range = range(r, 31);
        int limit = r.q("limit").matches("\\d{1,3}") ? Math.min(200, Math.max(1, Integer.parseInt(r.q("limit")))) : 200;
        Map<String, Object> out = obj("merchantId", s(merchant, "id"), "protocolVersion", 1, "startDate", r.q("startDate"), "endDate", r.q("endDate"), "limit", limit);
        out.putAll(feed("of-" + range[0] + "-" + range[1], r.q("cursor"), ordersBetween(range[0], range[1]), limit, this::orderSummary));
        out.put("serverTime", now().toString());
        return out;
    }

    Map<String, Object> orderSearch(Req r) {
        LocalDate[] range = range(r, 365);
        String q = r.q("q").trim().toLowerCase(), after = r.q("after");
        int limit = r.q("limit").matches("\\d{1,2}") ? Math.min(50, Math.max(1, Integer.parseInt(r.q("limit")))) : 50;
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> o : ordersBetween(range[0], range[1])) {
            Map<String, Object> mb = find(members, "id", s(o, "memberId"));
            StringBuilder text = new StringBuilder(s(o, "id") + " " + s(o, "orderNo") + " " + s(o, "dailyOrderNo") + " " + s(o, "note") + " "
                    + s(o, "externalOrderId") + " " + s(mb, "phone") + " " + s(mb, "name"));
            for (Map<String, Object> l : list(o, "items")) text.append(' ').append(s(l, "productName")).append(' ').append(s(l, "skuName"));
            if (text.toString().toLowerCase().contains(q)) hits.add(o);
        }
        int from = 0;
        if (!after.isEmpty()) {
            Map<String, Object> mark = find(hits, "id", after);
            if (mark == null) throw new Fail(400, "翻页标记已失效，请重新搜索");
            from = hits.indexOf(mark) + 1;
        }
        List<Object> rows = new ArrayList<>();
        for (int i = from; i < hits.size() && rows.size() < limit; i++) rows.add(orderSummary(hits.get(i)));
        String next = from + rows.size() < hits.size() ? s(hits.get(from + rows.size() - 1), "id") : "";
        return obj("merchantId", s(merchant, "id"), "protocolVersion", 1, "startDate", r.q("startDate"), "endDate", r.q("endDate"),
                "query", r.q("q"), "rows", rows, "nextAfter", next);
    }

    /** Refund figures for a refund(-preview) body: quantities per SKU, amount, split over the original payments. */
    Map<String, Object> refundCalc(Map<String, Object> o, Map<String, Object> body) {
        String type = s(body, "type");
        if (!"full".equals(type) && !"partial".equals(type)) throw new Fail(400, "退款类型无效");
        Map<String, Long> ordered = new LinkedHashMap<>(), lineCents = new HashMap<>();
        for (Map<String, Object> l : list(o, "items")) {
            ordered.merge(s(l, "skuId"), n(l, "quantity"), Long::sum);
            lineCents.merge(s(l, "skuId"), n(l, "lineCents"), Long::sum);
        }
        Map<String, Object> done = m(o, "refundedQuantities");
        Map<String, Long> take = new LinkedHashMap<>();
        if ("full".equals(type)) {
            for (String sku : ordered.keySet()) if (ordered.get(sku) > n(done, sku)) take.put(sku, ordered.get(sku) - n(done, sku));
        } else {
            for (Map<String, Object> it : list(body, "items")) {
                String sku = s(it, "skuId");
                if (!ordered.containsKey(sku)) throw new Fail(400, "退款商品不在订单中");
                if (n(it, "quantity") <= 0) continue;
                if (n(it, "quantity") + take.getOrDefault(sku, 0L) > ordered.get(sku) - n(done, sku)) throw new Fail(409, "退款数量超过可退数量");
                take.merge(sku, n(it, "quantity"), Long::sum);
            }
        }
        if (take.isEmpty()) throw new Fail(409, "full".equals(type) ? "订单已全部退款" : "请选择退款商品");
        long left = n(o, "finalCents") - n(o, "refundCents");
        boolean all = true;
        for (String sku : ordered.keySet()) if (ordered.get(sku) - n(done, sku) - take.getOrDefault(sku, 0L) > 0) all = false;
        long amount;
        if (all) {
            amount = left;
        } else {
            BigDecimal goods = BigDecimal.ZERO;
            for (String sku : take.keySet()) goods = goods.add(BigDecimal.valueOf(lineCents.get(sku) * take.get(sku)).divide(BigDecimal.valueOf(ordered.get(sku)), 6, RoundingMode.HALF_UP));
            long paidGoods = n(o, "finalCents") - n(o, "deliveryFeeCents");
            amount = Math.min(left, goods.multiply(BigDecimal.valueOf(paidGoods)).divide(BigDecimal.valueOf(Math.max(1, n(o, "subtotalCents"))), 0, RoundingMode.HALF_UP).longValue());
        }
        List<Object> split = new ArrayList<>(), returned = new ArrayList<>();
        long rest = amount;
        for (Map<String, Object> p : list(o, "payments")) {
            long part = Math.min(rest, n(p, "amountCents") - n(p, "refundedCents"));
            if (part > 0) split.add(obj("method", p.get("method"), "amountCents", part));
            rest -= Math.max(0, part);
        }
        for (String walletId : strings(o, "walletIds")) {
            Map<String, Object> c = find(coupons, "walletId", walletId);
            if (c != null) returned.add(obj("walletId", walletId, "name", c.get("name"), "returned", all));
        }
        Map<String, Object> quantities = new LinkedHashMap<>(take);
        Map<String, Object> result = obj("amountCents", amount, "maxRefundCents", left, "quantitySnapshot", "qs-" + s(o, "id") + "." + n(o, "seq"),
                "quantities", quantities, "payments", split, "coupons", returned, "full", all,
                "message", all ? "将退回订单剩余全部金额" : "按实付比例退回所选商品金额");
        return result;
    }

    Map<String, Object> refundPreview(Map<String, Object> o, Map<String, Object> body) {
        Map<String, Object> calc = refundCalc(o, body);
        Map<String, Object> out = new LinkedHashMap<>(calc);
        out.remove("full");
        out.put("refund", new LinkedHashMap<>(out));
        return out;
    }

    Map<String, Object> refund(Map<String, Object> o, Req r) {
        Map<String, Object> calc = refundCalc(o, r.body);
        if (!s(calc, "quantitySnapshot").equals(s(r.body, "quantitySnapshot")) || n(calc, "amountCents") != n(r.body, "expectedAmountCents")) {
            throw new Fail(409, "订单退款状态已变化，请重新核算");
        }
        String reason = s(r.body, "reason").trim();
        if (reason.isEmpty() || reason.length() > 100) throw new Fail(400, "请填写 100 字以内的退款原因");
        Map<String, Object> record = applyRefund(o, calc, reason, true);
        touch(o);
        return obj("status", "completed", "message", "退款已完成", "refund", record, "order", orderView(o));
    }

    Map<String, Object> applyRefund(Map<String, Object> o, Map<String, Object> calc, String reason, boolean restore) {
        Map<String, Object> done = m(o, "refundedQuantities"), quantities = m(calc, "quantities");
        for (String sku : quantities.keySet()) {
            done.put(sku, n(done, sku) + n(quantities, sku));
            Map<String, Object> k = skus.get(sku);
            if (restore && k != null) {
                k.put("stock", n(k, "stock") + n(quantities, sku));
                consume(sku, n(quantities, sku), "soldQuantity", true);
                touch(k);
            }
        }
        Map<String, Object> mb = find(members, "id", s(o, "memberId"));
        for (Map<String, Object> part : list(calc, "payments")) {
            for (Map<String, Object> p : list(o, "payments")) {
                if (s(p, "method").equals(s(part, "method")) && n(p, "amountCents") > n(p, "refundedCents")) {
                    p.put("refundedCents", n(p, "refundedCents") + n(part, "amountCents"));
                    break;
                }
            }
            if (restore && mb != null && "balance".equals(s(part, "method"))) mb.put("balanceCents", n(mb, "balanceCents") + n(part, "amountCents"));
        }
        if (restore && mb != null) mb.put("points", Math.max(0, n(mb, "points") - n(calc, "amountCents") / 100));
        if (restore && b(calc, "full", false)) for (String walletId : strings(o, "walletIds")) {
            Map<String, Object> c = find(coupons, "walletId", walletId);
            if (c != null) c.put("status", "available");
        }
        o.put("refundCents", n(o, "refundCents") + n(calc, "amountCents"));
        o.put("status", b(calc, "full", false) ? "refunded" : "partial_refunded");
        Map<String, Object> record = obj("id", newId("rf"), "orderId", o.get("id"), "items", quantities, "amountCents", n(calc, "amountCents"),
                "reason", reason, "status", "completed", "payments", calc.get("payments"), "createdAt", now().toString());
        ((List<Object>) o.get("refunds")).add(record);
        return record;
    }

    Map<String, Object> deliveryRow(Map<String, Object> o) {
        Map<String, Object> t = m(o, "delivery");
        if (t == null) return null;
        Instant now = now();
        boolean scheduled = "scheduled".equals(s(t, "planMode"));
        boolean editable = b(t, "needsResponse", false) || scheduled && Instant.parse(s(t, "dispatchAt")).isAfter(now);
        if (scheduled && !editable && "dispatch_scheduled".equals(s(t, "status"))) t.put("status", "dispatching");
        return obj("orderId", o.get("id"), "taskId", t.get("taskId"), "planId", t.get("planId"), "orderNo", o.get("orderNo"), "pickupCode", o.get("dailyOrderNo"),
                "timing", t.get("timing"), "reservedAt", t.get("reservedAt"), "responseDueAt", t.get("responseDueAt"), "needsResponse", b(t, "needsResponse", false),
                "urgent", b(t, "needsResponse", false) && !now.isBefore(Instant.parse(s(t, "responseDueAt"))), "planMode", s(t, "planMode"),
                "leadMinutes", n(t, "leadMinutes"), "dispatchAt", s(t, "dispatchAt"), "status", s(t, "status"), "failureReason", s(t, "failureReason"),
                "editable", editable, "providerReady", true);
    }

    Map<String, Object> deliveryPlan(Map<String, Object> o, Map<String, Object> body) {
        Map<String, Object> t = m(o, "delivery");
        if (t == null) throw new Fail(404, "该订单无需安排配送");
        String requestId = s(body, "requestId");
        if (!requestId.matches("[0-9a-fA-F]{32}")) throw new Fail(400, "请求编号无效");
        if (requestId.equals(s(t, "lastRequestId"))) return m(t, "lastResponse");
        if (!s(body, "expectedPlanId").equals(s(t, "planId"))) throw new Fail(409, "配送安排已变化，请刷新后重试");
        String mode = s(body, "mode");
        Instant now = now();
        String message = "配送安排已更新";
        switch (mode) {
            case "immediate" -> t.putAll(obj("planMode", "immediate", "leadMinutes", 0L, "dispatchAt", now.toString(), "status", "dispatching"));
            case "scheduled" -> {
                long lead = n(body, "leadMinutes");
                if (lead != 40 && lead != 50 && lead != 60) throw new Fail(400, "提前出餐时间无效");
                Instant at = Instant.parse(s(t, "reservedAt")).minus(Duration.ofMinutes(lead));
                if (!at.isAfter(now)) throw new Fail(409, "距预约送达时间太近，请选择立即配送");
                t.putAll(obj("planMode", "scheduled", "leadMinutes", lead, "dispatchAt", at.toString(), "status", "dispatch_scheduled"));
                // The dispatch time in the shop's zone, as the app shows times.
                message = "已预约 " + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZONE).format(at) + " 呼叫配送";
            }
            case "self" -> t.putAll(obj("planMode", "self", "leadMinutes", 0L, "dispatchAt", "", "status", "self_delivery"));
            default -> throw new Fail(400, "配送方式无效");
        }
        t.put("needsResponse", false);
        t.put("planId", newId("pl-"));
        o.put("deliveryStatus", s(t, "status"));
        o.put("status", "immediate".equals(mode) ? "delivering" : s(o, "status"));
        touch(o);
        Map<String, Object> out = obj("message", message, "deliveryDispatch", deliveryRow(o));
        t.put("lastRequestId", requestId);
        t.put("lastResponse", out);
        return out;
    }

    // ---- alerts and reports ----

    /**
     * The app accepts only the cursor its empty pattern matches ("") and reads each alert's id under the key "" too
     * (PosHelper.parseOrderSync), so every poll gets a full answer, cursor "", of the alerts not yet acknowledged, with
     * each id also under "".
     */
    Map<String, Object> alertFeed(Req r) {
        List<Object> inbox = new ArrayList<>(), unread = new ArrayList<>();
        for (Map<String, Object> o : orders.values()) {
            Map<String, Object> row = deliveryRow(o);
            if (row != null && b(row, "editable", false)) inbox.add(row);
        }
        for (Map<String, Object> a : alerts) {
            if (s(a, "readAt").isEmpty()) unread.add(obj("id", a.get("id"), "", a.get("id"), "type", a.get("type"), "orderId", a.get("orderId"),
                    "orderNo", a.get("orderNo"), "readAt", "", "createdAt", a.get("createdAt")));
        }
        return obj("protocolVersion", 2, "merchantId", s(merchant, "id"), "mode", "full", "cursor", "", "serverTime", now().toString(),
                "alerts", unread, "removedIds", new ArrayList<>(),
                "deliveryInbox", obj("protocolVersion", 1, "serverTime", now().toString(), "providerReady", true, "rows", inbox));
    }

    Map<String, Object> acknowledge(Req r) {
        List<String> ids = strings(r.body, "ids");
        if (ids.size() > 100) throw new Fail(400, "一次最多确认 100 条提醒");
        int count = 0;
        for (Map<String, Object> a : alerts) {
            if (ids.contains(s(a, "id")) && s(a, "readAt").isEmpty()) {
                a.put("readAt", now().toString());
                count++;
            }
        }
        return obj("acknowledged", count);
    }

    Map<String, Object> reportFeed(Req r) {
        if (!"manager".equals(s(r.employee, "role"))) throw new Fail(403, "没有报表权限，请使用店长账号");
        LocalDate[] range = range(r, 31);
        List<Map<String, Object>> list = ordersBetween(range[0], range[1]);
        if (list.size() > 10000) throw new Fail(413, "订单过多，请缩短日期范围");
        Map<String, Object> out = obj("merchantId", s(merchant, "id"), "startDate", r.q("startDate"), "endDate", r.q("endDate"));
        out.putAll(feed("rf-" + range[0] + "-" + range[1], r.q("cursor"), list, 10000, o -> {
            List<Object> pays = new ArrayList<>();
            for (Map<String, Object> p : list(o, "payments")) pays.add(obj("method", p.get("method"), "amountCents", n(p, "amountCents")));
            return obj("id", o.get("id"), "orderNo", o.get("orderNo"), "date", o.get("businessDate"), "placedAt", o.get("placedAt"),
                    "sourcePlatform", o.get("sourcePlatform"), "status", o.get("status"), "finalPayableCents", n(o, "finalCents"), "refundCents", n(o, "refundCents"),
                    "campaignDiscountCents", n(o, "campaignCents"), "memberDiscountCents", n(o, "memberCents"), "couponDiscountCents", n(o, "couponCents"),
                    "manualDiscountCents", n(o, "manualCents"), "deliveryIncomeCents", n(o, "deliveryFeeCents"), "payments", pays);
        }));
        return out;
    }

    /**
     * Product and SKU rows carry their id under the key "" too (PosHelper.parseProducts reads it there). Sales rows
     * do not: the app reads their row id and SKU id from that one key and wants id == skuId@date (README, known limits).
     */
    Map<String, Object> skuSalesFeed(Req r) {
        String purpose = r.q("purpose");
        Map<String, Object> settings = m(store, "replenishment");
        LocalDate end = date(r.q("endDate"), "日期无效");
        long days;
        if ("analysis".equals(purpose)) {
            days = r.q("days").matches("\\d{1,3}") ? Long.parseLong(r.q("days")) : 0;
            if (days < 1 || days > 365) throw new Fail(400, "分析天数无效");
        } else if ("replenishment".equals(purpose)) {
            days = n(settings, "historyDays");
        } else {
            throw new Fail(400, "用途无效");
        }
        LocalDate start = end.minusDays(days - 1);
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map<String, Object> o : ordersBetween(start, end)) {
            long discount = n(o, "subtotalCents") - (n(o, "finalCents") - n(o, "deliveryFeeCents"));
            Map<String, Object> done = m(o, "refundedQuantities");
            Map<String, Long> refundedLeft = new HashMap<>();
            for (String sku : done.keySet()) refundedLeft.put(sku, n(done, sku));
            for (Map<String, Object> l : list(o, "items")) {
                String id = s(l, "skuId") + "@" + s(o, "businessDate");
                Map<String, Object> row = rows.computeIfAbsent(id, x -> obj("id", x, "skuId", l.get("skuId"), "businessDate", o.get("businessDate"),
                        "saleQuantity", 0L, "refundQuantity", 0L, "netQuantity", 0L, "grossCents", 0L, "discountCents", 0L, "netCents", 0L, "seq", 0L));
                long qty = n(l, "quantity"), gross = n(l, "lineCents");
                long off = BigDecimal.valueOf(discount * gross).divide(BigDecimal.valueOf(Math.max(1, n(o, "subtotalCents"))), 0, RoundingMode.HALF_UP).longValue();
                long back = Math.min(qty, refundedLeft.getOrDefault(s(l, "skuId"), 0L));
                refundedLeft.put(s(l, "skuId"), refundedLeft.getOrDefault(s(l, "skuId"), 0L) - back);
                row.put("saleQuantity", n(row, "saleQuantity") + qty);
                row.put("refundQuantity", n(row, "refundQuantity") + back);
                row.put("netQuantity", n(row, "saleQuantity") - n(row, "refundQuantity"));
                row.put("grossCents", n(row, "grossCents") + gross);
                row.put("discountCents", n(row, "discountCents") + off);
                row.put("netCents", n(row, "netCents") + (gross - off) * (qty - back) / qty);
                row.put("seq", Math.max(n(row, "seq"), n(o, "seq")));
            }
        }
        List<Object> productRows = new ArrayList<>();
        String[] params = {"replenishmentType", "leadTimeDays", "targetCoverDays", "safetyDays", "packSize", "minimumOrderQuantity"};
        for (Map<String, Object> p : products) {
            List<Object> skuRows = new ArrayList<>();
            for (Map<String, Object> k : list(p, "skus")) {
                skuRows.add(obj("id", k.get("id"), "", k.get("id"), "name", k.get("name"), "enabled", b(k, "enabled", true), "stock", n(k, "stock"), "incomingStock", 0,
                        "reservedStock", 0, "lastInventoryAt", s(k, "lastInventoryAt")));
            }
            Map<String, Object> row = obj("id", p.get("id"), "", p.get("id"), "name", p.get("name"), "categoryId", s(p, "categoryId"), "type", s(p, "type"),
                    "enabled", b(p, "enabled", true), "shelfLifeDays", n(p, "shelfLifeDays"), "skus", skuRows);
            for (String param : params) if (p.containsKey(param)) row.put(param, p.get(param));
            productRows.add(row);
        }
        Map<String, Object> out = obj("merchantId", s(merchant, "id"), "protocolVersion", 1, "purpose", purpose, "algorithmVersion", 1,
                "rulesVersion", sha256(Json.write(settings)), "startDate", start.toString(), "endDate", r.q("endDate"));
        Map<String, Object> page = feed("ss-" + purpose + "-" + start + "-" + end, r.q("cursor"), new ArrayList<>(rows.values()), 100000, row -> {
            Map<String, Object> view = new LinkedHashMap<>(row);
            view.remove("seq");
            return view;
        });
        out.putAll(obj("mode", page.get("mode"), "cursor", page.get("cursor"), "serverTime", now().toString(), "products", productRows,
                "rows", page.get("rows"), "removedIds", page.get("removedIds"), "settings", settings));
        return out;
    }

    // ---- douyin group-buy coupons (simulated provider) ----

    Map<String, Object> douyinRecords() {
        List<Object> views = new ArrayList<>();
        for (int i = attempts.size() - 1; i >= 0 && views.size() < 50; i--) views.add(attemptView(attempts.get(i)));
        return obj("enabled", b(store, "douyinEnabled", false), "attempts", views);
    }

    static Map<String, Object> attemptView(Map<String, Object> a) {
        Map<String, Object> view = new LinkedHashMap<>(a);
        view.remove("code");
        return view;
    }

    Map<String, Object> douyin(String action, Req r) {
        if (!b(store, "douyinEnabled", false)) throw new Fail(409, "本店尚未启用团购核销");
        if ("prepare".equals(action)) {
            String code = s(r.body, "code").trim();
            if (code.isEmpty()) throw new Fail(400, "请扫描团购券码");
            Map<String, Object> gb = find(groupBuyCodes, "code", code);
            if (gb == null) throw new Fail(404, "未查询到该团购券，请核对券码");
            String hint = code.length() > 6 ? code.substring(0, 4) + "****" + code.substring(code.length() - 3) : code;
            for (Map<String, Object> a : attempts) {
                if (code.equals(s(a, "code")) && "VERIFIED".equals(s(a, "state"))) throw new Fail(409, "该券已核销，请勿重复核销");
            }
            List<Object> list = new ArrayList<>();
            int i = 0;
            for (Map<String, Object> c : list(gb, "coupons")) {
                list.add(obj("index", i++, "title", c.get("title"), "certificateHint", hint, "note", s(c, "note"), "supported", b(c, "supported", true)));
            }
            Map<String, Object> a = obj("id", newId("da"), "code", code, "state", "PREPARED", "title", gb.get("title"), "certificateHint", hint,
                    "message", "请核对券信息后确认核销", "coupons", list, "canCancel", false, "createdAt", now().toString(), "test", false,
                    "employeeId", s(r.employee, "id"));
            attempts.add(a);
            return obj("attempt", attemptView(a), "message", a.get("message"));
        }
        Map<String, Object> a = find(attempts, "id", s(r.body, "attemptId"));
        if (a == null) throw new Fail(404, "核销记录不存在");
        String state = s(a, "state");
        switch (action) {
            case "query" -> {
                if ("SUBMITTING".equals(state) || "UNKNOWN".equals(state)) a.put("state", "VERIFIED");
                if ("CANCELLING".equals(state) || "CANCEL_UNKNOWN".equals(state)) a.put("state", "CANCELLED");
                a.put("message", "官方状态：" + Map.of("PREPARED", "未核销", "VERIFIED", "已核销", "CANCELLED", "已撤销").getOrDefault(s(a, "state"), s(a, "state")));
            }
            case "verify" -> {
                if (!b(r.body, "confirm", false)) throw new Fail(400, "请确认核销");
                if (!"PREPARED".equals(state)) throw new Fail(409, "该券当前不可核销");
                Map<String, Object> coupon = find(list(a, "coupons"), "index", String.valueOf(n(r.body, "index")));
                if (coupon == null || !b(coupon, "supported", true)) throw new Fail(409, "该券不支持在本店核销");
                a.putAll(obj("state", "VERIFIED", "verifiedIndex", n(r.body, "index"), "verifiedAt", now().toString(), "canCancel", true, "message", "核销成功"));
            }
            case "cancel" -> {
                if (!b(r.body, "confirm", false)) throw new Fail(400, "请确认撤销");
                if (!"VERIFIED".equals(state) || !b(a, "canCancel", false)) throw new Fail(409, "该券当前不可撤销");
                a.putAll(obj("state", "CANCELLED", "canCancel", false, "message", "已撤销核销"));
            }
            default -> throw new Fail(404, "接口不存在");
        }
        return obj("attempt", attemptView(a), "message", a.get("message"));
    }

    // ---- uploads and test access ----

    /** The colour of an image path a product refers to, or null when no product uses it. */
    public synchronized String uploadColor(String path) {
        for (Map<String, Object> p : products) if (path.equals(s(p, "coverImage"))) return s(p, "color").isEmpty() ? "#999999" : s(p, "color");
        return null;
    }

    /** The back office saves the store's receipt template with one label changed, as the given revision. */
    public synchronized void saveReceiptLabel(String key, String label, long revision) {
        Map<String, Object> template = m(store, "receiptTemplate");
        m(template, "labels").put(key, label);
        template.put("revision", revision);
    }

    /** The back office picks the store's interface font (font-theme id, e.g. "wenkai-gb" or "system"). */
    public synchronized void setFontTheme(String id) {
        store.put("fontThemeId", id);
    }

    /**
     * Offers an app release (null: none), as the seed's appRelease does at start: {versionCode, versionName, releaseNotes,
     * updateType, ...}. The package served at its apkUrl is built here; its sha256, sizeBytes and signingCertificateSha256
     * are computed from it unless the release names them.
     */
    public synchronized void offerAppUpdate(Map<String, Object> release) {
        appRelease = release == null ? null : new LinkedHashMap<>(release);
        appPackage = release == null ? null : packageOf(release);
        if (release == null) return;
        appRelease.putIfAbsent("sha256", sha256(appPackage));
        appRelease.putIfAbsent("sizeBytes", (long) appPackage.length);
        appRelease.putIfAbsent("signingCertificateSha256", sha256(HexFormat.of().parseHex(APP_SIGNER)));
    }

    /**
     * The package of a release. Not an Android archive: a package manager reads an archive's package name, version and
     * signer from its manifest and signature block; this one names them in key=value lines (PosHost's package manager reads them).
     */
    static byte[] packageOf(Map<String, Object> release) {
        return ("# stand-in app package, not an Android archive\npackage=com.jalvalin.pos\nversionCode=" + n(release, "versionCode")
                + "\nversionName=" + s(release, "versionName") + "\nsigner=" + APP_SIGNER + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The offered package for GET /downloads/pos/<versionCode>/jalvalin-pos.apk, or null. */
    public synchronized byte[] appPackage(String path) {
        if (appRelease == null) return null;
        return path.equals("/downloads/pos/" + n(appRelease, "versionCode") + "/jalvalin-pos.apk") ? appPackage : null;
    }

    public synchronized Map<String, Object> lastHeartbeat() {
        return lastHeartbeat == null ? null : new LinkedHashMap<>(lastHeartbeat);
    }

    public synchronized Map<String, Object> lastDiagnostics() {
        Map<String, Object> last = null;
        for (Map<String, Object> d : diagnostics.values()) last = d;
        return last;
    }

    /** Order details (the app's view), newest first. */
    public synchronized List<Map<String, Object>> orders() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : ordersBetween(LocalDate.MIN, LocalDate.MAX)) out.add(orderView(o));
        return out;
    }

    public synchronized Map<String, Object> member(String phone) {
        Map<String, Object> mb = memberByPhone(phone);
        return mb == null ? null : memberView(mb);
    }

    public synchronized long stock(String skuId) {
        return n(skus.get(skuId), "stock");
    }
}
