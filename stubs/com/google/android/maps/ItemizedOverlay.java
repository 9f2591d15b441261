// Stand-in for the map library's ItemizedOverlay (the map renderer is not rebuilt): draws each item's
// marker at its point and reports taps on a marker.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) { this.defaultMarker = defaultMarker; }

	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) items.add(createItem(i));
	}

	public final Item getItem(int i) { return items.get(i); }

	/** Focus is not drawn by this stand-in. */
	protected void setLastFocusedIndex(int i) {}

	protected boolean onTap(int index) { return false; }

	private Drawable markerOf(Item item) {
		Drawable d = item.getMarker(0);
		return d != null ? d : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing here, while the library's ItemizedOverlay draws each
		// marker's shadow in that pass.
		if (shadow) return;
		Point p = new Point();
		for (Item item : new ArrayList<Item>(items)) {
			Drawable d = markerOf(item);
			if (d == null) continue;
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			d.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint g, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(g, null), p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Drawable d = markerOf(items.get(i));
			if (d == null) continue;
			mapView.getProjection().toPixels(items.get(i).getPoint(), p);
			Rect b = d.getBounds();
			if (b.isEmpty()) b = new Rect(-16, -32, 16, 0);
			if (b.contains(tap.x - p.x, tap.y - p.y))
				return onTap(i);
		}
		return false;
	}
}
