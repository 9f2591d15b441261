/*
 * ItemizedOverlay reads the items through size and createItem. After every change to the list,
 * populate() must run so the overlay re-reads it, and mapView.invalidate() then redraws the map.
 * New items come from server.load, started by clearAndReload and by the MapListener callbacks for
 * drag end and zoom.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/** The items a LocationServer finds near the map's centre, reloaded when the map moves. */
public class LocationFromNetworkOverlay<T extends OverlayItem> extends ItemizedOverlay<T> implements MyMapView.MapListener {
	private final List<T> items = new ArrayList<T>();
	private final LocationServer<T> server;
	private final MyMapView mapView;
	private final Activity activity;

	public LocationFromNetworkOverlay(Drawable defaultMarker, LocationServer<T> server, MyMapView mapView, Activity activity) {
		super(boundCenterBottom(defaultMarker));
		this.server = server;
		this.mapView = mapView;
		this.activity = activity;
		// Calling populate here puts the overlay in a valid empty state before the first draw.
		populate();
	}

	public void clearAndReload() {
		items.clear();
		// Resets the focused index so that no stale index survives after the items have gone.
		setLastFocusedIndex(-1);
		populate();
		mapView.invalidate();
		// Clearing first leaves the map empty at once until the load finishes. If the layer is
		// off, server.load returns without calling back and the overlay stays empty.
		loadFromNetwork();
	}

	private void loadFromNetwork() {
		server.load(new LocationServer.ItemsCallback<T>() {
			// Runs on the server's handler thread. It replaces the list rather than merging into
			// it, and a failed request gives an empty or partial list.
			public void onItems(List<T> loaded) {
				items.clear();
				items.addAll(loaded);
				setLastFocusedIndex(-1);
				populate();
				mapView.invalidate();
			}
		});
	}

	@Override
	protected T createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		// The tap opens a dialog with the item's title and snippet. Returning true marks the tap
		// as handled.
		T item = getItem(index);
		new AlertDialog.Builder(activity).setTitle(item.getTitle()).setMessage(item.getSnippet()).show();
		return true;
	}

	public void onEndDrag() {
		loadFromNetwork();
	}

	public void onZoom() {
		loadFromNetwork();
	}
}
