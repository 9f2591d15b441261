// Stand-in for the map library's MapActivity (the map renderer is not rebuilt): a plain Activity.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
