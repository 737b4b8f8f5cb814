/*
 * Unlike the other stations' helpers, it writes Radio131154's fields directly, infoTask,
 * pendingItem and trackInfoScrollY included, instead of calling clearing methods.
 */
package net.mivorio.dev260045.app515452;

/**
 * Fallback that shows the track-info dialog using only the audio item's title and description.
 */
final class Radio131154DefaultTrackInfoRunnable implements Runnable
{
	final Radio131154 radio;
	final AudioItem item;

	Radio131154DefaultTrackInfoRunnable(Radio131154 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		// Both the lookup task and the pending item are dropped before dialog 2 opens.
		radio.infoTask = null;
		radio.pendingItem = null;

		radio.trackTitle = item.title;
		// Clearing these fields stops details from an earlier track from showing for this item.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
