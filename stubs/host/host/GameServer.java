/*
 * Runs a loopback HTTP server on a free port and puts its base URL in System property
 * "offgrid.server" for the client to read; each POST has its path stripped of "/og/" and ".php",
 * and its JSON body is answered under one lock. A request that fails to parse or throws is
 * answered with "r" 2 and HTTP 200. Rounds are keyed by user, a space and the game id. A save from
 * a different device without "force" is not stored and returns "sync" naming the device that holds
 * the round.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.data.Event;

/**
 * Stand-in for the game server, used by the host and the tests; not part of the app. A plain HTTP
 * server on 127.0.0.1 that answers the client's POST /og/&lt;endpoint&gt; calls from state held in
 * memory: rounds and their save documents, accounts, sessions, chat and device reports. Users are
 * identified by the "sub" of the (unsigned) ID token, or by a session it handed out earlier.
 */
public class GameServer {

    /** A stored round of one user; events holds archived events, doc the last accepted save. */
    static class Round {
        String user, id, dev, endUpgrade;
        long startTime, updatedTime;
        int level;
        JSONObject doc;
        JSONArray archived = new JSONArray();
    }

    private final HttpServer server;
    private final Map<String, Round> rounds = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Integer> userNums = new HashMap<>();
    private final List<JSONObject> chat = new ArrayList<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, JSONObject> lastRequests = new HashMap<>();

    private GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/og/", this::handle);
    }

    public static GameServer start() {
        try {
            GameServer s = new GameServer();
            s.server.start();
            System.setProperty("offgrid.server", "http://127.0.0.1:" + s.server.getAddress().getPort() + "/og/");
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The last body posted to the endpoint (with or without ".php"), or null. */
    public synchronized JSONObject lastRequest(String endpoint) {
        return lastRequests.get(endpoint.replace(".php", ""));
    }

    /** The stored save document of a round, or null. */
    public synchronized JSONObject savedGame(String id) {
        for (Round r : rounds.values()) {
            if (r.id.equals(id)) return r.doc;
        }
        return null;
    }

    /** What a device reported (a_device_integrity, a_device_fcm), by its uuid, or null. */
    public synchronized JSONObject deviceReport(String uuid) {
        return devices.get(uuid);
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(4).replace(".php", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] out;
        try {
            out = answer(name, body).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            out = ("{\"r\":2,\"t\":" + System.currentTimeMillis() / 1000 + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    synchronized JSONObject answer(String name, String body) throws JSONException {
        JSONObject req = new JSONObject(body);
        lastRequests.put(name, req);
        JSONObject res = new JSONObject();
        res.put("t", System.currentTimeMillis() / 1000);
        JSONObject device = req.optJSONObject("device");
        String dev = device == null ? "" : device.optString("uuid");
        if ((device == null ? 0 : device.optInt("ver")) < Integer.getInteger("offgrid.server.minVersion", 0)) {
            return res.put("r", Constants.RESP_CLIENT_UPGRADE_NEEDED);
        }
        String user = identify(req.optJSONObject("user"));
        // The device check is sent on every start, signed in or not.
        if (user == null && !name.equals("a_device_integrity")) {
            return res.put("r", Constants.RESP_LOGIN_REQUIRED);
        }
        if (user != null) {
            String session = null;
            for (Map.Entry<String, String> e : sessions.entrySet()) {
                if (e.getValue().equals(user)) session = e.getKey();
            }
            if (session == null) {
                session = UUID.randomUUID().toString();
                sessions.put(session, user);
            }
            res.put("user", new JSONObject().put("session", session));
            userNums.putIfAbsent(user, userNums.size() + 1);
        }

        JSONObject data = req.optJSONObject("data");
        JSONObject game = data == null ? null : data.optJSONObject("game");
        Round round = game == null ? null : rounds.get(user + " " + game.optString("id"));
        JSONObject out = new JSONObject();
        res.put("r", Constants.RESP_OK);
        switch (name) {
            case "a_loadgames":
                out.put("games", games(user));
                break;
            case "a_savedata":
                if (round != null && !dev.equals(round.dev) && data.optInt("force") == 0) {
                    out.put("sync", new JSONObject().put("otherdevice", round.dev));
                } else {
                    if (round == null) {
                        round = new Round();
                        round.user = user;
                        round.id = game.getString("id");
                        round.startTime = res.getLong("t");
                        rounds.put(user + " " + round.id, round);
                    }
                    JSONObject u = game.optJSONObject("user");
                    round.doc = game;
                    round.updatedTime = res.getLong("t");
                    round.level = u == null ? 1 : u.optInt("le", 1);
                    round.endUpgrade = u == null ? null : u.optString("endu", null);
                    round.dev = dev;
                }
                out.put("games", games(user));
                break;
            case "a_loaddata":
                if (round == null || round.doc == null) return res.put("r", Constants.RESP_OTHER_ERROR);
                round.dev = dev;
                out.put("game", round.doc);
                out.put("games", games(user));
                break;
            case "a_sync":
                if (round != null && !dev.equals(round.dev)) {
                    res.put("sync", new JSONObject().put("otherdevice", round.dev));
                }
                out.put("games", games(user));
                break;
            case "a_removegame":
                if (round != null) rounds.remove(user + " " + round.id);
                out.put("games", games(user));
                break;
            case "a_account":
                JSONObject account = data == null ? null : data.optJSONObject("account");
                if (account != null) {
                    String un = account.optString("un", null);
                    for (Map.Entry<String, String> e : accounts.entrySet()) {
                        if (!e.getKey().equals(user) && e.getValue().equalsIgnoreCase(un)) {
                            return res.put("r", Constants.RESP_USERNAME_OCCUPIED);
                        }
                    }
                    if (un == null) accounts.remove(user); else accounts.put(user, un);
                }
                out.put("account", new JSONObject().put("un", accounts.get(user)));
                break;
            case "a_chat":
                String msg = data == null ? "" : data.optString("msg").trim();
                if (!msg.isEmpty()) {
                    chat.add(new JSONObject().put("i", chat.size() + 1).put("tc", res.getLong("t"))
                            .put("u", user).put("m", msg));
                }
                JSONArray list = new JSONArray();
                for (int i = data == null ? 0 : Math.max(0, data.optInt("last")); i < chat.size(); i++) {
                    JSONObject c = chat.get(i);
                    String by = c.getString("u");
                    JSONObject m = new JSONObject().put("i", c.getInt("i")).put("tc", c.getLong("tc"))
                            .put("ui", userNums.get(by)).put("m", c.getString("m"));
                    if (accounts.get(by) != null) m.put("un", accounts.get(by));
                    if (by.equals(user)) m.put("me", 1);
                    list.put(m);
                }
                out.put("chat", list);
                break;
            case "a_loadscore":
                out.put("score", score());
                break;
            case "a_loadgamestat":
                if (round != null) out.put("gamestat", events(round));
                break;
            case "a_archivedata":
                if (round == null) return res.put("r", Constants.RESP_OTHER_ERROR);
                JSONArray moved = data.getJSONArray("archiveevents");
                for (int i = 0; i < moved.length(); i++) round.archived.put(moved.get(i));
                break;
            case "a_device_fcm":
            case "a_device_integrity":
                JSONObject d = devices.computeIfAbsent(dev, k -> new JSONObject());
                for (String k : new String[]{"fcmid", "device"}) {
                    if (data != null && data.has(k)) d.put(k, data.get(k));
                }
                break;
            default:
                return res.put("r", 2);
        }
        return res.put("data", out);
    }

    /** The user from the token's payload "sub", else from a known session, else null. */
    private String identify(JSONObject u) {
        if (u == null) return null;
        String token = u.optString("token");
        String[] parts = token.split("\\.");
        if (parts.length > 1) {
            try {
                String sub = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]),
                        StandardCharsets.UTF_8)).optString("sub");
                if (!sub.isEmpty()) return sub;
            } catch (IllegalArgumentException | JSONException e) {
                // not a readable token
            }
        }
        return sessions.get(u.optString("session"));
    }

    private JSONArray games(String user) throws JSONException {
        JSONArray a = new JSONArray();
        for (Round r : rounds.values()) {
            if (!r.user.equals(user)) continue;
            JSONObject o = new JSONObject().put("i", r.id).put("ds", r.startTime).put("du", r.updatedTime)
                    .put("l", r.level).put("dev", r.dev);
            if (r.endUpgrade != null) o.put("eu", r.endUpgrade);
            a.put(o);
        }
        return a;
    }

    /** Archived events followed by those of the stored document. */
    private JSONArray events(Round r) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < r.archived.length(); i++) a.put(r.archived.get(i));
        JSONArray e = r.doc == null ? null : r.doc.optJSONArray("events");
        for (int i = 0; e != null && i < e.length(); i++) a.put(e.get(i));
        return a;
    }

    /**
     * Per day since each round's first event: count, min, avg and max over all rounds of level
     * (event Event.USER_LEVEL_UP), energy and material produced
     * (Event.STAT_PRODUCED_ENERGY_TOTAL, Event.STAT_PRODUCED_MATERIAL_TOTAL) and their gain per hour
     * between consecutive events.
     */
    private JSONArray score() throws JSONException {
        TreeMap<Integer, Map<String, double[]>> days = new TreeMap<>();
        for (Round r : rounds.values()) {
            JSONArray ev = events(r);
            long start = Long.MAX_VALUE;
            for (int i = 0; i < ev.length(); i++) start = Math.min(start, ev.getJSONObject(i).getLong("td"));
            double[] prev = {-1, 0, -1, 0};
            for (int i = 0; i < ev.length(); i++) {
                JSONObject e = ev.getJSONObject(i);
                int ty = e.getInt("ty");
                long td = e.getLong("td");
                int day = (int) ((td - start) / 86400);
                if (ty == Event.USER_LEVEL_UP) {
                    add(days, day, "l", e.optInt("ul"));
                } else if (ty == Event.STAT_PRODUCED_ENERGY_TOTAL || ty == Event.STAT_PRODUCED_MATERIAL_TOTAL) {
                    int k = ty == Event.STAT_PRODUCED_ENERGY_TOTAL ? 0 : 2;
                    double am = e.optDouble("am", 0);
                    add(days, day, ty == Event.STAT_PRODUCED_ENERGY_TOTAL ? "e" : "m", am);
                    if (prev[k] >= 0 && td > prev[k]) {
                        add(days, day, ty == Event.STAT_PRODUCED_ENERGY_TOTAL ? "et" : "mt", (am - prev[k + 1]) * 3600 / (td - prev[k]));
                    }
                    prev[k] = td;
                    prev[k + 1] = am;
                }
            }
        }
        JSONArray a = new JSONArray();
        for (Map.Entry<Integer, Map<String, double[]>> day : days.entrySet()) {
            JSONObject o = new JSONObject().put("d", day.getKey());
            for (Map.Entry<String, double[]> g : day.getValue().entrySet()) {
                String p = g.getKey();
                double[] v = g.getValue();
                boolean asInt = p.equals("l") || p.equals("m");
                o.put(p + "c", (int) v[0]).put(p + "a", v[2] / v[0]);
                o.put(p + "mi", asInt ? (Object) (int) v[1] : v[1]).put(p + "ma", asInt ? (Object) (int) v[3] : v[3]);
            }
            a.put(o);
        }
        return a;
    }

    private static void add(Map<Integer, Map<String, double[]>> days, int day, String group, double value) {
        double[] v = days.computeIfAbsent(day, k -> new HashMap<>()).get(group);
        if (v == null) {
            days.get(day).put(group, new double[]{1, value, value, value});
        } else {
            v[0]++;
            v[1] = Math.min(v[1], value);
            v[2] += value;
            v[3] = Math.max(v[3], value);
        }
    }
}
