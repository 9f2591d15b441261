/*
 * Turns the records of one cached collection into map markers, placing each at the record's GPS
 * field value and skipping records that carry theodolite data. addRecords and addRecord fill the
 * public records list; populateItems must then be called so the ItemizedOverlay base reads size()
 * and createItem(i) from that list. A record with a value in field type 53 that yields a drawable
 * gets a centred icon instead of the pin, rotated and labelled with its dip angle when that
 * applies. Once any such icon exists, the shadow pass is skipped for the whole overlay. Taps are
 * forwarded to the tapped item.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.field.StrikeAndDipField;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;

/**
 * Draws inserted gps position markers on the map, except theodolite data coordinates
 */
public class GpsCoordinatesOverlay extends ItemizedOverlay<RecordOverlayItem> {
	/**
	 * Backing list for the items; populateItems has to be called after it changes so the overlay
	 * rebuilds its items.
	 */
	public ArrayList<RecordOverlayItem> records = new ArrayList<RecordOverlayItem>();

	private Drawable pinRed;
	
	private final CollectionCache collectionCache;
	private final AppField gpsField;
	private final AppField theodoliteField;
	private final Activity activity;
	/**
	 * Set by setStrikeAndDipIcon and never cleared, so once any custom icon is made it stays true
	 * for this overlay's lifetime.
	 */
	private boolean hasStrikeAndDip;
	
	public GpsCoordinatesOverlay(Activity activity, CollectionCache collectionCache, AppField gpsField, AppField theodoliteField) {
		// The base default marker is the red pin bounded at its bottom centre; each item is given
		// the filled pin separately.
		super(boundCenterBottom(activity.getResources().getDrawable(R.drawable.pin_red)));
		
		this.activity = activity;
		this.collectionCache = collectionCache;
		this.gpsField = gpsField;
		this.theodoliteField = theodoliteField;
		this.pinRed = activity.getResources().getDrawable(R.drawable.pin_red_filled);
	}
	
	public void populateItems() {
		// populate reads size() and createItem(i), so it has to follow any change to records
		// before the overlay is drawn or tapped.
		super.populate();
	}
	
	/**
	 * Add every record of this collection to this layer
	 * @param selectedId - the record to return if != null
	 * @return the added record matching selectedId, or the last added record if selectedId is null
	 */
	public Record addRecords(LocalId selectedId) {
		Record ret = null;
		
		// With selectedId null, ret ends as the last record actually added; otherwise it is the
		// added record with an equal id, or null if that record was skipped or absent.
		for(LocalId localId : collectionCache.recordIds) {
			Record record = collectionCache.get(localId);
			if (addRecord(record, gpsField, theodoliteField)) {
				if (selectedId == null)
					ret = record;
				else if (localId != null && localId.equals(selectedId))
					ret = record;
			}
		}
		
		return ret;
	}
	
	/**
	 * add one record to this layer, if have GPS coordinates
	 * but not theodolite data
	 * @return true if added;
	 */
	public boolean addRecord(Record record, AppField gpsField, AppField theodoliteField){
		boolean added = false;
		
		if(theodoliteField != null){
			// Any non-null theodolite value, even an empty string, keeps the record off this
			// layer.
			String theodoliteData = record.getString(theodoliteField, null);
			if(theodoliteData != null){
				return added;
			}
		}
		if(gpsField != null){
			String coordinates = record.getString(gpsField, null);
			// Coordinates must be present and non-empty; GpsField parses the db string, and the
			// degrees become microdegrees, e.g. 60.1699 to 60169900.
			if(coordinates != null && !coordinates.equals("")){
				Location location = GpsField.dbStringToLocation(coordinates);
				GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));

				// The record's display string is the title and the snippet is left empty.
				RecordOverlayItem overlayitem = new RecordOverlayItem(point, 
						record.toString(activity),
						"", 
						record, collectionCache.id, pinRed);
				// The icon is set before the item is appended, so it is in place when populate
				// reads the list.
				setStrikeAndDipIcon(record, overlayitem);
				records.add(overlayitem);
				added = true;
			}
		}
		
		return added;
	}

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    	// The non-shadow pass always draws; the shadow pass is dropped for every item once any
    	// custom icon exists.
    	if (!shadow)
    		super.draw(canvas, mapView, shadow);
		else if (!hasStrikeAndDip) {
			super.draw(canvas, mapView, shadow);
		}
    }
    
	@Override
	protected RecordOverlayItem createItem(int i) {
		return records.get(i);
	}
	
	public void setStrikeAndDipIcon(Record record, RecordOverlayItem overlayitem) {
		// Scale relative to density 1.5: 1.0 at 1.5 and 2.0 at 3.0, used for the text size and
		// offset.
		float density = activity.getResources().getDisplayMetrics().density / 1.5f;
		// Looks up the first field with type id 53 in the record's structure; records without it
		// keep the pin.
		AppField strikeAndDip = record.recordStruct.getFirstField(53);
		if (strikeAndDip != null) {
			String str = record.getString(strikeAndDip, null);
			if (str != null) {
				StrikeAndDipField.Value value = StrikeAndDipField.Value.fromDbString(str);
				int drawableId = value.getDrawableId();
				// With a drawable id of 0 the item keeps its pin.
				if (drawableId != 0) {
					// Combine drawable with dip angle.
					Bitmap bmImmutable = BitmapFactory.decodeResource(activity.getResources(), value.getDrawableId());
					// A blank bitmap of the same size and config is made because the decoded
					// resource cannot be drawn into; when no angle is written it is replaced by
					// the decoded bitmap.
					Bitmap bm = Bitmap.createBitmap(bmImmutable.getWidth(), bmImmutable.getHeight(), bmImmutable.getConfig());
					if (!value.isHorizontal() && value.planeType.showDipAngle) {
						Canvas canvas = new Canvas(bm);
						// Copy original immutable bitmap
						canvas.drawBitmap(bmImmutable, 0, 0, null);
						// Draw dip angle text
						Rect bounds = new Rect();
						// The dip angle is rounded to whole degrees and followed by a degree sign,
						// e.g. 35.6 gives 36.
						String dipAngleText = String.format("%.0f\u00b0", value.dipAngle);
						Paint paint = new Paint();
						paint.setTextSize(40 * density);
						paint.setColor(0xff2d5cc8);
						paint.getTextBounds(dipAngleText, 0, dipAngleText.length(), bounds);
						// The text is centred horizontally, with its baseline at half the bitmap
						// width plus 60 scaled px, e.g. 128+60=188 for a 256px bitmap at scale 1.
						canvas.drawText(dipAngleText, bmImmutable.getWidth()/2 - bounds.width()/2, bmImmutable.getWidth()/2 + 60 * density, paint);
						// Rotate resulting bitmap
						bmImmutable.recycle();
						bmImmutable = bm;
						// Rotates by the strike azimuth minus 90 degrees, so a strike of 120 turns
						// the icon by 30; the decoded original is recycled before this and the
						// composed bitmap after it.
						bm = ImageManager.rotate(bm, (int)value.strikeAzimuth-90);
						bmImmutable.recycle();
					} else {
						bm = bmImmutable;
					}

					BitmapDrawable marker = new BitmapDrawable(bm);
					// The bounds are centred on the point, unlike the bottom-anchored pin, so the
					// symbol sits over the coordinate.
					marker.setBounds(-marker.getIntrinsicWidth()/2, -marker.getIntrinsicHeight()/2, 
							marker.getIntrinsicWidth()/2, marker.getIntrinsicHeight()/2);
					overlayitem.setMarker(marker);
					overlayitem.setUseMarkerIcon();
					
					hasStrikeAndDip = true;
				}
			}
		}
	}
	
	@Override
	public int size() {
		return records.size();
	}
	
	@Override
  	protected boolean onTap(int i) {
		// Returning true marks the tap as handled by this overlay.
		getItem(i).onTap(activity);
		return true;
	}
}
