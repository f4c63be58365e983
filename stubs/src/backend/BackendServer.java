// Stands in for the app's backend web service, which cannot be had: a small HTTPS server (JDK HttpsServer + Gson)
// answering the app's JSON API and images by path, whatever the host, from an in-memory state seeded from
// stubs/backend-data.json. A user is known by the sign-in stand-in's token, "token-" + account name.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the app's API from static in-memory state, which start() builds before binding: it reads
 * the seed JSON, indexes every class, test and boost by slug (with its level, curriculum, "i of n"
 * position and cards), and seeds users. Each request goes through handle, which reads the body and
 * then takes one of two paths: /api/ calls go to api under LOCK, so every read and change of the
 * shared maps and User objects happens one request at a time, while .png and .jpg paths get a
 * generated image. api first matches the exact method and path, then the method with the path's
 * last segment replaced by "*". A Fail thrown anywhere becomes its status code with a {"detail":
 * message} body, and any other RuntimeException becomes a 500. stop() clears server, so a later
 * start() reloads the seed data and clears records.
 */
public class BackendServer {
    static final String HOST = "https://learning.example", DONE = "User has already completed destination";
    static final int PAGE = 4; // notifications per inbox page
    static final Gson G = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final Object LOCK = new Object();
    /** What the app posts and never reads back: logins, push tokens, payslips, ratings, course comments, feedback, client logs. */
    public static final List<JsonObject> records = new ArrayList<>();
    static HttpsServer server;
    static ExecutorService pool;
    static JsonObject data;
    static Map<String, User> users;
    // by slug: classes, tests and boosts; the level and curriculum holding each; curricula, products, rewards, notifications
    static Map<String, JsonObject> courses, parent, cur, curricula, products, rewards, notes;
    static Map<String, int[]> pos; // intro "class i of n"
    static Map<Integer, JsonObject> cards;
    static Map<Integer, String> cardCourse;
    static Set<String> tests;
    static int ids;

    /** One user's progress in one class or test: the current attempt and what outlives it. */
    static class Progress {
        int attempt = 1, seen, best, prev, pct, coins;
        boolean done, ever, passed;
        Map<Integer, JsonObject> cards = new LinkedHashMap<>(); // card id -> {points, answer_given, correct}
    }

    static class User {
        JsonObject profile;
        int earned, spent, visits;
        String cur = "", last = "", push;
        Map<String, Progress> progress = new HashMap<>();
        Set<String> seen = new HashSet<>(), opened = new HashSet<>();
        Map<Integer, Integer> polls = new HashMap<>();
        List<JsonObject> vouchers = new ArrayList<>();
        Map<String, JsonObject> lottery = new HashMap<>();
    }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String m) { super(m); this.code = code; }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend replacement listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        try (Reader r = new InputStreamReader(new FileInputStream(System.getProperty("backend.data", "stubs/backend-data.json")), "UTF-8")) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        users = new HashMap<>(); courses = new HashMap<>(); parent = new HashMap<>(); cur = new HashMap<>(); pos = new HashMap<>();
        cards = new HashMap<>(); cardCourse = new HashMap<>(); tests = new HashSet<>(); products = new LinkedHashMap<>();
        records.clear(); ids = 0;
        curricula = bySlug(arr(data, "curricula")); rewards = bySlug(arr(data, "rewards")); notes = bySlug(arr(data, "notifications"));
        for (JsonObject cu : curricula.values()) {
            JsonArray cos = arr(cu, "courses");
            for (int i = 0; i < cos.size(); i++) {
                JsonObject co = cos.get(i).getAsJsonObject(), t = co.getAsJsonObject("test");
                JsonArray cl = arr(co, "classes");
                co.addProperty("_i", i);
                for (int j = 0; j < cl.size(); j++) index(cl.get(j).getAsJsonObject(), j + 1, cl.size(), co, cu);
                if (t != null) {
                    index(t, 1, 1, co, cu);
                    tests.add(slug(t));
                }
            }
        }
        JsonArray bs = arr(data, "boosts");
        for (int i = 0; i < bs.size(); i++) index(bs.get(i).getAsJsonObject(), i + 1, bs.size(), null, null);
        for (JsonElement c : arr(data, "products")) products.putAll(bySlug(arr(c.getAsJsonObject(), "products")));
        for (JsonElement e : arr(data, "users")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            User u = user(s.get("email").getAsString());
            u.earned = s.remove("coins").getAsInt();
            update(u, s);
        }
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/server.jks"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.getInteger("backend.port", 443)), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", BackendServer::handle);
        server.setExecutor(pool = Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** Indexes a class, test or boost: "i of n" for its intro, its level and curriculum, its cards. */
    static void index(JsonObject k, int i, int n, JsonObject co, JsonObject cu) {
        if (co != null) {
            k.add("difficulty", co.get("difficulty"));
            k.add("level", co.get("level"));
            parent.put(slug(k), co);
            cur.put(slug(k), cu);
        }
        courses.put(slug(k), k);
        pos.put(slug(k), new int[]{i, n});
        for (JsonElement e : arr(k, "cards")) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            cards.put(id, e.getAsJsonObject());
            cardCourse.put(id, slug(k));
        }
    }

    static void handle(HttpExchange x) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            InputStream in = x.getRequestBody();
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                JsonElement r;
                synchronized (LOCK) {
                    r = api(x.getRequestMethod(), path.substring(5).replaceAll("/+$", ""), query(x.getRequestURI().getRawQuery()),
                            b.toString("UTF-8").trim(), x.getRequestHeaders().getFirst("Authorization"));
                }
                out = G.toJson(r).getBytes("UTF-8");
            } else if (path.matches(".*\\.(png|jpe?g)")) {
                out = image(path);
                type = "image/png";
            } else throw new Fail(404, "Not found.");
        } catch (Fail f) {
            code = f.code;
            out = G.toJson(obj("detail", f.getMessage())).getBytes("UTF-8");
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = G.toJson(obj("detail", e.toString())).getBytes("UTF-8");
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    /** A plain placeholder: one solid colour per image name, whatever size the URL asks for. */
    static byte[] image(String path) throws IOException {
        BufferedImage i = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int c = 0x404040 | path.substring(path.lastIndexOf('/') + 1).hashCode() & 0xbfbfbf;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) i.setRGB(x, y, c);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(i, "png", o);
        return o.toByteArray();
    }

    static JsonElement api(String m, String p, Map<String, String> q, String body, String auth) {
        if (auth == null || !auth.startsWith("Bearer token-")) throw new Fail(401, "Authentication credentials were not provided.");
        String email = auth.substring(13), v = p.substring(p.lastIndexOf('/') + 1);
        User u = user(email);
        JsonElement b = body.startsWith("{") || body.startsWith("[") ? JsonParser.parseString(body) : new JsonObject();
        JsonObject o = b.isJsonObject() ? b.getAsJsonObject() : new JsonObject();
        String s = o.has("course") ? o.get("course").getAsString() : v; // the class or test a training post names
        switch (m + " " + p) {
            case "GET users/info": return profile(u);
            case "POST users/info": if (o.has("registration_token")) record(email, p, o); update(u, o); return profile(u);
            case "POST users/login": u.visits++; u.last = u.cur; u.cur = date(0); return record(email, p, o);
            case "DELETE users/delete": users.remove(email); return new JsonObject();
            case "POST users/payslip/form": case "POST users/payslip/data": // kept: the upload's first part headers (or JSON)
                pending(u); record(email, p, obj("part", body.split("\r\n\r\n")[0])); return profile(u);
            case "GET countries": return obj("detected_locale", arr(data, "published_locales").get(0), "published_locales", data.get("published_locales"));
            case "GET retailers": {
                JsonArray a = new JsonArray();
                for (JsonElement e : arr(data, "retailers"))
                    if (!q.containsKey("lang") || arr(e.getAsJsonObject(), "locales").contains(new JsonPrimitive(q.get("lang")))) a.add(e);
                return a;
            }
            case "GET stores/lookup": {
                JsonObject rt = retailer(q.getOrDefault("retailer", ""));
                JsonArray a = new JsonArray();
                for (JsonElement e : arr(data, "stores")) {
                    JsonObject st = e.getAsJsonObject();
                    if (rt != null && str(st, "retailer").equals(slug(rt)) && (q.containsKey("code") ? str(st, "postal_code").equals(q.get("code"))
                            : str(st, "city").equalsIgnoreCase(q.getOrDefault("city", ""))))
                        a.add(obj("name", st.get("name"), "address", str(st, "address_1") + ", " + str(st, "city"), "places_id", st.get("places_id")));
                }
                return a.size() > 0 ? a : obj("details", "Could not find location from input");
            }
            case "GET homepage": return notes(u, 0);
            case "GET notifications": return notes(u, Integer.parseInt(q.getOrDefault("page", "1")));
            case "POST notifications/seen":
                for (JsonElement e : b.getAsJsonArray()) u.seen.add(str(e.getAsJsonObject(), "slug"));
                return obj("created", true);
            case "POST notifications/poll/answer": {
                int id = o.get("poll_id").getAsInt();
                for (JsonObject n : notes.values())
                    if (n.get("id").getAsInt() == id && "poll".equals(str(n, "type"))) {
                        if (u.polls.put(id, o.get("answer").getAsInt()) == null && n.has("is_boost") && n.get("is_boost").getAsBoolean())
                            u.earned += n.get("coins").getAsInt();
                        return note(u, n, false);
                    }
                throw new Fail(404, "Not found.");
            }
            case "GET products": {
                JsonArray a = new JsonArray();
                for (JsonElement e : arr(data, "products")) {
                    JsonObject c = e.getAsJsonObject().deepCopy();
                    JsonArray ps = new JsonArray();
                    for (JsonElement pe : arr(c, "products")) {
                        JsonObject pr = product(pe.getAsJsonObject());
                        pr.remove("product_info");
                        ps.add(pr);
                    }
                    c.add("products", ps);
                    a.add(c);
                }
                return a;
            }
            case "GET products_new": {
                JsonArray a = new JsonArray();
                for (JsonObject pr : products.values()) if (pr.has("new") && pr.get("new").getAsBoolean()) a.add(obj("slug", slug(pr), "new", true));
                return a;
            }
            case "GET curriculum": return cats(u, false);
            case "GET users/scores": return obj("details", details(u), "scores", cats(u, true));
            case "POST attempt": { // starts a new attempt, unless this is the ping that follows loading the attempt to resume
                Progress c = u.progress.get(s);
                boolean ping = u.opened.remove(s);
                if (c == null) progress(u, s);
                else if (c.done && !ping) {
                    c.attempt++; c.cards.clear(); c.prev = c.best; c.seen = 0; c.done = false;
                }
                return new JsonObject();
            }
            case "POST view": progress(u, s).seen = o.get("index").getAsInt() + 1; return new JsonObject();
            case "POST answer": return answer(u, o);
            case "POST summary": return summary(u, s);
            case "POST review": return review(u, s);
            case "POST comments/course/rating": case "POST comments/course/feedback": case "POST comments/feedback": case "POST log":
                return record(email, p, o);
            case "GET rewards": {
                JsonArray a = new JsonArray();
                for (JsonObject r : rewards.values()) a.add(reward(r));
                return a;
            }
            case "GET users/rewards/raw": return owned(u);
            case "POST users/reward/hide":
                for (JsonObject w : u.vouchers)
                    if (w.getAsJsonObject("voucher").get("id").getAsInt() == o.get("id").getAsInt()) w.addProperty("hidden", true);
                return new JsonObject();
            case "GET termsandconditions": return data.get("terms");
        }
        switch (m + " " + p.substring(0, p.lastIndexOf('/') + 1) + "*") {
            case "GET notification/*": {
                JsonObject n = find(notes, v);
                u.seen.add(v);
                return obj("headline", n.get(n.has("headline") ? "headline" : "title"), "full_text", str(n, "full_text"), "published_date", n.get("published_date"),
                        "image", str(n, "image").isEmpty() ? null : n.get("image"), "section", "", "object_api_url", "",
                        "cta", n.get("cta"), "link_type", n.get("link_type"), "link", n.get("link"));
            }
            case "GET products/*": return product(find(products, v));
            case "GET curriculum/*": return curriculum(u, v);
            case "GET users/scores/*": return scores(u, v);
            case "GET users/scores/curriculum/*": return courseScores(u, v);
            case "GET course/*": return course(u, v);
            case "GET reward/*": return reward(find(rewards, v));
            case "POST rewards/*": return buy(u, find(rewards, v), o.get("coins").getAsInt());
        }
        throw new Fail(404, "Not found.");
    }

    static User user(String email) {
        return users.computeIfAbsent(email, e -> {
            User u = new User();
            u.profile = obj("family_name", "", "given_name", "", "email", e, "retailer", null, "store", new JsonArray(), "verification_date", "",
                    "verification", "none", "marketing_opt_in", false, "user_icon", "", "locale", arr(data, "published_locales").get(0));
            return u;
        });
    }

    static JsonObject profile(User u) {
        JsonObject o = u.profile.deepCopy();
        o.add("details", details(u));
        return o;
    }

    static JsonObject details(User u) {
        return obj("points", points(u), "coins", u.earned - u.spent, "visits", u.visits, "is_live", true, "current_login", u.cur, "last_login", u.last);
    }

    /** Merges a profile post: registration, name, opt-in, verification by phone, push token. */
    static void update(User u, JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            switch (k) {
                case "retailer_name": u.profile.add("retailer", retailer(v.getAsString())); break;
                case "language_country": u.profile.add("locale", v); break;
                case "places_id": {
                    JsonArray st = new JsonArray();
                    for (JsonElement s : arr(data, "stores")) if (str(s.getAsJsonObject(), "places_id").equals(v.getAsString())) st.add(s);
                    u.profile.add("store", st);
                    break;
                }
                case "registration_token": u.push = v.getAsString(); break;
                case "employee_id": case "verification_phone": pending(u); // and keep the value
                default: u.profile.add(k, v);
            }
        }
    }

    static void pending(User u) {
        u.profile.addProperty("verification", "pending");
        u.profile.addProperty("verification_date", date(0));
    }

    static JsonObject retailer(String name) {
        for (JsonElement e : arr(data, "retailers")) if (str(e.getAsJsonObject(), "name").equalsIgnoreCase(name)) return e.getAsJsonObject();
        return null;
    }

    static JsonObject record(String email, String p, JsonObject o) {
        records.add(obj("user", email, "path", p, "body", o, "time", date(0)));
        return new JsonObject();
    }

    // ---- notifications

    static JsonObject notes(User u, int page) {
        JsonArray list = new JsonArray(), heads = new JsonArray();
        List<JsonObject> all = new ArrayList<>(notes.values());
        int from = page == 0 ? 0 : (page - 1) * PAGE, to = page == 0 ? all.size() : Math.min(all.size(), from + PAGE);
        for (int i = 0; i < all.size(); i++) {
            JsonObject n = all.get(i);
            if (!u.seen.contains(slug(n))) heads.add(n.get(n.has("headline") ? "headline" : "title"));
            if (i >= from && i < to) list.add(note(u, n, page > 0));
        }
        return obj(page == 0 ? "notifications" : "results", list, "count", all.size(), "new", heads.size() > 0, "headlines", heads,
                "next", page > 0 && to < all.size() ? HOST + "/api/notifications/?page=" + (page + 1) + "&format=json" : null,
                "previous", page > 1 ? HOST + "/api/notifications/?page=" + (page - 1) + "&format=json" : null);
    }

    /** One notification as the lists show it; a poll carries this user's answer and the tally of all answers. */
    static JsonObject note(User u, JsonObject n, boolean inbox) {
        JsonObject o = n.deepCopy();
        o.remove("full_text");
        JsonElement votes = o.remove("votes"); // answers given before this server's users
        if (inbox) o.addProperty("published_date", str(n, "published_date").replace("Z", ".000Z"));
        if ("poll".equals(str(n, "type"))) {
            int id = n.get("id").getAsInt(), tot = 0;
            int[] v = new int[5];
            for (int i = 0; votes != null && i < 5; i++) v[i] = votes.getAsJsonArray().get(i).getAsInt();
            for (User x : users.values()) if (x.polls.containsKey(id)) v[x.polls.get(id) - 1]++;
            for (int c : v) tot += c;
            JsonObject counts = new JsonObject(), percent = new JsonObject();
            for (int i = 0; i < 5; i++) {
                counts.addProperty("" + (i + 1), v[i]);
                percent.addProperty("" + (i + 1), pct(v[i], tot));
            }
            o.addProperty("answer", u.polls.getOrDefault(id, 0));
            o.add("results", obj("counts", counts, "percent", percent, "responses", tot));
        }
        return o;
    }

    // ---- products

    static JsonObject product(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.addProperty("api_url", HOST + "/api/products/" + slug(p) + "/");
        return o;
    }

    // ---- training

    static List<JsonObject> quiz(JsonObject k) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : arr(k, "cards")) if (e.getAsJsonObject().getAsJsonObject("details").has("correct")) r.add(e.getAsJsonObject());
        return r;
    }

    static int pts(JsonObject card) { return card.getAsJsonObject("details").get("points").getAsInt(); }

    static int avail(JsonObject k) {
        int s = 0;
        for (JsonObject c : quiz(k)) s += pts(c);
        return s;
    }

    static int att(Progress c) {
        int s = 0;
        for (JsonObject st : c.cards.values()) s += st.get("points").getAsInt();
        return s;
    }

    static int coins(JsonObject k) { return k.has("coins") ? k.get("coins").getAsInt() : 0; }

    static int points(User u) {
        int s = 0;
        for (Progress c : u.progress.values()) s += c.best;
        return s;
    }

    static Progress progress(User u, String s) {
        find(courses, s);
        return u.progress.computeIfAbsent(s, x -> new Progress());
    }

    /** The classes and test of a level, or of every level of a curriculum. */
    static List<String> slugs(JsonObject o) {
        List<String> r = new ArrayList<>();
        if (o.has("courses")) for (JsonElement e : arr(o, "courses")) r.addAll(slugs(e.getAsJsonObject()));
        else {
            for (JsonElement e : arr(o, "classes")) r.add(slug(e.getAsJsonObject()));
            if (o.has("test")) r.add(slug(o.getAsJsonObject("test")));
        }
        return r;
    }

    /** {points earned, available, test coins available, boost coins available, test coins earned, boost coins earned, all completed, any attempted, any in progress} */
    static int[] sums(User u, List<String> ss) {
        int[] r = {0, 0, 0, 0, 0, 0, 1, 0, 0};
        for (String s : ss) {
            Progress c = u.progress.get(s);
            int t = tests.contains(s) ? 0 : 1;
            r[1] += avail(courses.get(s));
            r[2 + t] += coins(courses.get(s));
            if (c != null) {
                r[0] += c.best; r[4 + t] += c.coins; r[7] = 1;
                if (!c.done) r[8] = 1;
            }
            if (c == null || !c.ever) r[6] = 0;
        }
        return r;
    }

    static JsonObject coins(int[] r) {
        return obj("available", obj("tests", r[2], "boosts", r[3], "total", r[2] + r[3]), "earned", obj("tests", r[4], "boosts", r[5], "total", r[4] + r[5]));
    }

    /** A level is open when it is the first, or the one before has its test passed (or, with no test, all its classes completed). */
    static boolean open(User u, JsonObject cu, int i) {
        if (i == 0) return true;
        JsonObject pc = arr(cu, "courses").get(i - 1).getAsJsonObject();
        if (pc.has("test")) {
            Progress c = u.progress.get(slug(pc.getAsJsonObject("test")));
            return c != null && c.passed;
        }
        for (String s : slugs(pc)) if (!u.progress.containsKey(s) || !u.progress.get(s).ever) return false;
        return true;
    }

    static JsonObject score(User u, String s) {
        Progress c = u.progress.get(s);
        boolean has = c != null;
        if (!has) c = new Progress();
        JsonObject k = courses.get(s), co = parent.get(s);
        return obj("points_available", avail(k), "points_earned", c.best, "coins_available", coins(k), "coins_earned", c.coins,
                "completed", c.ever, "in_progress", has && !c.done, "passed", c.passed, "attempted", has,
                "unlocked", co == null || open(u, cur.get(s), co.get("_i").getAsInt()), "percent_complete", c.pct, "new", !has,
                "points_previous", c.prev, "points_diff", Math.max(0, att(c) - c.prev), "first_run", c.attempt <= 1);
    }

    static JsonArray cats(User u, boolean scores) {
        Map<String, JsonObject> m = new LinkedHashMap<>();
        for (JsonObject cu : curricula.values()) {
            String slug = slug(cu);
            int[] r = sums(u, slugs(cu));
            JsonObject g = m.computeIfAbsent(str(cu, "category"), c -> obj("category", c, "points_earned", 0, "points_available", 0, "curriculums", new JsonArray()));
            g.addProperty("points_earned", g.get("points_earned").getAsInt() + r[0]);
            g.addProperty("points_available", g.get("points_available").getAsInt() + r[1]);
            g.getAsJsonArray("curriculums").add(scores
                    ? obj("slug", slug, "name", cu.get("title"), "completed", r[6] == 1, "new", r[7] == 0, "points_earned", r[0], "points_available", r[1],
                    "coins_earned", r[4] + r[5], "coins", coins(r))
                    : obj("title", cu.get("title"), "slug", slug, "status", "published", "thumbnail", cu.get("thumbnail"), "image", str(cu, "hero_image"),
                    "api_url", HOST + "/api/curriculum/" + slug + "/", "points", r[0], "coins", r[4] + r[5], "coin_details", obj("boosts", r[3], "tests", r[2])));
        }
        JsonArray a = new JsonArray();
        for (JsonObject g : m.values()) a.add(g);
        return a;
    }

    static JsonObject curriculum(User u, String slug) {
        JsonObject cu = find(curricula, slug);
        JsonArray cos = new JsonArray();
        for (JsonElement le : arr(cu, "courses")) {
            JsonObject co = le.getAsJsonObject(), t = co.getAsJsonObject("test");
            JsonArray cls = new JsonArray();
            for (JsonElement ce : arr(co, "classes")) {
                JsonObject cl = ce.getAsJsonObject();
                String s = slug(cl);
                cls.add(obj("name", cl.get("name"), "slug", s, "thumbnail", str(cl, "thumbnail"), "difficulty", cl.get("difficulty"),
                        "points", score(u, s).get("points_earned"), "new", !u.progress.containsKey(s), "api_url", HOST + "/api/course/" + s + "/"));
            }
            boolean open = open(u, cu, co.get("_i").getAsInt());
            cos.add(obj("level", co.get("level"), "difficulty", co.get("difficulty"), "unlocked", open, "progress", obj("unlocked", open), "classes", cls,
                    "test", t == null ? null : obj("name", t.get("name"), "slug", slug(t), "level", co.get("level"), "api_url", HOST + "/api/course/" + slug(t) + "/",
                            "score", score(u, slug(t)).get("percent_complete"), "new", !u.progress.containsKey(slug(t)))));
        }
        int[] r = sums(u, slugs(cu));
        return obj("title", cu.get("title"), "slug", slug, "thumbnail", cu.get("thumbnail"), "hero_image", str(cu, "hero_image"),
                "points", r[0], "coins", r[4], "pointsTotal", r[1], "coinsTotal", r[2], "courses", cos);
    }

    static JsonObject scores(User u, String slug) {
        JsonObject cu = find(curricula, slug), sc = new JsonObject();
        JsonArray lv = new JsonArray();
        for (JsonElement le : arr(cu, "courses")) {
            List<String> ss = slugs(le.getAsJsonObject());
            int[] r = sums(u, ss);
            for (String s : ss) sc.add(s, score(u, s));
            lv.add(obj("level", le.getAsJsonObject().get("difficulty"), "coins_test_available", r[2], "coins_boost_available", r[3],
                    "coins_test_earned", r[4], "coins_boost_earned", r[5]));
        }
        int[] r = sums(u, slugs(cu));
        return obj("details", obj("points_available", r[1], "points_earned", r[0], "in_progress", r[8] == 1, "percent_complete", pct(r[0], r[1]),
                "active", r[7] == 1, "completed", r[6] == 1, "coins", coins(r)), "scores", sc, "levels", lv);
    }

    /** A class, test or boost to take: an intro card, then its cards, quiz cards with their correct answers encoded. */
    static JsonObject course(User u, String s) {
        JsonObject k = find(courses, s);
        Progress c = u.progress.get(s);
        int d = k.get("difficulty").getAsInt(), all = arr(k, "cards").size(), qz = quiz(k).size();
        if (d > 200 && c != null && c.ever) throw new Fail(403, DONE);
        JsonArray list = new JsonArray();
        list.add(obj("id", 0, "card_type", "intro", "heading", k.get("name"), "details", obj("image", str(k, "thumbnail"), "previous_attempt", c != null,
                "points_total", avail(k), "points_previous", c == null ? 0 : c.prev, "level_index", pos.get(s)[0], "level_count", pos.get(s)[1],
                "cards_info", all - qz, "cards_questions", qz)));
        for (JsonElement e : arr(k, "cards")) {
            JsonObject cd = e.getAsJsonObject().deepCopy(), dt = cd.getAsJsonObject("details");
            JsonElement right = dt.remove("correct");
            if (right != null) {
                String bg = String.format("#%06x", cd.get("id").getAsInt() * 2654435761L & 0xffffff);
                dt.add("colors", obj("foreground", encode(right.toString().replaceAll("[\\[\\]]", "").replace(",", ", "), bg), "background", bg));
            }
            list.add(cd);
        }
        return obj("name", k.get("name"), "slug", s, "level", str(k, "level"), "difficulty", d, "coins", coins(k), "cards", list);
    }

    /** The quiz protocol's encoding: Base64 of the answer-id list XORed with the background key, repeated. */
    static String encode(String plain, String key) {
        byte[] p = plain.getBytes(java.nio.charset.StandardCharsets.UTF_8), k = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < p.length; i++) p[i] ^= k[i % k.length];
        return Base64.getEncoder().encodeToString(p);
    }

    static JsonObject courseScores(User u, String s) {
        JsonObject k = find(courses, s);
        Progress c = u.progress.get(s);
        u.opened.add(s);
        int att = c == null ? 0 : att(c);
        JsonObject d = score(u, s);
        d.addProperty("points_earned", att);
        d.addProperty("percent_complete", pct(att, avail(k)));
        d.addProperty("last_card_seen", c == null ? 0 : c.seen);
        JsonArray sc = new JsonArray();
        for (JsonObject cd : quiz(k)) {
            JsonObject st = c == null ? null : c.cards.get(cd.get("id").getAsInt());
            sc.add(obj("id", cd.get("id"), "points_available", pts(cd), "points_earned", st == null ? 0 : st.get("points"), "state", st));
        }
        return obj("details", d, "scores", sc);
    }

    /** Grades an answer against the card's correct set; a test's points count once an attempt reaches 80%. */
    static JsonObject answer(User u, JsonObject o) {
        int id = o.get("card").getAsInt();
        String s = cardCourse.get(id);
        if (s == null) throw new Fail(404, "Not found.");
        JsonObject d = cards.get(id).getAsJsonObject("details");
        Progress c = progress(u, s);
        int before = points(u);
        JsonObject st = c.cards.get(id);
        if (st == null) {
            boolean ok = ints(o.getAsJsonArray("answer")).equals(ints(d.getAsJsonArray("correct")));
            c.cards.put(id, st = obj("points", ok ? d.get("points").getAsInt() : 0, "answer_given", o.get("answer"), "correct", ok));
        }
        int att = att(c);
        if (!tests.contains(s) || pct(att, avail(courses.get(s))) >= 80) c.best = Math.max(c.best, att);
        return obj("success", st.get("correct"), "score", st.get("points"), "points_added", points(u) - before, "points", points(u));
    }

    /** Closes the attempt; a test passes at 80% and then gives its coins, a boost gives its coins, each once. */
    static JsonObject summary(User u, String s) {
        JsonObject k = find(courses, s);
        Progress c = progress(u, s);
        int a = avail(k), att = att(c), pct = pct(att, a), got = 0;
        if (!c.done) {
            c.done = c.ever = true;
            c.passed |= pct >= 80;
            c.pct = Math.max(c.pct, pct);
            if (c.coins == 0 && (pct >= 80 || !tests.contains(s))) u.earned += got = c.coins = coins(k);
        }
        return obj("details", obj("percent_scored", pct, "coins_earned", got, "points_earned", att, "points_total", a));
    }

    static JsonObject review(User u, String s) {
        JsonObject k = find(courses, s);
        Progress c = u.progress.getOrDefault(s, new Progress());
        JsonArray qs = new JsonArray();
        int wrong = 0;
        for (JsonObject cd : quiz(k)) {
            JsonObject st = c.cards.get(cd.get("id").getAsInt());
            boolean ok = st != null && st.get("correct").getAsBoolean();
            if (!ok) wrong++;
            Set<Integer> given = st == null ? Collections.<Integer>emptySet() : ints(st.getAsJsonArray("answer_given"));
            JsonArray as = new JsonArray();
            for (JsonElement ae : arr(cd.getAsJsonObject("details"), "answers"))
                if (given.contains(ae.getAsJsonObject().get("id").getAsInt())) as.add(obj("value", ae.getAsJsonObject().get("answer")));
            qs.add(obj("copy", cd.get("heading"), "correct", ok, "answers", as));
        }
        return obj("details", obj("number_of_incorrect_answers", wrong, "course_name", k.get("name"), "questions", qs));
    }

    // ---- rewards

    static JsonObject reward(JsonObject r) {
        JsonObject o = r.deepCopy();
        o.remove("stock");
        return o;
    }

    /** A verified user with enough coins gets a voucher code from the stock, or lottery tickets added to one entry. */
    static JsonObject buy(User u, JsonObject r, int coins) {
        JsonObject d = r.getAsJsonObject("details");
        JsonElement stock = r.get("stock");
        final int id = ++ids;
        if (!"verified".equals(str(u.profile, "verification"))) throw new Fail(403, "User is not verified");
        if (coins < 1 || coins > u.earned - u.spent) throw new Fail(400, "Not enough coins");
        if ("lottery".equals(str(r, "type"))) {
            int cost = Math.max(1, d.get("coin_cost").getAsInt()), n = coins / cost;
            if (n < 1 || stock.getAsInt() < n) throw new Fail(409, "Out of stock");
            r.addProperty("stock", stock.getAsInt() - n);
            coins = n * cost;
            JsonObject e = u.lottery.computeIfAbsent(slug(r), x -> obj("id", id, "count", 0, "won", false, "voucher_code", null,
                    "voucher_type", obj("store_url", str(d, "store_url"))));
            e.addProperty("count", e.get("count").getAsInt() + n);
            u.spent += coins;
            return obj("object_id", e.get("id"));
        }
        JsonObject den = null;
        for (JsonElement e : arr(d, "denominations")) if (e.getAsJsonObject().get("coin_cost").getAsInt() == coins) den = e.getAsJsonObject();
        if (den == null) throw new Fail(400, "No such denomination");
        if (stock.getAsJsonArray().size() == 0) throw new Fail(409, "Out of stock");
        u.vouchers.add(obj("reward", slug(r), "hidden", false, "voucher", obj("id", id, "value", den.get("value"), "coin_cost", coins,
                "expiry_date", date(365), "voucher_code", stock.getAsJsonArray().remove(0), "redeemed_date", date(0))));
        u.spent += coins;
        return obj("object_id", id);
    }

    static JsonArray owned(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rewards.values()) {
            JsonArray red = new JsonArray();
            if (u.lottery.containsKey(slug(r))) red.add(u.lottery.get(slug(r)));
            for (JsonObject w : u.vouchers) if (str(w, "reward").equals(slug(r)) && !w.get("hidden").getAsBoolean()) red.add(w);
            if (red.size() > 0) a.add(obj("category", r.get("type"), "rewardtype", reward(r), "redeemed", red));
        }
        return a;
    }

    // ---- helpers

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonArray arr(JsonObject o, String k) { return o.has(k) ? o.getAsJsonArray(k) : new JsonArray(); }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String slug(JsonObject o) { return o.get("slug").getAsString(); }

    static Map<String, JsonObject> bySlug(JsonArray a) {
        Map<String, JsonObject> m = new LinkedHashMap<>();
        for (JsonElement e : a) m.put(slug(e.getAsJsonObject()), e.getAsJsonObject());
        return m;
    }

    static <T> T find(Map<String, T> m, String k) {
        T t = m.get(k);
        if (t == null) throw new Fail(404, "Not found.");
        return t;
    }

    static Set<Integer> ints(JsonArray a) {
        Set<Integer> r = new HashSet<>();
        for (JsonElement e : a) r.add(e.getAsInt());
        return r;
    }

    static int pct(int a, int b) { return b == 0 ? 0 : 100 * a / b; }

    static String date(int days) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }
}
