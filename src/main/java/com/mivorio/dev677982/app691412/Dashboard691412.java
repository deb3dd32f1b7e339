/*
 * Fills the dashboard's RecyclerView with one tile per class name in activity_000_classes, taking
 * each tile's title and image from activity_000_titles and activity_000_images at the same index.
 * A tap resolves that position's class name under the app's package by reflection. An Activity
 * subclass is started with an explicit intent, and Email24987 is run directly. The other overrides
 * fix the screen's name, title and flags.
 */
package com.mivorio.dev677982.app691412;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The launcher: one tile for each entry of activity_000_classes.
 */
public class Dashboard691412 extends DashboardActivity {

	private static ActivitySettings settings = new ActivitySettings();

	@Override
	protected final boolean isActivityEnabled() {
		return settings.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityName() {
		return "Dashboard";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.app_name);
	}

	@Override
	protected final boolean hideActionBar() {
		return false;
	}

	@Override
	protected final boolean showContentAd() {
		return false;
	}

	@Override
	protected final RecyclerView.Adapter<?> createAdapter() {
		return new TileAdapter();
	}

	/**
	 * Starts the entry at the given index, or runs it when it is not an Activity (Email24987).
	 */
	final void openEntry(int index) {
		// Array entries are names relative to the package: for example, entry "Foo" in package
		// com.example becomes com.example.Foo.
		final String className = getPackageName() + "." + getActivityClasses()[index];
		try {
			final Class<?> entry = Class.forName(className);
			// A class found here that is neither an Activity nor Email24987 is loaded, but nothing
			// else happens.
			if (Activity.class.isAssignableFrom(entry)) {
				startActivity(new Intent(this, entry));
			} else if (entry == Email24987.class) {
				new Email24987().runIntent(this);
			}
		} catch (ClassNotFoundException e) {
			// A name that cannot be found becomes an unchecked exception that carries the full
			// class name.
			throw new IllegalStateException(className, e);
		}
	}

	final class TileAdapter extends RecyclerView.Adapter<TileAdapter.Tile> {
		/**
		 * The count comes from the classes array, so the titles and images arrays need at least as
		 * many entries for binding to work.
		 */
		private final int count = getActivityClasses().length;
		private final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		private final int[] images = new int[count];

		TileAdapter() {
			final TypedArray imageArray = getResources().obtainTypedArray(R.array.activity_000_images);
			for (int i = 0; i < count; i++) {
				// An entry that is not a resource yields 0.
				images[i] = imageArray.getResourceId(i, 0);
			}
			// The TypedArray is recycled once the ids are copied into images.
			imageArray.recycle();
		}

		final class Tile extends RecyclerView.ViewHolder implements View.OnClickListener {
			final ImageView image;
			final TextView title;

			Tile(View view) {
				super(view);
				image = view.findViewById(R.id.tile_image);
				title = view.findViewById(R.id.tile_title);
				view.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				openEntry(getAdapterPosition());
			}
		}

		@Override
		public Tile onCreateViewHolder(ViewGroup parent, int viewType) {
			return new Tile(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_tile, parent, false));
		}

		@Override
		public void onBindViewHolder(Tile tile, int position) {
			tile.title.setText(titles[position]);
			tile.image.setImageResource(images[position]);
		}

		@Override
		public int getItemCount() {
			return count;
		}
	}
}
