/*
 * Stand-in for the audit-log collector that the broker's RestLogbackAppender posts to (plain
 * HTTP). It is not the real collector: it keeps each posted JSON body as one line, after the path
 * it was posted to, in a text file.
 *
 * Run from the repository root: java stubs/LogCollectorStub.java [port] [file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class LogCollectorStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/collector.log");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> keep(ex, file));
        server.start();
        System.out.println("log collector stand-in listening on http port " + port + ", keeping " + file);
    }

    static synchronized void keep(HttpExchange ex, Path file) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\n", " ");
        Files.write(file, (ex.getRequestURI().getPath() + " " + body + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        byte[] out = "{\"resultCode\":0,\"resultData\":null}".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
