/*
 * Stand-in for the game's server, used by the tests and the example. It runs in-process on
 * 127.0.0.1 and is plain: nothing is persisted, and the only auth is the game-key check.
 * There are no canned replies: every answer is built from what was sent and what it keeps.
 */
package com.dralatec.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-process HTTP stand-in for the highway ({@code /highway}) and services ({@code /services})
 * back ends. Every POST body is recorded per relative path; all handling is synchronized on
 * the server's {@link State}.
 */
public final class GameServer {
    /** Body fields every request carries; anything else is payload. */
    static final Set<String> DEFAULT_FIELDS = new HashSet<>(Arrays.asList("gameKey", "envKey",
            "clientTimeZone", "clientTime", "hwVersion", "uid", "deviceId", "platform",
            "deviceFamily", "countryCode"));
    private static final String JSON = "application/json; charset=utf-8";

    private final String gameKey;
    private final File dlcFolder;
    private final State st = new State();
    private HttpServer server;
    private ExecutorService executor;

    /** Everything the server keeps; also the lock all handlers synchronize on. */
    private static final class State {
        final Map<String, List<JSONObject>> received = new HashMap<>();
        final List<String> paths = new ArrayList<>();
        final Map<String, Reply> overrides = new HashMap<>();
        final Set<String> neededMeta = new LinkedHashSet<>();
        final Set<String> receivedMeta = new HashSet<>();
        final Set<String> expectedStates = new LinkedHashSet<>();
        final Map<String, JSONObject> meta = new HashMap<>();
        final Map<String, Long> metaVersions = new HashMap<>();
        final Map<String, JSONObject> states = new HashMap<>();
        final Map<String, String> deviceUids = new HashMap<>();
        final Map<String, String> socialUids = new HashMap<>();
        final Map<String, JSONObject> gifts = new LinkedHashMap<>(); // giftId -> gift
        int deviceSeq, socialSeq, giftSeq;
    }

    /** A finished answer: status, content type and bytes. */
    private record Reply(int status, String type, byte[] bytes) {
        static Reply json(int status, Object body) {
            return new Reply(status, JSON, String.valueOf(body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            return json(status, "{\"error\":" + JSONObject.quote(message) + "}");
        }
    }

    /** @param dlcFolder folder holding one sub-folder per DLC package; null = no packages. */
    public GameServer(String gameKey, File dlcFolder) {
        this.gameKey = gameKey;
        this.dlcFolder = dlcFolder;
    }

    /** Binds to 127.0.0.1 on an OS-chosen port and starts serving. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops at once and shuts the executor down. */
    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public String highwayUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/highway";
    }

    public String servicesUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services";
    }

    /** Copies of every body posted to {@code path} (relative to its base), in order. */
    public List<JSONObject> received(String path) {
        synchronized (st) {
            return st.received.getOrDefault(path, List.of()).stream().map(GameServer::copy)
                    .collect(Collectors.toList());
        }
    }

    /** The paths of every body posted, in the order they came. */
    public List<String> paths() {
        synchronized (st) {
            return new ArrayList<>(st.paths);
        }
    }

    /** The "name" of each body posted to fastlane, in order. */
    public List<String> eventNames() {
        return received("fastlane").stream().map(b -> b.optString("name", null))
                .collect(Collectors.toList());
    }

    /** Answers every following request to {@code path} with this status and raw body; status 0 clears. */
    public void override(String path, int status, String body) {
        synchronized (st) {
            if (status == 0) st.overrides.remove(path);
            else st.overrides.put(path, Reply.json(status, body == null ? "" : body));
        }
    }

    /** The connect answer lists {@code key} in "needed" until a metaAndState post carries it. */
    public void needMeta(String key) {
        synchronized (st) {
            st.neededMeta.add(key);
        }
    }

    /** state/connect lists "sync.&lt;name&gt;" as needed while a uid's state lacks {@code name}. */
    public void expectState(String name) {
        synchronized (st) {
            st.expectedStates.add(name);
        }
    }

    /** Sets the meta-data of a sync component and raises its version by one (first = 1). */
    public void setMeta(String component, JSONObject data) {
        synchronized (st) {
            st.meta.put(component, copy(data));
            st.metaVersions.merge(component, 1L, Long::sum);
        }
    }

    /** A copy of the state kept for {@code uid} ({} if none). */
    public JSONObject state(String uid) {
        synchronized (st) {
            return copy(st.states.getOrDefault(uid, new JSONObject()));
        }
    }

    /** Copies of the gifts pending for that recipient. */
    public List<JSONObject> pendingGifts(int provider, String profileId) {
        synchronized (st) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject g : st.gifts.values()) {
                if (isFor(g, provider, profileId)) out.add(copy(g));
            }
            return out;
        }
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.bytes().length == 0 ? -1 : reply.bytes().length);
            if (reply.bytes().length > 0) out.write(reply.bytes());
        } finally {
            ex.close();
        }
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String full = ex.getRequestURI().getPath();
        int cut = full.indexOf('/', 1);
        String base = cut < 0 ? "" : full.substring(1, cut);
        String rel = full.substring(cut + 1);
        if (!base.equals("highway") && !base.equals("services")) return Reply.error(404, "unknown path " + full);
        String method = ex.getRequestMethod();
        if ("GET".equals(method)) {
            synchronized (st) {
                if (st.overrides.containsKey(rel)) return st.overrides.get(rel);
            }
            if (base.equals("services") && rel.startsWith("dlc/download/")) {
                return download(rel.substring("dlc/download/".length()));
            }
            return Reply.error(404, "unknown path " + full);
        }
        if (!"POST".equals(method)) return Reply.error(405, "method " + method);
        JSONObject body;
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            body = text.isBlank() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return Reply.error(400, "body is not a JSON object");
        }
        synchronized (st) {
            st.received.computeIfAbsent(rel, k -> new ArrayList<>()).add(copy(body));
            st.paths.add(rel);
            // Highway's alive touch carries only uid and deviceId; any body that carries a key must match.
            String key = body.optString("gameKey", null);
            if (!gameKey.equals(key) && !(key == null && rel.equals("aliveTouch"))) return Reply.error(401, "bad gameKey");
            if (st.overrides.containsKey(rel)) return st.overrides.get(rel);
            // State is kept per player: a state request without a uid is refused and keeps nothing.
            if (rel.startsWith("hotlanes/state") && body.optString("uid", "").isEmpty()) {
                return Reply.error(400, "no uid");
            }
            JSONObject answer = base.equals("highway") ? highway(rel, body) : services(rel, body);
            return answer == null ? Reply.error(404, "not found: " + full) : Reply.json(200, answer);
        }
    }

    // ---- highway ----

    /** Handles a highway path; null means unknown path. */
    private JSONObject highway(String rel, JSONObject body) throws JSONException {
        switch (rel) {
            case "connect":
                return connect(body);
            case "fastlane", "aliveTouch", "startDuration", "stopDuration":
                return new JSONObject();
            case "metaAndState":
                for (String k : keys(body)) {
                    if (!DEFAULT_FIELDS.contains(k)) st.receivedMeta.add(k);
                }
                return new JSONObject();
            default:
                return null;
        }
    }

    private JSONObject connect(JSONObject body) throws JSONException {
        JSONObject extra = body.optJSONObject("extraInfo");
        JSONArray profiles = extra == null ? null : extra.optJSONArray("profiles");
        JSONObject first = profiles == null ? null : profiles.optJSONObject(0);
        String uid = first != null
                ? st.socialUids.computeIfAbsent(first.optInt("provider") + ":" + first.optString("profileId"),
                        k -> "social-" + (++st.socialSeq))
                : st.deviceUids.computeIfAbsent(body.optString("deviceId"), k -> "device-" + (++st.deviceSeq));
        JSONArray needed = new JSONArray();
        for (String k : st.neededMeta) {
            if (!st.receivedMeta.contains(k)) needed.put(k);
        }
        return new JSONObject().put("uid", uid).put("deviceOnly", first == null).put("needed", needed);
    }

    // ---- services ----

    /** Handles a services path; null means unknown path (or unknown gift / package). */
    private JSONObject services(String rel, JSONObject body) throws Exception {
        String uid = body.optString("uid", "");
        switch (rel) {
            case "hotlanes/meta": {
                JSONObject out = new JSONObject();
                for (String k : keys(body)) {
                    JSONObject asked = body.optJSONObject(k);
                    Long version = st.metaVersions.get(k);
                    if (DEFAULT_FIELDS.contains(k) || asked == null || version == null) continue;
                    if (version > asked.optLong("lastUpdate", -1)) {
                        out.put(k, new JSONObject().put("data", copy(st.meta.get(k))).put("lastUpdate", version));
                    }
                }
                return out;
            }
            case "hotlanes/state/connect": {
                JSONObject state = stateOf(uid);
                JSONArray needed = new JSONArray();
                for (String name : st.expectedStates) {
                    if (!state.has(name)) needed.put("sync." + name);
                }
                return new JSONObject().put("state", copy(state)).put("needed", needed);
            }
            case "hotlanes/state/send": {
                JSONObject state = stateOf(uid);
                for (String k : keys(body)) {
                    if (!DEFAULT_FIELDS.contains(k)) state.put(k, copyValue(body.get(k)));
                }
                return new JSONObject();
            }
            case "hotlanes/state/live": {
                String name = body.optString("name");
                JSONObject extra = body.optJSONObject("extra");
                if (extra != null && (name.equals("sync_c_balance_changed") || name.equals("sync_g_balance_changed"))) {
                    JSONObject state = stateOf(uid);
                    JSONObject balances = state.optJSONObject("balances");
                    if (balances == null) state.put("balances", balances = new JSONObject());
                    balances.put(extra.optString("itemId"), new JSONObject().put("balance", extra.opt("balance")));
                }
                return new JSONObject();
            }
            case "hotlanes/state/reset":
                st.states.put(uid, new JSONObject());
                return new JSONObject();
            case "hotlanes/state":
                return new JSONObject();
            case "gifts/new": {
                String id = "gift-" + (++st.giftSeq);
                JSONObject payload = body.optJSONObject("payload");
                st.gifts.put(id, new JSONObject().put("giftId", id).put("fromUid", uid)
                        .put("toProvider", body.optInt("toProvider"))
                        .put("toProfileId", body.optString("toProfileId"))
                        .put("payload", payload == null ? new JSONObject() : copy(payload)));
                return new JSONObject().put("giftId", id);
            }
            case "gifts/fetch": {
                JSONArray providers = body.optJSONArray("providers");
                JSONArray out = new JSONArray();
                for (JSONObject g : st.gifts.values()) {
                    for (int i = 0; providers != null && i < providers.length(); i++) {
                        JSONObject p = providers.optJSONObject(i);
                        if (p != null && isFor(g, p.optInt("toProvider"), p.optString("toProfileId"))) {
                            out.put(copy(g));
                            break;
                        }
                    }
                }
                return new JSONObject().put("pendingGifts", out);
            }
            case "gifts/delete":
                return st.gifts.remove(body.optString("giftId")) == null ? null : new JSONObject();
            case "dlc/files":
                return dlcFiles(body.optJSONObject("package"));
            default:
                return null;
        }
    }

    /** The package folder for {@code id}, or null if there is none (or the id escapes dlcFolder). */
    private File packageFolder(String id) throws IOException {
        if (dlcFolder == null || id == null || id.isEmpty()) return null;
        File folder = new File(dlcFolder, id).getCanonicalFile();
        boolean inside = dlcFolder.getCanonicalFile().equals(folder.getParentFile());
        return inside && folder.isDirectory() ? folder : null;
    }

    private JSONObject dlcFiles(JSONObject pkg) throws Exception {
        if (pkg == null) return null;
        String id = pkg.optString("id", null);
        File folder = packageFolder(id);
        if (folder == null) return null;
        long lastUpdate = pkg.optLong("lastUpdate", -1);
        Set<String> onDevice = new HashSet<>();
        JSONArray files = pkg.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) onDevice.add(files.optString(i));

        String prefix = "dralatec/dlc/" + id + "/";
        Path root = folder.toPath();
        List<Path> paths;
        try (Stream<Path> s = Files.walk(root)) {
            paths = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        Set<String> present = new HashSet<>();
        JSONArray download = new JSONArray();
        long newest = paths.isEmpty() ? folder.lastModified() : Long.MIN_VALUE;
        for (Path p : paths) {
            String r = root.relativize(p).toString().replace(File.separatorChar, '/');
            String local = prefix + r;
            long modified = p.toFile().lastModified();
            present.add(local);
            newest = Math.max(newest, modified);
            if (!onDevice.contains(local) || modified > lastUpdate) {
                download.put(new JSONObject().put("downloadUrl", servicesUrl() + "/dlc/download/"
                        + encode(id) + "/" + encode(r)).put("localUrl", local));
            }
        }
        JSONArray delete = new JSONArray();
        for (int i = 0; files != null && i < files.length(); i++) {
            if (!present.contains(files.optString(i))) delete.put(files.optString(i));
        }
        return new JSONObject().put("download", download).put("delete", delete).put("lastUpdate", newest);
    }

    /** GET dlc/download/&lt;id&gt;/&lt;r&gt;: the file's bytes, or 404 unless it is a file inside the package. */
    private Reply download(String rest) throws IOException {
        int slash = rest.indexOf('/');
        File folder;
        synchronized (st) {
            folder = slash <= 0 ? null : packageFolder(rest.substring(0, slash));
        }
        if (folder == null) return Reply.error(404, "unknown package");
        File file = new File(folder, rest.substring(slash + 1)).getCanonicalFile();
        if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) return Reply.error(404, "unknown file");
        return new Reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    // ---- helpers ----

    private JSONObject stateOf(String uid) {
        return st.states.computeIfAbsent(uid, k -> new JSONObject());
    }

    private static boolean isFor(JSONObject gift, int provider, String profileId) {
        return gift.optInt("toProvider") == provider && gift.optString("toProfileId").equals(profileId);
    }

    /** Percent-encodes each "/"-separated segment (identity for plain names). */
    private static String encode(String path) {
        return Arrays.stream(path.split("/", -1))
                .map(seg -> URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"))
                .collect(Collectors.joining("/"));
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copyValue(Object v) throws JSONException {
        if (v instanceof JSONObject) return copy((JSONObject) v);
        if (v instanceof JSONArray) return new JSONArray(v.toString());
        return v;
    }
}
