/*
 * Shows the track-info dialog with only the track's own title and description. Artist, album, year
 * and shoutcast text are cleared, so no looked-up info is shown.
 */
package com.mivorio.dev677982.app691412;

final class Audio214335_TrackInfoPlaceholderRunnable
  implements Runnable
{
  final Audio214335 activity;
  final AudioItem trackItem;

  Audio214335_TrackInfoPlaceholderRunnable(Audio214335 activity, AudioItem trackItem)
  {
    this.activity = activity;
    this.trackItem = trackItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio214335.dismissTrackInfoDialog(this.activity);
    // Unlike the info callback, the request is ended before the fields are filled, but every field
    // is still set before showDialog(2).
    Audio214335.endTrackInfoRequest(this.activity);
    this.activity.trackInfoTitle = this.trackItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.trackItem.description;
    Audio214335.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
