package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.GoogleMapsActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsField extends AppField {

	public GpsField(AppFieldGroup parent, int appFieldId, Integer appEnumId, String label, String help, int fieldTypeId, int reqlevel, boolean autofill, Integer attachedAppStructId,
			Integer contactAppFieldId) {
		super(parent, appFieldId, appEnumId, label, help, fieldTypeId, reqlevel, autofill, null, attachedAppStructId, contactAppFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {

		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_gps, null);
		setTitle(ll);
		final TextView textView = (TextView) ll.findViewById(R.id.textview);
		textView.setTypeface(MainActivity.font);

		// Load GPS location in DB string format
		String dbString = record.getString(this, null);
		// Button to launch the GPS tracking window
		ImageButton addButton = (ImageButton) ll.findViewById(R.id.gps_button);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// First, check if we have GPS and GPS is enabled
				if (!MainActivity.gpsManager.enabled()) {
					// Not enabled. Ask the user to enable it now.
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					Activity parentOrActivity = activity;
					if (parentOrActivity.getParent() != null) {
						parentOrActivity = parentOrActivity.getParent();
					}
					// The request code 1 is only for the settings screen; map picks use this
					// field's appFieldId, so results from the two can be told apart.
					parentOrActivity.startActivityForResult(intent, 1 /* request code */);
				} else {
					// Open GPS tracking window
					gpsDialog = new GPSDialog(record, textView, activity);
					gpsDialog.show();
				}
			}
		});
		// Autofill runs only when nothing is stored, so reopening a saved record never replaces
		// its location.
		if (autofill && dbString == null) {
			// Try to load latest GPS value
			Location location = MainActivity.gpsManager.getLastKnownLocation(10);
			if (location != null) {
				setLocation(record, textView, location);
				WeatherField.autoFill(activity, record);
				loadAddressInBackground(record, textView, location);
			} else if (!MainActivity.gpsManager.enabled()) {
				// No GPS available
				textView.setText(R.string.please_enable_the_gps_settings);
			} else {
				// No location known yet.
				// Start GPS service to track the location
				textView.setText(R.string.gps_loading);
				MainActivity.gpsManager.setGpsListener(new GPSManager.GpsListener() {
					@Override
					public void onLocationChanged(Location location) {
						setLocation(record, textView, location);
                        WeatherField.autoFill(activity, record);
						loadAddressInBackground(record, textView, location);
						// The listener removes itself after the first fix, so later updates do not
						// keep overwriting the record.
						MainActivity.gpsManager.setGpsListener(null);
					}
				});
			}
		} else {
			// Use the database value
			textView.setText(dbStringToUserString(activity, dbString));
		}
		return ll;
	}

	public void loadAddressInBackground(final Record record, final TextView textView, final Location location) {
		MainActivity.gpsManager.loadAddress(location, new GPSManager.AddressListener() {
			@Override
			public void onAddress(Location location2, Address address) {
				// The address is applied only to the exact Location object it was asked for, so a
				// late reply for an older fix cannot overwrite a newer one; locations without
				// extras are left unchanged.
				if (location == location2 && location2.getExtras() != null) {
					location2.getExtras().putString("address", addressToString(address));
					setLocation(record, textView, location2);
				}
			}
		}, false);
	}

	@Override
	public void onActivityResult(final Activity activity, final Record record, Intent data) {
		// A missing touched_location keeps the stored value, but the GPS dialog is still closed.
		String locStr = data.getStringExtra("touched_location");
		if (locStr != null) {
			Location touched_location = dbStringToLocation(locStr);
			record.setLocation(this, touched_location);
		}
		if (gpsDialog != null) {
			gpsDialog.dismiss();
		}
		super.onActivityResult(activity, record, data);
	}

	@Override
	public View createReadonlyView(final Activity activity, final Record sample) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_gps, null);
		setTitle(ll);
		final TextView textView = (TextView) ll.findViewById(R.id.textview);
		textView.setTypeface(MainActivity.font);
		ImageButton addButton = (ImageButton) ll.findViewById(R.id.gps_button);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Go to Google Maps and show it there.
				Intent i = new Intent(activity, GoogleMapsActivity.class);
				Util.putLocalIdExtra(i, "collection_local_id", MainActivity.getDb().getCollectionId(sample.localId));
				Util.putLocalIdExtra(i, "sample_local_id", sample.localId);
				activity.startActivity(i);
			}
		});
		String dbString = sample.getString(this, null);
		textView.setText(dbStringToUserString(activity, dbString));
		return ll;
	}

	/**
	 * Convert a database string to a Location object. Try to detect string
	 * format.
	 */
	public static Location dbStringToLocation(String s) {
		// JSON is tried first; any string that is not valid JSON, or misses a required key, falls
		// back to the comma-separated format.
		Location location;
		try {
			location = dbStringToLocationJSON(s);
		} catch (JSONException e) {
			location = dbStringToLocationCSV(s);
		}
		return location;
	}

	/**
	 * Parse a database string in comma-separated format
	 */
	public static Location dbStringToLocationCSV(String s) {
		Location location;
		if (s == null) {
			// Database string is empty
			location = null;
		} else {
			// The GPS location is set in the database
			location = new Location("database");
			// Extract parameters from the string
			try {
				// A short or malformed string stops at the first bad field, leaving the Location
				// partly filled, for example "47.5,19.0" keeps its latitude and longitude with
				// zero altitude; it never returns null for a non-null input.
				String fields[] = s.split(",");
				location.setLatitude(Double.parseDouble(fields[0].trim()));
				location.setLongitude(Double.parseDouble(fields[1].trim()));
				location.setAltitude(Double.parseDouble(fields[2].trim()));
				location.setAccuracy(Float.parseFloat(fields[3].trim()));
				location.setTime(Long.parseLong(fields[4].trim()));

			} catch (Exception ex) {
				// Unable to parse
			}
			;
		}
		return location;
	}

	/**
	 * Parse a database string in JSON format
	 */
	public static Location dbStringToLocationJSON(String s) throws JSONException {
		Location location;
		if (s == null) {
			// Database string is empty
			location = null;
		} else {
			// Create JSON object
			JSONObject json = new JSONObject(s);
			// The GPS location is set in the database
			location = new Location("database");
			// Extract parameters from the string
			location.setLatitude(json.getDouble("lat"));
			location.setLongitude(json.getDouble("long"));
			location.setAltitude(json.getDouble("alt"));
			location.setAccuracy((float) json.getDouble("acc"));
			location.setTime(json.getLong("time"));
			Bundle bundle = new Bundle();
			// Address is optional; when missing, the bundle still holds the key with a null value,
			// which the display code checks for.
			bundle.putString("address", json.optString("address", null));
			location.setExtras(bundle);
		}
		return location;
	}

	public static String locationToDbStringCSV(Location location) {
		// Altitude is cut to a whole number, for example 123.9 is written as 123, while JSON keeps
		// the full value.
		return "" + location.getLatitude() + "," + location.getLongitude() + "," + (int) location.getAltitude() + "," + location.getAccuracy() + "," + location.getTime();
	}

	/**
	 * Convert a Location object to database string
	 */
	public static String locationToDbStringJSON(Location location) {
		String ret = null;
		try {
			JSONObject json = new JSONObject();
			json.put("lat", location.getLatitude());
			json.put("long", location.getLongitude());
			json.put("alt", location.getAltitude());
			json.put("acc", location.getAccuracy());
			json.put("time", location.getTime());
			if (location.getExtras() != null && location.getExtras().containsKey("address")) {
				json.put("address", location.getExtras().getString("address"));
			}
			ret = json.toString();
		} catch (JSONException e) {
			// Silently ignore it
		}
		// Returns null only if a value cannot go into JSON, for example a NaN latitude.
		return ret;
	}

	public static String addressToString(Address address) {
		String addr;
		if (address == null) {
			addr = null;
		} else {
			addr = "";
			// getMaxAddressLineIndex() is the index of the last line
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				// Each line is followed by a space and the trailing one is trimmed; an address
				// with no lines gives an empty string, not null.
				addr += address.getAddressLine(i) + " ";
			}
			addr = addr.trim();
		}
		return addr;
	}

	/**
	 * Convert a database string to user string
	 */
	public static String dbStringToUserString(Context context, String s) {
		String userString;
		if (s == null) {
			// Database string is empty
			userString = "";
		} else {
			// Convert db string to Location, and call
			// locationToUserString()
			Location location = dbStringToLocation(s);
			userString = GpsField.locationToUserString(context, location);
		}
		return userString;
	}

	/**
	 * Convert a Location object to user string
	 */
	public static String locationToUserString(Context context, Location location) {
		// Location must not be null; a string that cannot be parsed still yields a Location, with
		// zero for any field it could not read.
		String ret = "";
		// Format :
		// latitude: decimal format
		// longitude: decimal format
		ret += context.getString(R.string.latitude) + ": " + Measurement.angleUnit.format(location.getLatitude()) + "\n";
		ret += context.getString(R.string.longitude) + ": " + Measurement.angleUnit.format(location.getLongitude()) + "\n";
		// Altitude shows two decimals and accuracy none, for example 123.456 and 4.6 become
		// "123.46m" and "+-5m".
		ret += String.format(context.getString(R.string.altitude) + ": %.2fm", location.getAltitude()) + "\n";
		ret += String.format(context.getString(R.string.accuracy) + ": +-%.0fm", location.getAccuracy());
		if (location.getExtras() != null && location.getExtras().containsKey("address")) {
			String address = location.getExtras().getString("address");
			if (address != null) {
				ret += "\n";
				ret += address;
			}
		}
		return ret;
	}

	/**
	 * Convert a Location object to a short user string: the address if known,
	 * otherwise latitude and longitude.
	 */
	public static String locationToShortUserString(Context context, Location location) {
		if (location.getExtras() != null && location.getExtras().containsKey("address")) {
			String address = location.getExtras().getString("address");
			if (address != null) {
				return address;
			}
		}
		String ret = "";
		// Format : latitude
		// longitude
		ret += context.getString(R.string.latitude) + ": " + Measurement.angleUnit.format(location.getLatitude()) + "\n";
		ret += context.getString(R.string.longitude) + ": " + Measurement.angleUnit.format(location.getLongitude()) + "\n";
		return ret;
	}

	// Internal dialog variable
	private GPSDialog gpsDialog;

	class GPSDialog extends Dialog {

		private Location lastKnownLocation;
		private TextView tv;

		public GPSDialog(final Record record, final TextView textView, final Activity activity) {
			super(activity);
			View view = activity.getLayoutInflater().inflate(R.layout.dialog_gps, null);
			tv = (TextView) view.findViewById(R.id.locationTextView);
			final Button okButton = (Button) view.findViewById(R.id.okButton);
			final Button fromMapButton = (Button) view.findViewById(R.id.fromMapButton);
			Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
			// Load last known location
			lastKnownLocation = MainActivity.gpsManager.getLastKnownLocation(10);
			if (lastKnownLocation != null) {
				tv.setText(locationToUserString(activity, lastKnownLocation));
			} else {
				okButton.setEnabled(false);
			}
			MainActivity.gpsManager.setGpsListener(new GPSManager.GpsListener() {
				@Override
				public void onLocationChanged(Location location) {
					lastKnownLocation = location;
					tv.setText(locationToUserString(activity, location));
					okButton.setEnabled(true);
				}
			});
			setTitle(R.string.gps_loading);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (lastKnownLocation != null) {
						// Get latest known location
						setLocation(record, textView, lastKnownLocation);
						loadAddressInBackground(record, textView, lastKnownLocation);
						dismiss();
					}
				}
			});
			fromMapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Start Google Maps activity.
					// Let the user select the GPS location manually.
					// Don't modify database value! Use onActivityResult()
					// callback for that in the parent activity.
					Activity parentOrActivity = activity;
					Intent intent = new Intent(activity, GoogleMapsActivity.class);
					intent.putExtra("location_from_touch", true);
					// Show sample pos (if any) on the map. Zoom to that
					// position on the map.
					String dbString = record.getString(GpsField.this, null);
					if (dbString != null) {
						// Location is Parcelable, so it can travel as an intent extra.
						intent.putExtra("zoom_to_here_location", dbStringToLocation(dbString));
					}
					if (parentOrActivity.getParent() != null) {
						parentOrActivity = parentOrActivity.getParent();
					}
					// Using appFieldId as the request code routes the map's result back to this
					// field's onActivityResult.
					parentOrActivity.startActivityForResult(intent, appFieldId);
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Stop tracking when dialog is closed.
					MainActivity.gpsManager.stopGpsTracking();
					gpsDialog = null;
				}
			});
			setContentView(view);
		}

	}

	/**
	 * The text is updated before storing so both always show the same location.
	 */
	public void setLocation(Record record, TextView textView, Location location) {
		textView.setText(locationToUserString(textView.getContext(), location));
		record.setLocation(this, location);
	}

}
