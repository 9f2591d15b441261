// Stand-in for the map library's MapController (the map renderer is not rebuilt): moves and zooms a MapView.
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) { this.map = map; }

	/**
	 * Jumps at once, unlike the library, which animates.
	 */
	public void animateTo(GeoPoint p) { setCenter(p); }

	public void setCenter(GeoPoint p) { map.center = p; map.fitSpan(); map.postInvalidate(); }

	public int setZoom(int zoom) {
		map.spanToFit = null;
		map.zoom = Math.max(1, Math.min(21, zoom));
		map.postInvalidate();
		return map.zoom;
	}

	/**
	 * The map keeps the closest zoom level whose visible span holds the given span, around the
	 * centre it is moved to and with the size it is laid out at, until a zoom level is set.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		map.spanToFit = new int[] { latSpanE6, lonSpanE6 };
		map.fitSpan();
	}
}
