// Stand-in for the map library's MapView (the map renderer is not rebuilt): draws no tiles, only a
// plain background and its overlays, with a Mercator projection around a centre and a zoom level;
// touches go to the overlays, a short tap becomes onTap, a drag moves the centre.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 3;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private float downX, downY;
	private boolean dragged;

	/**
	 * The API key is ignored here, unlike the library's MapView, which needs it to fetch map
	 * tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	public MapController getController() { return controller; }

	public List<Overlay> getOverlays() { return overlays; }

	public Projection getProjection() { return projection; }

	public GeoPoint getMapCenter() { return center; }

	public int getZoomLevel() { return zoom; }

	int spanE6(int z, boolean lat) {
		int size = lat ? getHeight() : getWidth();
		if (size == 0) size = 480;
		int c = zoom;
		zoom = z;
		GeoPoint a = projection.fromPixels(0, 0), b = projection.fromPixels(size, size);
		zoom = c;
		return lat ? Math.abs(a.getLatitudeE6() - b.getLatitudeE6()) : Math.abs(b.getLongitudeE6() - a.getLongitudeE6());
	}

	/** The span zoomToSpan asked for, in microdegrees of latitude and longitude, or null. */
	int[] spanToFit;

	void fitSpan() {
		if (spanToFit == null || getWidth() == 0 || getHeight() == 0) return;
		int z = 21;
		while (z > 1 && (spanE6(z, true) < spanToFit[0] || spanE6(z, false) < spanToFit[1])) z--;
		zoom = z;
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) { fitSpan(); }

	public int getLatitudeSpan() { return spanE6(zoom, true); }

	public int getLongitudeSpan() { return spanE6(zoom, false); }

	public void setSatellite(boolean on) { satellite = on; invalidate(); }

	public boolean isSatellite() { return satellite; }

	/**
	 * Ignored here; in the library this turns the traffic layer on or off.
	 */
	public void setTraffic(boolean on) {}

	/**
	 * Ignored here; the library's MapView shows its zoom buttons when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(230, 225, 210));
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.draw(canvas, this, true);
			o.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTouchEvent(e, this)) return true;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = e.getX();
			downY = e.getY();
			dragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(e.getX() - downX) + Math.abs(e.getY() - downY) > 10) {
				center = projection.fromPixels(getWidth() / 2 - (int) (e.getX() - downX), getHeight() / 2 - (int) (e.getY() - downY));
				downX = e.getX();
				downY = e.getY();
				dragged = true;
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--)
					if (overlays.get(i).onTap(p, this)) return true;
			}
			return true;
		}
		return super.onTouchEvent(e);
	}
}
