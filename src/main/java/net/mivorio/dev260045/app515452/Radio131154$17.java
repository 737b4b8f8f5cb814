package net.mivorio.dev260045.app515452;

/**
 * Fallback that shows the track-info dialog using only the audio item's title and description.
 */
final class Radio131154$17 implements Runnable
{
	final Radio131154 radio;
	final AudioItem item;

	Radio131154$17(Radio131154 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		Radio131154.access$5300(radio);
		Radio131154.access$5500(radio);

		radio.trackTitle = item.title;
		// Clearing these fields stops details from an earlier track from showing for this item.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		Radio131154.access$5000(radio);
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
