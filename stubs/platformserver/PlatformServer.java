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

import com.sun.net.httpserver.Filter;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each request to any context first passes a filter that, while failure is not 0, either answers
 * with that status and no body or closes the connection without answering. Requests to the root
 * context then go through handle. It records the path and parameters in requests under that list's
 * lock. It then routes them while holding this object's lock, so the users, sessions, pending
 * phones, activation codes and PayBackend's orders are changed by one request at a time. For an
 * unknown path route gives null, which handle turns into a 404, and an exception while reading or
 * routing becomes a 500 carrying the exception's text. Accounts live only in memory, with ids
 * counting up from 10001.
 */
public final class PlatformServer {
    /** The key and IV of the stored password form (type 2), shared with the SDK's native library. */
    private static final String DES_KEY = "tr98pk01";
    private static final String DES_IV = "98pkiv01";

    private static PlatformServer instance;

    /** The online config the app gets; tests change it as the platform's operators would. */
    public final Map<String, String> onlineConfig = new ConcurrentHashMap<>(Map.of("check", "on"));
    /** The newest app version, and the oldest one that may still play (older ones must update). */
    public volatile String latestVersion = "1.0.0";
    public volatile String minimumVersion = "1.0.0";
    /** While not 0, every request fails as on a failing server: this HTTP status, or -1 for no answer at all. */
    public volatile int failure;
    /** The platform's apps, by app id; app recommend answers the ones other than the asking app. */
    private final Map<String, String> apps = new TreeMap<>(Map.of("1001", "Pai Gow", "1002", "Texas Poker", "1003", "Mahjong"));

    /** Every request seen, as its path and decoded parameters, oldest first. */
    public final List<Request> requests = new ArrayList<>();
    /** The last code or text sent to each phone number or email address. */
    public final Map<String, String> sentMessages = new ConcurrentHashMap<>();

    private final HttpServer http;
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<Integer, String> pendingPhones = new HashMap<>();
    private final Set<String> usedActivationCodes = new HashSet<>();
    private final Random random = new Random();
    private final PayBackend pay = new PayBackend(this);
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
        Filter failing = new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                if (failure == 0) {
                    chain.doFilter(exchange);
                    return;
                }
                if (failure > 0) {
                    exchange.sendResponseHeaders(failure, -1);
                }
                exchange.close();
            }

            @Override
            public String description() {
                return "failure";
            }
        };
        http.createContext("/", this::handle).getFilters().add(failing);
        http.createContext("/voice/", new VoiceFiles()).getFilters().add(failing);
        http.createContext("/avatar/", new AvatarFiles(this)).getFilters().add(failing);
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

    /**
     * Reads a multipart/form-data body: text parts go into fields, the bytes of the part that has a
     * filename are returned (null when there is none) and its file name goes into fields as
     * "filename".
     */
    static byte[] readForm(HttpExchange exchange, Map<String, String> fields) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        byte[] file = null;
        String[] parts = body.split(Pattern.quote(boundary));
        for (int i = 1; i < parts.length - 1; i++) {
            String part = parts[i];
            int headEnd = part.indexOf("\r\n\r\n");
            String head = part.substring(0, headEnd);
            byte[] content = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            int name = head.indexOf("name=\"") + "name=\"".length();
            int fileName = head.indexOf("filename=\"");
            if (fileName >= 0) {
                file = content;
                fileName += "filename=\"".length();
                fields.put("filename", head.substring(fileName, head.indexOf('"', fileName)));
            } else {
                fields.put(head.substring(name, head.indexOf('"', name)), new String(content, StandardCharsets.UTF_8));
            }
        }
        return file;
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
            case "/service/serverlist": {
                JSONArray list = new JSONArray();
                list.put(new JSONObject().put("ServerID", 1).put("Name", "server 1").put("AppID", p.get("appid")));
                if ("1".equals(p.get("sandbox"))) {
                    list.put(new JSONObject().put("ServerID", 99).put("Name", "sandbox").put("AppID", p.get("appid")));
                }
                return success(list);
            }
            case "/service/message":
                return success(new JSONArray().put(new JSONObject().put("MsgType", p.get("msgtype"))
                        .put("AppID", p.get("appid")).put("Content", "notice for version " + p.get("ver"))));
            case "/service/onlineconfig":
                return success(new JSONObject(onlineConfig));
            case "/service/apprecommend": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> app : apps.entrySet()) {
                    if (!app.getKey().equals(p.get("appid"))) {
                        list.put(new JSONObject().put("AppID", app.getKey()).put("Name", app.getValue()));
                    }
                }
                return success(list);
            }
            case "/service/appversion": {
                JSONObject data = new JSONObject();
                data.put("ver", latestVersion);
                data.put("comment", "version " + latestVersion + " is out");
                data.put("url", "http://service.pay-backend.example/download?appid=" + p.get("appid"));
                data.put("force", compareVersions(p.get("ver"), minimumVersion) < 0);
                return success(data);
            }
            case "/service/appresversion":
                return success(new JSONObject(p.get("data")));
            case "/account/guestlogin":
                return guestLogin(p);
            case "/account/list":
                return accountList(p);
            case "/account/login":
            case "/account/loginmerge": {
                User user = userNamed(p.get("username"));
                if (user == null && path.endsWith("merge")) {
                    user = newUser(null, p.get("password"), null);
                    user.name = p.get("username");
                }
                return passwordLogin(user, p.get("password"), p);
            }
            case "/account/phoneregsms":
                return userWithPhone(p.get("phone")) != null || userNamed(p.get("phone")) != null
                        ? failure("PHONE_REGISTERED", "phone already registered") : sendCode(p.get("phone"));
            case "/account/phonereg": {
                if (!codeMatches(p.get("username"), p.get("code"))) {
                    return failure("SMS_CODE_ERROR", "wrong sms code");
                }
                User user = newUser(null, p.get("password"), null);
                user.name = p.get("username");
                user.phone = user.name;
                return passwordLogin(user, p.get("password"), p);
            }
            case "/account/bindphonesms": {
                User user = userOfSession(p.get("sessionid"));
                if (user == null) {
                    return failure("SESSION_INVALID", "please log in");
                }
                pendingPhones.put(user.id, p.get("phone"));
                return sendCode(p.get("phone"));
            }
            case "/account/bindphone": {
                User user = userOfSession(p.get("sessionid"));
                String phone = user == null ? null : pendingPhones.get(user.id);
                if (!codeMatches(phone, p.get("code"))) {
                    return failure("SMS_CODE_ERROR", "wrong sms code");
                }
                user.phone = phone;
                if (p.get("password") != null) {
                    user.password = p.get("password");
                }
                return success(null);
            }
            case "/account/findpwdsms":
                return userWithPhone(p.get("phone")) == null
                        ? failure("PHONE_NOT_BOUND", "no account with that phone") : sendCode(p.get("phone"));
            case "/account/findpwd": {
                User user = userWithPhone(p.get("phone"));
                if (user == null || !codeMatches(p.get("phone"), p.get("code"))) {
                    return failure("SMS_CODE_ERROR", "wrong sms code");
                }
                user.password = p.get("password");
                return success(null);
            }
            case "/account/findpwdemail":
            case "/account/resetpasswordemail": {
                User user = path.endsWith("findpwdemail") ? null : userOfSession(p.get("sessionid"));
                for (User u : users.values()) {
                    if (user == null && p.get("email") != null && p.get("email").equals(u.email)) {
                        user = u;
                    }
                }
                if (user == null) {
                    return failure("EMAIL_NOT_BOUND", "no account with that email");
                }
                sentMessages.put(p.get("email"), "reset the password of " + user.name);
                return success(null);
            }
            case "/account/bindemail": {
                User user = userOfSession(p.get("sessionid"));
                if (user == null) {
                    return failure("SESSION_INVALID", "please log in");
                }
                user.email = p.get("email");
                sentMessages.put(user.email, "email bound to " + user.name);
                return success(null);
            }
            case "/account/changepwd": {
                User user = userOfSession(p.get("sessionid"));
                if (user == null || !StringUtil.md5(user.password).equals(p.get("oldpwd"))) {
                    return failure("PASSWORD_ERROR", "wrong old password");
                }
                user.password = p.get("newpwd");
                return success(null);
            }
            case "/account/resetpassword": {
                User user = userNamed(p.get("username"));
                if (user == null || !user.password.equals(p.get("oldpwd"))) {
                    return failure("PASSWORD_ERROR", "wrong old password");
                }
                user.password = p.get("newpwd");
                return success(null);
            }
            case "/account/checkusername":
                return userNamed(p.get("username")) != null
                        ? failure("USERNAME_EXISTS", "user name taken") : success(null);
            case "/account/resetaccount": {
                User user = userOfSession(p.get("sessionid"));
                if (user == null) {
                    return failure("SESSION_INVALID", "please log in");
                }
                if (userNamed(p.get("username")) != null) {
                    return failure("USERNAME_EXISTS", "user name taken");
                }
                user.name = p.get("username");
                user.password = p.get("newpwd");
                user.guest = false;
                return success(null);
            }
            case "/activation/submit": {
                User user = userOfSession(p.get("sessionid"));
                if (user == null) {
                    return failure("SESSION_INVALID", "please log in");
                }
                if (!usedActivationCodes.add(p.get("code"))) {
                    return failure("CODE_USED", "activation code already used");
                }
                return success(null);
            }
            case "/mobilepay/googlev3/submit":
            case "/mobilepay/googlev3/notify":
                return pay.route(path, p);
            default:
                return null;
        }
    }

    /** Compares dotted version numbers part by part, e.g. 1.0.9 before 1.0.10. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private User userNamed(String name) {
        for (User user : users.values()) {
            if (user.name != null && user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    private User userWithPhone(String phone) {
        for (User user : users.values()) {
            if (user.phone != null && user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject passwordLogin(User user, String password, Map<String, String> p) throws JSONException {
        if (user == null) {
            return failure("USER_NOT_EXIST", "no such user");
        }
        if (!user.password.equals(password)) {
            return failure("PASSWORD_ERROR", "wrong password");
        }
        user.uuid = p.get("uuid");
        return login(user);
    }

    /** Sends a new six-digit code to the phone (into sentMessages). */
    private JSONObject sendCode(String phone) throws JSONException {
        sentMessages.put(phone, randomDigits(6));
        return success(null);
    }

    private boolean codeMatches(String phone, String code) {
        return phone != null && code != null && code.equals(sentMessages.get(phone));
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
