package net.mivorio.dev260045.app515452;

/**
 * Records the failing URL for error codes -3 and -1 only; other codes are ignored here.
 */
final class Radio131265$15 implements StationInfoFetcher.FileListener
{
	final Radio131265 this$0;
	final AudioItem val$audioItem;

	Radio131265$15(final Radio131265 this$0, final AudioItem audioItem)
	{
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	@Override
	public final void onError(final String audioUrl, final int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
		{
			this$0.failedAudioUrl = audioUrl;
		}
	}

	@Override
	public final void onStationInfo(final StationInfo stationInfo)
	{
		// Hands station info to the outer activity together with the audio item captured when this
		// listener was made.
		this$0.postTrackInfo(val$audioItem, stationInfo);
	}
}
