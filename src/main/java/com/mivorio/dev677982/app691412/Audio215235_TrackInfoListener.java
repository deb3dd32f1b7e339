package com.mivorio.dev677982.app691412;

/**
 * Track info lookup listener. On success it shows the info; on failure it keeps the stream's URL
 * for failure codes -3 and -1 only.
 */
final class Audio215235_TrackInfoListener
  implements HtmlInfoTask.ResultListener
{
  final Audio215235 activity;
  final AudioItem trackItem;

  Audio215235_TrackInfoListener(Audio215235 activity, AudioItem trackItem)
  {
    this.activity = activity;
    this.trackItem = trackItem;
  }

  /**
   * The result is shown for the track this lookup was started for.
   */
  @Override
  public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
  {
    this.activity.showTrackInfo(this.trackItem, shoutcastInfo);
  }

  /**
   * Nothing is shown on failure; at most the URL is recorded.
   */
  @Override
  public final void onFailure(String url, int code)
  {
    // Other failure codes leave lastFailedUrl unchanged.
    if ((code == -3) || (code == -1))
      this.activity.lastFailedUrl = url;
  }
}
