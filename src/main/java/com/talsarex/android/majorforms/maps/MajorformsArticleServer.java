/*
 * A LocationServer for the Articles layer. It sends one article_search request while that layer is
 * checked, none otherwise, and wraps each item found in an ArticleItem.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Articles saved on the app server, for the Articles layer. */
public class MajorformsArticleServer extends LocationServer<MajorformsArticleServer.ArticleItem> {
	public class ArticleItem extends Item {
		public ArticleItem(GeoPoint point, String title, String snippet, String icon) {
			super(point, title, snippet, icon);
		}
	}

	public MajorformsArticleServer(Activity activity, MapPinLoader pinLoader, MyMapView mapView, Handler handler, LayerSettings layerSettings, CompassOverlay compassOverlay, RelativeLayout rootLayout) {
		super(activity, pinLoader, mapView, handler, layerSettings);
	}

	@Override
	protected List<JSONObject> createRequests() throws JSONException {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		// isChecked reads the database on every load, so ticking or unticking the layer takes
		// effect on the next load.
		if (layerSettings.isChecked(LayerSettings.ARTICLES))
			ret.add(request("article_search"));
		return ret;
	}

	@Override
	protected ArticleItem createItem(GeoPoint point, String title, String snippet, String icon) {
		// ArticleItem adds nothing to Item, so its marker is the pin loaded for its icon path.
		return new ArticleItem(point, title, snippet, icon);
	}
}
