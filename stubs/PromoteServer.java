// Stand-in for the promotion server, an ad service that can't be had here. It serves the JSON
// file it is given, at any path, on 127.0.0.1. Run: java stubs/PromoteServer.java PORT FILE
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class PromoteServer {

    public static void main(String[] args) throws IOException {
        serve(Integer.parseInt(args[0]), Path.of(args[1]));
    }

    public static HttpServer serve(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
