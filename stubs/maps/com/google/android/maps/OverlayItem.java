// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// only the members this app calls.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** One item of an ItemizedOverlay: a point with a title, a snippet and an optional marker. */
public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/** The marker for the given state bits; null means the overlay's default marker is drawn. */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
