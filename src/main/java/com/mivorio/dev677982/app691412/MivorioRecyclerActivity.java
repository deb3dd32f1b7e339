/*
 * Gives a screen a grid of tiles. The base onCreate sets the grid layout through setContentLayout,
 * and then the grid gets a column layout manager and the subclass's adapter.
 */
package com.mivorio.dev677982.app691412;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * A screen whose content is a grid of tiles.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

	protected DetachingRecyclerView recyclerView;

	protected abstract RecyclerView.Adapter<?> createAdapter();

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.dashboard_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Must run first, because it calls setContentLayout; without it, findViewById finds no
		// recycler.
		super.onCreate(savedInstanceState);
		recyclerView = findViewById(R.id.recycler);
		// The column count comes from an integer resource, so it can differ between
		// configurations.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_columns)));
		recyclerView.setAdapter(createAdapter());
	}
}
