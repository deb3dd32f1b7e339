package com.mivorio.dev677982.app691412;

// Receives the result of a Shoutcast info lookup for an audio item.
final class Audio326931_TrackInfoListener implements HtmlInfoTask.ResultListener {
	/**
	 * Owner activity and the item the lookup was started for.
	 */
	final Audio326931 owner;
	final AudioItem item;

	Audio326931_TrackInfoListener(final Audio326931 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null result is passed on; showTrackInfo then shows the stream with an empty title and no
	 * figures.
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) {
		// The received station figures are shown in the track-info dialog.
		Audio326931.showTrackInfo(this.owner, this.item, result);
	}
	
	/**
	 * Codes other than -3 and -1 are ignored and leave lastFailedUrl unchanged.
	 */
	@Override
	public final void onFailure(final String url, final int code) {
    // Only the codes -3 and -1 keep their URL.
    if ((code == -3) || (code == -1)) {
      // The next request for this stream then skips the lookup and shows empty figures.
      this.owner.lastFailedUrl = url;
    }
	}
}
