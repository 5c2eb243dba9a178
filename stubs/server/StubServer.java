/*
 * Stand-in for the weather, places and storage services: a local HTTP server on 127.0.0.1 that
 * answers from a data folder. A request naming a city (q, input, place_id) gets the file
 * CITY/NAME.json, NAME being the last path segment before "/json"; a photo reference names a
 * file of the folder; any other path is a file of the folder. 404 for what the folder lacks.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private static final Pattern KEY = Pattern.compile("(?:^|&)(q|input|place_id|photoreference)=([^&]*)");

    /** Starts a server for the data folder on a free port of 127.0.0.1. */
    public static HttpServer start(final File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Matcher key = KEY.matcher(query == null ? "" : query);
            File file = new File(data, path);
            if (key.find()) {
                String value = URLDecoder.decode(key.group(2), StandardCharsets.UTF_8.name());
                file = key.group(1).equals("photoreference") ? new File(data, value)
                        : new File(new File(data, value), new File(path.replaceFirst("/json$", "")).getName() + ".json");
            }
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
