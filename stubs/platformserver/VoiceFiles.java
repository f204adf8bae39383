/*
 * Stand-in for the platform's voice clip store, served by the server stand-in (PlatformServer) under
 * /voice/: POST /voice/upload takes the SDK's multipart upload, keeps its file part under the part's
 * file name and answers the clip's URL as plain text; GET /voice/<name> serves a kept clip.
 */
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class VoiceFiles implements HttpHandler {
    private final Map<String, byte[]> clips = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/voice/".length());
        byte[] answer = clips.get(name);
        if (name.equals("upload")) {
            Map<String, String> fields = new HashMap<>();
            byte[] clip = PlatformServer.readForm(exchange, fields);
            String fileName = fields.get("filename");
            clips.put(fileName, clip);
            answer = ("http://" + exchange.getRequestHeaders().getFirst("Host") + "/voice/" + fileName).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (answer != null) {
                out.write(answer);
            }
        }
    }
}
