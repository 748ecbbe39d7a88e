/*
 * StreamServer: a small stand-in for the live stream servers the app plays from, which can't be
 * had here. It is not the real server: it listens on localhost only and
 *   - at /stream sends one audio file of its folder to each listener, over and over at the stream's
 *     bitrate, until the listener leaves; it counts the listeners that are connected;
 *   - at /7.html answers with the status line the app reads, from its own state:
 *     CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *     (the song is the streamed file's name without its extension);
 *   - at /files/<name> serves the files of its folder as they are.
 * The streamed file is the first audio file of the folder by name.
 *
 * Start:  java stubs/streamserver/StreamServer.java [port] [folder]
 * (port 8642, folder stubs/streamserver/files). Tests use it in-process, usually on port 0:
 *   StreamServer server = new StreamServer(0, folder); server.start(); server.port(); server.stop();
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {
    /**
     * The status line always reports 32 as the maximum and 128 as the bitrate, whatever file is
     * streamed; a real SHOUTCAST server reports the values it was configured with.
     */
    static final int MAX_LISTENERS = 32;
    /** kbit/s: the pace at which /stream is sent. */
    static final int BITRATE = 128;

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final File folder;
    /** The address of each connected listener. */
    private final List<String> listeners = new ArrayList<>();
    private int peak;

    public StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/files/", this::file);
        server.setExecutor(threads);
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642,
            new File(args.length > 1 ? args[1] : "stubs/streamserver/files"));
        server.start();
        System.out.println("StreamServer on http://localhost:" + server.port() + "/ serving " + server.folder);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private File streamFile() {
        File[] files = folder.listFiles((dir, name) -> type(name).startsWith("audio/"));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[0].length() > 0 ? files[0] : null;
    }

    private static String type(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private void stream(HttpExchange exchange) throws IOException {
        File file = streamFile();
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (file == null || listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(listener);
            peak = Math.max(peak, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
            // The stream goes out as a plain HTTP 200 with no icy- headers and no metadata in the
            // audio, unlike a SHOUTCAST server, which names the stream and its bitrate in icy-
            // headers and sends titles in the stream to a client that asks with Icy-MetaData.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] quarterSecond = new byte[BITRATE * 1000 / 8 / 4];
            while (true) {
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(quarterSecond)) > 0; ) {
                        out.write(quarterSecond, 0, n);
                        out.flush();
                        Thread.sleep(250);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stops
        } finally {
            synchronized (this) {
                listeners.remove(listener);
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        File file = streamFile();
        String line;
        synchronized (this) {
            line = listeners.size() + "," + (file != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                + new HashSet<>(listeners).size() + "," + BITRATE + ","
                + (file != null ? file.getName().replaceFirst("\\.[^.]*$", "") : "");
        }
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file.isFile()) {
            exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
            exchange.close();
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
