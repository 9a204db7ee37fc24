// Stand-in for the app's server: the in-memory store and every endpoint the app calls.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import stubs.server.StandInServer.Part;
import stubs.server.StandInServer.Req;

/** Answers from what it holds: records, users, comments, ratings, follows, deals, carts, orders... */
class Api {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final List<String> PROFILE_KEYS = Arrays.asList("", "id", "email", "username", "date_joined", "photo",
            "phone", "company", "address", "office", "statement", "phone2", "zipcode", "name"); // index = profile field type
    static final List<String> EDITABLE = Arrays.asList("name", "phone", "phone2", "zipcode", "address", "company", "office", "statement");
    /** Order status moves the order detail screen offers: current -> allowed next. */
    static final Map<String, List<String>> MOVES = new HashMap<>();
    static final Map<String, String> STATUS = new HashMap<>();
    static {
        MOVES.put("10", Arrays.asList("19"));
        MOVES.put("20", Arrays.asList("29"));
        MOVES.put("30", Arrays.asList("37"));
        MOVES.put("40", Arrays.asList("50"));
        MOVES.put("50", Arrays.asList("60", "70"));
        String[] names = {"10", "Waiting for deposit", "19", "Deposit cancelled", "20", "Payment finished",
                "29", "Payment cancelled", "30", "Preparing products", "37", "Cancel requested", "40", "Shipping",
                "50", "Delivered", "60", "Return requested", "70", "Order finished"};
        for (int i = 0; i < names.length; i += 2) STATUS.put(names[i], names[i + 1]);
    }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static class Out {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
    }

    final JsonObject config, blocks, imageSets, location;
    final JsonArray users, comments, ratings, follows, deals, carts, orders, videos, pushTokens, accessLog, places;
    final Map<String, long[]> tokens = new HashMap<>(); // token -> {user id, expiry millis}
    final Map<String, byte[]> files = new HashMap<>();
    boolean splashPaid;
    long tokenLifetime = 86400;
    int failStatus;
    String failMessage;
    String failPath;
    private long seq = 1000;
    private String base;

    Api(JsonObject seed) {
        config = obj(seed, "config");
        blocks = obj(seed, "datablocks");
        imageSets = obj(seed, "imageSets");
        location = obj(seed, "location");
        users = arr(seed, "users");
        comments = arr(seed, "comments");
        ratings = arr(seed, "ratings");
        follows = arr(seed, "follows");
        deals = arr(seed, "deals");
        carts = arr(seed, "carts");
        orders = arr(seed, "orders");
        videos = arr(seed, "videos");
        pushTokens = arr(seed, "pushTokens");
        accessLog = arr(seed, "accessLog");
        places = arr(seed, "places");
    }

    private static JsonObject obj(JsonObject o, String k) { return o.has(k) ? o.getAsJsonObject(k) : new JsonObject(); }
    private static JsonArray arr(JsonObject o, String k) { return o.has(k) ? o.getAsJsonArray(k) : new JsonArray(); }
    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }
    private static long num(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsLong() : 0; }
    private static boolean has(String s) { return s != null && !s.isEmpty(); }
    private static String at(List<String> s, int i) { return i < s.size() ? s.get(i) : ""; }
    private long next() { return ++seq; }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date()) + "+00:00";
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonObject find(JsonArray a, String key, long id) {
        for (JsonElement e : a) if (num(e.getAsJsonObject(), key) == id) return e.getAsJsonObject();
        return null;
    }

    private static long id(String s, String what) {
        try { return Long.parseLong(s); } catch (RuntimeException e) { throw new Fail(404, what + " not found"); }
    }

    // ---- replies ----

    static Out error(int status, String message) {
        Out out = new Out();
        out.status = status;
        out.body = GSON.toJson(o("apiVersion", "1.0", "status", status, "error", o("code", status, "message", message)))
                .getBytes(StandardCharsets.UTF_8);
        return out;
    }

    private Out json(JsonElement top) {
        Out out = new Out();
        out.body = GSON.toJson(top).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        return out;
    }

    private Out ok(JsonElement data) {
        JsonObject top = new JsonObject();
        top.add("data", data);
        return json(top);
    }

    private static Out raw(String type, byte[] body) {
        Out out = new Out();
        out.type = type;
        out.body = body;
        return out;
    }

    /** {totalItems, startIndex, itemsPerPage, items} of one page (page is 1-based, default size 10). */
    private static JsonObject page(Req r, List<JsonElement> all) {
        int per = Math.max(1, r.intQ("per_page", 10)), from = Math.max(0, (r.intQ("page", 1) - 1) * per);
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + per); i++) items.add(all.get(i));
        return o("totalItems", all.size(), "startIndex", from, "itemsPerPage", per, "items", items);
    }

    // ---- users and tokens ----

    private JsonObject me(Req r) {
        long[] t = r.token == null ? null : tokens.get(r.token);
        return t == null || t[1] < System.currentTimeMillis() ? null : find(users, "id", t[0]);
    }

    private JsonObject need(Req r) {
        JsonObject u = me(r);
        if (u == null) throw new Fail(401, r.token == null ? "Sign in first." : "Your session has expired. Sign in again.");
        return u;
    }

    private JsonObject user(long id) {
        JsonObject u = find(users, "id", id);
        if (u == null) throw new Fail(404, "user not found");
        return u;
    }

    private JsonObject userBy(String key, String value) {
        for (JsonElement e : users) if (value != null && value.equalsIgnoreCase(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject ref(JsonObject u) {
        return o("id", num(u, "id"), "username", str(u, "username"), "email", str(u, "email"), "photo", has(str(u, "photo")) ? str(u, "photo") : "");
    }

    // ---- dispatch ----

    Out handle(Req r) {
        base = r.base;
        if (failStatus != 0 && String.join("/", r.seg).startsWith(failPath)) {
            int s = failStatus;
            failStatus = 0;
            return error(s, failMessage);
        }
        String a = at(r.seg, 0);
        // A token it did not issue, or one past its lifetime, is refused on every call but the account
        // calls and the access log (which may carry the app's own token).
        if (r.token != null && me(r) == null && !a.equals("user") && !a.equals("dashboard")) need(r);
        switch (a) {
            case "config":
                JsonObject c = config.deepCopy();
                c.add("paymentItem", o("splash", o("paid", splashPaid)));
                return ok(c);
            case "images": case "files": return images(r);
            case "datablock": return datablock(r);
            case "comments": case "ratings": return feedback(r);
            case "user": return account(r);
            case "profile": case "users": return profile(r);
            case "social": return social(r);
            case "push": return push(r);
            case "dashboard":
                JsonObject entry = r.json != null ? r.json.deepCopy() : new JsonObject();
                JsonObject u = me(r);
                if (u != null) entry.addProperty("user_id", num(u, "id"));
                entry.addProperty("received", now());
                accessLog.add(entry);
                return ok(entry);
            case "commerce": return commerce(r);
            case "ide": return youtube(r);
            case "maps":
                if (r.seg.size() > 1) return geocode(r);
                if ("true".equals(r.q.get("static"))) return raw("image/png", Media.png("map" + r.q.get("center")));
                // else the web map page
            case "view": return raw("text/html; charset=utf-8", html(a).getBytes(StandardCharsets.UTF_8));
            default: throw new Fail(404, "not found: /" + String.join("/", r.seg));
        }
    }

    List<JsonObject> accessLogCopy() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : accessLog) l.add(e.getAsJsonObject().deepCopy());
        return l;
    }

    // ---- data blocks and records ----

    private JsonObject block(String db) {
        if (!blocks.has(db)) throw new Fail(404, "data block " + db + " not found");
        return blocks.getAsJsonObject(db);
    }

    private JsonObject record(String db, String id) {
        JsonObject rec = find(block(db).getAsJsonArray("records"), "id", id(id, "record"));
        if (rec == null) throw new Fail(404, "record not found");
        return rec;
    }

    private JsonObject deal(String db, long dataId) {
        for (JsonElement e : deals) {
            JsonObject d = e.getAsJsonObject();
            if (String.valueOf(num(d, "datablockId")).equals(db) && num(d, "dataId") == dataId) return d;
        }
        return null;
    }

    private static boolean in(JsonArray a, long id) {
        for (JsonElement e : a) if (e.getAsLong() == id) return true;
        return false;
    }

    private static void toggle(JsonArray a, long id, boolean on) {
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsLong() == id) a.remove(i);
        if (on) a.add(id);
    }

    private int countFor(JsonArray a, String db, long dataId) {
        int n = 0;
        for (JsonElement e : a) if (db.equals(str(e.getAsJsonObject(), "db")) && num(e.getAsJsonObject(), "data") == dataId) n++;
        return n;
    }

    /** A record as DataItem / list model: its values by field name, numeric string id, counts, and fields when asked. */
    private JsonObject recordJson(String db, JsonObject rec, JsonObject me, boolean withFields) {
        long id = num(rec, "id"), my = me == null ? -1 : num(me, "id");
        JsonObject values = rec.getAsJsonObject("values"), out = values.deepCopy();
        out.addProperty("id", String.valueOf(id));
        out.add("author", ref(user(num(rec, "author"))));
        out.addProperty("created", str(rec, "created"));
        out.addProperty("updated", str(rec, "updated"));
        out.addProperty("like", in(rec.getAsJsonArray("likes"), my));
        out.addProperty("bookmark", in(rec.getAsJsonArray("bookmarks"), my));
        out.addProperty("views", num(rec, "views"));
        out.addProperty("like_count", rec.getAsJsonArray("likes").size());
        out.addProperty("comment_count", countFor(comments, db, id));
        if (withFields) {
            JsonArray fields = new JsonArray();
            for (JsonElement e : block(db).getAsJsonArray("fields")) {
                JsonObject f = e.getAsJsonObject().deepCopy();
                String v = fieldValue(db, id, f, values);
                f.remove("options");
                f.remove("value");
                if (v != null) f.addProperty("value", v);
                fields.add(f);
            }
            out.add("fields", fields);
        }
        return out;
    }

    /** The value in the shape the field's view parses (blocks-data.md §2.2 / §2.5). */
    private String fieldValue(String db, long id, JsonObject def, JsonObject values) {
        int type = def.get("type").getAsInt();
        String name = str(def, "name"), v = values.has(name) ? values.get(name).getAsString() : str(def, "value");
        JsonObject opts = def.has("options") ? def.getAsJsonObject("options") : new JsonObject();
        if (type == 12 || type == 18 || type == 31 && deal(db, id) != null) {
            return GSON.toJson(o("datablock_id", db, "data_id", String.valueOf(id), "options", opts));
        }
        if (type == 31) return null;
        if ((type == 19 || type == 30) && v != null) {
            JsonObject parsed = parseObject(v);
            if (parsed != null && parsed.has("value")) return v;
            if (type == 30 && parsed == null) v = GSON.toJson(o("number", v));
            return GSON.toJson(o("value", v, "options", opts));
        }
        return v;
    }

    private static JsonObject parseObject(String s) {
        try {
            JsonElement e = GSON.fromJson(s, JsonElement.class);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Stores the multipart values of the block's fields: text parts as sent, file parts as served files. */
    private void applyParts(JsonObject block, Req r, JsonObject values) {
        for (JsonElement e : block.getAsJsonArray("fields")) {
            JsonObject def = e.getAsJsonObject();
            String name = str(def, "name");
            int type = def.get("type").getAsInt();
            // A date is kept as the server writes datetimes: the offset with a colon (+0900 becomes +09:00).
            if (r.f.containsKey(name)) values.addProperty(name, type == 11 ? r.f.get(name).replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2") : r.f.get(name));
            for (Part p : r.files) {
                if (name.equals(p.name)) values.addProperty(name, storeFile(p, type == 2 || type == 61953));
            }
        }
    }

    private String storeFile(Part p, boolean image) {
        String name = "u" + next() + "_" + (p.filename == null ? "file" : p.filename.replaceAll("[^A-Za-z0-9._-]", "_"));
        files.put(name, p.data);
        return "{base}/" + (image ? "images/" : "files/") + name;
    }

    private Out datablock(Req r) {
        String db = at(r.seg, 1), id = at(r.seg, 2), sub = at(r.seg, 3), m = r.method;
        int n = r.seg.size();
        if (n == 1) return userArticles(r);
        JsonObject block = block(db);
        JsonArray records = block.getAsJsonArray("records");
        if (n == 2 && m.equals("GET")) {
            List<JsonElement> items = new ArrayList<>();
            String q = r.q.get("q"), qf = r.q.get("q_fields"), point = r.q.get("point");
            for (int i = records.size() - 1; i >= 0; i--) {
                JsonObject rec = records.get(i).getAsJsonObject();
                if (has(point) && !near(block, rec.getAsJsonObject("values"), point, r.q.get("radius"))) continue;
                if (has(r.q.get("fq")) && !equalsIn(rec.getAsJsonObject("values"), r.q.get("fq"), r.q.get("fq_fields"))) continue;
                if (!has(q) || matches(rec.getAsJsonObject("values"), q.toLowerCase(Locale.ROOT), qf)) items.add(recordJson(db, rec, me(r), false));
            }
            return ok(page(r, items));
        }
        if (n == 2 && m.equals("POST")) {
            JsonObject u = need(r), values = new JsonObject();
            applyParts(block, r, values);
            for (JsonElement e : block.getAsJsonArray("fields")) {
                JsonObject def = e.getAsJsonObject();
                if (def.has("required") && def.get("required").getAsBoolean() && !(values.has(str(def, "name")) && has(values.get(str(def, "name")).getAsString())))
                    throw new Fail(400, str(def, "alias") + " is required.");
            }
            long newId = num(block, "lastId");
            for (JsonElement e : records) newId = Math.max(newId, num(e.getAsJsonObject(), "id"));
            block.addProperty("lastId", ++newId);
            JsonObject rec = o("id", newId, "author", num(u, "id"), "created", now(), "updated", now(), "views", 0,
                    "likes", new JsonArray(), "bookmarks", new JsonArray());
            rec.add("values", values);
            records.add(rec);
            return ok(recordJson(db, rec, u, true));
        }
        if (id.equals("fields")) return ok(o("items", block.getAsJsonArray("fields")));
        if (id.equals("location")) return ok(location);
        if (id.equals("image")) {
            need(r);
            JsonArray out = new JsonArray();
            for (Part p : r.files) out.add(o(p.filename, storeFile(p, true)));
            return ok(out);
        }
        JsonObject rec = record(db, id);
        long dataId = num(rec, "id");
        if (n == 3) {
            if (m.equals("GET")) {
                rec.addProperty("views", num(rec, "views") + 1);
                return ok(recordJson(db, rec, me(r), true));
            }
            JsonObject u = need(r);
            if (num(rec, "author") != num(u, "id")) throw new Fail(400, "Only the author can change this record.");
            if (m.equals("DELETE")) {
                records.remove(rec);
                for (JsonArray a : Arrays.asList(comments, ratings)) {
                    for (int i = a.size() - 1; i >= 0; i--) if (db.equals(str(a.get(i).getAsJsonObject(), "db")) && num(a.get(i).getAsJsonObject(), "data") == dataId) a.remove(i);
                }
                return ok(new JsonObject());
            }
            applyParts(block, r, rec.getAsJsonObject("values"));
            rec.addProperty("updated", now());
            return ok(recordJson(db, rec, u, true));
        }
        switch (sub) {
            case "like": case "bookmark":
                JsonObject u = need(r);
                toggle(rec.getAsJsonArray(sub + "s"), num(u, "id"), m.equals("POST"));
                return ok(m.equals("POST") ? o("since", now()) : new JsonObject());
            case "comments": case "ratings": return feedbackOf(r, db, dataId, sub);
            case "deal":
                JsonObject d = deal(db, dataId);
                if (d == null) throw new Fail(404, "This record has no deal.");
                return ok(d);
            default: throw new Fail(404, "not found");
        }
    }

    /** A place search (map list): a record whose geo field ("lat,lng", type 7) lies within radius km (default 5) of the point. */
    private static boolean near(JsonObject block, JsonObject values, String point, String radius) {
        String[] p = point.split(",");
        double km = has(radius) ? Double.parseDouble(radius) : 5;
        for (JsonElement e : block.getAsJsonArray("fields")) {
            JsonObject def = e.getAsJsonObject();
            String[] v = values.has(str(def, "name")) ? values.get(str(def, "name")).getAsString().split(",") : null;
            if (def.get("type").getAsInt() != 7 || v == null || v.length != 2) continue;
            double la1 = Math.toRadians(Double.parseDouble(p[0])), la2 = Math.toRadians(Double.parseDouble(v[0]));
            double dla = la2 - la1, dlo = Math.toRadians(Double.parseDouble(v[1]) - Double.parseDouble(p[1]));
            double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
            if (2 * 6371 * Math.asin(Math.sqrt(h)) <= km) return true;
        }
        return false;
    }

    /** A filtered scene (fq, fq_fields): a record whose value in one of the fields equals fq. */
    private static boolean equalsIn(JsonObject values, String fq, String fields) {
        for (String k : has(fields) ? fields.split(",") : new String[0]) {
            if (values.has(k) && values.get(k).getAsString().equalsIgnoreCase(fq)) return true;
        }
        return false;
    }

    private static boolean matches(JsonObject values, String q, String fields) {
        for (String k : values.keySet()) {
            if ((!has(fields) || Arrays.asList(fields.split(",")).contains(k)) && values.get(k).getAsString().toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    private Out userArticles(Req r) {
        JsonObject u = need(r);
        List<JsonElement> items = new ArrayList<>();
        for (String db : blocks.keySet()) {
            for (JsonElement e : blocks.getAsJsonObject(db).getAsJsonArray("records")) {
                JsonObject rec = e.getAsJsonObject();
                if (num(rec, "author") != num(u, "id")) continue;
                String title = null, image = "";
                for (JsonElement f : blocks.getAsJsonObject(db).getAsJsonArray("fields")) {
                    JsonObject def = f.getAsJsonObject();
                    int t = def.get("type").getAsInt();
                    JsonElement v = rec.getAsJsonObject("values").get(str(def, "name"));
                    if (v == null) continue;
                    if (title == null && (t == 61441 || t == 0)) title = v.getAsString();
                    if (image.isEmpty() && (t == 61953 || t == 2)) image = v.getAsString();
                }
                items.add(0, o("data_id", num(rec, "id"), "datablock_id", Long.parseLong(db), "title", title == null ? "" : title,
                        "image", image, "author", ref(u), "created", str(rec, "created"), "updated", str(rec, "updated"),
                        "views", num(rec, "views"), "is_deleted", false));
            }
        }
        return ok(page(r, items));
    }

    // ---- comments and ratings ----

    private JsonObject feedbackJson(JsonObject c) {
        JsonObject out = c.deepCopy();
        out.remove("db");
        out.remove("data");
        out.add("author", ref(user(num(c, "author"))));
        return out;
    }

    private JsonObject list(Req r, List<JsonObject> all, boolean rating) {
        List<JsonElement> items = new ArrayList<>();
        JsonArray mine = new JsonArray();
        JsonObject me = me(r);
        double sum = 0;
        for (JsonObject c : all) {
            items.add(0, feedbackJson(c));
            if (rating) sum += c.get("rating").getAsDouble();
            if (me != null && num(c, "author") == num(me, "id")) mine.add(feedbackJson(c));
        }
        JsonObject out = page(r, items);
        if (rating) {
            out.addProperty("averageRating", all.isEmpty() ? 0 : Math.round(sum / all.size() * 100) / 100.0);
            out.add("myRatings", mine);
        }
        return out;
    }

    /** GET/POST datablock/<db>/<id>/comments|ratings. */
    private Out feedbackOf(Req r, String db, long dataId, String kind) {
        boolean rating = kind.equals("ratings");
        JsonArray store = rating ? ratings : comments;
        if (r.method.equals("GET")) {
            List<JsonObject> all = new ArrayList<>();
            for (JsonElement e : store) {
                JsonObject c = e.getAsJsonObject();
                if (db.equals(str(c, "db")) && num(c, "data") == dataId) all.add(c);
            }
            return ok(list(r, all, rating));
        }
        JsonObject u = need(r), c;
        if (rating) {
            for (JsonElement e : store) {
                JsonObject x = e.getAsJsonObject();
                if (db.equals(str(x, "db")) && num(x, "data") == dataId && num(x, "author") == num(u, "id"))
                    throw new Fail(409, "You have already rated this. Edit your rating instead.");
            }
            c = o("ratingId", next(), "db", db, "data", dataId, "author", num(u, "id"), "created", now(), "updated", now());
            setRating(r, c, maxRate(db));
        } else {
            c = o("commentId", next(), "db", db, "data", dataId, "author", num(u, "id"), "created", now(), "updated", now(),
                    "content", content(r));
        }
        store.add(c);
        return ok(feedbackJson(c));
    }

    private static String content(Req r) {
        String s = r.p("content");
        if (s == null || s.trim().isEmpty()) throw new Fail(400, "Write a comment.");
        return s;
    }

    private double maxRate(String db) {
        for (JsonElement e : block(db).getAsJsonArray("fields")) {
            JsonObject def = e.getAsJsonObject();
            if (def.get("type").getAsInt() == 18 && def.has("options") && def.getAsJsonObject("options").has("max_rate"))
                return def.getAsJsonObject("options").get("max_rate").getAsDouble();
        }
        return 5;
    }

    private static void setRating(Req r, JsonObject c, double max) {
        String v = r.p("rating");
        double rate;
        try { rate = Double.parseDouble(v); } catch (RuntimeException e) { throw new Fail(400, "Choose a rating."); }
        if (rate < 0 || rate > max) throw new Fail(400, "A rating goes from 0 to " + max + ".");
        c.addProperty("rating", rate);
        c.addProperty("title", r.p("title") == null ? "" : r.p("title"));
        c.addProperty("description", r.p("description") == null ? "" : r.p("description"));
    }

    /** comments?username=|email=, ratings?..., and PUT/DELETE comments|ratings/<id>. */
    private Out feedback(Req r) {
        boolean rating = at(r.seg, 0).equals("ratings");
        JsonArray store = rating ? ratings : comments;
        if (r.seg.size() == 1) {
            JsonObject who = r.q.containsKey("username") ? userBy("username", r.q.get("username")) : userBy("email", r.q.get("email"));
            if (who == null) throw new Fail(404, "user not found");
            List<JsonObject> all = new ArrayList<>();
            for (JsonElement e : store) if (num(e.getAsJsonObject(), "author") == num(who, "id")) all.add(e.getAsJsonObject());
            return ok(list(r, all, rating));
        }
        JsonObject u = need(r), c = find(store, rating ? "ratingId" : "commentId", id(at(r.seg, 1), "item"));
        if (c == null) throw new Fail(404, (rating ? "rating" : "comment") + " not found");
        if (num(c, "author") != num(u, "id")) throw new Fail(400, "Only the author can change this.");
        if (r.method.equals("DELETE")) {
            store.remove(c);
            return ok(new JsonObject());
        }
        if (rating) setRating(r, c, maxRate(str(c, "db")));
        else c.addProperty("content", content(r));
        c.addProperty("updated", now());
        return ok(feedbackJson(c));
    }

    // ---- accounts and profiles ----

    private Out account(Req r) {
        String what = at(r.seg, 1), email = r.p("email"), password = r.p("password");
        if (what.equals("signin")) {
            JsonObject u = userBy("email", email);
            if (u == null) u = userBy("username", has(email) ? email : r.p("username"));
            if (u == null || password == null || !password.equals(str(u, "password"))) throw new Fail(400, "Wrong email or password.");
            String token = UUID.randomUUID().toString();
            tokens.put(token, new long[]{num(u, "id"), System.currentTimeMillis() + tokenLifetime * 1000});
            return ok(o("access_token", token, "token_type", "Bearer", "expires_in", tokenLifetime,
                    "refresh_token", UUID.randomUUID().toString(), "scope", "read write", "group", str(u, "group") == null ? "" : str(u, "group")));
        }
        if (what.equals("signup")) {
            String username = r.p("username");
            if (!has(username) || !has(email) || !has(password)) throw new Fail(400, "Username, email and password are required.");
            if (userBy("email", email) != null) throw new Fail(409, "This email is already registered.");
            if (userBy("username", username) != null) throw new Fail(409, "This username is taken.");
            long id = 0;
            for (JsonElement e : users) id = Math.max(id, num(e.getAsJsonObject(), "id"));
            JsonObject u = o("id", id + 1, "username", username, "email", email, "password", password, "group", "", "date_joined", now());
            users.add(u);
            return ok(ref(u));
        }
        if (what.equals("reset_password")) {
            JsonObject u = userBy("email", email);
            if (u == null) throw new Fail(404, "No account uses this email.");
            u.addProperty("reset_requested", now());
            return ok(o("email", email));
        }
        throw new Fail(404, "not found");
    }

    private JsonObject followOf(long follower, long followed) {
        for (JsonElement e : follows) {
            JsonObject f = e.getAsJsonObject();
            if (num(f, "follower") == follower && num(f, "followed") == followed) return f;
        }
        return null;
    }

    private int count(JsonArray a, String key, long id) {
        int n = 0;
        for (JsonElement e : a) if (num(e.getAsJsonObject(), key) == id) n++;
        return n;
    }

    private JsonObject profileJson(JsonObject u, JsonObject me) {
        long id = num(u, "id"), my = num(me, "id");
        JsonObject p = new JsonObject();
        for (String k : PROFILE_KEYS) {
            if (!k.isEmpty() && !k.equals("id")) p.addProperty(k, str(u, k) == null ? "" : str(u, k));
        }
        p.addProperty("id", id);
        int posts = 0, likes = 0, bookmarks = 0;
        for (String db : blocks.keySet()) {
            for (JsonElement e : blocks.getAsJsonObject(db).getAsJsonArray("records")) {
                JsonObject rec = e.getAsJsonObject();
                if (num(rec, "author") == id) posts++;
                if (in(rec.getAsJsonArray("likes"), id)) likes++;
                if (in(rec.getAsJsonArray("bookmarks"), id)) bookmarks++;
            }
        }
        p.addProperty("following", followOf(my, id) != null);
        p.addProperty("friend", followOf(my, id) != null && followOf(id, my) != null);
        p.addProperty("post_count", posts);
        p.addProperty("like_count", likes);
        p.addProperty("comment_count", count(comments, "author", id));
        p.addProperty("bookmark_count", bookmarks);
        p.addProperty("following_count", count(follows, "follower", id));
        p.addProperty("follower_count", count(follows, "followed", id));
        return p;
    }

    private Out profile(Req r) {
        JsonObject me = need(r);
        if (at(r.seg, 0).equals("users")) return ok(profileJson(user(id(at(r.seg, 1), "user")), me));
        if (at(r.seg, 1).equals("fields")) {
            JsonArray items = new JsonArray();
            for (int t = 1; t < PROFILE_KEYS.size(); t++) {
                String k = PROFILE_KEYS.get(t), v = k.equals("id") ? String.valueOf(num(me, "id")) : str(me, k);
                items.add(o("id", t, "type", t, "alias", k, "display", true, "editable", EDITABLE.contains(k), "value", v == null ? "" : v));
            }
            return ok(o("items", items));
        }
        if (r.method.equals("PUT")) {
            for (String k : EDITABLE) if (r.f.containsKey(k)) me.addProperty(k, r.f.get(k));
            if (r.f.containsKey("photo")) me.addProperty("photo", "");
            for (Part p : r.files) if ("photo".equals(p.name)) me.addProperty("photo", storeFile(p, true));
            return ok(profileJson(me, me));
        }
        JsonObject u = r.q.containsKey("user_id") ? user(id(r.q.get("user_id"), "user"))
                : r.q.containsKey("email") ? userBy("email", r.q.get("email")) : me;
        if (u == null) throw new Fail(404, "user not found");
        return ok(profileJson(u, me));
    }

    private Out social(Req r) {
        String what = at(r.seg, 1);
        if (what.equals("follow") || what.equals("unfollow")) {
            JsonObject me = need(r), target = user(id(r.p("user_id"), "user"));
            long my = num(me, "id"), id = num(target, "id");
            if (my == id) throw new Fail(400, "You cannot follow yourself.");
            JsonObject f = followOf(my, id);
            String since = f == null ? now() : str(f, "since");
            if (what.equals("follow") && f == null) follows.add(o("follower", my, "followed", id, "since", since));
            if (what.equals("unfollow") && f != null) follows.remove(f);
            return ok(o("follower", ref(me), "followed", ref(target), "since", since));
        }
        JsonObject me = me(r);
        long who = r.q.containsKey("user_id") ? num(user(id(r.q.get("user_id"), "user")), "id") : num(need(r), "id");
        boolean followers = what.equals("followers");
        List<JsonElement> items = new ArrayList<>();
        for (JsonElement e : follows) {
            JsonObject f = e.getAsJsonObject();
            if (num(f, followers ? "followed" : "follower") != who) continue;
            JsonObject other = user(num(f, followers ? "follower" : "followed")), item = ref(other);
            item.addProperty("since", str(f, "since"));
            item.addProperty("following", me != null && followOf(num(me, "id"), num(other, "id")) != null);
            items.add(0, item);
        }
        if (at(r.seg, 2).equals("count")) return ok(o("totalItems", items.size(), "items", new JsonArray()));
        return ok(page(r, items));
    }

    private Out push(Req r) {
        String token = r.p("registration_token"), device = r.p("device_uuid"), email = r.p("email");
        if (at(r.seg, 1).equals("token")) need(r);
        if (at(r.seg, 1).equals("register")) {
            for (int i = pushTokens.size() - 1; i >= 0; i--) {
                JsonObject t = pushTokens.get(i).getAsJsonObject();
                if (token != null && token.equals(str(t, "token")) || device != null && device.equals(str(t, "device_uuid"))) pushTokens.remove(i);
            }
            if (r.method.equals("POST") && !"unregister_client".equals(r.p("action"))) {
                if (!has(token)) throw new Fail(400, "registration_token is required.");
                pushTokens.add(o("email", email, "token", token, "device_uuid", device));
            }
        }
        JsonArray items = new JsonArray();
        for (JsonElement e : pushTokens) {
            JsonObject t = e.getAsJsonObject();
            JsonObject u = userBy("email", str(t, "email"));
            if (u != null && email != null && email.equalsIgnoreCase(str(t, "email"))) {
                JsonObject item = ref(u);
                item.addProperty("token", str(t, "token"));
                items.add(item);
            }
        }
        return ok(o("totalItems", items.size(), "startIndex", 0, "itemsPerPage", items.size(), "items", items));
    }

    // ---- commerce ----

    private static JsonObject product(JsonObject deal, long productId) {
        return find(deal.getAsJsonArray("products"), "productId", productId);
    }

    private static int limit(JsonObject p) {
        long stock = num(p, "stockQuantity"), lim = num(p, "purchaseLimit");
        return (int) (lim > 0 ? Math.min(stock, lim) : stock);
    }

    private JsonObject cartDeal(long user, JsonObject deal) {
        JsonObject d = deal.deepCopy();
        JsonArray lines = new JsonArray();
        double sum = 0;
        for (JsonElement e : carts) {
            JsonObject c = e.getAsJsonObject();
            if (num(c, "user") != user || num(c, "dealId") != num(deal, "dealId")) continue;
            JsonObject p = product(deal, num(c, "productId")).deepCopy();
            p.addProperty("cartId", num(c, "cartId"));
            p.addProperty("quantity", num(c, "quantity"));
            sum += p.get("salesPrice").getAsDouble() * num(c, "quantity");
            lines.add(p);
        }
        double fee = lines.size() == 0 ? 0 : deal.get("dealDeliveryFee").getAsDouble();
        d.add("cartProducts", lines);
        d.addProperty("dealProductPrice", sum);
        d.addProperty("dealDeliveryFee", fee);
        d.addProperty("dealTotalPrice", sum + fee);
        return d;
    }

    private JsonObject cartData(long user) {
        JsonArray items = new JsonArray();
        List<Long> seen = new ArrayList<>();
        for (JsonElement e : carts) {
            JsonObject c = e.getAsJsonObject();
            if (num(c, "user") == user && !seen.contains(num(c, "dealId"))) {
                seen.add(num(c, "dealId"));
                items.add(cartDeal(user, find(deals, "dealId", num(c, "dealId"))));
            }
        }
        return o("totalItems", items.size(), "startIndex", 0, "itemsPerPage", items.size(), "items", items);
    }

    private JsonObject cartLine(long user, String cartId) {
        JsonObject c = find(carts, "cartId", id(cartId, "cart item"));
        if (c == null || num(c, "user") != user) throw new Fail(404, "cart item not found");
        return c;
    }

    private JsonObject orderInfo(JsonObject order) {
        double price = 0, fee = 0;
        JsonArray ds = order.getAsJsonArray("deals");
        for (JsonElement e : ds) {
            price += e.getAsJsonObject().get("dealProductPrice").getAsDouble();
            fee += e.getAsJsonObject().get("dealDeliveryFee").getAsDouble();
        }
        String name = str(ds.get(0).getAsJsonObject(), "dealTitle") + (ds.size() > 1 ? " +" + (ds.size() - 1) : "");
        String status = str(order, "status");
        return o("orderId", num(order, "orderId"), "orderName", name, "orderStatusCode", status, "orderStatus", STATUS.get(status),
                "orderPrice", price, "deliveryPrice", fee, "totalPrice", price + fee, "created", str(order, "created"), "updated", str(order, "updated"));
    }

    private JsonObject orderDetail(JsonObject order) {
        JsonObject d = o("orderInfo", orderInfo(order), "deliveryInfo", order.get("deliveryInfo"), "deals", order.get("deals"), "processMemo", order.get("processMemo"));
        JsonObject pay = order.getAsJsonObject("paymentInfo").deepCopy();
        pay.addProperty("amount", String.valueOf(Math.round(orderInfo(order).get("totalPrice").getAsDouble())));
        d.add("paymentInfo", pay);
        return d;
    }

    private JsonObject order(long user, String id) {
        JsonObject order = find(orders, "orderId", id(id, "order"));
        if (order == null || num(order, "user") != user) throw new Fail(404, "order not found");
        return order;
    }

    private Out commerce(Req r) {
        long user = num(need(r), "id");
        String what = at(r.seg, 1), id = at(r.seg, 2), m = r.method;
        if (what.equals("carts")) {
            if (id.isEmpty() && m.equals("POST")) {
                JsonObject body = r.json == null ? new JsonObject() : r.json;
                JsonObject deal = find(deals, "dealId", num(body, "deal_id"));
                if (deal == null) throw new Fail(404, "deal not found");
                if (!"1".equals(str(deal, "dealStatusCode"))) throw new Fail(400, "This deal is not on sale now.");
                for (int pass = 0; pass < 2; pass++) { // every product is checked before any is added
                    for (JsonElement e : arr(body, "product_info")) {
                        JsonObject pi = e.getAsJsonObject(), p = product(deal, num(pi, "product_id")), line = null;
                        if (p == null) throw new Fail(404, "product not found");
                        for (JsonElement c : carts) {
                            JsonObject x = c.getAsJsonObject();
                            if (num(x, "user") == user && num(x, "productId") == num(p, "productId") && num(x, "dealId") == num(deal, "dealId")) line = x;
                        }
                        long q = num(pi, "quantity") + (line == null ? 0 : num(line, "quantity"));
                        if (num(pi, "quantity") < 1 || q > limit(p)) throw new Fail(400, "You can buy at most " + limit(p) + " of " + str(p, "productName") + ".");
                        if (pass == 0) continue;
                        if (line == null) carts.add(o("cartId", next(), "user", user, "dealId", num(deal, "dealId"), "productId", num(p, "productId"), "quantity", q));
                        else line.addProperty("quantity", q);
                    }
                }
                return ok(cartData(user));
            }
            if (id.isEmpty()) return ok(cartData(user));
            JsonObject line = cartLine(user, id), deal = find(deals, "dealId", num(line, "dealId"));
            if (m.equals("DELETE")) carts.remove(line);
            else {
                long q;
                try { q = Long.parseLong(r.p("quantity")); } catch (RuntimeException e) { throw new Fail(400, "quantity is required."); }
                JsonObject p = product(deal, num(line, "productId"));
                if (q < 1 || q > limit(p)) throw new Fail(400, "You can buy 1 to " + limit(p) + " of " + str(p, "productName") + ".");
                line.addProperty("quantity", q);
            }
            return ok(cartDeal(user, deal));
        }
        if (!what.equals("orders")) throw new Fail(404, "not found");
        if (id.equals("payment")) return ok(orderDetail(placeOrder(r, user)));
        if (id.equals("status")) return ok(orderInfo(order(user, r.p("order_id"))));
        if (id.isEmpty()) {
            List<JsonElement> items = new ArrayList<>();
            for (JsonElement e : orders) if (num(e.getAsJsonObject(), "user") == user) items.add(0, orderInfo(e.getAsJsonObject()));
            return ok(page(r, items));
        }
        JsonObject order = order(user, id);
        if (m.equals("PUT")) {
            String from = str(order, "status"), to = r.p("status");
            if (!MOVES.containsKey(from) || !MOVES.get(from).contains(to)) throw new Fail(400, "This order cannot move from " + STATUS.get(from) + " to " + to + ".");
            order.addProperty("status", to);
            if (to.equals("19") || to.equals("29")) restock(order);
            order.addProperty("processMemo", r.p("process_memo") == null ? "" : r.p("process_memo"));
            order.addProperty("updated", now());
        }
        return ok(orderDetail(order));
    }

    /** POST commerce/orders/payment: the user's cart lines of the given deals become one order waiting for payment (10). */
    private JsonObject placeOrder(Req r, long user) {
        List<Long> dealIds = new ArrayList<>();
        JsonElement ids = r.json != null ? (r.json.has("deal_ids") ? r.json.get("deal_ids") : r.json.get("dealIds")) : null;
        if (ids != null && ids.isJsonArray()) for (JsonElement e : ids.getAsJsonArray()) dealIds.add(e.getAsLong());
        String list = ids != null && ids.isJsonPrimitive() ? ids.getAsString() : r.p("deal_ids") != null ? r.p("deal_ids") : r.p("dealIds");
        if (list != null) for (String s : list.split(",")) if (!s.trim().isEmpty()) dealIds.add(id(s.trim(), "deal"));
        JsonArray orderDeals = new JsonArray();
        List<JsonObject> used = new ArrayList<>();
        for (Long dealId : dealIds) {
            JsonObject deal = find(deals, "dealId", dealId);
            if (deal == null) throw new Fail(404, "deal not found");
            JsonObject od = cartDeal(user, deal);
            JsonArray products = new JsonArray();
            for (JsonElement e : od.getAsJsonArray("cartProducts")) {
                JsonObject p = e.getAsJsonObject();
                if (num(p, "quantity") > num(product(deal, num(p, "productId")), "stockQuantity")) throw new Fail(400, str(p, "productName") + " is out of stock.");
                p.addProperty("orderQuantity", num(p, "quantity"));
                p.addProperty("orderPrice", p.get("salesPrice").getAsDouble() * num(p, "quantity"));
                p.addProperty("deliveryCondition", "");
                p.addProperty("deliveryCompanyCode", "");
                p.addProperty("invoiceNumber", "");
                products.add(p);
                used.add(find(carts, "cartId", num(p, "cartId")));
            }
            if (products.size() == 0) continue;
            od.remove("cartProducts");
            od.add("orderProducts", products);
            orderDeals.add(od);
        }
        if (orderDeals.size() == 0) throw new Fail(400, "There is nothing to order.");
        String[] keys = {"recipientName", "zipCode", "recipientAddress_1", "recipientAddress_2", "recipientPhone", "additionalRecipientPhone", "requestMemo"};
        JsonObject delivery = new JsonObject(), sent = r.json != null && r.json.has("deliveryInfo") ? r.json.getAsJsonObject("deliveryInfo") : null;
        for (String k : keys) {
            String v = sent != null ? str(sent, k) : r.p(k);
            delivery.addProperty(k, v == null ? "" : v);
        }
        if (!has(str(delivery, "recipientName")) || !has(str(delivery, "recipientAddress_1")) || !has(str(delivery, "recipientPhone")))
            throw new Fail(400, "Recipient name, address and phone are required.");
        String method = r.p("payMethod") != null ? r.p("payMethod") : r.p("payMethodCode");
        method = has(method) ? method : "vbank";
        JsonObject pay = o("currency", "KRW", "payMethodCode", method,
                "payMethod", method.equals("card") ? "Credit card" : method.equals("vbank") ? "Virtual account" : method.equals("phone") ? "Mobile payment" : "Bank transfer", "pgProvider", "stand-in",
                "created", now(), "status", "ready", "receiptUrl", "");
        if (method.equals("vbank")) {
            pay.addProperty("vbankName", "Stand-in Bank");
            pay.addProperty("vbankNum", "000-00-" + (100000 + seq));
            pay.addProperty("vbankHolder", "Stand-in Shop");
            pay.addProperty("vbankDate", now());
        }
        long orderId = 0;
        for (JsonElement e : orders) orderId = Math.max(orderId, num(e.getAsJsonObject(), "orderId"));
        JsonObject order = o("orderId", Math.max(orderId, 5000) + 1, "user", user, "status", "10", "created", now(), "updated", now(),
                "deliveryInfo", delivery, "paymentInfo", pay, "deals", orderDeals);
        for (JsonObject line : used) {
            JsonObject p = product(find(deals, "dealId", num(line, "dealId")), num(line, "productId"));
            p.addProperty("stockQuantity", num(p, "stockQuantity") - num(line, "quantity"));
            carts.remove(line);
        }
        orders.add(order);
        return order;
    }

    /** A cancelled order gives its quantities back to the products' stock. */
    private void restock(JsonObject order) {
        for (JsonElement d : order.getAsJsonArray("deals")) {
            JsonObject deal = find(deals, "dealId", num(d.getAsJsonObject(), "dealId"));
            for (JsonElement e : d.getAsJsonObject().getAsJsonArray("orderProducts")) {
                JsonObject p = deal == null ? null : product(deal, num(e.getAsJsonObject(), "productId"));
                if (p != null) p.addProperty("stockQuantity", num(p, "stockQuantity") + num(e.getAsJsonObject(), "orderQuantity"));
            }
        }
    }

    boolean markPaid(long orderId) {
        JsonObject order = find(orders, "orderId", orderId);
        if (order == null || !"10".equals(str(order, "status"))) return false;
        order.addProperty("status", "20");
        order.getAsJsonObject("paymentInfo").addProperty("status", "paid");
        order.addProperty("updated", now());
        return true;
    }

    boolean advanceOrder(long orderId) {
        JsonObject order = find(orders, "orderId", orderId);
        String s = order == null ? "" : str(order, "status");
        if (!s.equals("20") && !s.equals("30")) return false;
        order.addProperty("status", s.equals("20") ? "30" : "40");
        if (s.equals("30")) {
            for (JsonElement d : order.getAsJsonArray("deals")) {
                for (JsonElement p : d.getAsJsonObject().getAsJsonArray("orderProducts")) {
                    p.getAsJsonObject().addProperty("deliveryCompanyCode", "Stand-in Express");
                    p.getAsJsonObject().addProperty("invoiceNumber", "INV" + orderId);
                }
            }
        }
        order.addProperty("updated", now());
        return true;
    }

    // ---- images, files, videos, pages ----

    private JsonObject imageData(String key) {
        JsonArray urls = imageSets.getAsJsonArray(key), thumbs = new JsonArray();
        for (JsonElement e : urls) thumbs.add(new JsonPrimitive(e.getAsString().replace("/images/", "/images/thumb/")));
        return o("key", key, "urls", urls, "thumb_urls", thumbs);
    }

    private Out images(Req r) {
        List<String> s = r.seg;
        String name = s.get(s.size() - 1);
        if (r.method.equals("GET") && (name.contains(".") || s.get(0).equals("files"))) {
            byte[] data = files.get(name);
            if (data == null && name.endsWith(".png")) data = Media.png(name);
            if (data == null && name.endsWith(".wav")) data = Media.wav();
            if (data == null) throw new Fail(404, "file not found");
            return raw(Media.type(name), data);
        }
        if (s.size() == 1 && r.method.equals("POST")) {
            need(r);
            String key = "k" + next();
            imageSets.add(key, new JsonArray());
            s = Arrays.asList("images", key);
        }
        String key = s.get(1);
        if (!imageSets.has(key)) throw new Fail(404, "image set not found");
        if (!r.method.equals("GET")) {
            need(r);
            JsonArray urls = imageSets.getAsJsonArray(key);
            if (r.method.equals("DELETE")) {
                imageSets.remove(key);
                return ok(o("key", key, "urls", new JsonArray(), "thumb_urls", new JsonArray()));
            }
            List<String> exclude = Arrays.asList(r.p("exclude") == null ? new String[0] : r.p("exclude").split(","));
            for (int i = urls.size() - 1; i >= 0; i--) if (exclude.contains(urls.get(i).getAsString().replace("{base}", base))) urls.remove(i);
            for (Part p : r.files) urls.add(new JsonPrimitive(storeFile(p, true)));
        }
        return ok(imageData(key));
    }

    private Out youtube(Req r) {
        String kw = r.q.containsKey("keyword") ? r.q.get("keyword") : r.q.getOrDefault("q", "");
        kw = kw.toLowerCase(Locale.ROOT);
        List<JsonElement> hits = new ArrayList<>();
        for (JsonElement e : videos) {
            JsonObject v = e.getAsJsonObject();
            if ((str(v, "title") + " " + str(v, "description")).toLowerCase(Locale.ROOT).contains(kw)) hits.add(v);
        }
        int per = Math.max(1, r.intQ("per_page", 10)), from = 0;
        String token = r.q.get("pageToken");
        if (has(token) && token.startsWith("p")) from = (int) id(token.substring(1), "page");
        JsonArray result = new JsonArray();
        for (int i = from; i < Math.min(hits.size(), from + per); i++) result.add(hits.get(i));
        return json(o("status", 200, "msg", "OK", "nextPageToken", from + per < hits.size() ? "p" + (from + per) : "",
                "prevPageToken", from > 0 ? "p" + Math.max(0, from - per) : "", "result", GSON.toJson(result)));
    }

    /** maps/api/geocode/json: the places whose address holds the "address" text or lie near its "lat,lng", as Google answers. */
    private Out geocode(Req r) {
        // Google's geocoder resolves an address against its own map data. Here only the seeded
        // places can match: either their address holds the text, or the "lat,lng" lies within 0.01
        // degrees of a place.
        String a = r.q.getOrDefault("address", "").replace('+', ' ').trim().toLowerCase(Locale.ROOT);
        String[] q = a.split(",");
        JsonArray results = new JsonArray();
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            String[] ll = str(p, "location").split(",");
            boolean near;
            try {
                near = q.length == 2 && Math.abs(Double.parseDouble(q[0]) - Double.parseDouble(ll[0])) < 0.01 && Math.abs(Double.parseDouble(q[1]) - Double.parseDouble(ll[1])) < 0.01;
            } catch (NumberFormatException x) {
                near = false;
            }
            if (near || has(a) && str(p, "address").toLowerCase(Locale.ROOT).contains(a)) {
                results.add(o("formatted_address", str(p, "address"), "geometry", o("location", o("lat", Double.parseDouble(ll[0]), "lng", Double.parseDouble(ll[1])))));
            }
        }
        return json(o("results", results, "status", results.size() > 0 ? "OK" : "ZERO_RESULTS"));
    }

    /** The web map page (provider/latlng/static... in the query) with the functions WebMapFunctions calls. */
    private static String html(String kind) {
        if (kind.equals("view")) return "<!DOCTYPE html><html><body><h3>Stand-in page</h3><p id=p></p><script>document.getElementById('p').textContent=location.href;</script></body></html>";
        return "<!DOCTYPE html><html><head><meta name=viewport content='width=device-width'></head>"
                + "<body style='margin:0;background:#dfe8d8;font:14px sans-serif'><div id=m style='position:absolute;top:0;bottom:0;left:0;right:0'></div>"
                + "<div id=c style='position:absolute;bottom:4px;left:4px'></div><script>"
                + "var P=new URLSearchParams(location.search),A=window.AlradexAndroid||{},L=(P.get('center')||P.get('latlng')||'37.5665,126.978').split(','),"
                + "lat=+L[0],lng=+L[1],mk={},me=null;"
                + "function cb(n){if(A[n])A[n].apply(A,[].slice.call(arguments,1));}"
                + "function show(){document.getElementById('c').textContent=lat.toFixed(5)+', '+lng.toFixed(5)+(P.get('markers')?' \\u25cf':'')+' ('+Object.keys(mk).length+')';}"
                + "function moveToLocation(a,b){lat=a;lng=b;show();cb('onCenterChanged',lat,lng);}"
                + "function getCenter(){cb('onCenterChanged',lat,lng);return '['+lat+','+lng+']';}"
                + "function addMarker(i,a,b){mk[i]=[a,b];show();cb('onMarkerAdded',i,a,b);}"
                + "function clearMarker(i){delete mk[i];show();}function clearMarkers(){mk={};show();}"
                + "function setMyLocation(a,b){me=[a,b];cb('onMyLocationChanged',a,b);}function moveToMyLocation(){if(me)moveToLocation(me[0],me[1]);}function unsetMyLocation(){me=null;}"
                + "'enableMapTypeControl enableZoomControl enableStreetViewControl setDraggable enableScrollWheel enableScaleControl enableSearch setZoomLevel "
                + "addInfoWindowToMyLocation showInfoWindowOnMyLocation closeInfoWindowOnMyLocation clearInfoWindowOnMyLocation sendMarkerToFront addInfoWindow "
                + "showInfoWindow showAllInfoWindows closeInfoWindow clearInfoWindow closeAllInfoWindows clearAllInfoWindows addCircle removeCircle clearAllCircles'"
                + ".split(' ').forEach(function(n){window[n]=function(){};});"
                + "document.getElementById('m').onclick=function(e){cb('onClickOnMap',lat+(0.5-e.clientY/innerHeight)*0.01,lng+(e.clientX/innerWidth-0.5)*0.01);};"
                + "show();</script></body></html>";
    }
}
