/*
 * Draws, as a map overlay, a rotated arrow at the device location. When distance measuring or
 * location-from-touch is enabled, it also draws a pin at a chosen point with a distance label, an
 * address, or both. Location and orientation arrive from outside through setLocation and the
 * public orientation and lastAzimuth fields; the chosen point comes from the constructor or from
 * map taps through onTap. setTouchedPoint starts address lookups, and the results reach onAddress,
 * which redraws using the MapView captured by the latest draw. The save button is enabled once a
 * device location and a touched point both exist, or right after a tap when the location comes
 * from the touch.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sensor.OrientationManager;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms_1014.R;

public class CompassOverlay extends Overlay implements GPSManager.AddressListener, GPSManager.LocationContainer {
	private final Activity activity;
	private final Button saveButton;
	private final boolean measureDistance;
	private final boolean locationFromTouch;
	
	private MapView mapView;
	private Bitmap arrow;
	private Bitmap pinPurple;

	private Location location;
	public OrientationManager.Orientation orientation;
	/**
	 * Rotation in degrees applied to the arrow around the device point; read only when both
	 * location and orientation are set.
	 */
	public double lastAzimuth;

	private Address address;
	private GeoPoint touchedPoint;	
	
	public CompassOverlay(Activity activity, boolean measureDistance, boolean locationFromTouch, Button saveButton, GeoPoint userPoint){
		this.activity = activity;
		this.measureDistance = measureDistance;
		this.locationFromTouch = locationFromTouch;
		this.saveButton = saveButton;
		this.touchedPoint = userPoint;

		arrow = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_arrow);
		pinPurple = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pin_purple);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow){
		// Kept so onAddress can request a redraw; it is only assigned once draw has run.
		this.mapView = mapView;
		
		// Everything is drawn on the non-shadow pass only.
		if (!shadow) {
			Projection projection = mapView.getProjection();
			Point point = new Point();
			Point touchedPointPx = new Point();
		    Paint paint = new Paint();
		    paint.setAntiAlias(true);
		    Paint linePaint = new Paint();
		    linePaint.setColor(0xffe12cf1);
		    linePaint.setAntiAlias(true);

		    // Degrees become the microdegree integers GeoPoint uses, e.g. 60.1699 becomes 60169900
		    // after truncation; the canvas is then rotated about that pixel so the centred arrow
		    // turns by lastAzimuth, and save/restore keeps the rotation out of later drawing.
		    if (location != null && orientation != null) {
			    // Draw compass arrow
		    	GeoPoint geoPoint = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6)); 
				projection.toPixels(geoPoint, point);
				canvas.save();
			    canvas.rotate((float)lastAzimuth, point.x, point.y);
				canvas.drawBitmap(arrow, point.x-arrow.getWidth()/2, point.y-arrow.getHeight()/2, paint);
			    canvas.restore();
		    }

		    if ((measureDistance || locationFromTouch) && touchedPoint != null) {
		    	int fontsize = 20;
			    paint.setTextSize(fontsize);
			    paint.setTextAlign(Paint.Align.CENTER);
		    	
		    	// Draw pin icon
				projection.toPixels(touchedPoint, touchedPointPx);
				// The pin is anchored at its bottom centre: x is shifted by half its width and y
				// by its full height, so the tip sits on the point.
				canvas.drawBitmap(pinPurple, touchedPointPx.x-pinPurple.getWidth()/2, touchedPointPx.y-pinPurple.getHeight(), paint);
		    	
			    String title = activity.getString(R.string.distance);
			    if (measureDistance) {
			    	String mText, ftText;
			    	// Without a fix the label still appears, with not-available texts instead of a
			    	// distance and no connecting line.
			    	if (location == null) {
			    		// No gps signal
			    		mText = activity.getString(R.string.not_available);
			    		ftText = activity.getString(R.string.no_gps_signal);
			    		
			    		// The background starts 5px below the point and is 70px tall, covering the
			    		// three text baselines at 20, 45 and 70px below the point.
			    		drawLabelBackground(canvas, touchedPointPx.x, touchedPointPx.y+5, 70, paint, title, mText, ftText);
					    
					    canvas.drawText(title, touchedPointPx.x, touchedPointPx.y+fontsize, paint);
					    canvas.drawText(mText, touchedPointPx.x, touchedPointPx.y+fontsize+25, paint);
					    canvas.drawText(ftText, touchedPointPx.x, touchedPointPx.y+fontsize+50, paint);
			    	} else {
				    	double distanceInMeters = distanceToTouchedPoint();
				    	// The metre value is wrapped with 0 as the second argument; toFeet
				    	// supplies the second line's imperial form.
				    	TheodoliteData.Length measuredLength = new TheodoliteData.Length(distanceInMeters, 0);
				    	
				    	mText = measuredLength.toString(activity);
				    	ftText = measuredLength.toFeet().toString(activity);
				    	
					    // Draw distances, to the device point, which is projected here too, as
					    // the compass arrow above is drawn only once an orientation is known.
					    projection.toPixels(new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6)), point);
					    canvas.drawLine(touchedPointPx.x, touchedPointPx.y, point.x, point.y, linePaint);
				    	
					    drawLabelBackground(canvas, touchedPointPx.x, touchedPointPx.y+5, 70, paint, title, mText, ftText);
					    
					    canvas.drawText(title, touchedPointPx.x, touchedPointPx.y+fontsize, paint);
					    canvas.drawText(mText, touchedPointPx.x, touchedPointPx.y+fontsize+25, paint);
					    canvas.drawText(ftText, touchedPointPx.x, touchedPointPx.y+fontsize+50, paint);
			    	}
			    }

			    // Print address
			    Address curaddr = address;
			    // Address lines step down 25px from the same first baseline as the distance title;
			    // the field is read into a local once so every line comes from one Address object.
			    if (locationFromTouch && curaddr != null) {
				    for(int i = 0; i <= curaddr.getMaxAddressLineIndex(); i++) {
				    	canvas.drawText(curaddr.getAddressLine(i), touchedPointPx.x, touchedPointPx.y+fontsize+i*25, paint);
				    }
			    }
		    }
		}
	}
	
	/**
	 * Draw a white rectangle with black stroke.
	 * @param canvas
	 * @param x
	 * @param y
	 * @param height
	 * @param paint - a paint for measuring text size.
	 * @param texts - one or more lines to print.
	 */
	public void drawLabelBackground(Canvas canvas, int x, int y, int height, Paint paint, String... texts) {
		// Draw background (white)
		Paint blackPaint = new Paint();
		blackPaint.setStyle(Paint.Style.STROKE);
		blackPaint.setColor(Color.BLACK);
		Paint whitePaint = new Paint();
		whitePaint.setStyle(Paint.Style.FILL);
		whitePaint.setColor(Color.WHITE);
		
	    // Padding is 3dp in pixels, e.g. 6px at density 2.
	    final float density = activity.getResources().getDisplayMetrics().density;
	    final float padding = 3 * density;
		
		// r starts at 0,0, so after the loop its right edge equals the widest text width; the
		// height is then set and the rect is shifted into place by the compound additions.
		Rect r = new Rect();
		// Get max width of all the texts
		for(String text : texts)  {
			Rect rc = new Rect();
			paint.getTextBounds(text, 0, text.length(), rc);
	    	r.right = Math.max(r.right, rc.width());
		}
		// Get final rect
		r.bottom = height;
		int w = r.width();
		// Example: widest text 80px, x=200, y=105, height 70 and padding 6 give left 154, right
		// 246, top 99 and bottom 181, i.e. the text width centred on x with padding on every side;
		// the compound assignments truncate the float results to int.
		r.left += (x - w/2 - padding);
		r.right += (x - w/2 + padding);
		r.top += (y - padding);
		r.bottom += (y + padding);
		// Fill first, then stroke, so the black outline stays visible over the white fill.
		canvas.drawRect(r, whitePaint);
		canvas.drawRect(r, blackPaint);
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		setTouchedPoint(p);
		// The tap is recorded here, while the returned result is left to the base class.
		return super.onTap(p, mapView);
	}
	
	/**
	 * Expects touchedPoint to be set; converts microdegrees back to degrees under the provider
	 * name computed.
	 */
	public Location getTouchedLocation() {
		Location loc = new Location("computed");
		loc.setLatitude(touchedPoint.getLatitudeE6()/1E6);
		loc.setLongitude(touchedPoint.getLongitudeE6()/1E6);
		return loc;
	}
	
	/**
	 * Returns 0 when either the device location or the touched point is missing.
	 */
	public double distanceToTouchedPoint() {
	    if (location != null && touchedPoint != null) {
	    	Location startPoint = location;
	    	Location endPoint = getTouchedLocation();
	    	return GPSManager.distanceInMeters(startPoint, endPoint);
	    } else
	    	return 0;
	}
	
	public Location getLocation(){
		return location;
	}

	public Address getAddress(){
		return address;
	}
	
	/**
	 * Enables saving only if a touched point already exists; otherwise the button is left as it
	 * was.
	 */
	public void setLocation(Location loc){
		location = loc;
		if (touchedPoint != null)
			saveButton.setEnabled(true);
	}

	public void setTouchedPoint(GeoPoint userPoint) {
		touchedPoint = userPoint;
		// When the location comes from the touch, the old address is dropped and saving is allowed
		// at once, because the touched point itself is the value to save.
		if (locationFromTouch) {
		    this.address = null;
			saveButton.setEnabled(true);
			// The address arrives later through onAddress
			MainActivity.gpsManager.loadAddress(getTouchedLocation(), this, true);
		}
		if (location != null)
			saveButton.setEnabled(true);
	}

	@Override
	public void onAddress(Location location, Address address) {
		this.address = address;
		// Invalidates the MapView saved by the latest draw, so the next draw shows the new
		// address.
		mapView.invalidate();
	}
}
