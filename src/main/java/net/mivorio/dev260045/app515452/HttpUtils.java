package net.mivorio.dev260045.app515452;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** HTTP requests for downloads. */
public final class HttpUtils {
    /** Told of a download's size and progress. */
    public interface ProgressListener {
        /** How many bytes are copied between two onProgress calls. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The size the server gave, or -1. */
        void setTotalBytes(long bytes);
    }

    private HttpUtils() {
    }

    /**
     * Sends the request and returns the connection with its response; null for a uri that is not
     * http or https. An error status is thrown as an IOException.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeout);
        http.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            http.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            http.setRequestProperty("User-Agent", userAgent);
        }
        int code = http.getResponseCode();
        if (code >= 400) {
            http.disconnect();
            throw new IOException("HTTP " + code + ": " + uri);
        }
        return http;
    }

    /** True when the response's content type, without its parameters, is one of the given ones. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        return types.contains(type.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Copies the response body into the file, reporting progress every getBufferSize() bytes and
     * at the end. A copy that fails or is stopped deletes the file, so no part-file is left to
     * pass for a download.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        listener.setTotalBytes(connection.getContentLength());
        boolean complete = false;
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long nextReport = listener.getBufferSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        if (listener.onProgress(total)) {
                            return;
                        }
                        nextReport = total + listener.getBufferSize();
                    }
                }
                complete = !listener.onProgress(total);
            } finally {
                out.close();
            }
        } finally {
            in.close();
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
