/*
 * A LocationServer for the shared data layer. It sends one shared_search request while that layer
 * is checked and wraps each item found in a SharedItem.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.os.Handler;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Records other members shared on the map, for the shared data layer. */
public class SharedDataServer extends LocationServer<SharedDataServer.SharedItem> {
	public class SharedItem extends Item {
		public SharedItem(GeoPoint point, String title, String snippet, String icon) {
			super(point, title, snippet, icon);
		}
	}

	public SharedDataServer(Activity activity, MapPinLoader pinLoader, MyMapView mapView, Handler handler, LayerSettings layerSettings) {
		super(activity, pinLoader, mapView, handler, layerSettings);
	}

	@Override
	protected List<JSONObject> createRequests() throws JSONException {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		// SHARED is not among the layers LayerSettings seeds, so isChecked is false here until a
		// map_layer row with that id exists and is set to 1.
		if (layerSettings.isChecked(LayerSettings.SHARED))
			ret.add(request("shared_search"));
		return ret;
	}

	@Override
	protected SharedItem createItem(GeoPoint point, String title, String snippet, String icon) {
		// SharedItem adds nothing to Item, so its marker is the pin loaded for its icon path.
		return new SharedItem(point, title, snippet, icon);
	}
}
