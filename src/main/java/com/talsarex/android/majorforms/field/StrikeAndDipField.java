/*
 * Records the orientation of a geological plane or line as a form field, storing strike azimuth,
 * dip or plunge angle and a plane type in the record as one comma-separated string. The writable
 * view shows the stored value and a button that opens CompassDialog, which reads accelerometer and
 * magnetometer events, recomputes a Value on each event, redraws the symbol in StrikeDipView and,
 * on OK, writes the string back to the record and to the shared textView. Per-field true-north and
 * quadrant-mode preferences sit in config keys built from appFieldId and are read whenever text is
 * rendered or a dialog opens. PlaneType instances live in one static map keyed by id, which both
 * decoding and the spinner adapter draw from.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.OrientationManager;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/*Field to show the compass*/
public class StrikeAndDipField extends AppField {
	/**
	 * Tolerance in degrees: a dip below 1 counts as horizontal and a dip within 1 of 90 counts as
	 * vertical when choosing the symbol drawable.
	 */
	private static final int THRESHOLD = 1;
	/**
	 * Points at the text view of whichever view was created last; the dialog's OK handler writes
	 * the new text here.
	 */
	private TextView textView;
	/**
	 * Maps the type id stored as the third part of the db string to its shared PlaneType; TreeMap
	 * iterates in ascending key order, so the spinner lists ids 1 to 15 in order.
	 */
	private static Map<Integer,PlaneType> planeTypes = new TreeMap<Integer,PlaneType>();
	static
	{
		// The five-argument constructor gives a type separate drawables for horizontal and
		// vertical planes; types built with one drawable keep 0 in those slots and always use
		// imageResource.
		planeTypes.put(1,new PlaneType(1,"Bedding",R.drawable.ic_sad_bedding,R.drawable.ic_sad_bedding_horizontal,R.drawable.ic_sad_bedding_vertical));
	    // Here false is isLineation, so the type is a plane whose dip is still shown, because
	    // showDipAngle defaults to true.
	    planeTypes.put(2,new PlaneType(2,"Overturned Bedding",false,R.drawable.ic_sad_bedding_overturned));
	    planeTypes.put(3,new PlaneType(3,"Foliation",R.drawable.ic_sad_foliation,R.drawable.ic_sad_foliation_horizontal,R.drawable.ic_sad_foliation_vertical));
	    planeTypes.put(4,new PlaneType(4,"Cleavage",R.drawable.ic_sad_cleavage,R.drawable.ic_sad_cleavage_horizontal,R.drawable.ic_sad_cleavage_vertical));
	    planeTypes.put(5,new PlaneType(5,"Joint",R.drawable.ic_sad_joint,R.drawable.ic_sad_joint_horizontal,R.drawable.ic_sad_joint_vertical));
	    planeTypes.put(6,new PlaneType(6,"Thrust Fault",R.drawable.ic_sad_foliation,R.drawable.ic_sad_foliation_horizontal,R.drawable.ic_sad_foliation_vertical));
	    planeTypes.put(7,new PlaneType(7,"Normal Fault",R.drawable.ic_sad_bedding,R.drawable.ic_sad_bedding_horizontal,R.drawable.ic_sad_bedding_vertical));
	    planeTypes.put(8,new PlaneType(8,"Reverse Fault",R.drawable.ic_sad_bedding,R.drawable.ic_sad_bedding_horizontal,R.drawable.ic_sad_bedding_vertical));
	    // The three booleans are isLineation, isStrikeSlipFault and showDipAngle; the "no Dip"
	    // pair below passes false last, so their text omits the dip line.
	    planeTypes.put(9,new PlaneType(9,"Right lateral Strike Slip Fault with Dip",false,true,true,R.drawable.ic_sad_strike_slip_fault_right));
	    planeTypes.put(10,new PlaneType(10,"Left lateral Strike Slip Fault with Dip",false,true,true,R.drawable.ic_sad_strike_slip_fault_left));
	    planeTypes.put(11,new PlaneType(11,"Right lateral Strike Slip Fault no Dip",false,true,false,R.drawable.ic_sad_strike_slip_fault_right));
	    planeTypes.put(12,new PlaneType(12,"Left lateral Strike Slip Fault no Dip",false,true,false,R.drawable.ic_sad_strike_slip_fault_left));
	    // Lineation types take a plunge from the phone's tilt instead of a plane dip, and their
	    // text reads "Plunge angle".
	    planeTypes.put(13,new PlaneType(13,"Lineation", true, R.drawable.ic_sad_lineation));
	    planeTypes.put(14, new PlaneType(14,"Syncline Plunge",true,R.drawable.ic_sad_syncline_plunge));
	    planeTypes.put(15, new PlaneType(15,"Anticline Plunge", true, R.drawable.ic_sad_anticline_plunge));
	}

	public StrikeAndDipField(AppFieldGroup parent, int appFieldId,
			Integer appEnumId, String name, String fieldHelp, int fieldTypeId,
			int reqlevel, boolean autofill, Integer subAppStructId,
			Integer contactFieldId)
	{
		super(parent, appFieldId, appEnumId, name, fieldHelp, fieldTypeId, reqlevel,
				autofill, null, subAppStructId, contactFieldId);
	}
	
	@Override
	public View createWritableView(final Activity activity,
			final Record record)
	{
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_orientation, null);
		setTitle(ll);
		
		textView = (TextView)ll.findViewById(R.id.textview);
		textView.setTypeface(MainActivity.font);
        // A null string yields a Value with no plane type, which renders as empty text.
        String dbString = record.getString(this,null);
		Value value = Value.fromDbString(dbString);
		textView.setText(value.toUserString(isQuadrantMode()));
		
		ImageButton addButton = (ImageButton)ll.findViewById(R.id.compass_button);
		// Captured so the click handler can point the shared field back at this view's text before
		// the dialog opens.
		final TextView writableTextView = textView;
		addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog writes to textView, which a later view of this field may have taken.
                textView = writableTextView;
                showDialog(record, activity);
            }
        });
		return ll;
	}
	/**
	 * Each call builds a new dialog, and its constructor registers sensor listeners that are
	 * removed only when it is dismissed.
	 */
	public void showDialog(final Record record,final  Activity activity) {
		CompassDialog compassDialog = new CompassDialog(record,activity);
		compassDialog.show();
	}

	
	@Override
	public View createReadonlyView(Activity activity, final Record record)
	{
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_read_only_text, null);
		setTitle(ll);
        
		// The read-only view also takes over the shared textView.
		textView = (TextView)ll.findViewById(R.id.text);
		textView.setTypeface(MainActivity.font);
		final String dbString = record.getString(this,null);
		Value value = Value.fromDbString(dbString);
		textView.setText(value.toUserString(isQuadrantMode()));
		return ll;
	}
	
	@Override
	public void addPreferenceViews (Activity activity, ArrayAdapter<AppFieldPref> arrayAdapter)
	{
		super.addPreferenceViews(activity, arrayAdapter);
		// Create pref for true north.
        String configKey = "fieldpref_true_north_"+appFieldId;
		AppFieldPref.CheckboxPref checkboxPref = new AppFieldPref.CheckboxPref(activity,name,"Use true north",configKey,false);
        arrayAdapter.add(checkboxPref);
        
        // Create pref for quadrant mode
        configKey = "fieldpref_quadrant_mode_"+appFieldId;
		// Defaults to on, matching isQuadrantMode, which treats an unset key as quadrant mode.
		checkboxPref = new AppFieldPref.CheckboxPref(activity,name,"Use quadrant mode",configKey,true);
        arrayAdapter.add(checkboxPref);
	}
	
	private boolean isQuadrantMode()
	{
		// Only the exact string "false" turns quadrant mode off; null or any other stored value
		// leaves it on.
		String quadStr = MainActivity.getDb().getConfig("fieldpref_quadrant_mode_"+appFieldId);
		return !"false".equals(quadStr);
	}
	
	private boolean isTrueNorthMode()
	{
		String trueNorthStr = MainActivity.getDb().getConfig("fieldpref_true_north_"+appFieldId);
		// Unlike quadrant mode, an unset preference counts as off, as its checkbox defaults to false.
		return "true".equals(trueNorthStr);
	}
	
	@Override
	public String toString(Context context, Record record)
	{
		// Gives the same text the views display, using the current quadrant preference.
		final String dbString = record.getString(this,null);
		final Value value = Value.fromDbString(dbString);
		return value.toUserString(isQuadrantMode());
	}

	/**
	 * Draws a level white reference line through the middle and the plane-type symbol centred and
	 * scaled by 1.5; the dialog replaces value and invalidates on each sensor event.
	 */
	public static class StrikeDipView extends View
	{
		public Value value;
		public StrikeDipView(final Context context,final  Value value) {
			super(context);
			this.value = value;
		}
		@Override 
		protected void onDraw(final Canvas canvas) {
			final float density = getContext().getResources().getDisplayMetrics().density;
		    final Paint paint = new Paint();
		    paint.setTextSize(20*density);
		    paint.setColor(Color.WHITE);
		    paint.setAntiAlias(true);
		    // Drawn before any rotation, so the reference line stays level while the symbol turns.
		    canvas.drawLine(0,getHeight()/2,getWidth(),getHeight()/2,paint);
		    // Draw image
		    paint.setColor(Color.GREEN);
		    paint.setStrokeWidth(3*density);
		    paint.setStrokeCap(Paint.Cap.ROUND);
		    // getDrawableId picks the horizontal or vertical variant when the dip is within
		    // THRESHOLD, so the bitmap can change between frames.
		    final Bitmap bitmap = BitmapFactory.decodeResource(getResources(),value.getDrawableId());
		    // Rotate around center
		    if(!value.planeType.isLineation)
		    {
			    // Planes turn with the phone's on-screen tilt; lineations ignore symbolRotation
			    // and only flip by 180 degrees when their arrow is reversed.
			    canvas.rotate(value.symbolRotation,getWidth()/2, getHeight()/2);
		    }
		    else
		    {
		    	if(value.reverseLineationArrow)
		    	{
		    		canvas.rotate(180f,getWidth()/2, getHeight()/2);
		    	}
		    }
		    paint.setFilterBitmap(true);
		    // The rotation is applied first about the centre, then the origin moves to the centre
		    // and the bitmap is drawn offset by half its size, so it stays centred at any angle.
		    canvas.translate(getWidth()/2, getHeight()/2);
		    canvas.scale(1.5f, 1.5f);
		    canvas.drawBitmap(bitmap, -bitmap.getWidth()/2, -bitmap.getHeight()/2, paint);
		}
	}

	/**
	 * Holds a type's id, display name and drawables; its flags choose the help text, whether a dip
	 * line is shown and which formulas the sensor handler applies.
	 */
	public static class PlaneType {
		public Integer id;
		public String name;
		public boolean showDipAngle=true;
		public int imageResource;
		public int horizontalResource;
		public int verticalResource;
		public boolean isLineation;
		public boolean isStrikeSlipFault;
		public  PlaneType(Integer id,String name,int imageResource,int horizontalResource,int verticalResource) {
    		this.id = id;
			this.name = name;
    		this.imageResource = imageResource;
    		this.horizontalResource = horizontalResource;
    		this.verticalResource = verticalResource;
    	}
		public  PlaneType(Integer id,String name,boolean isLineation,int imageResource) {
			this.id=id;
    		this.name=name;
    		this.imageResource = imageResource;
    		this.isLineation = isLineation;
    	}
		public  PlaneType(Integer id,String name,boolean isLineation,boolean isStrikeSlipFault,boolean showDipAngle,int imageResource) {
    		this.id=id;
			this.name=name;
    		this.isStrikeSlipFault = isStrikeSlipFault;
    		this.imageResource = imageResource;
    		this.isLineation = isLineation;
    		this.showDipAngle = showDipAngle;
    		
    	}
		/**
		 * Lineation is tested first, then non-strike-slip planes, so each type gets exactly one of
		 * the three texts.
		 */
		public String getHtmlHelp()
		{
			if(isLineation)
				return "For any linear feature obviously there will be no planar dip.  Therefore we refer to the angle the line makes with the horizontal as the plunge angle. <br><br>The strike of the line is similar to the strike of a planar feature (line formed from the intersection of the plane with the horizontal). The phone should be oriented so that the blue line on the phone  is parallel with the linear feature in the field.  This will give the strike.<br><br>The plunge of a line can be determined by tilting the phone right or left depending on which direction the line plunges. The phone will report the strike of the line, the plunge amount or angle and the plunge direction with a cardinal letter (e.g., N, S, E, or W). ";
			else if(!isStrikeSlipFault)
				return "The <b>strike</b> is the direction of a line relative to north created by the intersection of a bedding plane (or other type of plane) with the horizontal.  The program allows the user to place the phone on any plane regardless of the orientation to obtain the strike including overhangs.<br><br>The <b>dip angle</b> is the largest angle of tilt of the plane relative to the horizontal along with the direction of the dip (measured perpendicular to the strike).";
			else
				return "In a perfect world, <b>strike-slip fault</b>s do not dip. But in the real world they usually do. <br><br>Therefore we give the user 4 options: <b>right-</b> and <b>left-lateral strike-slip fault</b> symbols with and without dip symbols.  In other words, if the fault plane does not dip, the without dip symbols can be used.  If it does dip, then dip can be determined as any fault plane would.<br><br>Note: If you can determine if it is a right- or left-lateral fault you can use the appropriate symbol making sure that the block in the northern half (strikes less than or equal to 180 degrees in azimuthal or north in quadrant) is associated with the top arrow.  For example, if the northern side of the block has moved left relative to the southern block then you should use the left lateral strike-slip symbol.  The symbol will then be placed on the map with the left arrow on the symbol in the northern quadrant.";
		}
		/**
		 * This string becomes the third part of the db string; every map entry has an id, so the
		 * numeric form is what gets written.
		 */
		public String getId() {
			return id!=null?""+id:name;
		}
		@Override
		public String toString() {
			return name;
		}
	}
	/**
	 * Decoded form of the stored string; the dialog edits one instance in place on every sensor
	 * event and spinner change.
	 */
	public static class Value {
		public float strikeAzimuth;
		public float dipAngle;
		/**
		 * Not part of the db string; only the sensor handler sets it, so a freshly decoded value
		 * draws with rotation 0.
		 */
		float symbolRotation;
		public PlaneType planeType;
		/**
		 * Also not stored; it starts false after decoding and is set only while a lineation is
		 * being measured.
		 */
		public boolean reverseLineationArrow;
		
		/**
		 * Parses "strike,dip,typeId", for example "123.000000,45.000000,3" gives strike 123, dip
		 * 45 and Foliation. Null leaves 0, 0 and a null type; on a parse failure the fields set
		 * before it are kept and the error is logged; an id absent from planeTypes gives a null
		 * type.
		 */
		public static Value fromDbString(String dbString) {
			Value ret = new Value();
			if(dbString!=null)
			{
		        try {
					String[] split = dbString.split(",");
					ret.strikeAzimuth = Float.parseFloat(split[0]);
					ret.dipAngle = Float.parseFloat(split[1]);
					ret.planeType = planeTypes.get(Integer.parseInt(split[2]));
				}
		        catch (Exception e) {
					Log.e("dbStringToUserString",e.getMessage(),e);
				}
			}
			return ret;
		}
		
		/**
		 * Example: Bedding, strike 30, dip 45, azimuth mode gives "Bedding\nStrike: 30°\nDip
		 * angle: 45.0°E", since 30+90=120 falls in the E sector. Plunge direction uses the strike
		 * itself, while dip direction is taken 90 degrees clockwise from it.
		 */
		public String toUserString(boolean quadrantMode)
		{
			String ret;
			if(planeType==null)
			{
				ret = "";
			}
			else {
				String strike; 
				if(quadrantMode)
				{
					strike = "Strike: "+ OrientationManager.azimuthToQuadrant(strikeAzimuth);
				}
				else {
					strike = String.format("Strike: %.0f°", strikeAzimuth);
				}
				ret =
					planeType+"\n"+
					strike;
				// Lineation types always reach this branch because their constructor leaves
				// showDipAngle at its default true.
				if(planeType.showDipAngle && planeType.isLineation)
				{
					ret +=String.format("\nPlunge angle: %.1f°%s",
														dipAngle,
														azimuthToCardinal(strikeAzimuth)
														);
				}
				else if(planeType.showDipAngle)
				{
					ret  +=String.format("\nDip angle: %.1f°%s",
														dipAngle,
														azimuthToCardinal(strikeAzimuth+90)
														);
				}
			}
			return ret;
		}
		/**
		 * Splits the circle into four 90-degree sectors centred on N, E, S and W. The modulo folds
		 * strike+90 past 360, for example 300+90=390 gives 30 and so N; a negative input stays
		 * negative and also yields N.
		 */
		private String azimuthToCardinal(float azimuth) {
			azimuth = azimuth%360;
			if(azimuth<45) {
				return "N";
			}
			else if(azimuth<135) {
				return "E";
			}
			else if(azimuth<225) {
				return "S";
			}
			else if(azimuth<315) {
				return "W";
			}
			else {
				return "N";
			}
		}
		
		// Return the db string of the value:
		// strike,dipAngle,planeType
		public String toDbString() {
			// Locale.US keeps a '.' decimal separator, so the commas stay unambiguous for
			// split(",") and Float.parseFloat reads the numbers back; planeType must be set before
			// this is called.
			return String.format(Locale.US, "%f,%f,%s",strikeAzimuth,dipAngle,planeType.getId());
		}
		
		/**
		 * Returns 0 when there is no type. Example for Bedding: dip 0.5 gives the horizontal
		 * drawable, dip 89.5 the vertical one, dip 45 the normal one; types without variants
		 * always reach the last branch.
		 */
		public int getDrawableId() {
			if(planeType==null)
			{
				return 0;
			}
			else if(dipAngle<THRESHOLD && planeType.horizontalResource!=0) {
				// A horizontal plane (dip angle=0)
				return planeType.horizontalResource; 
			}
			else if(Math.abs(dipAngle-90)<THRESHOLD && planeType.verticalResource!=0) {
				// A vertical plane
				return planeType.verticalResource;
			}
			else {
				// Any strike and dip line
				return planeType.imageResource;
			}
		}

		/**
		 * Same test as the first drawable branch; planeType must be non-null here.
		 */
		public boolean isHorizontal() {
			return dipAngle<THRESHOLD && planeType.horizontalResource!=0;
		}
	}
	
	/**
	 * Lists every PlaneType with its icon and name, building a new row on each call without
	 * reusing convertView, and uses the same row for the closed spinner and its dropdown.
	 */
	private class PlaneTypeAdapter extends ArrayAdapter<PlaneType> {

		public PlaneTypeAdapter(Context context) {
			// Resource id 0 is passed because every row is built in code rather than inflated.
			super(context, 0);
			for (PlaneType pt : planeTypes.values())
				this.add(pt);
		}
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position,convertView,parent);
		}
	    
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
	           return getCustomView(position, convertView, parent);
	    }
		
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			PlaneType item = getItem(position);
			final float density = getContext().getResources().getDisplayMetrics().density;
	    
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(item.imageResource);
			imageView.setPadding(0, 0, (int)(5*density), 0);
			// The icon takes a fixed 64dp square and the name fills the rest of the row.
			ll.addView(imageView,new LinearLayout.LayoutParams((int)(64*density), (int)(64*density)));
			
			TextView textView = new TextView(getContext());
			textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Widget_DropDownItem);
			textView.setText(item.name);
			textView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			ll.addView(textView,new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			return ll;
		}
	}
	/**
	 * The constructor reads both preferences and the record's location once, decodes the stored
	 * value, registers both sensors and locks portrait; dismissing restores sensor rotation and
	 * unregisters. Each sensor event recomputes the value, and OK stores it.
	 */
	class CompassDialog extends Dialog implements SensorEventListener, AdapterView.OnItemSelectedListener {
		private final Activity activity;
		/**
		 * Latest readings from each sensor, replaced by copies on every event; until both sensors
		 * have reported, one array still holds zeros.
		 */
		float[] gravity = new float[3];
		float[] geomag = new float[3];
		private boolean quadrantMode;
		private boolean trueNorthMode;
		private Location location;
		private Value value;
		private final SensorManager mSensorManager;
		private final Sensor mAccelerometer;
		private final Sensor mMagnetic;
		private Spinner spinner;
		private PlaneTypeAdapter planeTypeAdapter;
		private TextView tv;
		private StrikeDipView strikeDipView;
		public CompassDialog(final Record record,final  Activity activity) {
			super(activity);
			this.activity = activity;
			// Captured once, so preference changes made while the dialog is open take effect only
			// on the next dialog.
			quadrantMode = isQuadrantMode();
			trueNorthMode = isTrueNorthMode();
			// Used only to look up magnetic declination when true-north mode is on.
			location = record.getFirstLocation();
			if(trueNorthMode && location==null)
			{
				Toast.makeText(activity, "Location is needed for true north", Toast.LENGTH_SHORT).show();
			}
			// A missing or unparsable value decodes with a null plane type, which the spinner sync
			// below replaces with the selected entry.
			final String dbString = record.getString(StrikeAndDipField.this, "");
			value = Value.fromDbString(dbString);
			
			setTitle("Strike and Dip");
			
			// Accelerometer and magnetic sensors for orientation.
			mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		    mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		    mSensorManager.registerListener(this,mAccelerometer,SensorManager.SENSOR_DELAY_NORMAL);
		    mSensorManager.registerListener(this,mMagnetic,SensorManager.SENSOR_DELAY_NORMAL);
			
		    // The dialog stays portrait while open; onDismiss hands rotation back to the sensor.
		    activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    setOnDismissListener(new DialogInterface.OnDismissListener() {
		        @Override
		        public void onDismiss(DialogInterface di) {
		        	activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		        	// Turn the sensor off to save energy.
					mSensorManager.unregisterListener(CompassDialog.this);
		        }
		    });

		    // Create a linear layout with a spinner
			LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.dialog_strikeanddip, null);
			
			
			// Spinner for plane/lineation type
			spinner = (Spinner)ll.findViewById(R.id.spinner);
			// The adapter holds the same instances as planeTypes, so the identity comparison below
			// finds the decoded type.
			planeTypeAdapter = new PlaneTypeAdapter(activity);
			spinner.setAdapter(planeTypeAdapter);
			// Set prompt to that box thing that opens
			spinner.setPrompt("Plane / lineation type");
			// Select the object matching the value
			for(int i=0; i<planeTypeAdapter.getCount(); i++)
			{
				PlaneType item = planeTypeAdapter.getItem(i);
				// PlaneType does not override equals, so this is reference equality; a null
				// decoded type matches nothing and the spinner keeps its current selection.
				if(item.equals(value.planeType))
				{
					spinner.setSelection(i);
					break;
				}
			}
			
			// Sync the plane type with the spinner selection
			value.planeType = planeTypeAdapter.getItem(spinner.getSelectedItemPosition());
			
			// Listen to the selection
			spinner.setOnItemSelectedListener(this);
			
			Button okButton = (Button)ll.findViewById(R.id.okButton);
			Button cancelButton = (Button)ll.findViewById(R.id.cancelButton);
			Button helpButton = (Button)ll.findViewById(R.id.helpButton);
			
			okButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Replaces the whole stored string with the value as last updated by the
	            	// sensors and spinner.
	            	String str = value.toDbString();
	            	record.setString(StrikeAndDipField.this,str);
	            	// This writes to the field's shared textView, which the writable view's button
	            	// points at its own text before opening the dialog.
	            	textView.setText(value.toUserString(quadrantMode));
	            	dismiss();
	            }
	        });
			cancelButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	dismiss();
	            }
	        });        
			helpButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Shows the help for the type selected at the moment of the click.
	            	Util.showHtmlAlert(activity,activity.getString(R.string.help),value.planeType.getHtmlHelp());
	            	
	            }
	        });
			
			tv = (TextView)ll.findViewById(R.id.orientationTextView);
			
			// A 150dp square, centred, holds the symbol; it is inserted at index 1 of
			// linearLayout3.
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(150*activity.getResources().getDisplayMetrics().density),(int)(150*activity.getResources().getDisplayMetrics().density));
			lp.gravity = Gravity.CENTER;
			strikeDipView = new StrikeDipView(activity, value);
			LinearLayout ll3 = (LinearLayout)ll.findViewById(R.id.linearLayout3);
			ll3.addView(strikeDipView,1,lp);
			setContentView(ll);
			// Stretches the dialog to full width while its height follows the content.
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
		    // Copies of the event values are kept so the arrays survive past this call.
		    switch(sensorEvent.sensor.getType()) {
		    case Sensor.TYPE_ACCELEROMETER:
		        gravity = sensorEvent.values.clone();
		        break;
		    case Sensor.TYPE_MAGNETIC_FIELD:
		        geomag = sensorEvent.values.clone();
		        break;
		    }
		    if (gravity != null && geomag != null) {
		        float R[] = new float[9];
		        // Inclination is not needed, so null is passed; on failure the previous value is
		        // kept and simply redrawn below.
		        boolean success = SensorManager.getRotationMatrix(R, null, gravity, geomag);
		        float rotateFrom=0;
		        boolean landscape = false;
		        // The display rotation is read on every event, so turning the device adjusts the
		        // next reading.
		        final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		        final Display display = wm.getDefaultDisplay();
		        int rotation;
		        try {
		        	rotation = display.getRotation();
        		} catch (NoSuchMethodError e) {
        			// Rotation not available: assume portrait.
        			rotation=0;
        		}
		        // Each display rotation remaps the matrix axes so the strike follows the screen as
		        // the user sees it. rotateFrom is the matching angle offset that is added to the
		        // azimuth and to symbolRotation.
		        if(rotation==Surface.ROTATION_270)
		        {
		        	rotateFrom = 90;
		        	SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, R);
		        	landscape = true;
		        }
		        if(rotation==Surface.ROTATION_180)
		        {
		        	rotateFrom = 180;
		        	SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_X, R);
		        }
		        if(rotation==Surface.ROTATION_90)
		        {
		        	rotateFrom = 270;
		        	SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, R);
		        	landscape = true;
		        }
		        // When the matrix cannot be built, strike, dip and rotation keep their previous
		        // values.
		        if(success) {
		            
		            if(value.planeType.isLineation) {
		            	// Azimuth of the device Y axis, east over north. Example: phone top
		            	// pointing east gives atan2(1, 0) = 90, then (90+360+90+0)%360 = 180 in
		            	// portrait.
		            	value.strikeAzimuth = (float)Math.toDegrees(Math.atan2(R[1], R[4]));
			            value.strikeAzimuth = (value.strikeAzimuth+360+90+rotateFrom)%360;
		            }
		            else {
		            	// Azimuth of the horizontal part of the device Z axis, the plane's normal;
		            	// adding 270 turns it 90 degrees counterclockwise. Example: normal leaning
		            	// east gives 90, then (90+630)%360 = 0, a north strike whose dip direction
		            	// strike+90 shows as E.
		            	value.strikeAzimuth = (float)Math.toDegrees(Math.atan2(R[2], R[5]));
			            // Rotate so that a strike of 0 points north.
			            // We have to add 360 so if strike is -30, we get 330. (modulo can return negative numbers)
			            value.strikeAzimuth = (value.strikeAzimuth+360+270)%360;
		            }
		            
		            // Declination is computed for the record's first location at the current time;
		            // an east declination is positive and raises the azimuth.
		            if(trueNorthMode && location!=null) {
		            	GeomagneticField field = new GeomagneticField(
		            	         (float)location.getLatitude(),
		            	         (float)location.getLongitude(),
		            	         (float)location.getAltitude(),
		            	         System.currentTimeMillis()
		            	      );
		            	// Declination is added after the % 360 step, so the azimuth is brought
		            	// back into [0, 360) afterwards.
		            	value.strikeAzimuth += field.getDeclination();
		            	value.strikeAzimuth = (value.strikeAzimuth+360)%360;
		            }
		            
		            if(value.planeType.isLineation) {
		            	if(landscape) {
				            // Landscape screens tilt about the other device axis, so plunge uses
				            // gravity's Y component instead of X; a phone lying flat gives
				            // atan2(0, g) = 0.
				            value.dipAngle = (float)Math.toDegrees(Math.atan2(gravity[1], gravity[2]));
		            	}
		            	else {
				            value.dipAngle = (float)Math.toDegrees(Math.atan2(gravity[0], gravity[2]));
		            	}
			            if(value.dipAngle<0) {
			            	// Negative plunge: invert the dip angle.
			            	value.dipAngle = -value.dipAngle;
			            	value.reverseLineationArrow=false;
			            }
			            else
			            {
			            	// Otherwise flip the strike by 180 and reverse the arrow.
			            	value.strikeAzimuth = (value.strikeAzimuth +180) %360;
			            	value.reverseLineationArrow=true;
			            }
		            }
		            else {
			            // Dip is the angle between gravity and the device Z axis: flat face-up
			            // gives acos(1) = 0, on edge gives 90, and face-down on an overhang gives
			            // more than 90, up to 180.
			            double gravityMagnitude = Math.sqrt(gravity[0]*gravity[0]+gravity[1]*gravity[1]+gravity[2]*gravity[2]);
			            value.dipAngle = Math.abs( (float)Math.toDegrees(Math.acos(gravity[2]/gravityMagnitude)) );
		            }
		            
		            // symbolRotation is the on-screen rotation of the symbol, taken from gravity in the
		            // screen plane and offset by the display rotation. Example: upright portrait
		            // with gravity (0, 9.8, 0) gives atan2(0, 9.8) = 0.
		            value.symbolRotation = (float)Math.toDegrees(Math.atan2(gravity[0], gravity[1]))+rotateFrom;
		        }
		    }
		    // Runs on every event, even when the matrix failed, so the symbol and text always show
		    // the current value.
		    strikeDipView.value = value;
		    strikeDipView.invalidate();
		    tv.setText(value.toUserString(quadrantMode));
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Called when the spinner value changes
			final PlaneType item = planeTypeAdapter.getItem(pos);
			// Only the type changes here; strike and dip are recomputed with the new type's
			// formulas on the next sensor event, which also refreshes the text.
			value.planeType = item;
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
}
