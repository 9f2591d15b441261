// Stand-in for the ad library's AdView (ad services are not rebuilt): an empty view of a banner's
// size (320 x 50 dp); loadAd shows nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		float d = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (320 * d), widthSpec), resolveSize((int) (50 * d), heightSpec));
	}
}
