/*
 * Listener for one station-info lookup on Radio131265. A result passes the captured item and its
 * StationInfo to postTrackInfo. A failure writes the item's URI to lastBadHtml and does nothing
 * else.
 */
package net.mivorio.dev260045.app515452;

/**
 * Records the stream whose station lookup failed; every failure counts.
 */
final class Radio131265StreamInfoListener implements StreamInfoTaskReceiver
{
	final Radio131265 radio;
	/**
	 * The item fixed when the listener is built; it is reported with whatever result arrives.
	 */
	final AudioItem audioItem;

	Radio131265StreamInfoListener(final Radio131265 radio, final AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(final StreamInfoTask task)
	{
		radio.lastBadHtml = audioItem.uri;
	}

	@Override
	public final void onComplete(final StreamInfoTask task, final StationInfo stationInfo)
	{
		// Hands station info to the outer activity together with the audio item captured when this
		// listener was made.
		radio.postTrackInfo(audioItem, stationInfo);
	}
}
