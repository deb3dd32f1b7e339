/*
 * Receives broadcasts and ignores them; onReceive acts on no intent it is given.
 */
package com.mivorio.dev677982.app691412;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
