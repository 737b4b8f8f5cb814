package net.mivorio.dev260045.app515452;

/**
 * Shows the track info dialog once the track lookup returns, with or without data.
 */
final class Radio131161$16 implements TrackInfoCallback { 
	
	final AudioItem item;

	final Radio131161 outer;
	
	Radio131161$16(final Radio131161 radio131161, final AudioItem audioitem) {
        outer = radio131161;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The dialog with id 3 is closed before the info dialog with id 2 opens.
        outer.removeDialog(3);
        
        Radio131161.access$5300(outer);

        outer.trackTitle = item.title;

        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        Radio131161.access$5000(outer);
        
        outer.showingTrackInfo = true;

        Radio131161.access$5500(outer);
        
        outer.showDialog(2);
    }
}
