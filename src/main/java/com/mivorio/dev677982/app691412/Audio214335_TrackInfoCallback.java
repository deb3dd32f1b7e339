/*
 * Fills the activity's track-info fields from looked-up playlist metadata, then opens the
 * track-info dialog. A null result leaves artist, album and year empty, while the title and
 * description always come from the track item.
 */
package com.mivorio.dev677982.app691412;

final class Audio214335_TrackInfoCallback
  implements InfoCallback
{
  final Audio214335 activity;
  final AudioItem trackItem;

  Audio214335_TrackInfoCallback(Audio214335 activity, AudioItem trackItem)
  {
    this.activity = activity;
    this.trackItem = trackItem;
  }

  @Override
  public final void onPlaylistInfo(PlaylistInfo playlistInfo)
  {
    this.activity.removeDialog(3);
    Audio214335.dismissTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.trackItem.title;
    if (playlistInfo != null)
    {
      this.activity.trackInfoArtist = playlistInfo.artist;
      this.activity.trackInfoAlbum = playlistInfo.album;
      this.activity.trackInfoYear = playlistInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Playlist info has no shoutcast text, so the field is cleared and no value from an earlier
    // lookup carries over.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.trackItem.description;
    Audio214335.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Audio214335.endTrackInfoRequest(this.activity);
    // All the fields are set before showDialog(2), so the dialog reads the values from this
    // lookup.
    this.activity.showDialog(2);
  }
}
