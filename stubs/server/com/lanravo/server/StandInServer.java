package com.lanravo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the platform's API and file host, which can't be had here. It listens on a free
 * loopback port and answers:
 * POST /users (a new id, and a new grant in the X-Lanravo-Grant header), POST /users/{id}/checkin,
 * GET /settings, /ota/config and /mopub/units from settings.json, ota_config.json and
 * mopub_units.json in its folder, and GET /files/NAME from NAME in the same folder; 404 for what
 * the folder lacks. Where a file says {{server}} it writes its own address.
 */
public class StandInServer {
    private final HttpServer mServer;
    private final File mFolder;
    private final AtomicInteger mUserCount = new AtomicInteger();
    // "METHOD /path" of each answered request, in order.
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StandInServer(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/users")) {
            exchange.getResponseHeaders().add("X-Lanravo-Grant", UUID.randomUUID().toString());
            send(exchange, 200, "{\"id\":\"user-" + mUserCount.incrementAndGet() + "\"}");
        } else if (exchange.getRequestMethod().equals("POST") && path.matches("/users/[^/]+/checkin")) {
            send(exchange, 200, "{}");
        } else {
            String name = path.startsWith("/files/") ? path.substring("/files/".length())
                    : path.substring(1).replace('/', '_') + ".json";
            File file = new File(mFolder, name);
            if (exchange.getRequestMethod().equals("GET") && !name.contains("..") && file.isFile()) {
                // ISO-8859-1 maps every byte to one char, so binary files pass through unchanged.
                send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).replace("{{server}}", url()));
            } else {
                send(exchange, 404, "Nothing at " + path);
            }
        }
        requests.add(exchange.getRequestMethod() + " " + path);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
