// Stand-in for the map library's Projection (the map renderer is not rebuilt): plain Web Mercator
// with 256-pixel tiles around the map view's centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView map;

	Projection(MapView map) { this.map = map; }

	static double worldX(double lon, int zoom) { return (lon + 180) / 360 * (256 << zoom); }

	static double worldY(double lat, int zoom) {
		double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (256 << zoom);
	}

	public Point toPixels(GeoPoint p, Point out) {
		if (out == null) out = new Point();
		int z = map.zoom;
		out.x = (int) Math.round(worldX(p.getLongitudeE6() / 1e6, z) - worldX(map.center.getLongitudeE6() / 1e6, z) + map.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(p.getLatitudeE6() / 1e6, z) - worldY(map.center.getLatitudeE6() / 1e6, z) + map.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		int z = map.zoom;
		double size = 256 << z;
		double wx = worldX(map.center.getLongitudeE6() / 1e6, z) + x - map.getWidth() / 2.0;
		double wy = worldY(map.center.getLatitudeE6() / 1e6, z) + y - map.getHeight() / 2.0;
		double lon = wx / size * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
	}
}
