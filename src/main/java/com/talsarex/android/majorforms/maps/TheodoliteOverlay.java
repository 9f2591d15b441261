/*
 * Plots theodolite readings stored in records on the map. Each reading becomes station pins with
 * arrows turned to the true azimuth and cyan pins for calculated points, plus coloured lines from
 * the stations to the calculated point and boxed distance labels at their midpoints. Callers feed
 * readings through addRecord or addTheodolite, then must call populateItems so ItemizedOverlay
 * picks up the items. Lines and labels live in their own lists and are painted by draw beneath the
 * markers. A tap hands the item's dialog to RecordOverlayItem.onTap.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Pair;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Triplet;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.List;

public class TheodoliteOverlay extends ItemizedOverlay<RecordOverlayItem>
{
	private List<RecordOverlayItem> items = new ArrayList<RecordOverlayItem>(); 
	/**
	 * Each entry is a start location, an end location and an ARGB colour from nextColor.
	 */
	private List<Triplet<Location,Location,Integer>> lines = new ArrayList<Triplet<Location,Location,Integer>>();
	/**
	 * Midpoint locations with their metre and foot distance text, filled by addMidPoint.
	 */
	private List<Pair<Location,String>> labels = new ArrayList<Pair<Location,String>>();
	private final Activity activity;
	private final AppField theodoliteField;
	/**
	 * Hue in degrees for the next line colour, starting at 0.
	 */
	private int hue;
	private Drawable pinBlue;
	private Bitmap arrowPointA;
	private Bitmap arrowPointB;
	private Bitmap arrowGreen;
	private Drawable pinCyan;
	private Bitmap arrow;
	
	public TheodoliteOverlay(Activity activity, AppField theodoliteField)
	{
		// pin_blue, anchored at its bottom centre, is the default marker for items that get no
		// marker of their own in addLocation.
		super(boundCenterBottom(activity.getResources().getDrawable(R.drawable.pin_blue)));
		this.activity=activity;
		this.theodoliteField=theodoliteField;
		pinBlue = activity.getResources().getDrawable(R.drawable.pin_blue);
		// The arrow bitmaps are decoded once here and rotated per item in addLocation.
		arrowPointA = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_arrow_a);
		arrowPointB = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_arrow_b);
		arrowGreen  = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_arrow_green);
		pinCyan   = activity.getResources().getDrawable(R.drawable.pin_cyan);
		arrow  = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_arrow);
	}

	
	public void populateItems()
	{
		// Must follow the add calls; ItemizedOverlay reads size and createItem only when populate
		// runs.
		super.populate();
	}
	
	public void addRecord(Record record, LocalId collectionLocalId)
	{
		// Each reading stored for theodoliteField goes through addTheodolite.
		List<TheodoliteData> theodolites = record.getTheodolites(theodoliteField);
		for( TheodoliteData theodoliteData: theodolites )
		{
			addTheodolite(record, collectionLocalId, theodoliteData);
		}
	}
	
	/**
	 * Adds a label halfway between two points, found by averaging latitude and longitude, e.g. (0,
	 * 0) and (0, 0.002) give (0, 0.001); the text is the distance in metres followed by feet in
	 * parentheses, and nothing is added if either point is null.
	 */
	private void addMidPoint(Location locationA, Location locationB)
	{
        if( locationA!=null && locationB!=null )
        {
        	Location mid = new Location("midpoint");
        	mid.setLatitude( (locationA.getLatitude()+locationB.getLatitude())/2.0 );
        	mid.setLongitude( (locationA.getLongitude()+locationB.getLongitude())/2.0 );
        	double distanceInMeters = GPSManager.distanceInMeters(locationA, locationB);
        	TheodoliteData.Length lengthMeters = new TheodoliteData.Length( distanceInMeters, 0 ).toMeters();
        	TheodoliteData.Length lengthFeet = lengthMeters.toFeet();
        	String text = lengthMeters.toString(activity);
        	text += " ("+lengthFeet.toString(activity)+")";
        	Pair<Location,String> label = new Pair<Location,String>(mid, text);
        	labels.add(label);
        }
	}
	
	/**
	 * Three cases: without point A, a single station at data.location with the plain arrow; for
	 * CALCULATE_THIRD_POINT, stations A and B, the cyan calculated point, and a line and label
	 * from each station sharing one colour; otherwise only station B with the green arrow, plus a
	 * line, cyan pin and label when both B and the calculated point exist.
	 */
	public void addTheodolite(Record record, LocalId collectionLocalId, TheodoliteData data)
	{
		if( data!=null )
		{			
			if( data.locationPointA==null )
			{
				addLocation(record, collectionLocalId, data.location, data.orientation, pinBlue, arrow);
			}
			else
			if( TheodoliteData.CalculationType.CALCULATE_THIRD_POINT.equals(data.type))
			{
				addLocation(record, collectionLocalId, data.locationPointA, data.orientationPointA, pinBlue, arrowPointA);
				addLocation(record, collectionLocalId, data.locationPointB, data.orientationPointB, pinBlue, arrowPointB);
				// A null calcLocation is skipped inside addLocation.
				addLocation(record, collectionLocalId, data.calcLocation, null, pinCyan, null);
				// The colour is only drawn from nextColor when a calculated point exists, so
				// readings without one do not advance the hue.
				int color=0;
				if( data.calcLocation!=null )
					color = nextColor();
				if( TheodoliteData.CalculationType.CALCULATE_THIRD_POINT.equals(data.type))
				{
					if( data.locationPointA!=null && data.calcLocation!=null )
						lines.add(new Triplet<Location,Location,Integer>(data.locationPointA, data.calcLocation, color));
				}
				if( data.locationPointB!=null && data.calcLocation!=null )
					lines.add(new Triplet<Location,Location,Integer>(data.locationPointB, data.calcLocation, color));
				addMidPoint(data.locationPointA, data.calcLocation);
				addMidPoint(data.locationPointB, data.calcLocation);
			}
			else
			{
				addLocation(record, collectionLocalId, data.locationPointB, data.orientationPointB, pinBlue, arrowGreen);
				if( data.locationPointB!=null && data.calcLocation!=null )
				{
					int color = nextColor();
					lines.add(new Triplet<Location,Location,Integer>(data.locationPointB, data.calcLocation, color));
					addLocation(record, collectionLocalId, data.calcLocation, null, pinCyan,null);
					addMidPoint(data.locationPointB, data.calcLocation);
				}
			}
		}
	}
	
	/**
	 * Each call steps the hue by 47 degrees so lines from different readings differ; past 360 it
	 * wraps around.
	 */
	private int nextColor()
	{
		// Full value and 0.8 saturation; the hues run 0, 47, 94 … 329, then 376 % 360 gives 16 on
		// the ninth call.
		int color = Color.HSVToColor(new float[]{hue,0.8f,1f});
		hue=(hue+47)%360;
		return color;
	}
	
	public void draw (Canvas canvas, MapView mapView, boolean shadow)
	{
		Projection projection = mapView.getProjection();
		// Lines and labels are painted only in the non-shadow pass, and before super.draw, so
		// markers sit on top of them.
		if( !shadow )
		{
			Point point=new Point();
			Point point2=new Point();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.BLUE);
			paint.setStrokeWidth(3.0f);   
			paint.setAlpha(120);   
			Paint boxStrokePaint = new Paint();
			boxStrokePaint.setStyle(Paint.Style.STROKE);
			boxStrokePaint.setColor(Color.BLACK);
			Paint boxFillPaint = new Paint();
			boxFillPaint.setStyle(Paint.Style.FILL);
			boxFillPaint.setColor(Color.WHITE);
			// A padding of 3 density-independent pixels turned into screen pixels.
			final float boxPadding = activity.getResources().getDisplayMetrics().density*3.0f;
			
			for( Triplet<Location,Location,Integer> line: lines )
			{
				paint.setColor(line.third.intValue());
				// Locations become microdegree GeoPoints, the int cast dropping any fraction,
				// before projecting to screen pixels.
				projection.toPixels(
						new GeoPoint((int)(line.first.getLatitude()*1e6), (int)(line.first.getLongitude()*1e6)), point);
				projection.toPixels(
						new GeoPoint((int)(line.second.getLatitude()*1e6), (int)(line.second.getLongitude()*1e6)), point2);
				canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);
			}
			
			paint.setColor(Color.BLACK);	
			paint.setTextAlign(Paint.Align.CENTER);	
			for( Pair<Location,String> label: labels )
			{
				projection.toPixels(
						new GeoPoint((int)(label.first.getLatitude()*1e6), (int)(label.first.getLongitude()*1e6)), point);
				Rect r = new Rect();
				// getTextBounds measures relative to the text origin, with top negative above the
				// baseline; the shifts below centre the box on the point to match the centred
				// text, e.g. width 40 at x=100 with padding 3 gives left 57 and right 143.
				paint.getTextBounds(label.second, 0, label.second.length(), r);
				int w = r.width();
				r.left += point.x-w/2-boxPadding;
				r.right += point.x-w/2+boxPadding;
				r.top += point.y-boxPadding;
				r.bottom += point.y+boxPadding;					
				canvas.drawRect(r, boxFillPaint);
				canvas.drawRect(r, boxStrokePaint);
				canvas.drawText(label.second, point.x, point.y, paint);
			}
		}
		// Runs for both passes and draws the markers themselves.
		super.draw(canvas, mapView, shadow);
	}
	
	/**
	 * Adds one item per non-null location; passing a null pin means the item never gets a
	 * RecordMarker badge. With an orientation the rotated arrow is centred on the point, otherwise
	 * the override marker is anchored bottom-centre, and with neither the constructor's default is
	 * used.
	 */
	private void addLocation(Record record, LocalId collectionId, Location location, TheodoliteData.TheodoliteOrientation orientation, Drawable overrideMarker, Bitmap arrowBitmap)
	{
		if( location!=null )
		{
			GeoPoint point = new GeoPoint(
		        (int) (location.getLatitude() * 1E6),
		        (int) (location.getLongitude() * 1E6));
			RecordOverlayItem item;
			item = new RecordOverlayItem(point, "", "", record, collectionId, null);
			
			if( orientation!=null )
			{
		        // The arrow is turned by the true azimuth from GPSManager, given the location and
		        // the stored magnetic azimuth, cut to whole degrees.
		        Bitmap bitmap = ImageManager.rotate(arrowBitmap,(int)GPSManager.getTrueAzimuth(location, orientation.magneticAzimuth));
		        BitmapDrawable marker = new BitmapDrawable(bitmap);
				marker.setBounds(-marker.getIntrinsicWidth()/2, 
						-marker.getIntrinsicHeight()/2, marker.getIntrinsicWidth()/2,marker.getIntrinsicHeight()/2);
				item.setMarker(marker);
			}
			else if( overrideMarker!=null )
			{
				overrideMarker.setBounds(-overrideMarker.getIntrinsicWidth()/2, -overrideMarker.getIntrinsicHeight(), overrideMarker.getIntrinsicWidth()/2,0);
				item.setMarker(overrideMarker);
			}
			
			items.add(item);
		}
	}
	
	@Override
	protected RecordOverlayItem createItem(int i)
	{
		return items.get(i);
	}

	@Override
	public int size() 
	{
		return items.size();
	}

	@Override
	protected boolean onTap(int index)
	{
		final RecordOverlayItem pm = getItem(index);
		pm.onTap(activity);
		// Returning true marks the tap as handled.
		return true;
	}
}
