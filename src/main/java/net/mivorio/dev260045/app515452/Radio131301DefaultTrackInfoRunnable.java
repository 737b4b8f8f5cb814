/*
 * Runnable that opens Radio131301's track-info dialog from the item alone, writing the activity's
 * fields directly rather than through helper methods. It nulls the pending task and item, copies
 * the title and description, blanks the other fields and sets the scroll to zero before dialog 2
 * opens.
 */
package net.mivorio.dev260045.app515452;

final class Radio131301DefaultTrackInfoRunnable implements Runnable {
    final Radio131301 owner;
    final AudioItem item;

    Radio131301DefaultTrackInfoRunnable(Radio131301 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        // The pending item is cleared here before the fields are filled in, unlike the track info
        // callback, which clears it after.
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
