/*
 * Receives a tag lookup's result for one AudioItem and turns it into Radio131161's track fields,
 * then swaps dialog 3 for dialog 2. Failures and empty results take the same path, with blank tag
 * fields.
 */
package net.mivorio.dev260045.app515452;

/**
 * Shows the track info dialog once the track lookup returns, with or without data.
 */
final class Radio131161TrackInfoLoadedCallback implements MetadataReceiver { 
	
	final AudioItem item;

	final Radio131161 outer;
	
	Radio131161TrackInfoLoadedCallback(final Radio131161 radio, final AudioItem item) {
        outer = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(final TrackInfoTask<?, ?> task) {
        // A failed lookup shows the dialog as a lookup without data does.
        onComplete(task, null);
    }

    @Override
    public final void onComplete(final TrackInfoTask<?, ?> task, final AudioInfo trackInfo) {
        // The dialog with id 3 is closed before the info dialog with id 2 opens.
        outer.removeDialog(3);
        
        // The loader reference is dropped first, since this lookup has ended.
        outer.infoLoader = null;

        outer.trackInfoTitle = item.title;

        // Empty strings replace the old values, so a previous track's artist, album and year are
        // never left showing.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.getArtist();
            outer.trackAlbum = trackInfo.getAlbum();
            outer.trackYear = trackInfo.getYear();
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        // A tag lookup never sets the shoutcast field, so it is always blank after this path.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.trackInfoScrollY = 0;
        
        outer.showingTrackInfo = true;

        outer.gettingTrackInfo = null;
        
        outer.showDialog(2);
    }
}
