// Stand-in for the map library's MapController (the map renderer is not rebuilt): moves and zooms a MapView.
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) { this.map = map; }

	public void animateTo(GeoPoint p) { setCenter(p); }

	public void setCenter(GeoPoint p) { map.center = p; map.postInvalidate(); }

	public int setZoom(int zoom) {
		map.zoom = Math.max(1, Math.min(21, zoom));
		map.postInvalidate();
		return map.zoom;
	}

	/** Picks the closest zoom level whose visible span holds the given span. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int z = 21;
		while (z > 1 && (map.spanE6(z, true) < latSpanE6 || map.spanE6(z, false) < lonSpanE6)) z--;
		setZoom(z);
	}
}
