// Stand-in for the map library's OverlayItem (the map renderer is not rebuilt): a titled point with a marker.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle, mSnippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() { return mPoint; }

	public String getTitle() { return mTitle; }

	public String getSnippet() { return mSnippet; }

	/**
	 * State bits ignored, unlike the library.
	 */
	public Drawable getMarker(int stateBitset) { return mMarker; }

	public void setMarker(Drawable marker) { mMarker = marker; }
}
