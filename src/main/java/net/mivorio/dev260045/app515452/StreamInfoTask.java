package net.mivorio.dev260045.app515452;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's station info: {@code execute(new String[]{streamUri})} reads the
 * station's SHOUTCAST v1 status page over HTTP into a {@link StationInfo}.
 *
 * <p>The status page is "7.html" in the stream's folder, i.e. "7.html" resolved against the
 * stream's address: a SHOUTCAST v1 server streams at its root, so http://host:8000/ (or
 * http://host:8000/;) gives http://host:8000/7.html; the stand-in station server has a folder per
 * station, so http://localhost:8765/radio131125/live gives http://localhost:8765/radio131125/7.html.
 */
public class StreamInfoTask extends TrackInfoTask<String, StationInfo> {
    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is a line; a server that answers with audio instead is not read to its end. */
    private static final int MAX_PAGE_BYTES = 16384;

    private final StreamInfoTaskReceiver receiver;

    public StreamInfoTask(StreamInfoTaskReceiver receiver) {
        this.receiver = receiver;
    }

    /** Where the status page of a stream is (see the class comment). */
    static URL statusPage(String streamUri) throws MalformedURLException {
        // Resolving replaces the address's last path segment, so the status page sits in the
        // stream's folder.
        return new URL(new URL(streamUri), "7.html");
    }

    @Override
    protected StationInfo lookUp(String streamUri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusPage(streamUri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A SHOUTCAST v1 server gives the page only to a browser; to other clients it gives the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
        // The connection is disconnected on every path, including a thrown error.
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // TrackInfoTask logs this exception and turns it into a failure for the receiver.
                throw new IOException("HTTP " + connection.getResponseCode() + " for the status page of " + streamUri);
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The cap is checked before each read, so up to MAX_PAGE_BYTES + 4095 bytes
                // (20479) can be kept.
                for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
            }
            // A page cut at the cap may lack the closing body tag; parse then reads the whole
            // text.
            StationInfo info = StationInfo.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
            if (info == null) {
                // A page that parse rejects fails like a network error.
                throw new IOException("Not a status page at " + statusPage(streamUri));
            }
            return info;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void deliver(StationInfo info) {
        receiver.onComplete(this, info);
    }

    @Override
    protected void fail() {
        // onError always comes first, then onComplete with null, as StreamInfoTaskReceiver
        // describes.
        receiver.onError(this);
        receiver.onComplete(this, null);
    }
}
