/*
 * A RecyclerView that drops its adapter when detached from the window; the three constructors only
 * pass through to RecyclerView.
 */
package com.mivorio.dev677982.app691412;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Releases its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the views already shown, so none stay bound to the old
		// adapter.
		this.swapAdapter(null, true);
	}
}
