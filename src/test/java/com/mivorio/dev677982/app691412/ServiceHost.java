package com.mivorio.dev677982.app691412;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part for the app's services inside Robolectric: binds AudioService and runs each
 * service that the app starts, until none is left.
 */
final class ServiceHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

	ServiceHost() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	void run() {
		ShadowLooper.idleMainLooper();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			final String name = next.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(next, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cacheService.onStartCommand(next, 0, 1);
			} else {
				try {
					final Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
					final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(Robolectric.buildService(type, next).create().get(), next);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
			ShadowLooper.idleMainLooper();
		}
	}

	void stop() {
		audioService.onDestroy();
		cacheService.onDestroy();
	}
}
