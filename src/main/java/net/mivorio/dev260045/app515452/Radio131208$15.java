package net.mivorio.dev260045.app515452;

final class Radio131208$15 implements StreamInfoTask2.FileListener {

	final Radio131208 radio;
	final AudioItem item;

	Radio131208$15(Radio131208 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onBadHtml(String html, int tempCode) {
		switch (tempCode) {
		case -3:
		case -1:
			this.radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onInfo(StationInfo info) {
		Radio131208.access$3100(this.radio, this.item, info);
	}
}
