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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class VoiceFiles implements HttpHandler {
    private final Map<String, byte[]> clips = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/voice/".length());
        byte[] answer = clips.get(name);
        if (name.equals("upload")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            // ISO-8859-1 keeps every byte of the body as one char.
            String body = new String(PlatformServer.readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            int part = body.indexOf("filename=\"") + "filename=\"".length();
            String fileName = body.substring(part, body.indexOf('"', part));
            int start = body.indexOf("\r\n\r\n", part) + 4;
            clips.put(fileName, body.substring(start, body.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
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
