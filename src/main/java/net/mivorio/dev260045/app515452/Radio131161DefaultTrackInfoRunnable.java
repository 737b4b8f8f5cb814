/*
 * Runs as the no-lookup path for Radio131161. It drops the outer screen's loader and pending-track
 * references, fills its track fields from the AudioItem alone, and opens dialog 2 with the scroll
 * reset to the top.
 */
package net.mivorio.dev260045.app515452;

/**
 * Fallback that shows the dialog with only the item's own title and description.
 */
final class Radio131161DefaultTrackInfoRunnable implements Runnable { 
	
	final AudioItem item;

	final Radio131161 outer;
	
	Radio131161DefaultTrackInfoRunnable(final Radio131161 radio, final AudioItem item) {
        outer = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so this run never leaves both up together.
        outer.removeDialog(3);
        
        outer.infoLoader = null;

        outer.gettingTrackInfo = null;

        // Every metadata field is reset so values from an earlier track do not remain.
        outer.trackInfoTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.trackInfoScrollY = 0;
        
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }

}
