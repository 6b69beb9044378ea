/*
 * Each request's path is appended to paths, a thread-safe list that tests read while handler
 * threads from the cached pool write to it; the endless write loop ends only when writing fails.
 */
package com.drasario.radiofada2;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio's stream server on 127.0.0.1:80 (stubs/hosts points the stream's host
 * here): any request gets audio/mpeg, the given MP3 sent over and over until the client leaves.
 */
public class StreamServer {
    public final List<String> paths = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StreamServer(String mp3) throws IOException {
        byte[] sample = Files.readAllBytes(Paths.get(mp3));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            System.out.println("stream server: GET " + path + " from "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                while (true) {
                    body.write(sample);
                }
            } catch (IOException clientLeft) {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StreamServer(args[0]);
    }
}
