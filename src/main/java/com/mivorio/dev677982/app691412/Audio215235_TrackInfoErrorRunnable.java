package com.mivorio.dev677982.app691412;

import android.widget.Toast;

/**
 * Removes the progress dialog 3 and reports the failure with a long toast.
 */
final class Audio215235_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio215235 activity;

  Audio215235_TrackInfoErrorRunnable(Audio215235 activity)
  {
    this.activity = activity;
  }

  /**
   * Dialog 2 is not opened and no info field changes, so earlier values remain.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
