/*
 * Shows article locations near the visible map area as pins, fetched from WikiLocationServer
 * whenever the map is dragged or zoomed and the layer is enabled. loadFromNetwork queues a
 * request, and results return through locationDisplayer, which appends or clears items and then
 * repopulates and redraws the map. Each change to items is followed by setLastFocusedIndex(-1) and
 * populate, so ItemizedOverlay's focus index and item count match the list. Tapping a pin opens a
 * dialog built from the entry's layout.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.List;

public class WikiLocationOverlay extends ItemizedOverlay<WikiLocationOverlay.WikiLocationOverlayItem> implements MyMapView.MapListener {
	ArrayList<WikiLocationOverlayItem> items = new ArrayList<WikiLocationOverlayItem>();
     
    private final MyMapView mapView;
    private final Activity activity;

    private Handler handler;
    private WikiLocationServer.AsyncLocationsResponseHandler locationDisplayer;
    private final LayerSettings layerSettings;
     
    public WikiLocationOverlay(MyMapView mapView, Activity activity, LayerSettings layerSettings) {
            super(boundCenterBottom(activity.getResources().getDrawable(R.drawable.pin_wikipedia)));
            this.mapView=mapView;
            this.activity=activity;
            this.layerSettings=layerSettings;
            
			// Created on the constructing thread and passed both to the request queue and to each
			// entry's layout.
			handler = new Handler();
	        locationDisplayer = new WikiLocationServer.AsyncLocationsResponseHandler() {
	        	
	        	@Override
	        	public void onAddLocations(List<WikiLocationServer.WikiLocationItem> loadedLocations)
	        	{
	    			// Loaded entries are appended to those already shown; only onResetLocations
	    			// and clearAndReload empty the list.
	    			for( int i=0; i<loadedLocations.size(); i++ )
	    			{
	    				WikiLocationServer.WikiLocationItem li = loadedLocations.get(i);
	    		        WikiLocationOverlayItem overlayitem = new WikiLocationOverlayItem(li.getGeoPoint(), li);
	    				items.add(overlayitem);
	    			}
	    			// Focus is reset before populate so a focused index cannot point past the
	    			// changed list.
	    			setLastFocusedIndex(-1);
	    			populate();
	    			WikiLocationOverlay.this.mapView.invalidate();
	        	}

				@Override
				public void onException(Exception exception) {
					// Errors are only printed; the shown pins stay as they were.
					exception.printStackTrace();
				}

				@Override
				public void onResetLocations() {
					items.clear();
	    			setLastFocusedIndex(-1);
	    			populate();
	    			WikiLocationOverlay.this.mapView.invalidate();
				}
			};       	
	        
            // Populates the still-empty list so the overlay starts valid with zero items.
            populate();
    }
    
    public void clearAndReload()
    {
		// Old pins vanish and the map redraws at once, before any new request; if the layer is
		// unchecked the map stays empty.
		items.clear();
		setLastFocusedIndex(-1);
		populate();
		mapView.invalidate();
		loadFromNetwork();
    }

    public void loadFromNetwork() 
    {
    	// Nothing is requested while the layer is unchecked.
    	if( layerSettings.isWikipediaChecked() )
    	{
    		GeoPoint gp = mapView.getMapCenter();
			double radiusMeters = mapView.getMapViewRadiusMeters();
	    	// The search radius is capped at 10 km, e.g. a visible radius of 25,000 m requests
	    	// 10,000 m and 1,234.6 m rounds to 1,235.
	    	if( radiusMeters>10000 )
	    		radiusMeters = 10000;
	    	WikiLocationServer.WikiLocationRequest wlr = new WikiLocationServer.WikiLocationRequest();
	    	wlr.method="articles";
	    	wlr.locale="en";
	    	// Microdegrees converted to degrees for the request.
	    	wlr.latitude = gp.getLatitudeE6()/1E6;
	    	wlr.longitude = gp.getLongitudeE6()/1E6;
	    	wlr.radiusMeters = (int)Math.round(radiusMeters);
	    	wlr.limit=500;
	    	WikiLocationServer.queueGetLocationsRequest(wlr, locationDisplayer, activity, handler);
    	}
    }

    @Override
    protected WikiLocationOverlayItem createItem(int pos) 
    {
            return items.get(pos);
    }
 
    @Override
    public int size() 
    {
            return items.size();
    }
 
    @Override
    protected boolean onTap(int pos) 
    {
            WikiLocationOverlayItem item = getItem(pos);
    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(item.info.title);
            builder.setView(item.info.getLayout(activity, handler));
            AlertDialog alert = builder.create();
            alert.show();            
            return true;
    }
     
    // MapListener methods
	@Override
	public void onEndDrag() {
		loadFromNetwork();
	}
	
	@Override
	public void onZoom() {
		loadFromNetwork();
	}

    public class WikiLocationOverlayItem extends OverlayItem
    {
    	public final WikiLocationServer.WikiLocationItem info;
    	
    	public WikiLocationOverlayItem(GeoPoint geoPoint, 	WikiLocationServer.WikiLocationItem info)
    	{
    		super(geoPoint, info.title, null);
    		this.info=info;
    	}
    	
    	@Override
    	public Drawable getMarker(int stateBitset) {
    		info.getIcon();
    		return super.getMarker(stateBitset);
    	}
    }
    
    
    public static class Layer
    {
    	public String id;
    	public String name;
    	public int checked; 
    }
}
