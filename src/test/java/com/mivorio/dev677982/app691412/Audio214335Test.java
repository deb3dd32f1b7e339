/*
 * Runs the shared player-screen tests against Audio214335 and adds one test of SetRingtoneService.
 * Each tone file is handed to the service directly, and the local broadcasts it answers with are
 * collected in order.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Audio214335Test extends AudioPlayerScreenTest<Audio214335> {

	@Override
	Class<Audio214335> screenClass() {
		return Audio214335.class;
	}

	@Override
	boolean showingTrackInfo() {
		return screen.showingTrackInfo;
	}

	@Override
	void clearTrackInfo() {
		screen.removeDialog(2);
	}

	@Test
	public void setRingtoneServiceSetsTheDefaultSoundOrReportsAnError() {
		List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev677982.app691412.SetRingtoneService.ERROR");
		// The default category is added so that broadcasts carrying it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the part after the last dot is kept, so each answer reads RINGTONE_SET or
				// ERROR.
				answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		// The first asset exists and the second does not, so the answers expected, in order, are
		// RINGTONE_SET then ERROR.
		for (String file : new String[] { "low_tone.wav", "missing.wav" }) {
			Intent intent = new Intent(host.app, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.AUDIO_ITEM", new AudioItem(file, "Tone", "", AudioItem.SourceType.ASSET));
			intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.AUDIO_FOLDER", "Audio214335");
			intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			// onHandleIntent runs on the test thread, so each file is finished before the next
			// starts. Idling the main looper then delivers the broadcast that was queued.
			Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(List.of("RINGTONE_SET", "ERROR"), answers);
		// The successful first file leaves a default ringtone in place even though the second file
		// failed.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
	}
}
