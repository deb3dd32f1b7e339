package com.mivorio.dev677982.app691412;

/**
 * Passes station info lookups back to the audio screen.
 */
final class AudioTrackCallback implements HtmlInfoTask.ResultListener {
	final Audio530826 audio;
	final AudioItem item;

	AudioTrackCallback(Audio530826 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo stationInfo) {
		audio.showTrackInfo(item, stationInfo);
	}

	@Override
	public final void onFailure(String url, int code) {
		switch (code) {
		// Only codes -1 and -3 keep the URL as the last failed one; other error codes are
		// ignored.
		case -3:
		case -1:
			audio.lastFailedUrl = url;
			break;
		}
	}
}
