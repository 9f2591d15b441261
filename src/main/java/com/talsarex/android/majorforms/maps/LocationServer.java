package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms.sync.Server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A source of map items near the map's centre, asked through the app server's API: each request
 * carries latitude, longitude and radius and gets back "items" of {title, snippet, lat, lng, icon}.
 */
public abstract class LocationServer<T extends OverlayItem> {
	public interface ItemsCallback<T> {
		void onItems(List<T> items);
	}

	/** An item found near the map's centre, drawn with its icon once that is loaded. */
	public class Item extends OverlayItem {
		private final String icon;

		public Item(GeoPoint point, String title, String snippet, String icon) {
			super(point, title, snippet);
			this.icon = icon;
		}

		@Override
		public Drawable getMarker(int stateBitset) {
			// Null until the pin loader has the icon; the loader redraws the map once it arrives.
			return pinLoader.getPin(icon);
		}
	}

	protected final Activity activity;
	protected final MapPinLoader pinLoader;
	protected final MyMapView mapView;
	protected final LayerSettings layerSettings;
	private final Handler handler;
	/**
	 * Loads started whose items are not yet handed over.
	 */
	private volatile int loading;

	protected LocationServer(Activity activity, MapPinLoader pinLoader, MyMapView mapView, Handler handler,
			LayerSettings layerSettings) {
		this.activity = activity;
		this.pinLoader = pinLoader;
		this.mapView = mapView;
		this.handler = handler;
		this.layerSettings = layerSettings;
	}

	/** The requests to send for the layers now checked; none when this layer is off. */
	protected abstract List<JSONObject> createRequests() throws JSONException;

	protected abstract T createItem(GeoPoint point, String title, String snippet, String icon);

	public boolean isLoading() {
		return loading > 0;
	}

	/** Loads the items around the map's centre in the background and hands them over on the UI thread. */
	public void load(final ItemsCallback<T> callback) {
		final List<JSONObject> requests;
		try {
			requests = createRequests();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		// No layer checked: nothing loads and the callback is never called, so the overlay keeps
		// its current items.
		if (requests.isEmpty())
			return;
		// Read on the calling thread before the loading thread starts.
		final GeoPoint center = mapView.getMapCenter();
		// Capped at 10 km: a corner 25 000 m away still sends radius 10000.
		final double radius = Math.min(10000, mapView.getMapViewRadiusMeters());
		loading++;
		new Thread() {
			public void run() {
				final List<T> items = new ArrayList<T>();
				try {
					for (JSONObject request : requests) {
						// E6 to degrees: 52520000 becomes 52.52.
						request.put("latitude", center.getLatitudeE6() / 1e6);
						request.put("longitude", center.getLongitudeE6() / 1e6);
						request.put("radius", Math.round(radius));
						JSONArray found = Server.sendRequestSlow(request).getJSONArray("items");
						for (int i = 0; i < found.length(); i++) {
							JSONObject o = found.getJSONObject(i);
							// Back to E6; the cast truncates toward zero.
							GeoPoint p = new GeoPoint((int) (o.getDouble("lat") * 1e6), (int) (o.getDouble("lng") * 1e6));
							// "title" is required, so a missing one fails the load; a missing
							// snippet becomes empty and a missing icon null.
							items.add(createItem(p, o.getString("title"), o.optString("snippet", ""), o.optString("icon", null)));
						}
					}
				} catch (Exception e) {
					Log.w("LocationServer", "layer not loaded", e);
				}
				// Posted even after a failure, so loading always goes down and the callback runs
				// on the handler's thread.
				handler.post(new Runnable() {
					public void run() {
						loading--;
						callback.onItems(items);
					}
				});
			}
		}.start();
	}

	/** Request for the given action. */
	protected static JSONObject request(String action) throws JSONException {
		return new JSONObject().put("action", action);
	}
}
