package com.mivorio.dev677982.app691412;

/**
 * The attribute arrays of this app's own views, in the index order that their constructors read.
 */
public final class ViewAttributes {
	private ViewAttributes() {
	}

	public static final class Styleable {
		// fit, heightRatio, targetView, widthRatio
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
