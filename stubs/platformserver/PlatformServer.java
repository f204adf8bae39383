/*
 * Stand-in for the game platform's HTTP server (the platform's own server is not rebuilt here).
 * A small com.sun.net.httpserver server on 127.0.0.1:80; the JVM setting jdk.net.hosts.file points
 * service.pay-backend.example (the host of every URL the SDK calls) at it. Each answer has the
 * shape the SDK's DataHandler parses, {"isSuccess":true,"data":...} or
 * {"isSuccess":false,"error":{"sign":...,"message":...}}, computed from the request's own values
 * and the accounts, sessions and codes this server has seen. Request signatures are read, not
 * checked. Codes sent "by SMS" or "by mail" are kept in sentMessages, where a test reads them as
 * the phone or mailbox would.
 */
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.talritec.platform.util.DESUtil;
import cn.talritec.platform.util.StringUtil;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformServer {
    /** The key and IV of the stored password form (type 2), shared with the SDK's native library. */
    private static final String DES_KEY = "tr98pk01";
    private static final String DES_IV = "98pkiv01";

    private static PlatformServer instance;

    /** Every request seen, as its path and decoded parameters, oldest first. */
    public final List<Request> requests = new ArrayList<>();
    /** The last code or text sent to each phone number or email address. */
    public final Map<String, String> sentMessages = new ConcurrentHashMap<>();

    private final HttpServer http;
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Random random = new Random();
    private int nextUserId = 10001;

    public static final class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    static final class User {
        int id;
        String name;
        String password;
        String nick;
        String avatar = "";
        boolean guest;
        String uuid;
        String phone;
        String email;
    }

    private PlatformServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
        http.createContext("/avatar/", new AvatarFiles(this));
        http.start();
    }

    /** Starts the server once for this JVM and returns it. */
    public static synchronized PlatformServer start() throws IOException {
        if (instance == null) {
            instance = new PlatformServer();
        }
        return instance;
    }

    /** The requests seen for a path. */
    public List<Request> requestsTo(String path) {
        List<Request> list = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    /** The user logged in under a session id, or null. */
    synchronized User userOfSession(String session) {
        return session == null ? null : sessions.get(session);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = readParams(exchange);
            synchronized (requests) {
                requests.add(new Request(path, params));
            }
            Object result;
            synchronized (this) {
                result = route(path, params);
            }
            if (result == null) {
                status = 404;
                answer = "not found".getBytes(StandardCharsets.UTF_8);
            } else {
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Query and body parameters. A form post's values arrive encoded twice (DataHandler encodes
     * each value before the form entity does), a signed body's once.
     */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params, 1);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/")) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            boolean form = type != null && type.startsWith("application/x-www-form-urlencoded");
            parseQuery(body, params, form ? 2 : 1);
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseQuery(String query, Map<String, String> params, int decodeTimes) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            for (int i = 0; i < decodeTimes; i++) {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            }
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), value);
        }
    }

    static JSONObject success(Object data) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("isSuccess", true);
        answer.put("data", data == null ? new JSONObject() : data);
        return answer;
    }

    static JSONObject failure(String sign, String message) throws JSONException {
        JSONObject error = new JSONObject();
        error.put("sign", sign);
        error.put("message", message);
        JSONObject answer = new JSONObject();
        answer.put("isSuccess", false);
        answer.put("error", error);
        return answer;
    }

    private Object route(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/service/synctime": {
                JSONObject data = new JSONObject();
                data.put("ts", System.currentTimeMillis() / 1000);
                return success(data);
            }
            case "/account/guestlogin":
                return guestLogin(p);
            case "/account/list":
                return accountList(p);
            default:
                return null;
        }
    }

    private JSONObject guestLogin(Map<String, String> p) throws JSONException {
        String password = p.get("password");
        if (password == null) {
            User guest = newUser("guest", randomDigits(8), p.get("uuid"));
            guest.guest = true;
            return login(guest);
        }
        for (User user : users.values()) {
            if (user.guest && password.equals(user.password)) {
                user.uuid = p.get("uuid");
                return login(user);
            }
        }
        return failure("GUEST_NOT_FOUND", "no guest with that password");
    }

    /** The accounts used on the requesting device (its uuid), newest id first. */
    private JSONObject accountList(Map<String, String> p) throws JSONException {
        JSONArray list = new JSONArray();
        for (int id = nextUserId - 1; id >= 10001; id--) {
            User user = users.get(id);
            if (user != null && user.uuid != null && user.uuid.equals(p.get("uuid"))) {
                list.put(userJson(user, false));
            }
        }
        return success(list);
    }

    private User newUser(String namePrefix, String password, String uuid) {
        User user = new User();
        user.id = nextUserId++;
        user.name = namePrefix == null ? null : namePrefix + user.id;
        user.nick = "player" + user.id;
        user.password = password;
        user.uuid = uuid;
        users.put(user.id, user);
        return user;
    }

    private String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** A new session for the user; a guest's answer carries its password in the stored type-2 form. */
    private JSONObject login(User user) throws JSONException {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        JSONObject data = new JSONObject();
        data.put("sessionID", session);
        data.put("user", userJson(user, user.guest));
        return success(data);
    }

    private static JSONObject userJson(User user, boolean withPassword) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("UserID", user.id);
        json.put("UserName", user.name);
        json.put("NickName", user.nick);
        json.put("Avatar", user.avatar);
        json.put("Status", user.guest ? 1 : 0);
        if (user.phone != null) {
            json.put("Tel", user.phone);
            json.put("IsBindMobile", true);
        }
        if (withPassword) {
            json.put("Password", DESUtil.encryptCbc(DES_KEY, DES_IV, user.password));
        }
        return json;
    }
}
