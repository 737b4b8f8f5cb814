package net.mivorio.dev260045.app515452;

/**
 * Records the stream whose station lookup failed; every failure counts.
 */
final class Radio131265StreamInfoListener implements StreamInfoTaskReceiver
{
	final Radio131265 this$0;
	final AudioItem val$audioItem;

	Radio131265StreamInfoListener(final Radio131265 this$0, final AudioItem audioItem)
	{
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	@Override
	public final void onError(final StreamInfoTask task)
	{
		this$0.lastBadHtml = val$audioItem.uri;
	}

	@Override
	public final void onComplete(final StreamInfoTask task, final StationInfo stationInfo)
	{
		// Hands station info to the outer activity together with the audio item captured when this
		// listener was made.
		this$0.postTrackInfo(val$audioItem, stationInfo);
	}
}
