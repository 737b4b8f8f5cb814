/*
 * Shows the track info dialog without tag data: it removes dialog 3, clears the task and pending
 * track, sets the title and URI with empty tag fields, resets the scroll, then sets
 * showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev260045.app515452;

final class TrackInfoResetRunnable
implements Runnable
{
    TrackInfoResetRunnable(final Radio131387 activity, final AudioItem audioItem)
    {
        super();

        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrack();
        owner.trackInfoTitle = item.title;
        owner.trackArtist = "";
        owner.trackYear = "";
        owner.trackAlbum = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.uri;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Radio131387 owner;
    private final AudioItem item;
}
