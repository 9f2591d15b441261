/*
 * A LocationServer for the Wallabee layer. It sends one wallabee_search request while that layer
 * is checked and wraps each item found in a WallabeeItem.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.os.Handler;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Places of the Wallabee layer. */
public class WallabeeServer extends LocationServer<WallabeeServer.WallabeeItem> {
	public class WallabeeItem extends Item {
		public WallabeeItem(GeoPoint point, String title, String snippet, String icon) {
			super(point, title, snippet, icon);
		}
	}

	public WallabeeServer(Activity activity, MapPinLoader pinLoader, MyMapView mapView, Handler handler, LayerSettings layerSettings) {
		super(activity, pinLoader, mapView, handler, layerSettings);
	}

	@Override
	protected List<JSONObject> createRequests() throws JSONException {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		// LayerSettings seeds this layer unchecked, so no request is sent until it is ticked in
		// the layer dialog.
		if (layerSettings.isChecked(LayerSettings.WALLABEE))
			ret.add(request("wallabee_search"));
		return ret;
	}

	@Override
	protected WallabeeItem createItem(GeoPoint point, String title, String snippet, String icon) {
		// WallabeeItem adds nothing to Item, so its marker is the pin loaded for its icon path.
		return new WallabeeItem(point, title, snippet, icon);
	}
}
