/*
 * Writes Radio131341's track-info fields straight from the item and opens dialog 2;
 * Radio131341TrackInfoLoadedCallback.onError runs it directly when tags can't be read. It sets the
 * activity's fields itself rather than through helper methods. It closes dialog 3 and drops
 * trackInfoTask first, and resets trackInfoScrollY so the dialog starts at its top.
 */
package net.mivorio.dev260045.app515452;

/**
 * Fallback that shows only the item's own title and description, with the other track fields
 * blanked.
 */
final class Radio131341DefaultTrackInfoRunnable implements Runnable {
    final Radio131341 radio;
    final AudioItem item;

    Radio131341DefaultTrackInfoRunnable(final Radio131341 mainActivity, final AudioItem audioItem) {
        radio = mainActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // Here the pending item is cleared before showingTrackInfo is set, unlike in
        // Radio131341TrackInfoLoadedCallback.
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
