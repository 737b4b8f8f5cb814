package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Class for downloading files in a background service thread. <br />
 * Initiate downloading by starting this service and setting string extra types
 * {@link FileDownloader#EXTRA_FROM_URI EXTRA_FROM_URI} and
 * {@link FileDownloader#EXTRA_TO_PATH EXTRA_TO_PATH} to the URI to download from and the file path
 * or directory to download to. The service will automatically call {@link #stopSelf()} when the
 * download is complete.<br />
 * Broadcasts will be sent over {@link LocalBroadcastManager} with the following actions during the
 * download process:<br />
 * {@link FileDownloader#ACTION_DOWNLOADING ACTION_DOWNLOADING}: Notification that a file download
 * has started. Includes extra string types {@link FileDownloader#EXTRA_FROM_URI EXTRA_FROM_URI} and
 * {@link FileDownloader#EXTRA_TO_PATH EXTRA_TO_PATH}.<br />
 * {@link FileDownloader#ACTION_PROGRESS ACTION_PROGRESS}: Progress update notification. Includes
 * string type {@link FileDownloader#EXTRA_FROM_URI EXTRA_FROM_URI} and long types
 * {@link FileDownloader#EXTRA_PROGRESS_BYTES EXTRA_PROGRESS_BYTES} and
 * {@link FileDownloader#EXTRA_TOTAL_BYTES EXTRA_TOTAL_BYTES}.<br />
 * {@link FileDownloader#ACTION_DOWNLOADED ACTION_DOWNLOADED}: Notification that the file download
 * was successful. Includes extra string types {@link FileDownloader#EXTRA_FROM_URI EXTRA_FROM_URI}
 * and {@link FileDownloader#EXTRA_TO_PATH EXTRA_TO_PATH}.<br />
 * {@link FileDownloader#ACTION_CANCELLED ACTION_CANCELLED}: Notification that the file download was
 * cancelled. Includes extra string type {@link FileDownloader#EXTRA_FROM_URI EXTRA_FROM_URI}.<br />
 * {@link FileDownloader#ACTION_ERROR ACTION_ERROR}: Notification that the parameters were invalid
 * or that an error has occured while downloading. Includes extra string types
 * {@link FileDownloader#EXTRA_FROM_URI EXTRA_FROM_URI} and
 * {@link FileDownloader#EXTRA_ERROR_MESSAGE EXTRA_ERROR_MESSAGE}. <br />
 * To cancel a download process you may call
 * {@link Context#startService(android.content.Intent) Context.startService(Intent)} with the
 * {@link FileDownloader#ACTION_CANCEL ACTION_CANCEL} intent and the
 * {@link FileDownloader#EXTRA_FROM_URI EXTRA_FROM_URI} extra string type. The service will
 * automatically call {@link #stopSelf()} when cancelled.
 */
public class FileDownloader extends IntentService {

    /**
     * The {@link android.content.IntentFilter IntentFilter} action for cancelling a file download.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app515452.FileDownloader.action.CANCEL";

    //
    // String message extras
    //

    /**
     * The extra key for the source URI string of the file download.
     */
    public static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app515452.extra.FROM_URI";
    /**
     * The extra key for the target path string of the file download. The path may be a directory or
     * file name. If a directory then the downloaded file name will be guessed from the URI. Any
     * files with the same path as the target file will be overwritten unless overwriting is
     * disabled.
     */
    public static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app515452.extra.TO_PATH";
    /**
     * The extra key for the accept header string of the HTTP request to use when downloading the
     * file.
     */
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app515452.extra.ACCEPT_HEADER";
    /**
     * The extra key for the unacceptable mime types string list of the HTTP request to use when
     * downloading the file. If a file's content-type matches any of the entries in this list then
     * the download will be aborted.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app515452.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * The extra key for the error message string associated with errors when attempting to start a
     * file download or when a file download could not be completed.
     */
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE";

    //
    // String/long data extras
    //

    /**
     * The extra key for the timestamp long of the broadcasts being sent. This value is returned in
     * all downloading broadcast intents. It can also be used to cancel downloads which were started
     * before the timestamp value. If this value is 0 then the timestamp check is ignored.
     */
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app515452.extra.TIMESTAMP";
    /**
     * The extra key for the long value of how many bytes have been downloaded.
     */
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app515452.extra.PROGRESS_BYTES";
    /**
     * The extra key for the long value of how many total bytes need to be downloaded.
     */
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app515452.extra.TOTAL_BYTES";

    //
    // Broadcast intent filter actions
    //

    /**
     * The {@link android.content.IntentFilter IntentFilter} broadcast action for starting the
     * download of a file from a URI.
     */
    public static final String ACTION_DOWNLOADING = "net.mivorio.dev260045.app515452.FileDownloader.broadcast.DOWNLOADING";
    /**
     * The {@link android.content.IntentFilter IntentFilter} broadcast action for updating the
     * progress of downloading a file from a URI.
     */
    public static final String ACTION_PROGRESS = "net.mivorio.dev260045.app515452.FileDownloader.broadcast.PROGRESS";
    /**
     * The {@link android.content.IntentFilter IntentFilter} broadcast action for the completion of a
     * successful file download.
     */
    public static final String ACTION_DOWNLOADED = "net.mivorio.dev260045.app515452.FileDownloader.broadcast.DOWNLOADED";
    /**
     * The {@link android.content.IntentFilter IntentFilter} broadcast action for the completion of a
     * cancelled file download.
     */
    public static final String ACTION_CANCELLED = "net.mivorio.dev260045.app515452.FileDownloader.broadcast.CANCELLED";
    /**
     * The {@link android.content.IntentFilter IntentFilter} broadcast action for reporting invalid
     * parameters or an error while downloading a file.
     */
    public static final String ACTION_ERROR = "net.mivorio.dev260045.app515452.FileDownloader.broadcast.ERROR";

    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag to abort the transfer
     * in progress.
     */
    DownloadProgress progressListener;
    LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long time = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel timestamp older than the running download's timestamp is ignored, so a
                // stale cancel cannot stop a newer download. A value of 0 on either side skips
                // this check.
                boolean validTimestamp = !(time != 0 && timestamp != 0 && time < timestamp);
                // A null URI cancels whatever is running. Otherwise the URI must be non-empty,
                // match the current download and pass the timestamp check. && binds tighter than
                // ||, so the null case bypasses the timestamp test.
                if (uri == null || uri.length() > 0 && uri.equals(fromUri) && validTimestamp) {
                    cancelled = true;
                    if (progressListener != null) {
                        // The listener's flag is what stops the copy loop: onProgress returns it
                        // to the downloader mid-transfer.
                        progressListener.cancelled = true;
                    }
                    sendCancelled(fromUri, intent);
                    // Runs on the main thread while onHandleIntent may still be busy on the worker
                    // thread, which is why cancelled, fromUri and timestamp are volatile.
                    stopSelf();
                }
            }
        }

        // Cancel intents still reach the worker queue here, where they have no TO_PATH and produce
        // an invalid-parameters error broadcast.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags any transfer still running so the worker thread stops copying after the service is
        // destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in fields so cancel requests arriving on the main thread can be matched against
        // the current download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // Handle the parameters
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app515452.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before success, so a download aborted part-way reports cancelled rather than
            // downloaded with a partial file.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (outputFile != null) {
                sendDownloaded(fromUri, outputFile.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File outputFile;

        if (fromUri == null || toPath == null) {
            return null;
        }

        outputFile = new File(toPath);
        // For a directory target the file name comes from the URI, for example a URI ending in
        // song.mp3 saves as song.mp3 inside it.
        if (outputFile.isDirectory()) {
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null) {
                // Not an IOException, so this escapes the catch below and no error broadcast is
                // sent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outputFile = new File(outputFile, name);
        }
        if (!overwrite && outputFile.exists()) {
            // With overwriting off, an existing file counts as a finished download and no request
            // is made.
            return outputFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so a single release in finally frees it however many
                // times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Send downloading broadcast
            String toFilePath = outputFile.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(ACTION_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Copies all caller extras, so receivers get back the caller's timestamp and any
                // custom keys.
                downloadingIntent.putExtras(intent.getExtras());
            }
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, toFilePath);
            localBroadcastManager.sendBroadcast(downloadingIntent);

            // Copied intent so later changes to the caller's intent do not reach progress
            // broadcasts.
            progressListener = new DownloadProgress(fromUri, new Intent(intent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so this ends up as an error
                    // broadcast carrying this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, outputFile, progressListener);
            }
            // Also reached when no connection was opened, so the caller reports success without
            // any file written.
            return outputFile;

        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        } finally {
            // Runs on every path, including the unchecked exceptions thrown above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendDownloaded(String fromUri, String toPath, Intent intent) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(ACTION_DOWNLOADED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            completeIntent.putExtras(intent.getExtras());
        }
        completeIntent.putExtra(EXTRA_FROM_URI, fromUri);
        completeIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(completeIntent);
    }

    private void sendCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(ACTION_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent);
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendError(String fromUri, String message, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sends progress broadcasts and carries the cancel flag back to the copy loop.
     */
    private final class DownloadProgress implements HttpUtils.ProgressListener {
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        DownloadProgress(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Reports every 5% of the total or every 2 MiB, whichever is larger: a 100 MiB file
            // reports about every 5 MiB, and a 10 MiB file every 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                // Send progress broadcast
                Intent progressIntent = new Intent();
                progressIntent.setAction(ACTION_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            // Returning true tells the downloader to stop. After cancellation no further progress
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
