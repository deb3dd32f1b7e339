package com.mivorio.dev677982.app691412;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to the screens bound to them in the same process.
 */
public class LocalBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public LocalBinder(S service) {
		// Weak, so a binder kept by a client does not keep the service alive; get() may return
		// null.
		serviceRef = new WeakReference<S>(service);
	}
}
