package com.taldenix.richbrian.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast media server, which can't be had here. It serves the audio files of a
 * folder over HTTP, plays one of them in a loop at "/live" as a live stream, and answers the
 * status page "/7.html" from its own state: the listeners connected to "/live" now, their peak,
 * its listener limit, the distinct listeners seen, its bitrate and its song title.
 *
 * Start: MediaServer [port [folder [song title]]], by default 8000, stubs/media, "Stand-in song".
 */
public final class MediaServer {
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final String songTitle;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean stopped;
    /** A pause between the 4 KiB chunks of a file, so that a download can be caught running. */
    public volatile long chunkDelayMillis;

    public MediaServer(int port, File folder, String songTitle) throws IOException {
        this.folder = folder;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                String status;
                synchronized (this) {
                    status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
                }
                byte[] page = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else if (path.equals("/live")) {
                live(exchange);
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] data = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                    exchange.sendResponseHeaders(200, data.length);
                    OutputStream out = exchange.getResponseBody();
                    for (int offset = 0; offset < data.length && !stopped; offset += 4096) {
                        out.write(data, offset, Math.min(4096, data.length - offset));
                        out.flush();
                        pause(chunkDelayMillis);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Plays the folder's first audio file over and over until the listener leaves. */
    private void live(HttpExchange exchange) throws IOException {
        File[] files = folder.listFiles((dir, name) -> !contentType(name).equals("application/octet-stream"));
        if (files == null || files.length == 0) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(files[0].toPath());
        synchronized (this) {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, ++currentListeners);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(files[0].getName()));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (!stopped) {
                out.write(data);
                out.flush();
                pause(1000);
            }
        } catch (IOException listenerLeft) {
            // the listener closed the stream
        } finally {
            synchronized (this) {
                --currentListeners;
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        MediaServer server = new MediaServer(port, folder, args.length > 2 ? args[2] : "Stand-in song");
        System.out.println("Media stand-in on http://localhost:" + server.port() + "/ serving " + folder.getAbsolutePath());
    }
}
