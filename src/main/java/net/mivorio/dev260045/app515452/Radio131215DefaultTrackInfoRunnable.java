/*
 * Serves a Radio131215 track that has no lookup result. It writes the screen's fields directly,
 * nulling pendingTask and pendingItem before anything else is set. It also resets the scroll so
 * dialog 2 opens at the top.
 */
package net.mivorio.dev260045.app515452;

final class Radio131215DefaultTrackInfoRunnable
    implements Runnable
{
    final Radio131215 radio;
    final AudioItem item;
    Radio131215DefaultTrackInfoRunnable(Radio131215 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback path: shows dialog 2 with the item's title and description only, the other
        // fields cleared.
        radio.removeDialog(3);
        // Both references are cleared here, whereas the loaded callback clears pendingItem only
        // after its fields are set.
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // Set before showDialog, the same order as the track info callback.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
