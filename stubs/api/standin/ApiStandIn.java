// Stand-in for the site's API and its sign-in service (they can't be had here), for tests and the start command:
// one local HTTP server answers the paths of both the OAuth host and the www host, from stubs/api/standin/seed.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class ApiStandIn {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private static final List<String> SORTS = Arrays.asList("hot", "new", "rising", "top", "controversial");
    private static final Map<String, Long> RANGES = new HashMap<>();
    static {
        RANGES.put("hour", 3600L); RANGES.put("day", 86400L); RANGES.put("week", 604800L);
        RANGES.put("month", 2592000L); RANGES.put("year", 31536000L); RANGES.put("all", Long.MAX_VALUE / 2);
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    private final List<String> log = new ArrayList<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();   // lower-case name -> user
    private final Map<String, JsonObject> subs = new LinkedHashMap<>();    // lower-case name -> subreddit
    private final Map<String, JsonObject> things = new HashMap<>();        // fullname -> post or comment data
    private final Map<String, List<JsonObject>> kids = new HashMap<>();    // fullname -> replies (comment data, or "more" data with "count")
    private final List<JsonObject> posts = new ArrayList<>(), comments = new ArrayList<>(), messages = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>(), refreshTokens = new HashMap<>(); // token -> user name ("" anonymous)
    private final Map<String, String[]> codes = new HashMap<>();           // code -> {user, redirect_uri, client_id}
    private long nextId = 1;

    private ApiStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String seed = new String(Files.readAllBytes(Paths.get("stubs/api/standin/seed.json")), StandardCharsets.UTF_8);
        load(new JsonParser().parse(seed.replace("{base}", base)).getAsJsonObject());
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Binds 127.0.0.1 on a free port with the seed data loaded fresh. */
    public static ApiStandIn start() {
        try { return new ApiStandIn(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** "http://127.0.0.1:PORT/", for both the OAuth host and the www host. */
    public String url() { return base; }

    /** Each request received, as "METHOD /path?query body". */
    public List<String> requests() { synchronized (log) { return new ArrayList<>(log); } }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    // ---- seed ----

    private void load(JsonObject seed) {
        long now = now();
        for (JsonElement e : seed.getAsJsonArray("users")) users.put(str(e.getAsJsonObject(), "name").toLowerCase(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("subreddits")) {
            JsonObject s = e.getAsJsonObject();
            String n = str(s, "display_name");
            s.addProperty("name", "t5_" + str(s, "id"));
            s.addProperty("url", "/r/" + n + "/");
            s.addProperty("display_name_prefixed", "r/" + n);
            s.addProperty("subreddit_type", "public");
            subs.put(n.toLowerCase(), s);
        }
        for (JsonElement e : seed.getAsJsonArray("posts")) addPost(e.getAsJsonObject(), now);
        JsonObject fp = seed.getAsJsonObject("filler_posts");
        for (int i = 1; i <= fp.get("count").getAsInt(); i++) {
            JsonObject p = fp.deepCopy();
            p.remove("count");
            p.addProperty("id", "f" + i);
            p.addProperty("title", "Filler post " + i);
            p.addProperty("selftext", "Filler text " + i);
            p.addProperty("score", 1);
            p.addProperty("age", fp.get("age").getAsLong() + i * 3600L);
            addPost(p, now);
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) addMessage(e.getAsJsonObject(), now);
        JsonObject fm = seed.getAsJsonObject("filler_messages");
        for (int i = 1; i <= fm.get("count").getAsInt(); i++) {
            JsonObject m = fm.deepCopy();
            m.remove("count");
            m.addProperty("id", "fm" + i);
            m.addProperty("subject", "Older message " + i);
            m.addProperty("body", "Older message text " + i);
            m.addProperty("age", fm.get("age").getAsLong() + i * 3600L);
            addMessage(m, now);
        }
    }

    private void addPost(JsonObject p, long now) {
        String id = str(p, "id"), sub = str(p, "subreddit");
        long created = now - p.remove("age").getAsLong();
        String permalink = "/r/" + sub + "/comments/" + id + "/" + str(p, "title").toLowerCase().replaceAll("[^a-z0-9]+", "_") + "/";
        p.addProperty("name", "t3_" + id);
        p.addProperty("created_utc", created);
        p.add("edited", p.has("edited") ? new JsonPrimitive(created + 60) : new JsonPrimitive(false));
        p.addProperty("permalink", permalink);
        p.addProperty("subreddit_id", str(subs.get(sub.toLowerCase()), "name"));
        p.addProperty("subreddit_name_prefixed", "r/" + sub);
        boolean self = !p.has("url");
        p.addProperty("is_self", self);
        if (self) {
            if (!p.has("post_hint")) p.addProperty("post_hint", "self");
            p.addProperty("url", base + permalink.substring(1));
            p.addProperty("domain", "self." + sub);
            p.addProperty("thumbnail", "self");
        }
        if (!p.has("selftext")) p.addProperty("selftext", "");
        if (!p.has("is_video")) p.addProperty("is_video", false);
        if (!p.has("media")) p.add("media", JsonNull.INSTANCE);
        if (!p.has("gildings")) p.add("gildings", GSON.toJsonTree(gildings()));
        p.addProperty("over_18", subs.get(sub.toLowerCase()).get("over18").getAsBoolean());
        // Every post is unarchived and unstickied in this stub, while real posts can be archived
        // or pinned.
        p.addProperty("archived", false);
        p.addProperty("stickied", false);
        JsonArray cs = p.has("comments") ? p.remove("comments").getAsJsonArray() : new JsonArray();
        posts.add(p);
        things.put("t3_" + id, p);
        addComments(p, p, cs, now);
    }

    private void addComments(JsonObject post, JsonObject parent, JsonArray list, long now) {
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            if (c.has("kind")) { // a "more" row: the ids of replies not sent
                c.remove("kind");
                String first = c.getAsJsonArray("children").get(0).getAsString();
                c.addProperty("id", first);
                c.addProperty("name", "t1_" + first);
                c.addProperty("parent_id", str(parent, "name"));
                c.addProperty("depth", depth(parent));
                replies(str(parent, "name")).add(c);
            } else {
                JsonArray rs = c.has("replies") ? c.remove("replies").getAsJsonArray() : new JsonArray();
                comment(post, parent, c, now - c.remove("age").getAsLong(), false);
                addComments(post, c, rs, now);
            }
        }
    }

    /** Completes a comment's fields and files it under its parent (post or comment). */
    private JsonObject comment(JsonObject post, JsonObject parent, JsonObject c, long created, boolean first) {
        String name = "t1_" + str(c, "id");
        c.addProperty("name", name);
        c.addProperty("created_utc", created);
        c.add("edited", c.has("edited") ? new JsonPrimitive(created + 60) : new JsonPrimitive(false));
        if (!c.has("gildings")) c.add("gildings", GSON.toJsonTree(gildings()));
        c.addProperty("link_id", str(post, "name"));
        c.addProperty("parent_id", str(parent, "name"));
        c.addProperty("subreddit", str(post, "subreddit"));
        c.addProperty("link_title", str(post, "title"));
        c.addProperty("link_author", str(post, "author"));
        c.addProperty("link_permalink", base + str(post, "permalink").substring(1));
        c.addProperty("permalink", str(post, "permalink") + str(c, "id") + "/");
        c.addProperty("depth", depth(parent));
        c.addProperty("archived", false);
        c.addProperty("stickied", false);
        comments.add(c);
        things.put(name, c);
        replies(str(parent, "name")).add(first ? 0 : replies(str(parent, "name")).size(), c);
        return c;
    }

    private void addMessage(JsonObject m, long now) {
        boolean wasComment = m.has("was_comment") && m.get("was_comment").getAsBoolean();
        m.addProperty("was_comment", wasComment);
        m.addProperty("name", (wasComment ? "t1_" : "t4_") + str(m, "id"));
        m.addProperty("created_utc", now - m.remove("age").getAsLong());
        if (!m.has("new")) m.addProperty("new", false);
        if (!m.has("context")) m.addProperty("context", "");
        if (!m.has("subreddit")) m.add("subreddit", JsonNull.INSTANCE);
        m.add("first_message", JsonNull.INSTANCE);
        m.add("_deleted", new JsonArray());
        messages.add(m);
    }

    // ---- HTTP ----

    private static class Reply {
        final int status; final String type; final byte[] body; String location;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        URI uri = ex.getRequestURI();
        synchronized (log) {
            log.add(ex.getRequestMethod() + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    + (body.isEmpty() ? "" : " " + body));
        }
        Reply r;
        try {
            synchronized (this) { r = route(ex, body); }
        } catch (IllegalArgumentException e) { // unreadable parameters
            r = error(400, "Bad Request");
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = error(500, "Internal Server Error");
        }
        // No rate-limit headers are sent and no limit is enforced here, unlike the real API, which
        // reports X-Ratelimit-Used, -Remaining and -Reset on its OAuth replies.
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    private Reply route(HttpExchange ex, String body) {
        boolean get = ex.getRequestMethod().equals("GET"), post = ex.getRequestMethod().equals("POST");
        String path = ex.getRequestURI().getRawPath();
        if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
        path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
        String[] s = path.isEmpty() ? new String[0] : path.split("/");
        String s0 = s.length > 0 ? s[0] : "";
        Map<String, String> q = params(body, params(ex.getRequestURI().getRawQuery(), new HashMap<String, String>()));
        String auth = ex.getRequestHeaders().getFirst("Authorization");

        if (s.length > 1 && s0.equals("img")) return new Reply(200, "image/png", PNG);
        if (get && path.matches("api/v1/authorize(\\.compact)?")) return authorize(q);
        if (post && path.equals("api/v1/access_token")) return accessToken(auth, q);
        String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (get && s.length == 3 && s0.equals("r") && s[2].equals("about")) { // www host, no sign-in needed
            JsonObject sub = subs.get(s[1].toLowerCase());
            return sub == null ? error(404, "Not Found") : json(200, wrap("t5", subreddit(sub, user)));
        }
        // Without a known bearer token every route below gets 401; the real www host serves public
        // listings without a token, but this stub serves both hosts from one server and asks for
        // the token on them.
        if (user == null) return error(401, "Unauthorized");
        boolean anon = user.isEmpty();

        if (get && (s.length == 0 || s.length == 1 && SORTS.contains(s0))) return listing(null, s.length == 0 ? null : s0, q, user);
        if (get && s0.equals("r") && (s.length == 2 || s.length == 3 && SORTS.contains(s[2]))) return listing(s[1], s.length == 2 ? null : s[2], q, user);
        if (get && s.length >= 4 && s0.equals("r") && s[2].equals("comments")) return commentPage(s[3], user);
        if (get && path.equals("subreddits/search")) {
            String text = q.containsKey("q") ? q.get("q").toLowerCase() : "";
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject sub : subs.values()) {
                if (!text.isEmpty() && (str(sub, "display_name") + " " + str(sub, "title") + " " + str(sub, "public_description")).toLowerCase().contains(text)) found.add(sub);
            }
            found.sort(Comparator.comparingInt((JsonObject sub) -> -sub.get("subscribers").getAsInt()));
            return json(200, page(found, q, sub -> wrap("t5", subreddit(sub, user))));
        }
        if (get && s.length == 3 && s0.equals("user")) return userListing(s[1], s[2], q, user);
        if (anon) return error(403, "Forbidden"); // everything below is for a signed-in user

        JsonObject me = users.get(user.toLowerCase());
        if (get && path.equals("api/v1/me")) {
            JsonObject o = new JsonObject();
            for (String k : Arrays.asList("id", "name", "created_utc", "link_karma", "comment_karma")) o.add(k, me.get(k));
            return json(200, o);
        }
        if (get && path.equals("api/v1/me/trophies")) {
            JsonArray list = new JsonArray();
            for (JsonElement t : me.getAsJsonArray("trophies")) {
                JsonObject d = t.getAsJsonObject().deepCopy();
                d.add("icon_40", d.get("icon_70"));
                d.add("description", JsonNull.INSTANCE);
                list.add(wrap("t6", d));
            }
            JsonObject d = new JsonObject();
            d.add("trophies", list);
            return json(200, wrap("TrophyList", d));
        }
        if (get && path.matches("subreddits/mine(/subscriber)?")) {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonElement n : me.getAsJsonArray("subscribed")) mine.add(subs.get(n.getAsString().toLowerCase()));
            return json(200, page(mine, q, sub -> wrap("t5", subreddit(sub, user))));
        }
        if (get && s.length == 2 && s0.equals("message")) return messageListing(s[1], q, user);
        if (post && path.equals("api/vote")) {
            String id = q.get("id");
            int dir = Integer.parseInt(q.get("dir"));
            JsonObject t = things.get(id);
            if (t == null || dir < -1 || dir > 1) return error(400, "Bad Request");
            JsonObject votes = me.getAsJsonObject("votes");
            int old = votes.has(id) ? votes.get(id).getAsInt() : 0;
            t.addProperty("score", t.get("score").getAsInt() + dir - old);
            if (dir == 0) votes.remove(id); else votes.addProperty(id, dir);
            return json(200, new JsonObject());
        }
        if (post && (path.equals("api/save") || path.equals("api/unsave"))) {
            String id = q.get("id");
            if (!things.containsKey(id)) return error(400, "Bad Request");
            JsonArray saved = new JsonArray();
            if (path.equals("api/save")) saved.add(id);
            for (JsonElement e : me.getAsJsonArray("saved")) if (!e.getAsString().equals(id)) saved.add(e);
            me.add("saved", saved);
            return json(200, new JsonObject());
        }
        if (post && path.equals("api/comment")) return addComment(q.get("thing_id"), q.get("text"), user);
        if (post && path.equals("api/compose")) {
            String to = q.containsKey("to") ? q.get("to").replaceFirst("^/?u/", "") : "";
            JsonObject dest = users.get(to.toLowerCase());
            if (dest == null) return formError("USER_DOESNT_EXIST", "that user doesn't exist", "to");
            if (empty(q.get("subject"))) return formError("NO_SUBJECT", "please enter a subject", "subject");
            if (empty(q.get("text"))) return formError("NO_TEXT", "we need something here", "text");
            JsonObject m = new JsonObject();
            m.addProperty("id", newId());
            m.addProperty("author", str(me, "name"));
            m.addProperty("dest", str(dest, "name"));
            m.addProperty("subject", q.get("subject"));
            m.addProperty("body", q.get("text"));
            m.addProperty("new", true);
            m.addProperty("age", 0);
            addMessage(m, now());
            // The json-wrapped form reply is sent whether or not api_type=json was passed, while
            // the real endpoint gives this shape only when that parameter is set; the same holds
            // for api/comment.
            return json(200, formErrors(new JsonArray()));
        }
        if (post && path.matches("api/(read_message|del_msg|read_all_messages)")) {
            List<String> ids = Arrays.asList((q.containsKey("id") ? q.get("id") : "").split(","));
            for (JsonObject m : messages) {
                boolean mine = str(m, "dest").equalsIgnoreCase(user);
                if (path.equals("api/read_all_messages") && mine || path.equals("api/read_message") && mine && ids.contains(str(m, "name"))) m.addProperty("new", false);
                if (path.equals("api/del_msg") && ids.contains(str(m, "name"))) m.getAsJsonArray("_deleted").add(user.toLowerCase());
            }
            return json(path.equals("api/read_all_messages") ? 202 : 200, new JsonObject());
        }
        // Any other path gets 404 here, including real endpoints such as /api/morechildren, which
        // expands the "more" rows this stub puts into comment trees.
        return error(404, "Not Found");
    }

    // ---- sign-in ----

    private Reply authorize(Map<String, String> q) {
        String redirect = q.get("redirect_uri");
        // A code is handed out at once for the user named by the "user" parameter, or the first
        // seeded user, with no sign-in or consent page and no check of scope or duration; the real
        // authorize endpoint shows the user a consent page first.
        JsonObject who = users.get(q.containsKey("user") ? q.get("user").toLowerCase() : users.keySet().iterator().next());
        if (empty(q.get("client_id")) || !"code".equals(q.get("response_type")) || empty(redirect) || who == null) {
            return new Reply(400, "text/plain; charset=UTF-8", "invalid authorize request".getBytes(StandardCharsets.UTF_8));
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new String[]{str(who, "name"), redirect, q.get("client_id")});
        Reply r = new Reply(302, "text/plain; charset=UTF-8", new byte[0]);
        r.location = redirect + (redirect.contains("?") ? "&" : "?") + "state=" + enc(q.containsKey("state") ? q.get("state") : "") + "&code=" + code;
        return r;
    }

    private Reply accessToken(String auth, Map<String, String> q) {
        String client = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            // Only the client id before the colon is kept: the secret is ignored and any client id
            // is accepted, whereas the real token endpoint answers 401 to unknown client
            // credentials.
            if (pair.indexOf(':') > 0) client = pair.substring(0, pair.indexOf(':'));
        }
        JsonObject bad = new JsonObject();
        bad.addProperty("error", "invalid_grant");
        if (client == null) return json(401, bad);
        String grant = q.containsKey("grant_type") ? q.get("grant_type") : "";
        JsonObject out = new JsonObject();
        if (grant.equals("authorization_code")) {
            String[] c = codes.remove(q.containsKey("code") ? q.get("code") : "");
            if (c == null || !c[1].equals(q.get("redirect_uri")) || !c[2].equals(client)) return json(400, bad);
            issue(out, c[0]);
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, c[0]);
            out.addProperty("refresh_token", refresh);
        } else if (grant.equals("refresh_token") && refreshTokens.containsKey(q.get("refresh_token"))) {
            issue(out, refreshTokens.get(q.get("refresh_token")));
        } else if (grant.equals("https://oauth.reddit.com/grants/installed_client") && !empty(q.get("device_id"))) {
            issue(out, "");
            out.addProperty("device_id", q.get("device_id"));
        } else {
            return json(400, bad);
        }
        return json(200, out);
    }

    private void issue(JsonObject out, String user) {
        String token = UUID.randomUUID().toString();
        // Tokens stay in the map for good, so in this stub they never expire even though
        // expires_in says 3600, while the real API stops accepting an access token after that
        // hour.
        tokens.put(token, user);
        out.addProperty("access_token", token);
        out.addProperty("token_type", "bearer");
        out.addProperty("expires_in", 3600);
        // Every token gets scope "*" whatever was asked for, and no route checks scope, unlike the
        // real API, which grants only the requested scopes and refuses calls outside them.
        out.addProperty("scope", "*");
    }

    // ---- listings ----

    private Reply listing(String sub, String sort, Map<String, String> q, String user) {
        if (sub != null && !sub.equalsIgnoreCase("all") && !subs.containsKey(sub.toLowerCase())) return error(404, "Not Found");
        if (sort == null) sort = SORTS.contains(q.get("sort")) ? q.get("sort") : "hot";
        List<String> mine = subscribed(user);
        long now = now(), range = RANGES.containsKey(q.get("t")) ? RANGES.get(q.get("t")) : RANGES.get("day");
        boolean timed = sort.equals("top") || sort.equals("controversial");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : posts) {
            String ps = str(p, "subreddit").toLowerCase();
            boolean in = sub == null ? mine.isEmpty() || mine.contains(ps) : sub.equalsIgnoreCase("all") || ps.equals(sub.toLowerCase());
            if (in && (!timed || created(p) >= now - range)) list.add(p);
        }
        Comparator<JsonObject> byNew = Comparator.comparingLong(p -> -created(p));
        Comparator<JsonObject> byScore = Comparator.comparingInt(p -> -p.get("score").getAsInt());
        switch (sort) {
            case "new": list.sort(byNew); break;
            case "rising": list.sort(Comparator.comparingDouble((JsonObject p) -> -p.get("score").getAsInt() / ((now - created(p)) / 3600.0 + 2))); break;
            // Controversial ranks by comment count, then lowest score first, while the real order
            // looks at how evenly votes split; hot and top here rank by score with age only
            // breaking ties, whereas the real hot order lets newer posts outrank older ones that
            // score higher.
            case "controversial": list.sort(Comparator.comparingInt((JsonObject p) -> -countComments(str(p, "name"))).thenComparing(byScore.reversed())); break;
            default: list.sort(byScore.thenComparing(byNew)); // hot and top
        }
        return json(200, page(list, q, p -> postThing(p, user)));
    }

    /**
     * Comment sort, limit and depth parameters are ignored here: the whole tree comes back in
     * stored order, with seeded replies as listed and newly posted ones first, whereas the real
     * endpoint honours those parameters.
     */
    private Reply commentPage(String id, String user) {
        JsonObject p = things.get("t3_" + id);
        if (p == null) return error(404, "Not Found");
        JsonArray both = new JsonArray();
        both.add(listing(Collections.singletonList(postThing(p, user)), null));
        both.add(listing(tree(str(p, "name"), user), null));
        return json(200, both);
    }

    private Reply userListing(String who, String what, Map<String, String> q, String user) {
        List<JsonObject> items = new ArrayList<>();
        if (what.equals("saved")) {
            if (!who.equalsIgnoreCase(user)) return error(403, "Forbidden");
            for (JsonElement e : users.get(user.toLowerCase()).getAsJsonArray("saved")) items.add(things.get(e.getAsString()));
        } else if (what.matches("submitted|comments|overview")) {
            if (!what.equals("comments")) for (JsonObject p : posts) if (str(p, "author").equalsIgnoreCase(who)) items.add(p);
            if (!what.equals("submitted")) for (JsonObject c : comments) if (str(c, "author").equalsIgnoreCase(who)) items.add(c);
            items.sort(Comparator.comparingLong(t -> -created(t)));
        } else {
            return error(404, "Not Found");
        }
        return json(200, page(items, q, t -> str(t, "name").startsWith("t3_") ? postThing(t, user) : flatComment(t, user)));
    }

    private Reply messageListing(String box, Map<String, String> q, String user) {
        if (!box.matches("inbox|unread|sent")) return error(404, "Not Found");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject m : messages) {
            boolean in = str(m, "dest").equalsIgnoreCase(user), out = str(m, "author").equalsIgnoreCase(user);
            if (m.getAsJsonArray("_deleted").contains(new JsonPrimitive(user.toLowerCase()))) continue;
            if (box.equals("inbox") ? in : box.equals("unread") ? in && m.get("new").getAsBoolean() : out && !m.get("was_comment").getAsBoolean()) items.add(m);
        }
        items.sort(Comparator.comparingLong(m -> -created(m)));
        return json(200, page(items, q, m -> {
            JsonObject d = render(m, user);
            d.addProperty("new", str(m, "dest").equalsIgnoreCase(user) && m.get("new").getAsBoolean());
            return wrap(m.get("was_comment").getAsBoolean() ? "t1" : "t4", d);
        }));
    }

    private Reply addComment(String parentName, String text, String user) {
        JsonObject parent = things.get(parentName);
        if (parent == null) return error(400, "Bad Request");
        if (empty(text)) return formError("NO_TEXT", "we need something here", "text");
        JsonObject post = parentName.startsWith("t3_") ? parent : things.get(str(parent, "link_id"));
        JsonObject c = new JsonObject();
        c.addProperty("id", newId());
        c.addProperty("author", users.get(user.toLowerCase()).get("name").getAsString());
        c.addProperty("body", text);
        c.addProperty("score", 1);
        comment(post, parent, c, now(), true);
        users.get(user.toLowerCase()).getAsJsonObject("votes").addProperty(str(c, "name"), 1);
        JsonObject to = users.get(str(parent, "author").toLowerCase());
        if (to != null && !str(to, "name").equalsIgnoreCase(user)) { // the parent's author gets an inbox reply
            JsonObject m = new JsonObject();
            for (String k : Arrays.asList("id", "author", "body", "subreddit", "link_title")) m.add(k, c.get(k));
            m.addProperty("dest", str(to, "name"));
            m.addProperty("subject", parent == post ? "post reply" : "comment reply");
            m.addProperty("was_comment", true);
            m.addProperty("new", true);
            m.addProperty("context", str(c, "permalink") + "?context=3");
            m.addProperty("age", 0);
            addMessage(m, now());
        }
        JsonArray list = new JsonArray();
        list.add(flatComment(c, user));
        JsonObject data = new JsonObject();
        data.add("things", list);
        JsonObject out = formErrors(new JsonArray());
        out.getAsJsonObject("json").add("data", data);
        return json(200, out);
    }

    // ---- rendering ----

    /** The listing of items after q's "after" (a fullname), at most q's "limit" of them (default 25, max 100). */
    private JsonObject page(List<JsonObject> items, Map<String, String> q, Function<JsonObject, JsonObject> toThing) {
        int start = 0;
        if (!empty(q.get("after"))) {
            start = items.size();
            for (int i = 0; i < items.size(); i++) if (str(items.get(i), "name").equals(q.get("after"))) start = i + 1;
        }
        int limit = Math.max(1, Math.min(100, empty(q.get("limit")) ? 25 : Integer.parseInt(q.get("limit"))));
        int end = Math.min(items.size(), start + limit);
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject item : items.subList(start, end)) children.add(toThing.apply(item));
        return listing(children, end < items.size() ? str(items.get(end - 1), "name") : null);
    }

    private JsonObject listing(List<JsonObject> children, String after) {
        JsonObject d = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject c : children) list.add(c);
        d.addProperty("modhash", "");
        d.addProperty("dist", children.size());
        d.add("children", list);
        d.addProperty("after", after);
        // The before and count parameters are ignored and before is always null, so paging only
        // goes forward, unlike real listings, which can also page backward.
        d.add("before", JsonNull.INSTANCE);
        return wrap("Listing", d);
    }

    private List<JsonObject> tree(String parentName, String user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : replies(parentName)) {
            if (c.has("count")) { out.add(wrap("more", render(c, user))); continue; }
            JsonObject d = render(c, user);
            List<JsonObject> sub = tree(str(c, "name"), user);
            d.add("replies", sub.isEmpty() ? new JsonPrimitive("") : listing(sub, null));
            out.add(wrap("t1", d));
        }
        return out;
    }

    private JsonObject postThing(JsonObject p, String user) {
        JsonObject d = render(p, user);
        d.addProperty("num_comments", countComments(str(p, "name")));
        return wrap("t3", d);
    }

    private JsonObject flatComment(JsonObject c, String user) {
        JsonObject d = render(c, user);
        d.addProperty("replies", "");
        return wrap("t1", d);
    }

    private JsonObject subreddit(JsonObject s, String user) {
        JsonObject d = render(s, user);
        d.add("user_is_subscriber", user == null || user.isEmpty() ? JsonNull.INSTANCE
                : new JsonPrimitive(subscribed(user).contains(str(s, "display_name").toLowerCase())));
        return d;
    }

    /** A shallow copy without internal keys, with the viewer's vote ("likes") and "saved". */
    private JsonObject render(JsonObject data, String user) {
        JsonObject d = new JsonObject();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) if (!e.getKey().startsWith("_")) d.add(e.getKey(), e.getValue());
        String name = data.has("name") ? str(data, "name") : "";
        if (things.containsKey(name) && !data.has("count")) {
            JsonObject u = user == null || user.isEmpty() ? null : users.get(user.toLowerCase());
            JsonElement vote = u == null ? null : u.getAsJsonObject("votes").get(name);
            d.add("likes", vote == null ? JsonNull.INSTANCE : new JsonPrimitive(vote.getAsInt() > 0));
            boolean saved = u != null && u.getAsJsonArray("saved").contains(new JsonPrimitive(name));
            d.addProperty("saved", saved);
        }
        return d;
    }

    private int countComments(String name) {
        int n = 0;
        for (JsonObject c : replies(name)) n += c.has("count") ? c.get("count").getAsInt() : 1 + countComments(str(c, "name"));
        return n;
    }

    private Reply formError(String code, String text, String field) {
        JsonArray errors = new JsonArray();
        errors.add(GSON.toJsonTree(Arrays.asList(code, text, field)));
        return json(400, formErrors(errors));
    }

    private static JsonObject formErrors(JsonArray errors) {
        JsonObject inner = new JsonObject();
        inner.add("errors", errors);
        JsonObject out = new JsonObject();
        out.add("json", inner);
        return out;
    }

    // ---- small helpers ----

    private List<JsonObject> replies(String name) {
        List<JsonObject> list = kids.get(name);
        if (list == null) kids.put(name, list = new ArrayList<>());
        return list;
    }

    private List<String> subscribed(String user) {
        List<String> names = new ArrayList<>();
        if (user != null && !user.isEmpty()) for (JsonElement e : users.get(user.toLowerCase()).getAsJsonArray("subscribed")) names.add(e.getAsString().toLowerCase());
        return names;
    }

    private int depth(JsonObject parent) { return str(parent, "name").startsWith("t3_") ? 0 : parent.get("depth").getAsInt() + 1; }

    private String newId() { return "n" + Long.toString(nextId++, 36); }

    private static Map<String, Integer> gildings() {
        Map<String, Integer> g = new LinkedHashMap<>();
        g.put("gid_1", 0); g.put("gid_2", 0); g.put("gid_3", 0);
        return g;
    }

    private static JsonObject wrap(String kind, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.add("data", data);
        return o;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.addProperty("error", status);
        return json(status, o);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long created(JsonObject o) { return o.get("created_utc").getAsLong(); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    private static Map<String, String> params(String s, Map<String, String> into) {
        if (s == null) return into;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        return into;
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
