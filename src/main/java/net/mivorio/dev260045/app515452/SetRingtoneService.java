package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Sets a track (AUDIO_ITEM, with AUDIO_FOLDER for an asset) as the ringtone, notification or alarm
 * sound (RINGTONE_TYPE, a RingtoneManager type): copies it into the media store, where the system
 * can play it, and makes that the default. Reports RINGTONE_SET or ERROR through local broadcasts,
 * echoing the request extras.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app515452.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Runs on the IntentService worker thread, one request at a time. Each request ends in exactly
     * one broadcast, RINGTONE_SET or ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // With no type extra, the track is set as the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as an error. Only a finished copy followed by setting the default changes it.
        String action = BROADCAST_ERROR;
        try {
            // The stream is opened before the copy. From then on copyToMediaStore closes it on
            // every path, a failed insert included.
            Uri uri = copyToMediaStore(open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER)), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // SecurityException: no WRITE_SETTINGS; IllegalArgumentException: not a sound.
            e.printStackTrace();
        }
        Intent bi = new Intent(action);
        // A receiver's filter must carry CATEGORY_DEFAULT too, or this broadcast doesn't match it.
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are echoed back, so a receiver can tell which track and type the
        // answer is for.
        bi.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    /** The track's bytes: from the assets (under the folder, if any) or from its server. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder opens the asset by its bare name. With folder "f" and uri
            // "a.mp3", the name opened is "f/a.mp3".
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000);
        // With no connection, the request is reported as a missing file and ends in the error
        // broadcast.
        if (connection == null) {
            throw new FileNotFoundException(item.uri);
        }
        return connection.getInputStream();
    }

    /** Copies the sound into a new media store entry flagged for the type; the entry goes if the copy fails. */
    private Uri copyToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        try {
            // The display name is the last segment of the uri's path. The MIME type is guessed
            // from that name's extension.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // A name with no known extension is stored as audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            // Only the flag matching the type is set. A type other than these three sets none of
            // them, and the entry is never marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert becomes an IOException, so it takes the error path. The input is
            // still closed by the outer finally.
            if (uri == null) {
                throw new IOException("No media store entry for " + item.uri);
            }
            try {
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The output is closed before any delete below, even when a read or write
                    // fails.
                    out.close();
                }
            } catch (IOException e) {
                // The half-written entry is deleted, so no broken sound is left in the media
                // store, and the error goes on to onHandleIntent.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            return uri;
        } finally {
            // Closes the input on every path: success, a failed insert or a failed copy.
            in.close();
        }
    }
}
