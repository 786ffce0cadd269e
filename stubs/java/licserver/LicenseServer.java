/*
 * Stand-in for the license server hosted by ZalneZo, which cannot be had here. A small HTTP
 * server on 127.0.0.1 that answers POST /license (user, password, version) and always refuses,
 * naming the user and the version it was asked for.
 * Start: java -cp target/install/bin/loader.jar licserver.LicenseServer PORT
 */
package licserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("License server stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on the loopback port given (0: a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/license", exchange -> {
            Map<String, String> request = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                request.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            byte[] answer = ("License refused: user \"" + request.get("user") + "\" has no license for version "
                    + request.get("version") + " (license server stand-in: it grants none).").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }
}
