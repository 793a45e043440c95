/*
 * Stand-in for the app's own backend, which can't be had here: a small in-memory HTTP server that
 * speaks the protocol the app uses (DUtils.getPostData / DUtils.requestServer, DServer, LoginRequest,
 * CreateAccountActivity, PublicDictionariesSearchTask, AddDictionaryTask). Accounts and sessions are
 * a plain stand-in; the data part really stores, synchronises, searches and copies. Written from the
 * app's callers alone. Start it with StubServer.start(port) or main; the API lives under /api/.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class StubServer {

    /** Error codes, as DUtils.AUTH_ERROR_* reads them. */
    static final int WRONG_USERNAME = 1, WRONG_DEVICE_TOKEN = 3, CREDENTIALS_REQUIRED = 4,
            WRONG_CREDENTIALS = 5, NOT_ENOUGH_ARGUMENTS = 6, WRONG_EMAIL = 7, EMAIL_REGISTERED = 8,
            USERNAME_REGISTERED = 9;

    /** Column types of the five tables, in DServer's field order ('i' number, 't' text). */
    static final String[] COLUMNS = {"itttiitt", "iiti", "iiti", "iitii", "iiiiit"};
    static final int TABLES = 5;
    static final int PAGE_SIZE = 2;
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    static class User {
        String email, username, password;
        final List<Map<Long, JSONArray>> tables = new ArrayList<>();

        User() {
            for (int i = 0; i < TABLES; i++) tables.add(new LinkedHashMap<>());
        }
    }

    static class Device {
        User user;
        int serialnum = 0;
        /** Per table: row id -> "new", "changed" or "deleted", made by the user's other devices. */
        final List<Map<Long, String>> changes = new ArrayList<>();

        Device() {
            for (int i = 0; i < TABLES; i++) changes.add(new LinkedHashMap<>());
        }
    }

    final List<User> users = new ArrayList<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Device> sessions = new HashMap<>();
    final List<Map<Long, JSONArray>> catalogue = new ArrayList<>();
    long nextId = 1000;
    HttpServer http;

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.loadCatalogue();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/api/", server::handle);
        server.http.start();
        return server;
    }

    public String getApiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server listening at " + server.getApiUrl());
    }

    /** The public catalogue: rows of tables 0..3 keyed by their own ids. */
    void loadCatalogue() throws IOException {
        try {
            JSONArray tables = new JSONObject(new String(Files.readAllBytes(
                    Paths.get("stubs/backend/catalogue.json")), StandardCharsets.UTF_8)).getJSONArray("values");
            for (int t = 0; t < tables.length(); t++) {
                Map<Long, JSONArray> rows = new LinkedHashMap<>();
                JSONArray list = tables.getJSONArray(t);
                for (int i = 0; i < list.length(); i++) {
                    rows.put(list.getJSONArray(i).getLong(0), list.getJSONArray(i));
                }
                catalogue.add(rows);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        JSONObject answer;
        try {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            synchronized (this) {
                answer = answer(method, form);
            }
        } catch (Exception e) {
            answer = new JSONObject(Map.of("error", NOT_ENOUGH_ARGUMENTS));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        Map<String, String> form = new HashMap<>();
        for (String pair : buffer.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("error", code);
    }

    static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    JSONObject answer(String method, Map<String, String> form) throws JSONException {
        switch (method) {
            case "mobilesignin/":
                return signIn(form);
            case "mobilecreateaccount/":
                return createAccount(form);
            case "start_session/": {
                Device device = devices.get(form.get("d"));
                if (device == null) return error(WRONG_DEVICE_TOKEN);
                String session = UUID.randomUUID().toString();
                sessions.put(session, device);
                return new JSONObject().put("session_token", session);
            }
        }
        Device device = devices.get(form.get("d"));
        if (device == null || sessions.get(form.get("s")) != device) return error(WRONG_DEVICE_TOKEN);
        User user = device.user;

        if (method.startsWith("changes/")) {
            int table = Integer.parseInt(method.substring("changes/".length(), method.length() - 1));
            JSONArray data = new JSONArray();
            for (Map.Entry<Long, String> change : device.changes.get(table).entrySet()) {
                data.put(new JSONArray().put(change.getKey()).put(change.getValue()));
            }
            return new JSONObject().put("data", data);
        }
        switch (method) {
            case "get_serialnum/":
                return new JSONObject().put("serialnum", device.serialnum);
            case "set_serialnum/":
                device.serialnum = Integer.parseInt(form.get("serialnum"));
                return new JSONObject().put("serialnum", device.serialnum);
            case "dictionaries/": {
                JSONArray values = new JSONArray();
                for (Map<Long, JSONArray> table : user.tables) {
                    values.put(new JSONArray(table.values()));
                }
                return new JSONObject().put("values", values);
            }
            case "sign/":
                for (Map<Long, String> table : device.changes) table.clear();
                return new JSONObject().put("result", "ok");
            case "process/":
                return process(device, Integer.parseInt(form.get("table_id")), new JSONArray(form.get("data")));
            case "search_dictionaries/":
                return search(form);
            case "copy_dictionaries_local/":
                return copy(form.get("dictionaries"));
        }
        return error(NOT_ENOUGH_ARGUMENTS);
    }

    JSONObject signIn(Map<String, String> form) throws JSONException {
        String login = form.get("email");
        if (empty(login) || empty(form.get("password"))) return error(CREDENTIALS_REQUIRED);
        for (User user : users) {
            if (login.equalsIgnoreCase(user.email) || login.equals(user.username)) {
                if (!user.password.equals(form.get("password"))) return error(WRONG_CREDENTIALS);
                return new JSONObject().put("device_token", newDevice(user));
            }
        }
        return error(WRONG_USERNAME);
    }

    JSONObject createAccount(Map<String, String> form) throws JSONException {
        String email = form.get("email");
        String username = form.get("username") == null ? "" : form.get("username");
        if (empty(email) || empty(form.get("password"))) return error(NOT_ENOUGH_ARGUMENTS);
        if (!EMAIL.matcher(email).matches()) return error(WRONG_EMAIL);
        for (User other : users) {
            if (email.equalsIgnoreCase(other.email)) return error(EMAIL_REGISTERED);
            if (!username.isEmpty() && username.equals(other.username)) return error(USERNAME_REGISTERED);
        }
        User user = new User();
        user.email = email;
        user.username = username;
        user.password = form.get("password");
        users.add(user);
        return new JSONObject().put("device_token", newDevice(user));
    }

    String newDevice(User user) {
        Device device = new Device();
        device.user = user;
        String token = UUID.randomUUID().toString();
        devices.put(token, device);
        return token;
    }

    /**
     * Carries out DServer's instructions [type, id(, row)] for one table and answers each in order:
     * 0, 1 send the stored row; 2 acknowledges; 3 inserts; 4 updates or inserts; 5 deletes.
     */
    JSONObject process(Device device, int table, JSONArray instructions) throws JSONException {
        Map<Long, JSONArray> rows = device.user.tables.get(table);
        JSONArray result = new JSONArray();
        for (int i = 0; i < instructions.length(); i++) {
            JSONArray instruction = instructions.getJSONArray(i);
            int type = instruction.getInt(0);
            long id = instruction.getLong(1);
            if (type == 0 || type == 1) {
                result.put(new JSONArray().put(id).put(rows.get(id)));
            } else if (type == 2) {
                result.put(new JSONArray().put(id));
            } else if (type == 3 || type == 4) {
                JSONArray row = typed(table, instruction.getJSONArray(2));
                if (type == 3 && table < 4) {
                    id = nextId++;
                } else if (id == 0) {
                    id = row.getLong(0);
                }
                row.put(0, id);
                String state = rows.containsKey(id) ? "changed" : "new";
                rows.put(id, row);
                notifyOthers(device, table, id, state);
                result.put(new JSONArray().put(id));
            } else if (type == 5) {
                if (rows.remove(id) != null) notifyOthers(device, table, id, "deleted");
                result.put(new JSONArray().put(id));
            }
        }
        device.changes.get(table).clear();
        return new JSONObject().put("result", result);
    }

    /** Stores a row the way a typed table would: numbers as numbers (empty is 0), text as text. */
    static JSONArray typed(int table, JSONArray row) throws JSONException {
        JSONArray typed = new JSONArray();
        for (int i = 0; i < COLUMNS[table].length(); i++) {
            String value = row.isNull(i) ? "" : row.getString(i);
            if (COLUMNS[table].charAt(i) == 'i') {
                typed.put(value.isEmpty() ? 0 : Long.parseLong(value));
            } else {
                typed.put(value);
            }
        }
        return typed;
    }

    void notifyOthers(Device source, int table, long id, String state) {
        for (Device device : devices.values()) {
            if (device == source || device.user != source.user) continue;
            Map<Long, String> changes = device.changes.get(table);
            String before = changes.get(id);
            if ("new".equals(before) && "deleted".equals(state)) {
                changes.remove(id);
            } else if (!"new".equals(before)) {
                changes.put(id, state);
            }
        }
    }

    /** One page of the catalogue's dictionaries matching the criteria; an empty value means any. */
    JSONObject search(Map<String, String> form) throws JSONException {
        String terms = form.getOrDefault("terms", "").toLowerCase(Locale.ROOT);
        int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        List<JSONArray> found = new ArrayList<>();
        for (JSONArray dictionary : catalogue.get(0).values()) {
            if (dictionary.getString(1).toLowerCase(Locale.ROOT).contains(terms)
                    && matches(form.get("source_lang"), dictionary.getString(2))
                    && matches(form.get("destination_lang"), dictionary.getString(3))) {
                found.add(dictionary);
            }
        }
        JSONArray records = new JSONArray();
        int end = Math.min(found.size(), offset + PAGE_SIZE);
        for (int i = offset; i < end; i++) {
            JSONArray d = found.get(i);
            records.put(new JSONArray().put(d.getLong(0)).put(d.getString(1)).put(d.getString(2))
                    .put(d.getString(3)).put(d.getInt(4)).put(d.getInt(5)));
        }
        return new JSONObject().put("found", found.size()).put("returned", end).put("records", records);
    }

    static boolean matches(String wanted, String value) {
        return empty(wanted) || wanted.equals(value);
    }

    /** The rows of the chosen catalogue dictionaries and of everything that belongs to them. */
    JSONObject copy(String ids) throws JSONException {
        List<Long> dictionaries = new ArrayList<>();
        for (String id : ids.split(",")) dictionaries.add(Long.parseLong(id.trim()));
        List<Long> words = new ArrayList<>();
        JSONArray values = new JSONArray();
        // Column 1 of meaning types and words is the dictionary, of word meanings the word.
        values.put(select(0, 0, dictionaries));
        values.put(select(1, 1, dictionaries));
        JSONArray wordRows = select(2, 1, dictionaries);
        for (int i = 0; i < wordRows.length(); i++) words.add(wordRows.getJSONArray(i).getLong(0));
        values.put(wordRows);
        values.put(select(3, 1, words));
        return new JSONObject().put("values", values);
    }

    JSONArray select(int table, int column, List<Long> keys) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONArray row : catalogue.get(table).values()) {
            if (keys.contains(row.getLong(column))) rows.put(row);
        }
        return rows;
    }
}
