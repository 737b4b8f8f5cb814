package net.mivorio.dev260045.app515452;

/** Whether the screens keep downloaded tracks in the audio cache and re-queue unfinished downloads. */
public final class CachePolicy {
    private CachePolicy() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isQueueEnabled() {
        return true;
    }
}
