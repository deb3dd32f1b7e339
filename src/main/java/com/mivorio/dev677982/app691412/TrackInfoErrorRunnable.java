/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev677982.app691412;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio326945 owner;

	TrackInfoErrorRunnable(Audio326945 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
