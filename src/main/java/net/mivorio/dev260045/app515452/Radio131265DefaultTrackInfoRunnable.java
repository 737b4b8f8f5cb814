/*
 * Runnable that opens Radio131265's track-info dialog from the item alone. It clears the pending
 * task and item, then writes the title and description and blanks the four lookup fields.
 */
package net.mivorio.dev260045.app515452;

final class Radio131265DefaultTrackInfoRunnable implements Runnable
{
	final Radio131265 radio;
	/**
	 * Gives the title and description; its uri is not read here.
	 */
	final AudioItem audioItem;

	Radio131265DefaultTrackInfoRunnable(final Radio131265 radio, final AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// Same result as a null track info: only the title and description from the audio item are
		// shown.
		radio.removeDialog(3);
		radio.clearPendingTask();
		radio.clearPendingItem();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
