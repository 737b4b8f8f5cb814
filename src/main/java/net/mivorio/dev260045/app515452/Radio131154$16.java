package net.mivorio.dev260045.app515452;

/**
 * Callback that fills the track-info fields from the fetched info and shows dialog 2 in place of
 * dialog 3.
 */
final class Radio131154$16 implements TrackInfoCallback
{
	final Radio131154 radio;
	final AudioItem item;

	Radio131154$16(Radio131154 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tinfo)
	{
		radio.removeDialog(3);

		Radio131154.access$5300(radio);

		// Title and description always come from the audio item; only artist, album and year come
		// from the fetched info.
		radio.trackTitle = item.title;
		if (tinfo != null)
		{
			radio.trackArtist = tinfo.artist;
			radio.trackAlbum = tinfo.album;
			radio.trackYear = tinfo.year;
		}
		else
		{
			// With no info, the fields are set to empty strings rather than keeping the values of
			// the previous track.
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio131154.access$5000(radio);

		radio.showingTrackInfo = true;
		Radio131154.access$5500(radio);
		radio.showDialog(2);
	}
}
