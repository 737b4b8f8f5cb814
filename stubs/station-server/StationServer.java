/*
 * StationServer: a stand-in for a radio station's server, for the app's tests and local runs. No
 * real station can be had here, so this small HTTP server (JDK only) plays every station that a
 * path names, on 127.0.0.1:
 *
 *   /<station>/live          endless MP3 audio while the client reads; counts the listeners
 *   /<station>/7.html        status page in SHOUTCAST v1's format, from the server's own state:
 *                            <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                            UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *   /<station>/<name>.mp3    a short silent MP3 file whose ID3v2 tags come from its name and station
 *   /<station>/<name>.pls    playlist files listing the station's live stream on this server
 *   /<station>/<name>.m3u
 *   /<station>/<name>.rss    podcast feed whose episodes are .mp3 files of the station
 *   anything else            404
 *
 * Run alone:  java stubs/station-server/StationServer.java [port]   (default 8765, or -Dstation.port)
 * In tests:   try (StationServer server = StationServer.start(0)) { ... server.url("radio131125/live") }
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StationServer implements AutoCloseable {
    public static final int DEFAULT_PORT = 8765;
    /** What every station streams at, in kbit/s, and how many listeners it takes at once. */
    public static final int BITRATE = 128;
    public static final int MAX_LISTENERS = 32;
    /** How long each song of the rotation is "on air". */
    static final long SONG_MILLIS = 180_000;
    static final String[] SONGS = {
        "Lena Moor - Rain, Then Sun",
        "The Quiet Harbour - Night Ferry",
        "Ode & Echo - Paper Lanterns",
        "Mara Vell - Slow Light",
    };

    private static final Pattern PATH = Pattern.compile("/([A-Za-z0-9_-]+)/([A-Za-z0-9_.-]+)");
    /** One silent frame: MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono; 1152 samples, ~26 ms. */
    private static final byte[] FRAME = new byte[417];
    private static final long FRAME_NANOS = 1152L * 1_000_000_000L / 44100;
    private static final int FILE_FRAMES = 383; // about ten seconds

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }

    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Map<String, Station> stations = new ConcurrentHashMap<>();
    private final long started = System.currentTimeMillis();
    private volatile boolean running = true;

    /** What the server knows of one station: its listeners, now and so far. */
    static final class Station {
        int current;
        int peak;
        final Set<String> addresses = new HashSet<>();
    }

    private StationServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0: any free port). */
    public static StationServer start(int port) throws IOException {
        return new StationServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address of a path on this server, e.g. url("radio131125/live"). */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    /** The song the station is playing now: the rotation starts with the server and moves on every SONG_MILLIS. */
    public String nowPlaying(String station) {
        // The station is ignored here, so every station reports the same song at the same moment.
        return SONGS[(int) ((System.currentTimeMillis() - started) / SONG_MILLIS % SONGS.length)];
    }

    @Override
    public void close() {
        running = false;
        http.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("station.port", "" + DEFAULT_PORT));
        StationServer server = start(port);
        System.out.println("Stand-in station server on http://127.0.0.1:" + server.port()
                + "/<station>/ (live, 7.html, *.mp3, *.pls, *.m3u, *.rss); Ctrl-C stops it");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            String method = exchange.getRequestMethod();
            if (!path.matches() || !(method.equals("GET") || method.equals("HEAD"))) {
                send(exchange, 404, "text/plain", "Not found\n");
                return;
            }
            String id = path.group(1);
            String leaf = path.group(2);
            Station station = stations.computeIfAbsent(id, key -> new Station());
            String name = leaf.contains(".") ? leaf.substring(0, leaf.lastIndexOf('.')) : leaf;
            String type = leaf.substring(name.length());
            String base = "http://" + host(exchange) + "/" + id + "/";
            if (leaf.equals("live")) {
                stream(exchange, id, station);
            } else if (leaf.equals("7.html")) {
                send(exchange, 200, "text/html; charset=utf-8", statusPage(id, station));
            } else if (type.equals(".mp3")) {
                send(exchange, 200, "audio/mpeg", audioFile(title(name), title(id)));
            } else if (type.equals(".pls")) {
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "live\nTitle1="
                        + title(id) + " live\nLength1=-1\nVersion=2\n");
            } else if (type.equals(".m3u")) {
                send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + title(id) + " live\n" + base + "live\n");
            } else if (type.equals(".rss")) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed(id, base));
            } else {
                send(exchange, 404, "text/plain", "Not found\n");
            }
        }
    }

    private String statusPage(String id, Station station) {
        int current, peak, unique;
        synchronized (station) {
            current = station.current;
            peak = station.peak;
            unique = station.addresses.size();
        }
        String song = nowPlaying(id).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // STREAMSTATUS is always 1 here; a SHOUTCAST server reports 0 when no source feeds the
        // stream.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + "," + BITRATE + ","
                + song + "</body></html>";
    }

    /** Sends silent frames at the stream's own pace until the client goes or the server stops. */
    private void stream(HttpExchange exchange, String id, Station station) throws IOException {
        synchronized (station) {
            if (station.current >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full\n");
                return;
            }
            station.current++;
            station.peak = Math.max(station.peak, station.current);
            station.addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", title(id));
            exchange.getResponseHeaders().set("icy-br", "" + BITRATE);
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // A plain HTTP 200 with icy- headers, where a SHOUTCAST v1 server answers with an "ICY
            // 200 OK" status line.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long next = System.nanoTime();
            while (running) {
                out.write(FRAME);
                out.flush();
                next += FRAME_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The listener left, or the server stops.
        } finally {
            synchronized (station) {
                station.current--;
            }
        }
    }

    /** An ID3v2.3 tag (title, artist = station, album, year) and then ten seconds of silence. */
    static byte[] audioFile(String title, String station) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", title);
        textFrame(frames, "TPE1", station);
        textFrame(frames, "TALB", station + " shows");
        textFrame(frames, "TYER", "" + Year.now().getValue());
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
            (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        file.writeBytes(frames.toByteArray());
        for (int i = 0; i < FILE_FRAMES; i++) {
            file.writeBytes(FRAME);
        }
        return file.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.writeBytes(value);
    }

    private static String feed(String id, String base) {
        StringBuilder items = new StringBuilder();
        for (String show : new String[] {"morning-show", "evening-show"}) {
            items.append("<item><title>").append(title(show)).append("</title><description>").append(title(id))
                    .append("'s ").append(title(show).toLowerCase(Locale.ROOT)).append("</description><enclosure url=\"")
                    .append(base).append(show).append(".mp3\" type=\"audio/mpeg\" length=\"")
                    .append(audioFile(title(show), title(id)).length).append("\"/></item>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel><title>" + title(id)
                + " shows</title><link>" + base + "</link><description>Past shows</description>\n" + items
                + "</channel></rss>\n";
    }

    /** "morning-show" reads "Morning Show", "radio131125" reads "Radio131125". */
    static String title(String name) {
        StringBuilder out = new StringBuilder();
        for (String word : name.split("[-_]+")) {
            if (!word.isEmpty()) {
                out.append(out.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return out.toString();
    }

    /** The host and port the client addressed, so that playlists point back at this same server. */
    private String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null && host.matches("[A-Za-z0-9.:\\[\\]-]+") ? host : "127.0.0.1:" + port();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }
}
