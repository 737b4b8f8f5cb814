package net.mivorio.dev260045.app515452;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one audio cache file, keyed by each track's source uri. The files themselves lie
 * in one cache folder, and a record keeps only its file's name. Screens, the service and the
 * saver reach a map from different threads.
 */
public class AudioCacheMap {
    /** Told whether a file that the map deleted is gone. */
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /** Stands for "no map yet"; the service replaces it with one of its own. */
    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * May be null; the results of deletes are then dropped.
     */
    public FileDeleteListener fileDeleteListener;
    /** Told of each change to a record, which makes the cache need saving. */
    public AudioCacheApi.AudioCacheListener statusListener;

    /**
     * A concurrent map, since screens, the service and the saver reach it from different threads.
     * It takes no null keys.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
    }

    /** The cache folder: the app's own folder on the external storage, known without a Context. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev260045.app515452/files/audio_cache").getAbsolutePath();
    }

    /** A path in the cache folder for the uri's file; the uri's hash keeps equal names apart. */
    public String createPath(String uri) {
        // %08x pads the hash to eight hex digits, and a negative hash prints as its two's
        // complement (-1 gives ffffffff), so the prefix is always eight characters, as in
        // ffffffff_song.mp3.
        String name = String.format(Locale.ROOT, "%08x_%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** The path of the uri's file; given a record's file name instead, that name in the cache folder. */
    public String getPath(String key) {
        CacheItem item = find(key);
        return new File(getDirectory(), (item != null) ? item.fileName : key).getAbsolutePath();
    }

    public void setPath(String key, String path) {
        CacheItem item = obtain(key);
        // Only the name is kept and the folder part of path is dropped, so getPath always resolves
        // it inside the cache folder.
        String name = new File(path).getName();
        // The listener fires only on a real change, so an unchanged value does not make the cache
        // need saving.
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(key, item);
        }
    }

    public boolean hasItem(String key) {
        return find(key) != null;
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return (item != null) && item.downloaded;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        // A missing record gives CacheItem.empty() rather than null, and nothing is added to the
        // map.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getActiveStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        // Setting anything on an unknown uri creates its record.
        CacheItem item = obtain(key);
        if (item.state != status) {
            item.state = status;
            changed(key, item);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(key, item);
        }
    }

    /** Sets the track's playback position. */
    public void setProgress(String key, int position) {
        CacheItem item = obtain(key);
        if (item.position != position) {
            item.position = position;
            changed(key, item);
        }
    }

    /**
     * Takes in the other map's records, which are the newer: each replaces this map's record for
     * the same uri, unless only this one has its file downloaded. A downloaded file that another
     * downloaded file replaces is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is read live, so records added to it during the merge may or may not be
        // taken.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem mine = items.get(key);
            CacheItem theirs = entry.getValue();
            // Mine is kept only when it is downloaded and theirs is not. When both are downloaded
            // under the same file name, they share the file, so nothing is deleted.
            if ((mine != null) && mine.downloaded) {
                if (!theirs.downloaded) {
                    continue;
                }
                if (!mine.fileName.equals(theirs.fileName)) {
                    // getPath runs before the put below, so it still resolves my record's file
                    // name.
                    deleteFile(key, getPath(key));
                }
            }
            // The record is put by reference, so both maps then hold the same object. changed() is
            // not called, so a merge does not notify the listener.
            items.put(key, theirs);
        }
    }

    /** Reads the records saved in the app's file; FileNotFoundException when there is none. */
    public void load(Context context, String file, Cancellable cancel) throws IOException {
        // openRead prefers the backup that an unfinished write left behind, so a crash during a
        // save reads the previous records.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(context.getFileStreamPath(file)).openRead()));
        try {
            // The format is an int count, then for each record its key, file name, downloaded
            // flag, state name and position, in the order save writes them. A count of 0 or less
            // reads nothing. A cancel stops between records, and those read so far stay in the
            // map.
            for (int count = in.readInt(); (count > 0) && !cancel.isCanceled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException, not IOException, for a state name this
                // build lacks.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.position = in.readInt();
                // Loaded records go in without changed(), so loading does not notify.
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    /** Writes the records to the app's file; a cancelled or failed save leaves the old file. */
    public void save(Context context, String file, Cancellable cancel) throws IOException {
        AtomicFile atomicFile = new AtomicFile(context.getFileStreamPath(file));
        // A copy, so the count written matches the records that follow it.
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>(items);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
            // Flushed before the cancel check, so finishWrite gets all the output. On cancel,
            // failWrite drops the new data and the old file stays.
            out.flush();
            if (cancel.isCanceled()) {
                atomicFile.failWrite(stream);
                return;
            }
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            // The partial write is dropped before the error goes on to the caller.
            atomicFile.failWrite(stream);
            throw e;
        }
    }

    private CacheItem find(String key) {
        // ConcurrentHashMap.get throws on a null key, so null is answered here as "no record".
        return (key != null) ? items.get(key) : null;
    }

    private CacheItem obtain(String key) {
        CacheItem created = new CacheItem();
        // putIfAbsent settles a race: two threads asking for the same new uri get the same record,
        // and the loser's fresh item is dropped.
        CacheItem item = items.putIfAbsent(key, created);
        return (item != null) ? item : created;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            // The key goes out as the listener's filename argument.
            statusListener.onStatusChanged(key, item.state);
        }
    }

    private void deleteFile(final String key, final String path) {
        // The delete runs as a task. The listener is read when the result arrives, so it is the
        // one set at that time.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean result) {
                if (fileDeleteListener != null) {
                    fileDeleteListener.onFileDeleted(key, path, result);
                }
            }
        }).execute(path);
    }
}
