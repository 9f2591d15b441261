// Stand-in for the map library's Overlay (the map renderer is not rebuilt): a layer a MapView draws and feeds touches to.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public Overlay() {}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {}

	public boolean onTap(GeoPoint p, MapView mapView) { return false; }

	public boolean onTouchEvent(MotionEvent e, MapView mapView) { return false; }
}
