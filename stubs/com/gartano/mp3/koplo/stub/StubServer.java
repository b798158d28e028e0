package com.gartano.mp3.koplo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts the screens' tracks name through R.string.stream_host: the web
 * server holding remote audio files and M3U/PLS playlists, and a Shoutcast-style radio server
 * (live stream at /live, status page /7.html with the line
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE).
 * Files are served from a folder (stubs/data). Start: java stubs/com/gartano/mp3/koplo/stub/StubServer.java stubs/data 8765
 */
public class StubServer {
    static final int MAX_LISTENERS = 100;
    static final int BITRATE = 16;
    static final String SONG_TITLE = "Koplo Live";

    private final HttpServer server;
    private final File folder;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = Collections.synchronizedSet(new HashSet<String>());

    public StubServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(new File(args[0]), Integer.parseInt(args[1]));
        stub.start();
        System.out.println("Stub server on http://127.0.0.1:" + stub.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".pls") ? "audio/x-scpls"
                : name.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /** Repeats live.ogg about once a second until the listener hangs up. */
    private void serveLive(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, "live.ogg").toPath());
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (true) {
                out.write(audio);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener disconnected.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String status;
        synchronized (this) {
            // STATUS is always 1 and the bitrate and title are constants here, whereas a Shoutcast
            // server reports 1 only while a source is connected and takes the title from the song
            // being streamed.
            status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + BITRATE + "," + SONG_TITLE;
        }
        send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
