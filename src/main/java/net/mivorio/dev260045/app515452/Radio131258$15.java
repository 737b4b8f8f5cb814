package net.mivorio.dev260045.app515452;

final class Radio131258$15 implements StreamInfoTask2.FileListener {
	final Radio131258 radio;
	final /* synthetic */ AudioItem val$item;

	Radio131258$15(Radio131258 radio, AudioItem item) {
		this.radio = radio;
		this.val$item = item;
	}


	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 fall through to store the message; every other code is ignored.
		switch (code) {
		default:
			return;
		case -3:
		case -1:
		}
		this.radio.streamMessage = message;
	}


	@Override
	public final void onStationInfo(StationInfo info) {
		Radio131258.access$3100(this.radio, this.val$item, info);
	}
}
