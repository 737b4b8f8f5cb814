package net.mivorio.dev260045.app515452;

/**
 * Forwards station info fetch results for one item to the owning activity.
 */
final class StreamInfoListener
implements StationInfoFetcher.FileListener
{
	StreamInfoListener(final Radio131387     outer,
                       final AudioItem n)
	{
        super();

		owner = outer;
        item = n;
	}

	@Override
	public final void onError(final String url, final int genericError)
	{
		// Only error codes -3 and -1 record the URL as failed; other codes are ignored.
		if (genericError == -3 ||
		    genericError == -1)
		{
			owner.failedUrl = url;
		}
	}

	@Override
	public final void onStationInfo(final StationInfo stationInfo)
	{
		owner.updateStreamInfo(item, stationInfo);
	}

	private final Radio131387     owner;

    private final AudioItem       item;
}
