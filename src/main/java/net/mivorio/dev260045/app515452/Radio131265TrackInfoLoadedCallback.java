/*
 * Takes a tag lookup's result for one captured AudioItem and copies it into Radio131265's
 * track-info fields before opening dialog 2. The item gives the title and description, a non-null
 * result gives artist, album and year, and the shoutcast field is always blank. onError runs
 * Radio131265DefaultTrackInfoRunnable on the calling thread, and that runnable clears the pending
 * item before it fills the fields, not after.
 */
package net.mivorio.dev260045.app515452;

final class Radio131265TrackInfoLoadedCallback implements MetadataReceiver
{
	final Radio131265 radio;
	final AudioItem audioItem;

	Radio131265TrackInfoLoadedCallback(final Radio131265 radio, final AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	/**
	 * Process retrieved track information.
	 *
	 * @param trackInfo Retrieved track information, or null
	 */
	@Override
	public final void onComplete(final TrackInfoTask<?, ?> task, final AudioInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the collected track info.
		radio.removeDialog(3);
		// The task is released first, since this call marks the lookup as finished.
		radio.clearPendingTask();
		radio.trackInfoTitle = audioItem.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			// Empty strings rather than null, so the info dialog always has values to show when no
			// track info was found.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.clearPendingItem();
		radio.showDialog(2);
	}

	/**
	 * Tags that can't be read show the item's own title and description, as
	 * Radio131265DefaultTrackInfoRunnable does.
	 */
	@Override
	public final void onError(final TrackInfoTask<?, ?> task)
	{
		new Radio131265DefaultTrackInfoRunnable(radio, audioItem).run();
	}
}
