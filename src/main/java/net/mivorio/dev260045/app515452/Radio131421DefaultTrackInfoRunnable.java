/*
 * A Runnable that gives Radio131421 its fallback track info for one item;
 * Radio131421TrackInfoLoadedCallback runs it directly when the tags can't be read. It closes
 * dialog 3, calls the radio's static helpers for the lookup, the pending track and the scroll, and
 * opens dialog 2 last.
 */
package net.mivorio.dev260045.app515452;

final class Radio131421DefaultTrackInfoRunnable
    implements Runnable
{

    Radio131421DefaultTrackInfoRunnable(Radio131421 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description, leaving the other track info
     * fields empty.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio131421.clearTrackInfoTask(radio);
        Radio131421.clearPendingTrack(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio131421.resetTrackInfoScroll(radio);
        // Set before showDialog(2), because StationActivity's prepareTrackInfoDialog fills the
        // fields only while this flag is true.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio131421 radio;
    final AudioItem item;
}
