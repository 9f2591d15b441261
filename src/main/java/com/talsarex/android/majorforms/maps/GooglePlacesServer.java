/*
 * A LocationServer that sends one places_search request for each checked "Google places / …" layer
 * and turns each returned item into a GooglePlacesLocation.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.os.Handler;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Places of the types of the checked "Google places / type" layers. */
public class GooglePlacesServer extends LocationServer<GooglePlacesServer.GooglePlacesLocation> {
	public class GooglePlacesLocation extends Item {
		public GooglePlacesLocation(GeoPoint point, String title, String snippet, String icon) {
			super(point, title, snippet, icon);
		}
	}

	public GooglePlacesServer(Activity activity, MapPinLoader pinLoader, MyMapView mapView, Handler handler, LayerSettings layerSettings) {
		super(activity, pinLoader, mapView, handler, layerSettings);
	}

	@Override
	protected List<JSONObject> createRequests() throws JSONException {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		// For example, with the Restaurant and Hospital layers checked this builds two requests,
		// with type "Restaurant" and type "Hospital". With none checked the list is empty and load
		// returns without starting a thread.
		for (String type : layerSettings.getCheckedPlaceTypes())
			ret.add(request("places_search").put("type", type));
		return ret;
	}

	@Override
	protected GooglePlacesLocation createItem(GeoPoint point, String title, String snippet, String icon) {
		// The item's marker comes from the pin loader, looked up by its icon path.
		return new GooglePlacesLocation(point, title, snippet, icon);
	}
}
