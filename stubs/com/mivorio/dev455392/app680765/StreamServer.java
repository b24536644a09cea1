package com.mivorio.dev455392.app680765;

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
import java.util.concurrent.Executors;

/**
 * Stand-in for the playlists' stream server, on this machine: /live is a live stream of the
 * tones with its ICY headers, /7.html its Shoutcast status page (current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate, song title), and any other
 * path a file of the given folder, such as the downloadable track.
 */
public final class StreamServer {
    static final int BITRATE = 64;
    static final int MAX_LISTENERS = 32;
    static final String NAME = "Mivorio Live";
    /** How many times the live stream plays its tones before it ends. */
    private static final int STREAM_ROUNDS = 10;
    private static final String[] TONES = {"tone_low.wav", "tone_mid.wav", "tone_high.wav"};

    private final HttpServer server;
    private final File folder;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile String songTitle = TONES[0];

    private StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // A live listener holds its thread for as long as it listens.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves the files of folder on 127.0.0.1 at port (0 picks a free one). */
    public static StreamServer start(int port, File folder) throws IOException {
        return new StreamServer(port, folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/live")) {
                live(exchange);
            } else if (path.equals("/7.html")) {
                String body;
                synchronized (this) {
                    body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + listenerAddresses.size() + "," + BITRATE + "," + songTitle + "</body></html>";
                }
                send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "audio/x-wav", Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("icy-name", NAME);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int round = 0; round < STREAM_ROUNDS; round++) {
                for (String tone : TONES) {
                    songTitle = tone;
                    out.write(Files.readAllBytes(new File(folder, tone).toPath()));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the listener left
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
