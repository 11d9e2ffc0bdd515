/*
 * Stand-in for the company's web API, which can't be had here. It serves the app's content from
 * content.json beside it on GET /content, and checks and records each POST /enquiry: name, email
 * and message must be there (else 400 with an "error"), and each accepted enquiry is appended as
 * one JSON line to the records file and printed.
 *
 * Run from the project folder: java stubs/ApiStub.java [port]   (127.0.0.1, port 8787 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiStub {

    private ApiStub() {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = start(port, Paths.get("stubs/content.json"), Paths.get("stubs/enquiries.jsonl"));
        System.out.println("Stub API on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the API on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(int port, Path content, Path records) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/content", ex -> {
            if (!"GET".equals(ex.getRequestMethod())) { answer(ex, 405, "{\"error\":\"Use GET.\"}"); return; }
            answer(ex, 200, Files.readString(content));
        });
        server.createContext("/enquiry", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) { answer(ex, 405, "{\"error\":\"Use POST.\"}"); return; }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String key : new String[]{"name", "email", "message"}) {
                if (field(body, key).isBlank()) {
                    answer(ex, 400, "{\"error\":\"The enquiry needs a " + key + ".\"}");
                    return;
                }
            }
            String line = body.replaceAll("[\\r\\n]", "");
            synchronized (ApiStub.class) {
                Files.writeString(records, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            System.out.println("Enquiry: " + line);
            answer(ex, 200, "{\"ok\":true}");
        });
        server.start();
        return server;
    }

    /** The string value of a top-level key of a flat JSON object, or "" when it has none. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
