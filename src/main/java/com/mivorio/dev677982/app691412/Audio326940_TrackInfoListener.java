/*
 * Relays HtmlInfoTask results for one item to the outer Audio326940. A Shoutcast info result goes
 * to showTrackInfo together with the item, while a failure shows nothing and at most updates
 * lastFailedUrl.
 */
package com.mivorio.dev677982.app691412;

final class Audio326940_TrackInfoListener implements HtmlInfoTask.ResultListener {
	
	final Audio326940 outer;
	final AudioItem item;

	Audio326940_TrackInfoListener(final Audio326940 audio, final AudioItem item) {
		this.outer = audio; this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info){
		Audio326940.showTrackInfo(outer,item,info);
	}
	
	@Override
	public final void onFailure(String url, int code){
		// Only codes -3 and -1 record the URL; other error codes are ignored.
		if(code == -3 || code == -1){
			outer.lastFailedUrl = url;
		}
	}	
}
