/*
 * Stand-in for the exchange-rate server (http://www.coinchoose.com/api.php), which can't be
 * reached here, and for pool stats servers: an HTTP server on this machine that serves the files
 * of a folder by path, and answers 404 for any other path. stubs/hosts maps www.coinchoose.com
 * to 127.0.0.1 for the JVM that runs the app (-Djdk.net.hosts.file).
 */
package coinchoose;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RatesServer {

    // Port 0 takes any free port: server.getAddress().getPort() tells which.
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // getPath drops the query string, so every query to the same path gets the same file.
            File file = new File(folder, exchange.getRequestURI().getPath());
            boolean found = file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
            // For an empty file the length is 0, which HttpServer takes as a chunked body.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
