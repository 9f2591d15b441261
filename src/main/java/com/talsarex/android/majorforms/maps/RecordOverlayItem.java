/*
 * A map item bound to a Record and its collection: it draws a RecordMarker badge labelled with the
 * record's sample postfix, or the ordinary marker, and on tap shows a dialog summarising the
 * record. getMarker chooses the badge unless setUseMarkerIcon was called. onTap builds the dialog
 * from the record's date, text and photo or theodolite view, and for sample records offers to open
 * SampleActivity with both local IDs.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.Calendar;

public class RecordOverlayItem extends OverlayItem
{
	public final Record record;
	public final LocalId collectionId;	
	private final Drawable pin;
	private RecordMarker recordDrawable;
	private boolean useMarkerIcon;
	
	public RecordOverlayItem(GeoPoint point, String title, String snippet, Record record, LocalId collectionId, Drawable pin)
	{
		super(point, title, snippet);
		this.record=record;
		this.collectionId=collectionId;	
		this.pin=pin;
		// The badge is built only with a pin and a non-empty postfix; otherwise recordDrawable
		// stays null and getMarker falls back to the marker from setMarker or the overlay's
		// default.
		if( pin!=null && record.getSamplePostfix()!=null && record.getSamplePostfix().length()>0 )
		{
			recordDrawable = new RecordMarker(record.getSamplePostfix(),pin);
		}
	}
	
	public Drawable getMarker(int stateBitset)
	{
		if( recordDrawable!=null && !useMarkerIcon )
			return recordDrawable;
		else
			return super.getMarker(stateBitset);
	}
	
	public void onTap(final Activity activity)
	{
		// With no record the tap does nothing and no dialog appears.
		if( record!=null )
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			
			AppField dateField = record.recordStruct.getFirstField(RecordStruct.DATE_FIELD_IDS);
			if( dateField!=null )
			{
				Calendar cal = record.getCalendar(dateField,null);
				if( cal!=null ) 
					dialog.setTitle(Util.calendarToLocalString(cal));
			}
			
			String message = record.toString(activity);
			// Long summaries are cut to their first 60 characters, e.g. a 75-character text shows
			// characters 0 to 59.
			if( message!=null && message.length()>60  )
				message = message.substring(0, 60);
			dialog.setMessage(message);
			
			// field kind 3: sample records can be opened
			if( record.recordStruct.fieldKindId==3 )
			{
				// Only records whose structure has kind 3 get this button, which opens
				// SampleActivity with the collection and sample IDs as extras.
				dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) 
		            {		
		            	dialog.dismiss();
	            		Intent intent = new Intent(activity, SampleActivity.class);
	            		Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
	            		Util.putLocalIdExtra(intent, "sample_local_id", record.localId);
	            		activity.startActivity(intent);
		            }
		        });
			}
	        
	        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {		
	                dialog.dismiss();
	            }
	        });
	        
	        // When both a photo and a theodolite value are set, the later setView call with the
	        // theodolite view takes the place of the photo view.
	        AppField photoField = record.recordStruct.getFirstPhotoField();
	        if( photoField!=null && record.isSet(photoField) )
	        {
	            View imageView = photoField.createReadonlyView(activity, record);
	        	// The read-only view's own title child, if it has one, is hidden inside the
	        	// dialog.
	        	View title = imageView.findViewById(R.id.title);
	        	if( title!=null ) title.setVisibility(View.GONE);
	            dialog.setView(imageView);
	        }
	        
	        // field kind 54: theodolite
	        AppField theoField = record.recordStruct.getFirstField(54);
	        if( theoField!=null && record.isSet(theoField) )
	        {
	            View imageView = theoField.createReadonlyView(activity, record);
	        	View title = imageView.findViewById(R.id.title);
	        	if( title!=null ) title.setVisibility(View.GONE);
	            dialog.setView(imageView);
	        }
	        
	        dialog.show();
		}
	}

	/**
	 * One-way switch: once set, getMarker always returns the inherited marker instead of the
	 * badge.
	 */
	public void setUseMarkerIcon() {
		useMarkerIcon=true;
	}
}
