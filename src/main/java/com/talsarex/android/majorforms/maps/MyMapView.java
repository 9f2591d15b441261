/*
 * Takes the map centre at touch down and compares it at touch up to report the end of a drag.
 * Compares the zoom level in onDraw to report a zoom. Listeners are called in the order they were
 * added, over a copy of the list, so a listener may add listeners while it is being called.
 */
package com.talsarex.android.majorforms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/** A MapView that tells its listeners when a drag ends and when the zoom level changes. */
public class MyMapView extends MapView {
	public interface MapListener {
		void onEndDrag();

		void onZoom();
	}

	/**
	 * Duplicates are not checked, so a listener added twice is called twice.
	 */
	private final List<MapListener> listeners = new ArrayList<MapListener>();
	private int lastZoom;
	private GeoPoint centerAtDown;

	public MyMapView(Context context, String apiKey) {
		super(context, apiKey);
		lastZoom = getZoomLevel();
	}

	public void addMapListener(MapListener listener) {
		listeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The centre is taken before super handles the event, so it is the position from before
		// the drag.
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			centerAtDown = getMapCenter();
		boolean ret = super.onTouchEvent(e);
		// Compared after super has applied this event. A tap that left the centre where it was
		// fires nothing, while an UP with no earlier DOWN compares against null and so fires.
		if (e.getAction() == MotionEvent.ACTION_UP && !getMapCenter().equals(centerAtDown))
			for (MapListener l : new ArrayList<MapListener>(listeners))
				l.onEndDrag();
		return ret;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A zoom change is noticed at the next draw and fires once per change.
		if (getZoomLevel() != lastZoom) {
			lastZoom = getZoomLevel();
			for (MapListener l : new ArrayList<MapListener>(listeners))
				l.onZoom();
		}
	}

	/** Distance from the centre to a corner of the visible map. */
	public double getMapViewRadiusMeters() {
		// fromPixels(0, 0) is the top-left corner of the view. distanceBetween writes the distance
		// in metres into d[0], and LocationServer caps the result at 10000.
		GeoPoint c = getMapCenter(), corner = getProjection().fromPixels(0, 0);
		float[] d = new float[1];
		Location.distanceBetween(c.getLatitudeE6() / 1e6, c.getLongitudeE6() / 1e6, corner.getLatitudeE6() / 1e6,
				corner.getLongitudeE6() / 1e6, d);
		return d[0];
	}
}
