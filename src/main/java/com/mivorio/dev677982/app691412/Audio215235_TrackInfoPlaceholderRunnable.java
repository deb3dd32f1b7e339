/*
 * Shows the track-info dialog with only the track's own title and description. Artist, album, year
 * and shoutcast text are cleared, so no looked-up info is shown.
 */
package com.mivorio.dev677982.app691412;

final class Audio215235_TrackInfoPlaceholderRunnable
  implements Runnable
{
  final Audio215235 activity;
  final AudioItem trackItem;

  Audio215235_TrackInfoPlaceholderRunnable(Audio215235 activity, AudioItem trackItem)
  {
    this.activity = activity;
    this.trackItem = trackItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio215235.dismissTrackInfoDialog(this.activity);
    // Unlike the info callback, the request is ended before the fields are filled, but every field
    // is still set before showDialog(2).
    Audio215235.endTrackInfoRequest(this.activity);
    this.activity.trackInfoTitle = this.trackItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.trackItem.description;
    Audio215235.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
