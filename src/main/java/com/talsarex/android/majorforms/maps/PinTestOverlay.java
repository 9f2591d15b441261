/*
 * Builds a fixed overlay of sample markers in a small grid near latitude and longitude zero, so
 * each pin and arrow drawable and the numbered RecordMarker badges can be seen side by side. The
 * constructor adds every item through add, which anchors each drawable, and then calls populate so
 * ItemizedOverlay reads the list back through size and createItem.
 */
package com.talsarex.android.majorforms.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.List;

public class PinTestOverlay extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> items = new ArrayList<OverlayItem>();

	public PinTestOverlay(Context context, Drawable defaultMarker) {
		super(defaultMarker);
		// GeoPoint takes microdegrees, so these pins sit 0.0005 degrees of longitude apart along
		// the equator.
		add(new GeoPoint(0, 0), context.getResources().getDrawable(R.drawable.pin_red));
		add(new GeoPoint(0, 500), context.getResources().getDrawable(R.drawable.pin_cyan));
		add(new GeoPoint(0, 1000), context.getResources().getDrawable(R.drawable.pin_blue));
		add(new GeoPoint(0, 1500), context.getResources().getDrawable(R.drawable.pin_purple));
		add(new GeoPoint(0, 2000), context.getResources().getDrawable(R.drawable.pin_red_filled));
		
		add(new GeoPoint(0, -4000), context.getResources().getDrawable(R.drawable.map_arrow_green));
		add(new GeoPoint(0, -3000), context.getResources().getDrawable(R.drawable.map_arrow));
		add(new GeoPoint(0, -2000), context.getResources().getDrawable(R.drawable.map_arrow_a));
		add(new GeoPoint(0, -1000), context.getResources().getDrawable(R.drawable.map_arrow_b));
		
		// Three rows at latitudes -0.001, -0.002 and -0.003 degrees, each with ten badges from
		// longitude -0.005 (i=0) to 0.004 (i=9), labelled 0–9, 10–19 and 100–109.
		for( int i=0; i<10; i++ )
		{
			add(new GeoPoint(-1000, 1000*i-5000), new RecordMarker(""+i,context.getResources().getDrawable(R.drawable.pin_red_filled)));
			add(new GeoPoint(-2000, 1000*i-5000), new RecordMarker(""+(10+i),context.getResources().getDrawable(R.drawable.pin_red_filled)));
			add(new GeoPoint(-3000, 1000*i-5000), new RecordMarker(""+(100+i),context.getResources().getDrawable(R.drawable.pin_red_filled)));
		}
		// Must run after the last add, since ItemizedOverlay takes its item count and items at
		// this point.
		populate();
	}

	private void add(GeoPoint p, Drawable pin)
	{
		OverlayItem item = new OverlayItem(p, "", "");
		// Puts the drawable's bottom centre on the item's point so the pin tip marks the location,
		// e.g. a 32x48 image gets bounds (-16, -48, 16, 0).
		pin.setBounds(-pin.getIntrinsicWidth()/2, -pin.getIntrinsicHeight(), pin.getIntrinsicWidth()/2,0);
		item.setMarker(pin);
		items.add(item);
	}
	@Override
	protected OverlayItem createItem(int index) {
		return items.get(index);
	}

	@Override
	public int size() {
		return items.size();
	}

}
