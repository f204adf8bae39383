/*
 * Stand-in for the game platform's avatar store (part of the platform server stand-in).
 * POST /avatar/upload takes a multipart form with the session id ("sessionid") and one image file,
 * keeps the file's bytes under their MD5, makes them the session user's avatar and answers
 * {"isSuccess":true,"data":{"md5":...}}; an unknown session gets the platform's failure answer.
 * GET /avatar/<md5> answers the stored bytes, an unknown name a 404.
 */
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import cn.talritec.platform.util.StringUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class AvatarFiles implements HttpHandler {
    private static final String PREFIX = "/avatar/";

    private final PlatformServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    AvatarFiles(PlatformServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = new HashMap<>();
        int status = 200;
        byte[] answer;
        try {
            if (path.equals(PREFIX + "upload")) {
                byte[] file = PlatformServer.readForm(exchange, fields);
                answer = upload(fields.get("sessionid"), file).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                answer = files.get(path.substring(PREFIX.length()));
            }
            if (answer == null) {
                status = 404;
                answer = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        synchronized (server.requests) {
            server.requests.add(new PlatformServer.Request(path, fields));
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject upload(String session, byte[] file) throws Exception {
        PlatformServer.User user = server.userOfSession(session);
        if (user == null) {
            return PlatformServer.failure("SESSION_INVALID", "not logged in");
        }
        if (file == null) {
            return PlatformServer.failure("NO_FILE", "no image in the form");
        }
        String md5 = StringUtil.bin2hex(MessageDigest.getInstance("MD5").digest(file));
        files.put(md5, file);
        synchronized (server) {
            user.avatar = md5;
        }
        JSONObject data = new JSONObject();
        data.put("md5", md5);
        return PlatformServer.success(data);
    }
}
