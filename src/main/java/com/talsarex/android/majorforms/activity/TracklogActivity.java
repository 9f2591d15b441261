/*
 * Screen for configuring, starting and stopping GPS tracking into a record's tracklog. onCreate
 * builds the views and restores the interval and deadline numbers and their unit spinners from the
 * package-named preferences, and onPause writes them back. Starting converts each number and unit
 * to seconds, derives the alarm period, the deadline and an expected point count, creates the
 * record if none was passed, stores the ids in preferences, hands the settings to TracklogInfo and
 * schedules TracklogService through AlarmManager. init refreshes the buttons and the point count,
 * and while the activity is resumed a Handler placed in TracklogInfo's static queue triggers a
 * save and a refresh.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.field.TracklogField;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.tracklog.TracklogInfo;
import com.talsarex.android.majorforms.tracklog.TracklogService;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * GPS log show/edit form
 */
public class TracklogActivity extends Activity {

	/**
	 * Preference keys under which startOrUpdateTracking stores the ids of the record being
	 * tracked, in the preferences named after the package.
	 */
	public static final String PREFERENCE_PARENT_ID = "pref_parent_id";	
	public static final String PREFERENCE_RECORD_ID = "pref_record_id";
	public static final String PREFERENCE_APP_FIELD_ID = "pref_app_field_id";
	public static final String PREFERENCE_COLLECTION_ID = "pref_collection_id";

	/**
	 * Intent extra keys the caller uses to say which record, field, parent and collection the
	 * tracklog belongs to.
	 */
	public static final String EXTRA_PARENT_ID = "extra_parent_id";
	public static final String EXTRA_RECORD_ID = "extra_record_id";
	public static final String EXTRA_APP_FIELD_ID = "extra_app_field_id";
	public static final String EXTRA_COLLECTION_ID = "extra_collection_id";

	public static final int NOTIFICATION_TRACKLOG_ID = 1;
	public static final int NOTIFICATION_TRACKLOG_ID_DEADLINE = 2;	
	private Button startButton;
	private Button stopButton;
	private TextView tracklogTextView;
	private TextView alarmRepeatEditText;
	private TextView alarmDeadlineEditText;
	private Spinner repeatSpinner;
	private Spinner deadlineSpinner;

	private AlarmManager alarmManager = null;
	private SharedPreferences prefs;
	
	private static final String PREFERENCE_ALARM_REPEAT_ID = "tracklog_alarm_repeat";
	private static final String PREFERENCE_ALARM_DEADLINE_ID = "tracklog_alarm_deadline";
	private static final String PREFERENCE_ALARM_SPINNER_REPEAT = "tracklog_alarm_spinner_repeat";
	private static final String PREFERENCE_ALARM_SPINNER_DEADLINE = "tracklog_alarm_spinner_deadline";	
	private Intent tracklogServiceIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracklog_settings);
		initViews();

		// This must come before the setText calls, which read from prefs.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		// The text watchers were attached in initViews, so these setText calls already fire
		// afterTextChanged, enabling or disabling the unit spinners to match the restored text.
		alarmRepeatEditText.setText(prefs.getString(PREFERENCE_ALARM_REPEAT_ID, "")); 
		alarmDeadlineEditText.setText(prefs.getString(PREFERENCE_ALARM_DEADLINE_ID, ""));

		// Runs after the text is restored, because the spinner choice depends on whether the field
		// is empty.
		setRepeatSpinner();
		setDeadlineSpinner();

		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		// intent for the tracklog service, started by the alarm manager
		tracklogServiceIntent = new Intent(this, TracklogService.class);
		
	}
	
	/**
	 * Restores the unit choice. An empty field forces position 0 (continuously). Otherwise the
	 * stored value, which onPause saved as position minus one, gets the one added back. A missing
	 * key defaults to 1, giving position 2 (minutes). Example: seconds (position 1) was saved as 0
	 * and comes back as 1, while a saved -1 becomes 0 and is moved to 2.
	 */
	private void setRepeatSpinner() {
		if (alarmRepeatEditText.getText().toString().equals("")) {
			repeatSpinner.setSelection(0);
		} else {
			int select = prefs.getInt(PREFERENCE_ALARM_SPINNER_REPEAT, 1);
			select++;
			if (select == 0)
				select = 2;
			repeatSpinner.setSelection(select);			
		}
	
	}
	
	/**
	 * Same restore logic as setRepeatSpinner, but for the deadline, where position 0 means
	 * unlimited.
	 */
	private void setDeadlineSpinner() {
		if (alarmDeadlineEditText.getText().toString().equals("")) {
			deadlineSpinner.setSelection(0);
		} else {
			int select = prefs.getInt(PREFERENCE_ALARM_SPINNER_DEADLINE, 1);
			select++;
			if (select == 0)
				select = 2;			
			deadlineSpinner.setSelection(select);			
		}
	
	}
	
	private void initViews() {
		startButton = (Button) findViewById(R.id.startButton);
		stopButton = (Button) findViewById(R.id.stopButton);
		tracklogTextView = (TextView) findViewById(R.id.tracklogTextView);
		
		alarmRepeatEditText = (TextView) findViewById(R.id.alarm_repeat_minutes);
		alarmDeadlineEditText = (TextView) findViewById(R.id.alarm_repeat_deadline);
		
		repeatSpinner = (Spinner) findViewById(R.id.spinner1);
		deadlineSpinner = (Spinner) findViewById(R.id.spinner2);
		
		// populate repeatSpinner
        ArrayAdapter<String> repeatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatAdapter.add(getString(R.string.continuously));
        repeatAdapter.add(getString(R.string.seconds));		
        repeatAdapter.add(getString(R.string.minutes));
        repeatAdapter.add(getString(R.string.hours));
        // populate deadlineSpinner
        ArrayAdapter<String> deadlineAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        deadlineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deadlineAdapter.add(getString(R.string.unlimited));
        deadlineAdapter.add(getString(R.string.seconds));
        deadlineAdapter.add(getString(R.string.minutes));
        deadlineAdapter.add(getString(R.string.hours));		
        
		repeatSpinner.setAdapter(repeatAdapter);		
		deadlineSpinner.setAdapter(deadlineAdapter);

		// Choosing position 0 clears the number, which through the text watcher also disables this
		// spinner.
		repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0)
					alarmRepeatEditText.setText("");				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		
		deadlineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0)
					alarmDeadlineEditText.setText("");				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		alarmRepeatEditText.addTextChangedListener(new TextWatcher() {			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The unit spinner is usable only while the field has text. The selection is
				// re-applied only where the empty-field / position-0 pairing is out of step, so a
				// unit the user picked stays while the number is edited.
				repeatSpinner.setEnabled(s!=null && s.length()>0);
				if (s==null || s.length()==0 || repeatSpinner.getSelectedItemPosition()==0)
					setRepeatSpinner();				
			}
		});
		
		alarmDeadlineEditText.addTextChangedListener(new TextWatcher() {			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The unit spinner is usable only while the field has text. The selection is
				// re-applied only where the empty-field / position-0 pairing is out of step, so a
				// unit the user picked stays while the number is edited.
				deadlineSpinner.setEnabled(s!=null && s.length()>0);
				if (s==null || s.length()==0 || deadlineSpinner.getSelectedItemPosition()==0)
					setDeadlineSpinner();				
			}
		});
	
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		init(false);

		
		// While resumed, a message on this static queue saves any finished tracklog to the
		// database and then re-runs init with true, so the point count is reread even if tracking
		// has just stopped.
		TracklogInfo.tracklogUIUpdateQueue = new Handler(){
			@Override
			public void handleMessage(Message msg){
				// Re-init activity. Update the number of loaded points, and change toggle button states.				
				TracklogField.saveTracklogIfExists(TracklogActivity.this, MainActivity.getDb());
				TracklogActivity.this.init(true);
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// save the views in preferences
		SharedPreferences.Editor edit = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
		edit.putString(PREFERENCE_ALARM_REPEAT_ID, alarmRepeatEditText.getText().toString());
		edit.putString(PREFERENCE_ALARM_DEADLINE_ID, alarmDeadlineEditText.getText().toString());
		// Positions are stored minus one, and setRepeatSpinner/setDeadlineSpinner add the one back.
		// Position 0 is stored as -1, which they map to position 2 (minutes) if the field is not
		// empty.
		edit.putInt(PREFERENCE_ALARM_SPINNER_REPEAT, repeatSpinner.getSelectedItemPosition() - 1);
		edit.putInt(PREFERENCE_ALARM_SPINNER_DEADLINE, deadlineSpinner.getSelectedItemPosition() - 1);
		edit.commit();
		
		// Cleared so that no messages reach this activity while it is not in the foreground.
		TracklogInfo.tracklogUIUpdateQueue = null;
	}

	/**
	 * Button handler for start. It goes straight to the update path if tracking is already
	 * running. Otherwise it makes sure GPS is on and asks for confirmation first.
	 */
	public void onStartTracking(View v) {		
		
		if(TracklogInfo.isRunning(TracklogActivity.this)) { // Tracking is already running. Update parameters but DO NOT ALERT!
			startOrUpdateTracking();
			return;
		}

		final LocationManager  locManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		// With GPS off, it only opens the location settings and returns, so the user has to press
		// start again afterwards.
		if(!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(this, R.string.please_enable_the_gps_settings, Toast.LENGTH_SHORT).show();
			Intent activateGps = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(activateGps,1);
			return;
		}

		// Tracking is not running right now. Start it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.start_tracking);

		String message = getString(R.string.this_will_periodically_save_the_current_gps_information);
		// No tracklog field: warn the user that the existing tracklog will be overwritten
		if(getIntent().getIntExtra(EXTRA_APP_FIELD_ID,0) == 0){
			message += "<br>";
			message += "<font color='red'>"+getString(R.string.the_existing_tracklog_will_be_overwritten)+"</form>";
		}

		builder.setMessage(Html.fromHtml(message));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startOrUpdateTracking();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Converts a number to seconds according to the unit spinner. Positions 0 and 1 leave it
	 * unchanged, 2 multiplies by 60 and 3 by 3600. For example, 5 with hours gives 18000.
	 */
	private int toSeconds(int value, Spinner spinner) {
        if (spinner.getSelectedItemPosition()==2) { //minutes
        	value*=60;
        }
        if (spinner.getSelectedItemPosition()==3) { //hours
        	value*=3600;
        }
        return value;       
	}
	
	/**
	 * Reads the two fields and decides the mode. An unparsable or empty repeat field leaves
	 * timePeriod at 0, which means continuous tracking. An unparsable deadline field leaves the
	 * deadline at Integer.MAX_VALUE seconds. Only when tracking is not already running does it
	 * create or prepare the record, store its ids and schedule the service.
	 */
	private void startOrUpdateTracking() {
		// Checking edit text views	
		long timePeriod = 0L; // choices:  regular gap between acquiring points OR none
		try {
			int timePeriodSeconds = Integer.parseInt(alarmRepeatEditText.getText().toString());
			timePeriod = toSeconds(timePeriodSeconds, repeatSpinner)*1000L; // in milliseconds!
		}
		catch (NumberFormatException e) { // no repeat time set: continuous tracking
        	
		}
		
		long totalTimeSeconds = Integer.MAX_VALUE;
		try {
			int timeSeconds = Integer.parseInt(alarmDeadlineEditText.getText().toString());	
			totalTimeSeconds = toSeconds(timeSeconds, deadlineSpinner);
        }
        catch (NumberFormatException e) { // no deadline set: unlimited
        }
        
        // should be not divided by 0
        long pointCount = 0;
        // The count is the deadline divided by the period in whole seconds, rounded up. For
        // example, a 100 s deadline with a 30 s period gives ceil(3.33) = 4, and 10 minutes at 30
        // seconds gives 20.
        if (timePeriod>0)
        	pointCount = (int) Math.ceil((double)totalTimeSeconds/(timePeriod/1000));
		
		// A deadline of 0 is rejected, while an empty deadline field is not, since that leaves the
		// MAX_VALUE default.
		if (totalTimeSeconds == 0) 
			Toast.makeText(this, R.string.please_enter_a_valid_deadline_value, Toast.LENGTH_SHORT).show();			
		else
			if(!TracklogInfo.isRunning(TracklogActivity.this)) {
				boolean isContinuously = (timePeriod==0);
				
				// In periodic mode each service run gets a 5000 ms limit. In continuous mode the
				// whole deadline in milliseconds is the limit, computed in long so that MAX_VALUE
				// * 1000 does not wrap.
				long maxTime = 5000; // in continuous mode the timeout is the whole deadline
				if (isContinuously)
					maxTime = totalTimeSeconds*1000;
				SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				
				LocalId recordId = Util.getLocalIdExtra(getIntent(), EXTRA_RECORD_ID);
				// The app field id falls back to the one stored by an earlier start when the
				// intent has no extra.
				int appFieldId = getIntent().getIntExtra(EXTRA_APP_FIELD_ID, pref.getInt(PREFERENCE_APP_FIELD_ID, 0));
				LocalId parentLocalId   = Util.getLocalIdExtra(getIntent(), EXTRA_PARENT_ID);
				LocalId collectionId = Util.getLocalIdExtra(getIntent(), EXTRA_COLLECTION_ID);
		
				// User is editing Tracklog for the first time. Create a new record first.
				if(recordId == null) {
					// Get record struct
					RecordStruct rs = MainActivity.getDb().getRecordStructForAppFieldId(appFieldId);
					// With no record id passed, a new record is built from the field's record
					// struct and linked to the parent through its field value id. It is then saved
					// into the collection and added to the in-memory collection cache only when
					// that cache holds the same collection.
					Record record = rs.newRecord();
					if(parentLocalId != null){
						record.parentFieldValueId = MainActivity.getDb().getFieldValueId(parentLocalId);
					}
		
					// Save record
					recordId = MainActivity.getDb().save(collectionId, record);
					// Update cache if needed
					CollectionCache cache = MainActivity.getDb().getCollectionCache();
					if((cache != null)&& (cache.id != null)&& (cache.id.equals(collectionId))) {
						cache.recordIds.add(record.localId);
					}
					// Records the newly created id in TracklogField.moveToRecordId.
					TracklogField.moveToRecordId = recordId;
				}
		
				// recordId is non-null here, either from the intent or from the save above. The
				// app field id and collection id are written only when present, so earlier values
				// are kept otherwise.
				editor.putLong(PREFERENCE_RECORD_ID, recordId.id);
				if(appFieldId != 0){
					editor.putInt(PREFERENCE_APP_FIELD_ID, appFieldId);
				}
				if(collectionId != null){
					editor.putLong(PREFERENCE_COLLECTION_ID, collectionId.id);
				}
				editor.commit();
				// Activate GPS location service which will write the most recently known GPS location to the tmp GPS log.
				TracklogInfo.setSettings(TracklogActivity.this, isContinuously, maxTime, pointCount);
				// Deleting the temporary log before scheduling the service means the new run
				// starts with an empty file.
				TracklogInfo.getTempFile(TracklogActivity.this).delete();
				
				// With a period, the service is started now and then every timePeriod ms, waking
				// the device. In continuous mode it is started once, and its timeout is the
				// maxTime set above.
				PendingIntent serviceIntent = PendingIntent.getService(this, 0, tracklogServiceIntent, 0);
				if (timePeriod>0)
					alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), timePeriod, serviceIntent);
				else
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), serviceIntent);
				
				// Refresh the activity.
				init(false);
				
				SyncService.stopEdit(true);
				
				// RESULT_OK tells the caller that tracking was started for this record.
				TracklogActivity.this.setResult(RESULT_OK);
			}
	}

	/**
	 * Button handler for stop. It stops tracking first and then checks whether any tracklog file
	 * exists; if none does, it shows an alert. Either way the screen is refreshed.
	 */
	public void onStopTracking(View v) {				
		TracklogInfo.stopTracking(this);	
		if (!TracklogInfo.tracklogExists(this)) {
			//Tracklog is empty, nothing to save
			Util.showAlert(this, getString(R.string.sorry_tracklog_is_empty));				
		}			
		init(false);
	}

	/**
	 * Syncs the UI with the tracking state. While running, start is disabled and relabelled and
	 * stop is enabled. The point count is shown only when a file exists, and is reread only while
	 * running or right after an update message, counting one point per line of the temporary file.
	 */
	private void init(boolean tracklogWasUpdatedRightNow){
		boolean loggingRunning = TracklogInfo.isRunning(this);
		boolean fileExists = TracklogInfo.tracklogExists(this);

		if(loggingRunning){
            startButton.setText(R.string.update_tracking_settings);
            startButton.setEnabled(false);
		}else{
            startButton.setText(R.string.start_tracking);
            startButton.setEnabled(true);
		}
		stopButton.setEnabled(loggingRunning);
		tracklogTextView.setVisibility(fileExists ? View.VISIBLE : View.GONE);

		// When stopped and not just updated, the text view keeps whatever count it last showed.
		if(fileExists && (loggingRunning || tracklogWasUpdatedRightNow) ){
			// Update the number of points in the temporary tracklog file
			File file = TracklogInfo.getTempFile(this);
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				int counter = 0;
				while (br.readLine() != null) counter++; 
				br.close();
				tracklogTextView.setText(String.format(getString(R.string.tracklog_with_trackpoints),counter));
			}
			catch (IOException e) {
				Util.showAlert(this, e);
			}
		}
	}

}
