/*
 * Tracks one theodolite-style measurement (height, distance or a third point located by
 * triangulation) while the user aims the device at two points, and stores it as JSON and restores
 * it. The caller keeps `location` and `orientation` current, and `setType` resets the captured
 * points. Each `savePoint` call then moves the current pose into point A and later into point B.
 * `getMessage` runs `calculate` on the current or saved pose and builds the prompt or result text
 * from `calcValue` and `calcLocation`. `serialize` and the String constructor share the same JSON
 * keys.
 */
package com.talsarex.android.majorforms.sensor;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.field.Measurement;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms_1014.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TheodoliteData {
	/**
	 * Immutable length whose `unit` is 0 for meters and 1 for feet, as the conversions below treat
	 * it; any other unit code counts as feet in `to` and `toString`.
	 */
	public static class Length {
		public final double value;
		public final int unit;
    	
		public Length(double value, int unit) {
			this.value = value;
			this.unit = unit;
		}
		
		/**
		 * Any target unit other than 0 converts to feet; for example `new Length(10, 1).to(0)`
		 * gives 3.048 m, and an equal unit returns this same instance.
		 */
		public Length to(int unit) {
    		if (this.unit != unit)
    			return unit == 0 ? toMeters() : toFeet();
    		return this;
    	}
    	
    	/**
    	 * Converts from feet using 0.3048 m per foot, so 100 ft becomes 30.48 m.
    	 */
    	public Length toMeters() {
    		if (unit != 0)
    			return new Length(value * 0.3048, 0);
    		return this;
    	}
    	
    	/**
    	 * Converts using 3.2808 ft per meter, so 1 m becomes 3.2808 ft.
    	 */
    	public Length toFeet() {
    		if (unit != 1)
    			return new Length(value * 3.2808, 1);
    		return this;
    	}
    	
    	public String toString(Context context) {
    		return unit == 0 ? getMeterString(context) : getFeetString(context);
    	}
    	
    	private String getMeterString(Context context) {
    		// The threshold is the value that ratio[1] scales to exactly 1, so the larger unit is
    		// used only once the length exceeds one of it; shorter lengths are printed with two
    		// decimals in the base unit.
    		if (value > 1.0 / Measurement.lengthKMUnit.ratio[1]) {
    			return Measurement.lengthKMUnit.format(value * Measurement.lengthKMUnit.ratio[1]);
    		} else {
    			// `String.format` uses the default locale, so the decimal separator may be a
    			// comma.
    			return String.format("%.2f", value) + " m";
    		}
    	}
    	
    	private String getFeetString(Context context) {
    		if (value > 1.0 / Measurement.lengthMileUnit.ratio[1]) {
    			return Measurement.lengthMileUnit.format(value * Measurement.lengthMileUnit.ratio[1]);
    		} else {
    			return String.format("%.2f", value) + " ft";
    		}
    	}
	}
	
	/**
	 * Stored by ordinal in `serialize` and read back by index, so reordering or inserting
	 * constants changes the meaning of saved records.
	 */
	public enum CalculationType {
		CALCULATE_HEIGHT,
		CALCULATE_DISTANCE,
		CALCULATE_THIRD_POINT,
	}
	
	/**
	 * Angles are in degrees, since `calculate` passes them through `Math.toRadians`;
	 * `horizonAngle` is only stored and restored, never used in the calculations.
	 */
	public static class TheodoliteOrientation {
		/** degree in north direction */
		public double magneticAzimuth;
		/** degree in upper direction */
		public double elevationAngle;
		public double horizonAngle;
	}
	
	public CalculationType type;
	public long time;
	/**
	 * Current GPS fix supplied by the caller; triangulation cannot start or continue while it is
	 * null.
	 */
	public Location location;

	public String imagePath;
	public String imagePathPointA;
	/**
	 * Current aim of the device; it is non-null for a new instance, but the String constructor
	 * replaces it with null when the record has no "orientation" key.
	 */
	public TheodoliteOrientation orientation = new TheodoliteOrientation();
	/**
	 * Length the user entered: the known distance to the target for height mode, or the known
	 * target height for distance mode.
	 */
	public Length userValue;
	public Length calcValue;
	public Location locationPointA;
	public TheodoliteOrientation orientationPointA;
	public Location locationPointB;
	public TheodoliteOrientation orientationPointB;
	/**
	 * Position of the target, derived in `calculate` from the observer's position, bearing and
	 * distance, or from the intersection of two bearings.
	 */
	public Location calcLocation;
	
	public TheodoliteData() {
		
	}
	
	/**
	 * A null string leaves every field at its default. A JSONException stops parsing partway, so
	 * fields read before the failing key keep their values, and the error is logged and reported.
	 */
	public TheodoliteData(String dbString) {
		if (dbString != null)
			try {
				JSONObject obj = new JSONObject(dbString);
				imagePath = obj.optString("image_path", null);
				imagePathPointA = obj.optString("image_path_point_a", null);
				time = obj.optLong("time");
				location = unserializeLocation(obj, "location");				
				orientation = unserializeOrientation(obj, "orientation");
				locationPointA = unserializeLocation(obj, "location_point_a");
				orientationPointA = unserializeOrientation(obj, "orientation_point_a");
				locationPointB = unserializeLocation(obj, "location_point_b");
				orientationPointB = unserializeOrientation(obj, "orientation_point_b");
				calcLocation = unserializeLocation(obj, "calc_location");
				if (obj.has("calculation_type"))
					type = CalculationType.values()[obj.getInt("calculation_type")];
				if (obj.has("user_value"))
					userValue = new Length(obj.getDouble("user_value"), obj.optInt("user_value_unit", 0));
				if (obj.has("calc_value"))
					calcValue = new Length(obj.getDouble("calc_value"), obj.optInt("calc_value_unit", 0));
			} catch (JSONException e) {
				Log.e("", e.getMessage(), e);
				Server.sendCrashreport(e);
			}
	}
	
	/**
	 * Returns null when the key is absent; if the object exists, all three angles are required, or
	 * a JSONException aborts the whole constructor.
	 */
	private TheodoliteOrientation unserializeOrientation(JSONObject obj, String name) throws JSONException {
		TheodoliteOrientation ret = null;
		if (obj.has(name)) {
			JSONObject jsonObject = obj.getJSONObject(name);
			ret = new TheodoliteOrientation();
	 		ret.magneticAzimuth = jsonObject.getDouble("magnetic_azimuth");
	 		ret.elevationAngle = jsonObject.getDouble("elevation_angle");
	 		ret.horizonAngle = jsonObject.getDouble("horizon_angle");
		}
		return ret;
	}
	
	/**
	 * Accepts two layouts: long key names without a time, or the short keys ("lat", "long", "alt",
	 * "acc", "time") that `serialize` writes. The "address" entry is not restored into the extras.
	 */
	private Location unserializeLocation(JSONObject obj, String name) throws JSONException {
		Location ret = null;
		if (obj.has(name)) 
		{
			JSONObject jsonObject = obj.getJSONObject(name);
			// The provider string only tags the fix as one rebuilt from JSON.
			ret = new Location("unserialized");
			if (jsonObject.has("latitude"))
			{
				ret.setLatitude(jsonObject.getDouble("latitude"));
				ret.setLongitude(jsonObject.getDouble("longitude"));
				ret.setAltitude(jsonObject.getDouble("altitude"));
				ret.setAccuracy((float)jsonObject.getDouble("accuracy"));				
			}
			else
			{
				ret.setLatitude(jsonObject.getDouble("lat"));
				ret.setLongitude(jsonObject.getDouble("long"));
				ret.setAltitude(jsonObject.getDouble("alt"));
				ret.setAccuracy((float)jsonObject.getDouble("acc"));
				ret.setTime(jsonObject.getLong("time"));
			}
		}
		return ret;
	}

	public String serialize() {
		JSONObject jsonObject = new JSONObject();
		try {
			// On Android's org.json, putting a null value removes the key, so a null path is
			// simply absent and `optString(..., null)` reads it back as null.
			jsonObject.put("image_path", imagePath);
			jsonObject.put("image_path_point_a", imagePathPointA);
			jsonObject.put("time", time);
			serialize(jsonObject, "location", location);
			serialize(jsonObject, "orientation", orientation);
			serialize(jsonObject, "location_point_a", locationPointA);
			serialize(jsonObject, "orientation_point_a", orientationPointA);
			serialize(jsonObject, "location_point_b", locationPointB);
			serialize(jsonObject, "orientation_point_b", orientationPointB);
			if (type != null)
				jsonObject.put("calculation_type", type.ordinal());
			if (userValue != null) {
				jsonObject.put("user_value", userValue.value);
				jsonObject.put("user_value_unit", userValue.unit);
			}
			if (calcValue != null) {
				jsonObject.put("calc_value", calcValue.value);
				jsonObject.put("calc_value_unit", calcValue.unit);
			}
			serialize(jsonObject, "calc_location", calcLocation);
		} catch (JSONException e) {
			Log.e("", e.getMessage(), e);
			Server.sendCrashreport(e);
		}
		// After a JSONException the partly filled object is still returned, so the stored record
		// can lack later fields.
		return jsonObject.toString();
	}
	
	private void serialize(JSONObject jsonObject, String name,
			TheodoliteOrientation orient) throws JSONException {
		// A null orientation writes no key, which the constructor reads back as null.
		if (orient != null) {
	    	JSONObject value = new JSONObject();
    		value.put("magnetic_azimuth", orient.magneticAzimuth);
    		value.put("elevation_angle", orient.elevationAngle);
    		value.put("horizon_angle", orient.horizonAngle);
			jsonObject.put(name, value);
		}
	}

	private void serialize(JSONObject jsonObject, String name,
			Location loc) throws JSONException {
		if (loc != null) {
	    	JSONObject value = new JSONObject();
    		value.put("lat", loc.getLatitude());
    		value.put("long", loc.getLongitude());
    		value.put("alt", loc.getAltitude());
    		value.put("acc", loc.getAccuracy());
    		value.put("time", loc.getTime());
		// The address string that `savePoint` attached travels with the location in JSON, but the
		// constructor does not read it back.
		if (loc.getExtras() != null && loc.getExtras().containsKey("address"))
			value.put("address", loc.getExtras().getString("address"));
			jsonObject.put(name, value);
		}
	}
	
	// Point saved - then move to next user action
	public boolean savePoint(Address address) {
		// Returns true only when a point was captured: the first call fills A, and a later call
		// fills B once triangulation no longer asks the user to move sideways. Calls after B is
		// set return false. Points share object references with `location` and `orientation`, so
		// changes to those objects' fields also show in the saved point.
		boolean changed = false;
		if (type == CalculationType.CALCULATE_THIRD_POINT && location == null)
			return changed;
		if (type != null && orientationPointA == null) {
			locationPointA = location;
			// Setting extras here also changes the object held in `location`, since both fields
			// refer to the same object.
			if (address != null && locationPointA != null) { Bundle extra = new Bundle(); extra.putString("address", GpsField.addressToString(address)); locationPointA.setExtras(extra); }
			orientationPointA = orientation;
			changed = true;
		} else if (type != null && orientationPointB == null && !(type == CalculationType.CALCULATE_THIRD_POINT && triangulationMoveSideways())) {
			locationPointB = location;
			if (address != null && locationPointB != null) { Bundle extra = new Bundle(); extra.putString("address", GpsField.addressToString(address)); locationPointB.setExtras(extra); }
			orientationPointB = orientation;
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Clears everything captured for the previous mode but keeps `location`, `orientation`,
	 * `userValue` and `time`. `calcValue` becomes 0 m instead of null, so messages can print it
	 * before any calculation.
	 */
	public void setType(CalculationType type) {
		this.type = type;
		imagePath = null;
		imagePathPointA = null;
		orientationPointA = null;
		orientationPointB = null;
		locationPointA = null;
		locationPointB = null;
		calcLocation = null;
		calcValue = new Length(0, 0);
	}
	
	public boolean pointAClickable() {
		// Triangulation needs a GPS fix before point A can be taken; every mode requires that A is
		// not yet saved.
		return ((type != CalculationType.CALCULATE_THIRD_POINT || location != null) && orientationPointA == null);
	}
	
	public boolean pointBClickable() {
		// Uses the same condition as the point-B branch of `savePoint`, so the UI offers B exactly
		// when saving it would succeed.
		return (orientationPointA != null && !(type == CalculationType.CALCULATE_THIRD_POINT && triangulationMoveSideways()) && orientationPointA != null && orientationPointB == null);
	}
	
	public boolean calculated() {
		// B is the last point, so a saved B means the measurement is complete.
		return (orientationPointB != null);
	}
	
	/**
	 * Not a pure getter: in most states it first runs `calculate`, which overwrites `calcValue`
	 * and `calcLocation`. `recalculateFinalDistance` only matters for a completed distance
	 * measurement, where false keeps the stored result.
	 */
	public String getMessage(Context context, boolean recalculateFinalDistance) {
		String ret = null;
		if (type == CalculationType.CALCULATE_HEIGHT) {
			if (orientationPointA == null) {
        		ret = context.getString(R.string.point_to_the_bottom_of_the_target_and_touch_the_screen);
        	} else if (orientationPointB == null) {
        		// Live preview: point A against the current aim, recomputed on every call until B
        		// is saved.
        		calculatePointAToCurrent();
        		ret = context.getString(R.string.point_to_the_top_of_the_target_and_touch_the_screen) + "\n";
        		if (calcValue != null)
        			ret += context.getString(R.string.height) + calcValue.toString(context) + "\n";
        		if (userValue != null)
        			ret += context.getString(R.string.distance) + userValue.toString(context);
        	} else {
        		calculatePointAToPointB();
        		// `calcValue` here is whatever `calculate` left, or the previous value if it
        		// returned early because `userValue` is null.
        		ret = context.getString(R.string.height) + calcValue.toString(context) + "\n";
        		if (userValue != null)
        			ret += context.getString(R.string.distance) + userValue.toString(context);
        	}
		} else if (type == CalculationType.CALCULATE_DISTANCE) {
			if (orientationPointA == null) {
        		ret = context.getString(R.string.point_to_the_bottom_of_the_target_and_touch_the_screen);
        	} else if (orientationPointB == null) {
        		calculatePointAToCurrent();
        		ret = context.getString(R.string.point_to_the_top_of_the_target_and_touch_the_screen) + "\n";
        		if (userValue != null)
        			ret += context.getString(R.string.height) + ": " + userValue.toString(context) + "\n";
        		if (calcValue != null)
        			ret += context.getString(R.string.distance) + ": " + calcValue.toString(context);
        	} else {
        		if (recalculateFinalDistance)
        			calculatePointAToPointB();
        		ret = "";
        		if (userValue != null)
        			ret += context.getString(R.string.height) + ": " + userValue.toString(context) + "\n";
        		ret += context.getString(R.string.distance) + ": " + calcValue.toString(context);
        	}
		} else if (type == CalculationType.CALCULATE_THIRD_POINT) {
			if (orientationPointA == null) {
        		if (location == null)
        			ret = context.getString(R.string.triangulation_needs_gps_coordinates);
        		else
        			ret = context.getString(R.string.point_to_the_target_and_touch_the_screen);
        	} else if (orientationPointB == null) {
        		if (location == null)
        			ret = context.getString(R.string.triangulation_needs_gps_coordinates);
        		else {
        			calculatePointAToCurrent();
	        		// Shown until the user has moved at least 5 m from point A and turned at least
	        		// 2 degrees away from A's azimuth; `savePoint` refuses B in the same state.
	        		if (triangulationMoveSideways()) {
	        			ret = context.getString(R.string.please_move_sideways_a_few_meters);
	        		} else {
	        			if (location != null && calcLocation != null) {
			    			double dist = GPSManager.distanceInMeters(location, calcLocation);
			    			// An intersection 30 km or more from the current position is reported
			    			// as a failure instead of a coordinate.
			    			if (dist < 30000) {
			    				Length distance = new Length(dist, 0);
				    			ret = String.format(context.getString(R.string.target), 
				    					Measurement.angleUnit.format(calcLocation.getLatitude()),
				    					Measurement.angleUnit.format(calcLocation.getLongitude()));
		    					// The distance is printed twice, once in metric units and once
		    					// converted to feet.
		    					ret += " " + distance.toString(context);
		    					// add it in feet
		    					ret += " " + distance.toFeet().toString(context);
			    			} else {
			        			ret = context.getString(R.string.sorry_could_not_calculate_coordinate);
			    			}
			    		} else if (calcLocation != null) {
			    			ret = String.format(context.getString(R.string.target), 
			    					Measurement.angleUnit.format(calcLocation.getLatitude()),
			    					Measurement.angleUnit.format(calcLocation.getLongitude()));
			    		} else {
			    			ret = context.getString(R.string.sorry_could_not_calculate_coordinate);
			    		}
	        			ret += "\n" + context.getString(R.string.touch_the_screen_to_save);
	        		}
        		}
        	} else {
        		// Final triangulation result from the saved points A and B; unlike the preview, no
        		// 30 km limit is applied.
        		calculatePointAToPointB();
        		if (location != null && calcLocation != null) {
	    			double dist = GPSManager.distanceInMeters(location, calcLocation);
	    			Length distance = new Length(dist, 0);
	    			ret = String.format(context.getString(R.string.target), 
	    					Measurement.angleUnit.format(calcLocation.getLatitude()),
	    					Measurement.angleUnit.format(calcLocation.getLongitude()));
	    			ret += " " + distance.toString(context);
	    			// add it in feet
	    			ret += " " + distance.toFeet().toString(context);
	    		} else if (calcLocation != null) {
	    			ret = String.format(context.getString(R.string.target), 
	    					Measurement.angleUnit.format(calcLocation.getLatitude()),
	    					Measurement.angleUnit.format(calcLocation.getLongitude()));
	    		} else {
        			ret = context.getString(R.string.sorry_could_not_calculate_coordinate);
	    		}
        	}
		}
		return ret;
	}
	
	/**
	 * Called only after point A exists, since it reads `orientationPointA` and `locationPointA`
	 * without null checks. It is true with no GPS fix, within 5 m of A, or when the azimuth
	 * differs from A's by under 2 degrees.
	 */
	private boolean triangulationMoveSideways() {
		return (
				location == null || (
						GPSManager.distanceInMeters(location, locationPointA) < 5 || 
						Math.abs(orientationPointA.magneticAzimuth - orientation.magneticAzimuth) < 2
				)
			);
	}

	private void calculatePointAToCurrent() {
		calculate(false);
	}

	private void calculatePointAToPointB() {
		calculate(true);
	}
	
	/**
	 * `endpoint` selects the saved point B; otherwise the current pose is used as the second
	 * point. Each mode writes its result only when it has the inputs it needs, so earlier results
	 * remain otherwise.
	 */
	private void calculate(boolean endpoint) {
		Location loc = endpoint ? locationPointB : location;
		TheodoliteOrientation orient = endpoint ? orientationPointB : orientation;
		if (type == CalculationType.CALCULATE_HEIGHT && orientationPointA != null && orient != null) {
    		// f: user distance to the target
    		// h1: user eye level - target level (target: where user pointed with the device before = bottom of target)
    		// h2: user eye level - target level (target: where user pointed with the device after bottom of target)
    		// h2 - h1 (absolute value)
    		if (userValue == null) return;
    		// With horizontal distance f1, each aim gives a vertical offset f1·tan(angle). For
    		// example, f1 = 10 m, A at −45° gives h1 = −10, and B at 30° gives h2 ≈ 5.77, so the
    		// height is ≈ 15.77 m, converted back to the user's unit.
    		double f1 = userValue.toMeters().value;
    		double h1 = f1 * Math.tan(Math.toRadians(orientationPointA.elevationAngle));
    		double h2 = f1 * Math.tan(Math.toRadians(orient.elevationAngle));
    		double f2 = Math.abs(h1 - h2);
    		calcValue = new Length(f2, 0).to(userValue.unit);
    		// The target position is projected f1 meters from the observer along the current aim,
    		// after converting magnetic to true azimuth at that location.
    		calcLocation = GPSManager.destinationPoint(loc, GPSManager.getTrueAzimuth(loc, orient.magneticAzimuth), f1);
    	}
    	if (type == CalculationType.CALCULATE_DISTANCE && orientationPointA != null && orient != null) {
    		if (userValue == null) return;
    		double h = userValue.toMeters().value;
    		// distance from the height h and the two elevation angles m, n:
    		// f = |h / (tan(m) - tan(n))|
    		double tan1 = Math.tan(Math.toRadians(orientationPointA.elevationAngle));
    		double tan2 = Math.tan(Math.toRadians(orient.elevationAngle));
    		// Together with the next line this reduces to f = |h / (tan1 − tan2)|. For example, h
    		// = 10 m, A at −45° and B at 45° give f1 = 10·(−1)/(−2) = 5 and f = 5 m. Equal angles
    		// make the denominator zero, giving an infinite or NaN result.
    		double f1 = h * tan1 / (tan1 - tan2);
    		double f = Math.abs(f1 / tan1);
    		calcValue = new Length(f, 0).to(userValue.unit);
    		calcLocation = GPSManager.destinationPoint(loc, GPSManager.getTrueAzimuth(loc, orient.magneticAzimuth), f);
    	}
    	if (type == CalculationType.CALCULATE_THIRD_POINT &&
    			locationPointA != null && orientationPointA != null && 
    			loc != null && orient != null ) {
			// Intersects the true bearing from point A with the true bearing from the second
			// point. `calcValue` is always in meters here, regardless of the unit of `userValue`.
			calcLocation = GPSManager.intersect(
    				locationPointA, GPSManager.getTrueAzimuth(locationPointA, orientationPointA.magneticAzimuth), 
    				loc, GPSManager.getTrueAzimuth(loc, orient.magneticAzimuth)
    		);
			calcValue = new Length(GPSManager.distanceInMeters(loc, calcLocation), 0);
    	}
	}

}
