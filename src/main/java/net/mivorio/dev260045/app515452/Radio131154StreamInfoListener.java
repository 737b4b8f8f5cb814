/*
 * Receives one live stream's station-info lookup in Radio131154, tied to the item it was made for.
 */
package net.mivorio.dev260045.app515452;

/**
 * Listener for station info fetches that keeps the address of a failed fetch on the activity.
 */
final class Radio131154StreamInfoListener implements StreamInfoTaskReceiver
{
	final Radio131154 radio;
	final AudioItem item;

	Radio131154StreamInfoListener(Radio131154 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(StreamInfoTask task)
	{
		// Every failure records the stream's address, so the next request for it skips the fetch;
		// onComplete, given null, then shows the track without station data.
		radio.lastBadHtml = item.uri;
	}

	@Override
	public final void onComplete(StreamInfoTask task, StationInfo stationInfo)
	{
		// Success passes the info and the item to the activity's showTrackInfo; no field is set
		// here.
		radio.showTrackInfo(item, stationInfo);
	}
}
