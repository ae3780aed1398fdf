/*
 * Stand-in for the app's server. It is not the real service: it keeps everything in memory and
 * does, for each route the app calls, the work the app's code asks of it (see SyncHeper, the
 * controllers and DBHelper).
 *
 * Run: java -cp gson.jar stubs/server/StubServer.java <keystore.p12> <password>
 * It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, with the PKCS12 key), serves the
 * same routes for every host, prints "stub server ready" once both ports listen, and exits when
 * its standard input closes. Facebook accounts come from
 * the JSON file named by -Dfacebook.accounts (default stubs/facebook/accounts.json).
 *
 * Every reply is HTTP 200 with {"code","error","message","data"}, data being the JSON text of the
 * payload. The one exception: a picture or comment that does not exist (or no longer does) is
 * answered with HTTP 404 on GET and DELETE, since the app catches FileNotFoundException there to
 * drop the revision or the queued delete.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final String FILES_URL = "http://api.eventshare.example/files/";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Gson GSON = new Gson();
    static final SecureRandom RANDOM = new SecureRandom();

    // ---- Data, named as the app's model classes name their fields ----

    static class Account {
        String id, name, first_name, last_name, token, picture;
        List<String> friends;
    }

    static class User {
        String uuid, auth_token, auth_token_expiry, created_at, updated_at;
        String facebook_id, facebook_name, firstname, lastname, picture, thumbnail;

        /** The user as others see it: without the auth token. */
        User pub() {
            User u = GSON.fromJson(GSON.toJson(this), User.class);
            u.auth_token = null;
            u.auth_token_expiry = null;
            return u;
        }
    }

    static class Revision {
        String hash, created_at, owner, target;
        int action, type;
        Meta meta;
    }

    static class Meta {
        String comment;
    }

    static class Event {
        String uuid, title, short_id, created_at, updated_at, owner_id, cover, cover_url, hash;
        transient List<String> members = new ArrayList<>();
        transient List<Revision> revisions = new ArrayList<>();
        transient boolean deleted;
    }

    static class Media {
        String uuid, created_at, url, hash, owner_id;
        int type;
        transient String event, mime;
        transient byte[] data;
        transient Set<String> likes = new LinkedHashSet<>();
        transient Revision removal;
    }

    static class Comment {
        String uuid, text, created_at, updated_at, event_id, user_id, username, image, media_uuid;
        transient boolean deleted;
    }

    static class Invite {
        String uuid, event_id, receiver, sender_id, title, created_at;
        int status;
    }

    static class Ticket {
        long id;
        Long size;
        String checksum;
        transient String owner, event, format, created_at;
        transient boolean used;
    }

    /** An error reply: code/error/message in the envelope, with the HTTP status to use. */
    static class Fail extends RuntimeException {
        final String code, error;
        final int status;

        Fail(String code, String error, String message, int status) {
            super(message);
            this.code = code;
            this.error = error;
            this.status = status;
        }
    }

    static Fail bad(String msg) { return new Fail("400", "bad request", msg, 200); }
    static Fail forbidden(String msg) { return new Fail("403", "forbidden", msg, 200); }
    static Fail notFound(String msg) { return new Fail("404", "not found", msg, 200); }
    static Fail gone(String msg) { return new Fail("404", "not found", msg, 404); }

    // ---- State ----

    final Map<String, User> users = new HashMap<>();          // by uuid
    final Map<String, String> userByFacebookId = new HashMap<>();
    final Map<String, String> userByToken = new HashMap<>();
    final Map<String, Event> events = new LinkedHashMap<>();
    final Map<String, Media> medias = new HashMap<>();
    final Map<String, Comment> comments = new HashMap<>();
    final Map<String, Invite> invites = new LinkedHashMap<>();
    final Map<Long, Ticket> tickets = new HashMap<>();
    final Map<String, Map<String, JsonObject>> devices = new HashMap<>(); // user -> identifier -> device
    long nextTicket = 1;

    final File accountsFile;
    long accountsStamp = -1;
    Map<String, Account> accounts = new LinkedHashMap<>(); // by facebook id

    StubServer(File accountsFile) {
        this.accountsFile = accountsFile;
    }

    // ---- Entry point ----

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StubServer <keystore.p12> <password>");
            System.exit(2);
        }
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        StubServer server = new StubServer(new File(System.getProperty("facebook.accounts", "stubs/facebook/accounts.json")));
        if (!server.accountsFile.exists()) System.err.println("no Facebook accounts file " + server.accountsFile);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", server::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stub server ready");
        System.out.flush();

        while (System.in.read() != -1) {
            // Drained until the parent closes the stream.
        }
        System.exit(0);
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] out;
        try {
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            List<String> path = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) path.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
            if (method.equals("GET") && path.size() == 2 && path.get(0).equals("files")) {
                Media m;
                synchronized (this) {
                    m = medias.get(path.get(1).replaceFirst("\\.[^.]*$", ""));
                }
                if (m == null || m.removal != null) throw gone("unknown file");
                contentType = m.mime;
                out = m.data;
            } else {
                String data;
                synchronized (this) {
                    data = GSON.toJson(route(method, path, ex.getRequestHeaders().getFirst("X-Authorization"),
                            ex.getRequestHeaders().getFirst("Content-Type"), body));
                }
                JsonObject env = new JsonObject();
                env.addProperty("code", "200");
                env.addProperty("error", "");
                env.addProperty("message", "success");
                env.addProperty("data", data);
                out = env.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            out = envelope(f.code, f.error, f.getMessage());
            status = f.status;
        } catch (Exception e) {
            out = envelope("500", "server error", String.valueOf(e));
            e.printStackTrace();
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static byte[] envelope(String code, String error, String message) {
        JsonObject env = new JsonObject();
        env.addProperty("code", code);
        env.addProperty("error", error);
        env.addProperty("message", message);
        env.addProperty("data", "");
        return env.toString().getBytes(StandardCharsets.UTF_8);
    }

    Object route(String method, List<String> p, String token, String contentType, byte[] body) {
        String r = p.isEmpty() ? "" : p.get(0);
        int n = p.size();
        if (r.equals("login") && n == 2 && method.equals("GET")) return login(p.get(1));

        User me = token == null ? null : users.get(userByToken.get(token));
        if (me == null) throw forbidden(token == null || token.isEmpty() ? "missing token" : "unknown token");

        if (r.equals("me") && n >= 2) {
            String what = p.get(1);
            if (what.equals("friends") && n == 2 && method.equals("GET")) return friends(me);
            if (what.equals("device") && n == 2 && method.equals("POST")) return device(me, json(body));
            if (what.equals("invites") && n == 3 && p.get(2).equals("waiting") && method.equals("GET")) return waitingInvites(me);
            if (what.equals("invites") && n == 2 && method.equals("PUT")) return answerInvite(me, object(json(body)));
            if (what.equals("events") && n == 2 && method.equals("GET")) return myEvents(me);
            if (what.equals("event") && n == 3 && method.equals("DELETE")) return deleteEvent(me, p.get(2));
        }
        if (r.equals("invitation") && n == 1 && method.equals("POST")) return invite(me, json(body));
        if (r.equals("event") && n == 1 && method.equals("POST")) return createEvent(me, object(json(body)));
        if (r.equals("event") && n == 2 && method.equals("POST")) return updateEvent(me, p.get(1), object(json(body)));
        if (r.equals("upload") && n == 1 && method.equals("POST")) return ticket(me, form(body));
        if (r.equals("upload") && n == 2 && method.equals("POST")) return upload(me, p.get(1), contentType, body);
        if (r.equals("timeline") && n == 2 && method.equals("GET")) return timeline(me, p.get(1), null);
        if (r.equals("timeline") && n == 4 && p.get(2).equals("since") && method.equals("GET")) return timeline(me, p.get(1), p.get(3));
        if (r.equals("photo")) {
            if (n == 3 && p.get(1).equals("xl") && method.equals("GET")) return photo(me, p.get(2));
            if (n == 2 && method.equals("DELETE")) return deletePhoto(me, p.get(1));
            if (n == 3 && p.get(2).equals("likes") && method.equals("PUT")) return like(me, p.get(1));
            if (n == 3 && p.get(2).equals("comments") && method.equals("POST")) return addComment(me, p.get(1), object(json(body)));
        }
        if (r.equals("comment") && n == 2) {
            if (method.equals("GET")) return commentView(readableComment(me, p.get(1)));
            if (method.equals("PATCH")) return editComment(me, p.get(1), object(json(body)));
            if (method.equals("DELETE")) return deleteComment(me, p.get(1));
        }
        throw notFound("no route " + method + " /" + String.join("/", p));
    }

    // ---- Users and Facebook accounts ----

    void loadAccounts() {
        if (!accountsFile.exists() || accountsFile.lastModified() == accountsStamp) return;
        try {
            Account[] list = GSON.fromJson(Files.readString(accountsFile.toPath()), Account[].class);
            Map<String, Account> map = new LinkedHashMap<>();
            for (Account a : list) map.put(a.id, a);
            accounts = map;
            accountsStamp = accountsFile.lastModified();
        } catch (Exception e) {
            System.err.println("cannot read " + accountsFile + ": " + e);
        }
    }

    /** The app user of a Facebook account, made on first use (auth token only at login). */
    User userOf(Account a) {
        User u = users.get(userByFacebookId.get(a.id));
        if (u == null) {
            u = new User();
            u.uuid = UUID.randomUUID().toString();
            u.created_at = now();
            u.updated_at = u.created_at;
            u.facebook_id = a.id;
            users.put(u.uuid, u);
            userByFacebookId.put(a.id, u.uuid);
        }
        if (!(a.name + a.first_name + a.last_name + a.picture).equals(u.facebook_name + u.firstname + u.lastname + u.picture)) {
            u.facebook_name = a.name;
            u.firstname = a.first_name;
            u.lastname = a.last_name;
            u.picture = a.picture;
            u.updated_at = now();
        }
        return u;
    }

    User login(String facebookToken) {
        loadAccounts();
        for (Account a : accounts.values()) {
            if (a.token != null && a.token.equals(facebookToken)) {
                User u = userOf(a);
                if (u.auth_token == null) {
                    byte[] b = new byte[20];
                    RANDOM.nextBytes(b);
                    u.auth_token = hex(b);
                    u.auth_token_expiry = ZonedDateTime.now(ZoneOffset.UTC).plusDays(60).format(DATE);
                    userByToken.put(u.auth_token, u.uuid);
                }
                return u;
            }
        }
        throw forbidden("unknown facebook token");
    }

    List<User> friends(User me) {
        loadAccounts();
        List<User> res = new ArrayList<>();
        Account mine = accounts.get(me.facebook_id);
        if (mine == null) return res;
        for (Account a : accounts.values()) {
            boolean friend = (mine.friends != null && mine.friends.contains(a.id))
                    || (a.friends != null && a.friends.contains(mine.id));
            if (friend && !a.id.equals(mine.id)) res.add(userOf(a).pub());
        }
        return res;
    }

    JsonElement device(User me, JsonElement body) {
        JsonObject dev = object(body);
        String id = dev.has("identifier") && !dev.get("identifier").isJsonNull() ? dev.get("identifier").getAsString() : "";
        devices.computeIfAbsent(me.uuid, k -> new LinkedHashMap<>()).put(id, dev);
        return dev;
    }

    // ---- Events and invites ----

    Event event(String uuid) {
        Event e = events.get(uuid);
        if (e == null || e.deleted) throw notFound("unknown event");
        return e;
    }

    Event memberEvent(User me, String uuid) {
        Event e = event(uuid);
        if (!e.members.contains(me.uuid)) throw forbidden("not a member of the event");
        return e;
    }

    JsonObject eventView(Event e) {
        JsonObject o = GSON.toJsonTree(e).getAsJsonObject();
        o.add("owner", GSON.toJsonTree(users.get(e.owner_id).pub()));
        JsonArray members = new JsonArray();
        for (String m : e.members) members.add(GSON.toJsonTree(users.get(m).pub()));
        o.add("members", members);
        return o;
    }

    JsonObject createEvent(User me, JsonObject body) {
        String title = str(body, "title");
        if (title == null || title.isEmpty()) throw bad("missing title");
        Event e = new Event();
        e.uuid = UUID.randomUUID().toString();
        e.title = title;
        e.short_id = str(body, "short_id");
        e.created_at = orNow(str(body, "creation_at"));
        e.updated_at = now();
        e.owner_id = me.uuid;
        e.members.add(me.uuid);
        // The event's own hash marks the start of its timeline: since/{this hash} is everything.
        e.hash = hash(e.uuid);
        String cover = str(body, "cover");
        if (cover != null) setCover(e, cover);
        events.put(e.uuid, e);
        return eventView(e);
    }

    JsonObject updateEvent(User me, String uuid, JsonObject body) {
        Event e = memberEvent(me, uuid);
        if (!e.owner_id.equals(me.uuid)) throw forbidden("only the owner changes the event");
        String title = str(body, "title");
        if (title != null && !title.isEmpty()) e.title = title;
        String shortId = str(body, "short_id");
        if (shortId != null) e.short_id = shortId;
        String cover = str(body, "cover");
        if (cover != null) setCover(e, cover);
        e.updated_at = now();
        return eventView(e);
    }

    /** The cover is one of the event's pictures; anything else (e.g. one since deleted) is left out. */
    void setCover(Event e, String mediaUuid) {
        Media m = medias.get(mediaUuid);
        if (mediaUuid.isEmpty()) {
            e.cover = null;
            e.cover_url = null;
        } else if (m != null && m.removal == null && e.uuid.equals(m.event)) {
            e.cover = m.uuid;
            e.cover_url = m.url;
        }
    }

    List<JsonObject> myEvents(User me) {
        List<JsonObject> res = new ArrayList<>();
        for (Event e : events.values()) {
            if (!e.deleted && e.members.contains(me.uuid)) res.add(eventView(e));
        }
        return res;
    }

    /** The owner deletes the event for everyone; a member leaves it. */
    JsonObject deleteEvent(User me, String uuid) {
        Event e = events.get(uuid);
        if (e == null) throw notFound("unknown event");
        if (!e.deleted) {
            if (e.owner_id.equals(me.uuid)) {
                e.deleted = true;
            } else if (e.members.contains(me.uuid)) {
                e.members.remove(me.uuid);
            } else {
                throw forbidden("not a member of the event");
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid);
        return o;
    }

    List<JsonElement> invite(User me, JsonElement body) {
        JsonArray list = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
        if (body.isJsonObject()) list.add(body);
        // WebRequest wraps its post data in one more array.
        if (list.size() == 1 && list.get(0).isJsonArray()) list = list.get(0).getAsJsonArray();
        List<JsonElement> res = new ArrayList<>();
        for (JsonElement item : list) {
            JsonObject up = object(item);
            Event e = events.get(str(up, "event"));
            User receiver = users.get(str(up, "receiver"));
            if (e == null || e.deleted || !e.members.contains(me.uuid) || receiver == null) continue;
            Invite i = null;
            for (Invite old : invites.values()) {
                if (old.event_id.equals(e.uuid) && old.receiver.equals(receiver.uuid) && old.status == 1) i = old;
            }
            if (i == null && !e.members.contains(receiver.uuid)) {
                i = new Invite();
                i.uuid = UUID.randomUUID().toString();
                i.event_id = e.uuid;
                i.receiver = receiver.uuid;
                i.sender_id = me.uuid;
                i.title = e.title;
                i.status = 1;
                i.created_at = now();
                invites.put(i.uuid, i);
            }
            JsonObject o = new JsonObject();
            o.addProperty("uuid", i == null ? null : i.uuid);
            o.addProperty("event", e.uuid);
            o.addProperty("receiver", receiver.uuid);
            o.addProperty("title", e.title);
            o.add("related", up.get("related"));
            res.add(o);
        }
        return res;
    }

    List<Invite> waitingInvites(User me) {
        List<Invite> res = new ArrayList<>();
        for (Invite i : invites.values()) {
            Event e = events.get(i.event_id);
            if (i.receiver.equals(me.uuid) && i.status == 1 && e != null && !e.deleted) {
                i.title = e.title;
                res.add(i);
            }
        }
        return res;
    }

    Invite answerInvite(User me, JsonObject body) {
        Invite i = invites.get(str(body, "uuid"));
        if (i == null || !i.receiver.equals(me.uuid)) throw forbidden("unknown invite");
        if (i.status != 1) throw forbidden("invite already answered");
        int status;
        try {
            status = body.get("status").getAsInt();
        } catch (Exception e) {
            throw bad("bad status");
        }
        if (status != 2 && status != 3) throw bad("status must be 2 or 3");
        Event e = events.get(i.event_id);
        if (e == null || e.deleted) throw forbidden("event deleted");
        i.status = status;
        if (status == 2 && !e.members.contains(me.uuid)) e.members.add(me.uuid);
        return i;
    }

    // ---- Pictures ----

    Ticket ticket(User me, Map<String, String> form) {
        Event e = memberEvent(me, form.get("event"));
        Ticket t = new Ticket();
        t.id = nextTicket++;
        t.owner = me.uuid;
        t.event = e.uuid;
        t.size = parseLong(form.get("size"));
        t.checksum = form.get("checksum");
        t.format = form.get("format");
        t.created_at = form.get("created_at");
        tickets.put(t.id, t);
        return t;
    }

    Revision upload(User me, String id, String contentType, byte[] body) {
        Long ticketId = parseLong(id);
        Ticket t = ticketId == null ? null : tickets.get(ticketId);
        if (t == null || !t.owner.equals(me.uuid)) throw forbidden("unknown upload ticket");
        if (t.used) throw forbidden("upload ticket already used");
        Event e = memberEvent(me, t.event);
        Map<String, Part> parts = multipart(contentType, body);
        Part file = parts.get("file");
        if (file == null || file.filename == null) throw bad("missing file part");
        Long size = parts.containsKey("size") ? parseLong(parts.get("size").text()) : null;
        if (size != null && size > 0 && size != file.data.length) {
            throw bad("size " + size + " does not match the " + file.data.length + " bytes sent");
        }
        t.used = true;

        Media m = new Media();
        m.uuid = UUID.randomUUID().toString();
        m.created_at = orNow(t.created_at);
        m.owner_id = me.uuid;
        m.event = e.uuid;
        m.data = file.data;
        m.hash = parts.containsKey("checksum") ? parts.get("checksum").text() : t.checksum;
        m.type = 0;
        String name = file.filename.toLowerCase();
        boolean png = name.endsWith(".png") || "image/png".equals(t.format) || "png".equals(t.format);
        m.mime = png ? "image/png" : "image/jpeg";
        m.url = FILES_URL + m.uuid + (png ? ".png" : ".jpg");
        medias.put(m.uuid, m);
        return revision(e, me, 0, 0, m.uuid, null);
    }

    Media readableMedia(User me, String uuid) {
        Media m = medias.get(uuid);
        Event e = m == null ? null : events.get(m.event);
        if (m == null || m.removal != null || e == null || e.deleted) throw gone("unknown picture");
        if (!e.members.contains(me.uuid)) throw forbidden("not a member of the event");
        return m;
    }

    JsonObject photo(User me, String uuid) {
        Media m = readableMedia(me, uuid);
        JsonObject o = GSON.toJsonTree(m).getAsJsonObject();
        o.add("owner", GSON.toJsonTree(users.get(m.owner_id).pub()));
        return o;
    }

    Revision deletePhoto(User me, String uuid) {
        Media m = medias.get(uuid);
        if (m == null) throw gone("unknown picture");
        Event e = events.get(m.event);
        if (!m.owner_id.equals(me.uuid) && !e.owner_id.equals(me.uuid)) throw forbidden("not your picture");
        if (m.removal == null) {
            m.removal = revision(e, me, 1, 0, m.uuid, null);
            if (m.uuid.equals(e.cover)) {
                e.cover = null;
                e.cover_url = null;
            }
        }
        return m.removal;
    }

    /** Toggles the user's like: action 0 likes, action 1 takes the like back. */
    Revision like(User me, String uuid) {
        Media m = readableMedia(me, uuid);
        boolean liked = m.likes.remove(me.uuid);
        if (!liked) m.likes.add(me.uuid);
        return revision(events.get(m.event), me, liked ? 1 : 0, 6, m.uuid, null);
    }

    // ---- Comments ----

    JsonObject commentView(Comment c) {
        JsonObject o = GSON.toJsonTree(c).getAsJsonObject();
        o.add("owner", GSON.toJsonTree(users.get(c.user_id).pub()));
        return o;
    }

    Comment readableComment(User me, String uuid) {
        Comment c = comments.get(uuid);
        if (c == null || c.deleted) throw gone("unknown comment");
        readableMedia(me, c.media_uuid);
        return c;
    }

    JsonObject addComment(User me, String mediaUuid, JsonObject body) {
        Media m = readableMedia(me, mediaUuid);
        String text = str(body, "text");
        if (text == null || text.isEmpty()) throw bad("missing text");
        Comment c = new Comment();
        c.uuid = UUID.randomUUID().toString();
        c.text = text;
        c.created_at = orNow(str(body, "created_at"));
        c.updated_at = now();
        c.event_id = m.event;
        c.media_uuid = m.uuid;
        c.user_id = me.uuid;
        c.username = me.facebook_name;
        c.image = me.picture;
        comments.put(c.uuid, c);
        commentRevision(me, c, 0);
        return commentView(c);
    }

    JsonObject editComment(User me, String uuid, JsonObject body) {
        Comment c = readableComment(me, uuid);
        if (!c.user_id.equals(me.uuid)) throw forbidden("not your comment");
        String text = str(body, "text");
        if (text == null || text.isEmpty()) throw bad("missing text");
        c.text = text;
        c.updated_at = now();
        commentRevision(me, c, 2);
        return commentView(c);
    }

    Revision deleteComment(User me, String uuid) {
        Comment c = readableComment(me, uuid);
        Media m = medias.get(c.media_uuid);
        if (!c.user_id.equals(me.uuid) && !m.owner_id.equals(me.uuid)) throw forbidden("not your comment");
        c.deleted = true;
        return commentRevision(me, c, 1);
    }

    Revision commentRevision(User me, Comment c, int action) {
        Meta meta = new Meta();
        meta.comment = c.uuid;
        return revision(events.get(c.event_id), me, action, 5, c.media_uuid, meta);
    }

    // ---- Revisions ----

    Revision revision(Event e, User owner, int action, int type, String target, Meta meta) {
        Revision r = new Revision();
        r.hash = hash(e.uuid + ":" + e.revisions.size() + ":" + target + ":" + System.nanoTime());
        r.created_at = now();
        r.owner = owner.uuid;
        r.action = action;
        r.type = type;
        r.target = target;
        r.meta = meta;
        e.revisions.add(r);
        return r;
    }

    /** The event's revisions, oldest first; with a hash, those after it (all for the event's own hash). */
    List<Revision> timeline(User me, String uuid, String since) {
        Event e = memberEvent(me, uuid);
        int from = 0;
        for (int i = 0; since != null && i < e.revisions.size(); i++) {
            if (e.revisions.get(i).hash.equals(since)) from = i + 1;
        }
        return e.revisions.subList(from, e.revisions.size());
    }

    // ---- Bodies ----

    /**
     * A JSON body. It should be UTF-8, but the app's string-body PUT sends its library's default,
     * ISO-8859-1: bytes that are not valid UTF-8 are read as that.
     */
    static JsonElement json(byte[] body) {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            text = new String(body, StandardCharsets.ISO_8859_1);
        }
        try {
            JsonElement el = JsonParser.parseString(text);
            if (el == null || el.isJsonNull()) throw bad("empty body");
            return el;
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw bad("body is not JSON");
        }
    }

    /** The JSON object of a body, also when sent as a one-element array. */
    static JsonObject object(JsonElement el) {
        while (el.isJsonArray() && el.getAsJsonArray().size() == 1) el = el.getAsJsonArray().get(0);
        if (!el.isJsonObject()) throw bad("body is not a JSON object");
        return el.getAsJsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() ? null : el.getAsString();
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> res = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            res.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return res;
    }

    static class Part {
        String name, filename;
        byte[] data;

        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=(?:\"([^\"]*)\"|([^;\\s]*))");
    static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=(?:\"([^\"]*)\"|([^;\\s]*))");

    /** multipart/form-data (RFC 7578): parts between "--boundary" lines, headers, blank line, content. */
    static Map<String, Part> multipart(String contentType, byte[] body) {
        Matcher bm = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (bm == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !bm.find()) {
            throw bad("expected multipart/form-data");
        }
        String boundary = bm.group(1) != null ? bm.group(1) : bm.group(2);
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) throw bad("no multipart boundary in body");
        pos += first.length;
        while (true) {
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') return parts;
            int headStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
            int headEnd = indexOf(body, blank, headStart - 2);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (headStart < 2 || headEnd < 0 || end < 0) throw bad("truncated multipart body");
            String headers = new String(body, headStart, Math.max(0, headEnd - headStart), StandardCharsets.UTF_8);
            Part part = new Part();
            for (String h : headers.split("\r\n")) {
                if (!h.toLowerCase().startsWith("content-disposition:")) continue;
                Matcher nm = NAME.matcher(h.substring(h.indexOf(':') + 1));
                if (nm.find()) part.name = nm.group(1) != null ? nm.group(1) : nm.group(2);
                Matcher fm = FILENAME.matcher(h);
                if (fm.find()) part.filename = fm.group(1) != null ? fm.group(1) : fm.group(2);
            }
            part.data = Arrays.copyOfRange(body, headEnd + 4, end);
            if (part.name != null) parts.put(part.name, part);
            pos = end + next.length;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- Small helpers ----

    static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(DATE);
    }

    /** A date the app sent (in its own format), or now. */
    static String orNow(String date) {
        return date == null || date.isEmpty() || date.equals("null") ? now() : date;
    }

    static Long parseLong(String s) {
        try {
            return s == null ? null : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String hash(String seed) {
        try {
            byte[] salt = new byte[8];
            RANDOM.nextBytes(salt);
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(salt);
            return hex(sha.digest(seed.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
