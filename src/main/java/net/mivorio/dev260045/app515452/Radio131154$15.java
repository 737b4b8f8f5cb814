package net.mivorio.dev260045.app515452;

/**
 * Listener for station info fetches that keeps the HTML of certain failures on the activity.
 */
final class Radio131154$15 implements StationInfoFetcher.FileListener
{
	final Radio131154 radio;
	final AudioItem item;

	Radio131154$15(Radio131154 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String badHtml, int errorCode)
	{
		switch (errorCode)
		{
		// Only error codes -3 and -1 record the returned HTML; other codes are ignored.
		case -3:
		case -1:
			radio.lastBadHtml = badHtml;
			break;
		}
	}

	@Override
	public final void onStationInfo(StationInfo sinfo)
	{
		Radio131154.access$3100(radio, item, sinfo);
	}
}
