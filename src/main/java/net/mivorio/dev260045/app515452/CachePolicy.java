package net.mivorio.dev260045.app515452;

import android.os.Environment;

/** Whether the screens keep downloaded tracks in the audio cache and re-queue unfinished downloads. */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** The cache folder is on the external storage, so the cache works only while that is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads are started again only when they can run. */
    public static boolean isQueueEnabled() {
        return NetworkUtils.isOnline();
    }
}
