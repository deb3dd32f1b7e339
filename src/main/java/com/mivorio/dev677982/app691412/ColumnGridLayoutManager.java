/*
 * Fits a grid's column count to the width of the RecyclerView it is attached to. On attach it
 * keeps a weak reference to that view and sets the count from computeSpanCount; if the view has no
 * width yet, a one-shot global layout listener recomputes the count after layout. When
 * ScreenUtils.isLargeScreen is true, the count is searched upward from the constructor's count for
 * the cell width nearest a target, otherwise the constructor's count is kept. setSpanCount copies
 * every count it sets into a field.
 */
package com.mivorio.dev677982.app691412;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Empty until attach and emptied again on detach, so computeSpanCount returns the default
	 * count while no view is held.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int spanCount;
	/** The count given at construction, from which every recount starts. */
	private final int defaultSpanCount;

	public ColumnGridLayoutManager(final Context context, final int spanCount) {
		super(context, spanCount);
		this.defaultSpanCount = spanCount;
	}

	@SuppressLint("NewApi")
	protected final int computeSpanCount(final int defaultSpanCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView==null) {
			return defaultSpanCount;
		} else if (recyclerView.getWidth()==0) {
			// A zero width means the view has not been laid out yet, so the default is used now
			// and the listener recounts once layout gives a width.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
			return defaultSpanCount;
		}
		final Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context))
		{
			final int width = recyclerView.getWidth();
			int prevDiff = Integer.MAX_VALUE;
			int bestSpanCount = defaultSpanCount;
			int bestDiff = Integer.MAX_VALUE;
			// Example: a target grid width of 1200 with a default of 3 gives 400; for width 1800,
			// counts 3, 4, 5, 6 give diffs 200, 50, 40, 100, so the loop stops at 6 and returns 5.
			final int targetCellWidth = (int) (ScreenUtils.getTargetGridWidth(context) / defaultSpanCount);

			// At most nine counts are tried, from the default up to the default plus 8.
			for (int i = 0; i < 9; i++) {
				final int spanCount = defaultSpanCount + i;
				final int diff = Math.abs((width / spanCount) - targetCellWidth);
				if (diff < bestDiff) {
					bestDiff = diff;
					bestSpanCount = spanCount;
				} else {
					// Smallest diff has been and gone, so don't bother iterating further
					if (diff > prevDiff) {
						break;
					}
				}
				prevDiff = diff;
			}
			return bestSpanCount;
		} else {
			return defaultSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(final RecyclerView view) {
		super.onAttachedToWindow(view);
		// The reference must be set before the recount, or computeSpanCount would see no view and
		// return the default.
		recyclerViewRef = new WeakReference<>(view);
		// A recount starts from the constructor's count, so the count does not grow with each
		// recount.
		this.setSpanCount(computeSpanCount(defaultSpanCount));
	}

	@Override
	public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		// The field holds the count last set.
		this.spanCount = spanCount;
	}

	protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanLayoutListener(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first so it runs only once; older platforms only have
			// the deprecated removal method.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			// Sets the count on whichever GridLayoutManager the view holds when layout completes.
			layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
		}
	}
}
