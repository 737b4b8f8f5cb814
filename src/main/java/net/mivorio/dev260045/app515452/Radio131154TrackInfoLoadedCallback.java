/*
 * Handles one tag lookup for a single item in Radio131154. Failure is routed into onComplete with
 * null, so both outcomes clear the task, fill the fields and replace dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app515452;

/**
 * Callback that fills the track-info fields from the fetched info and shows dialog 2 in place of
 * dialog 3.
 */
final class Radio131154TrackInfoLoadedCallback implements MetadataReceiver
{
	final Radio131154 radio;
	final AudioItem item;

	Radio131154TrackInfoLoadedCallback(Radio131154 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(TrackInfoTask<?, ?> task)
	{
		// The tags could not be read: the track is shown as with no info below.
		onComplete(task, null);
	}

	@Override
	public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo)
	{
		// Dialog 3 closes before any field changes.
		radio.removeDialog(3);

		radio.infoTask = null;

		// Title and description always come from the audio item; only artist, album and year come
		// from the fetched info.
		radio.trackTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.getArtist();
			radio.trackAlbum = trackInfo.getAlbum();
			radio.trackYear = trackInfo.getYear();
		}
		else
		{
			// With no info, the fields are set to empty strings rather than keeping the values of
			// the previous track.
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// Tag lookups carry no shoutcast data, so that field is blanked every time.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		// The pending item is cleared last, once every field holds this item's values.
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
