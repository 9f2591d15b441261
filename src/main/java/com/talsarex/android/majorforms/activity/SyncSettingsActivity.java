/*
 * Edits how often, and over which networks, data and media are synchronized. Stored SyncInterval
 * values are loaded into the form at creation and written back in onStop. Each kind has a master
 * checkbox plus Wi-Fi and mobile checkboxes: toggling the master sets both networks, and changing
 * a network makes the master show whether either is checked. A per-kind boolean guard stops these
 * listeners from re-triggering each other. Checking a media network also checks the matching data
 * network. The data interval is a number with a minutes/hours spinner, converted to and from
 * seconds.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.sync.SyncService.SyncInterval;
import com.talsarex.android.majorforms_1014.R;

public class SyncSettingsActivity extends Activity
{
	private EditText dataEditText;
	private Spinner dataSpinner;
	private CheckBox dataCheckbox;
	private CheckBox dataWifiCheckbox;
	private CheckBox dataMobileCheckbox;
	private CheckBox mediaCheckbox;
	private CheckBox mediaWifiCheckbox;
	private CheckBox mediaMobileCheckbox;
	private TextView revisionView;
	/**
	 * Set while a listener changes checkboxes itself, so the listener calls those changes cause
	 * return at once instead of echoing them back.
	 */
	private boolean dataCheckboxModifying;
	private boolean mediaCheckboxModifying;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sync_settings);

		findViews();
		
		init();
		
	}
	
	@Override
	protected void onStop()
	{

		// Saving in onStop applies the settings whenever the screen leaves view, without a save
		// button.
		super.onStop();
		
		try
		{
			SyncInterval dataInterval = new SyncInterval();
			
			// Position 0 means minutes and 1 means hours, following the adapter order in
			// findViews. For example, "15" in minutes stores 900 s and "2" in hours stores 7200 s.
			if (dataSpinner.getSelectedItemPosition() == 0)
				dataInterval.syncIntervalSeconds = Integer.parseInt(dataEditText.getText().toString())*60;
			else
				dataInterval.syncIntervalSeconds = Integer.parseInt(dataEditText.getText().toString())*60*60;

			dataInterval.syncOverWifi = dataWifiCheckbox.isChecked();
			dataInterval.syncOverOther = dataMobileCheckbox.isChecked();

			SyncService.setDataSyncInterval(this, dataInterval);
		}
		catch (NumberFormatException e)
		{
			// Without a valid interval the stored one stays, but the network choices are saved.
			SyncInterval dataInterval = SyncService.getDataSyncInterval(this);
			dataInterval.syncOverWifi = dataWifiCheckbox.isChecked();
			dataInterval.syncOverOther = dataMobileCheckbox.isChecked();
			SyncService.setDataSyncInterval(this, dataInterval);
		}

		// A new object is used, and only its network flags are filled; no media interval length is
		// read from the form.
		SyncInterval mediaInterval = new SyncInterval(); 

		mediaInterval.syncOverWifi = mediaWifiCheckbox.isChecked();
		mediaInterval.syncOverOther = mediaMobileCheckbox.isChecked();

		SyncService.setMediaSyncInterval(this, mediaInterval);
	}
	
	private void findViews()
	{
		dataEditText = (EditText)findViewById(R.id.dataEditText);
		dataSpinner = (Spinner)findViewById(R.id.dataSpinner);
		dataCheckbox = (CheckBox)findViewById(R.id.dataCheckbox);
		dataWifiCheckbox = (CheckBox)findViewById(R.id.dataWifiCheckbox);
		dataMobileCheckbox = (CheckBox)findViewById(R.id.dataMobileCheckbox);
		mediaCheckbox = (CheckBox)findViewById(R.id.mediaCheckbox);
		mediaWifiCheckbox = (CheckBox)findViewById(R.id.mediaWifiCheckbox);
		mediaMobileCheckbox = (CheckBox)findViewById(R.id.mediaMobileCheckbox);
		revisionView = (TextView)findViewById(R.id.revision);

		// The order of these two items fixes the spinner positions that onStop and initData rely
		// on: 0 is minutes, 1 is hours.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.minutes));
		adapter.add(getString(R.string.hours));

		dataSpinner.setAdapter(adapter);
				
		dataCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (dataCheckboxModifying)
					return;
				
				dataCheckboxModifying = true;
				
				// Only children that differ are changed. Each change fires the child listener,
				// which returns because the guard is set.
				if (dataWifiCheckbox.isChecked() != isChecked)
					dataWifiCheckbox.setChecked(isChecked);

				if (dataMobileCheckbox.isChecked() != isChecked)
					dataMobileCheckbox.setChecked(isChecked);

				dataCheckboxModifying = false;
			}
		});

		OnCheckedChangeListener dataCheckChange = new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (dataCheckboxModifying)
					return;
				
				dataCheckboxModifying = true;
				
				// Example: all boxes are unchecked and the user checks Wi-Fi, so the master is set
				// to true; its own listener returns on the guard, so mobile stays unchecked. The
				// next check turns the master off when the last checked network is cleared.
				if ((dataWifiCheckbox.isChecked() || dataMobileCheckbox.isChecked()) && !dataCheckbox.isChecked())
					dataCheckbox.setChecked(isChecked);

				if (!dataWifiCheckbox.isChecked() && !dataMobileCheckbox.isChecked() && dataCheckbox.isChecked())
					dataCheckbox.setChecked(isChecked);

				dataCheckboxModifying = false;
			}
		};

		dataWifiCheckbox.setOnCheckedChangeListener(dataCheckChange);
		dataMobileCheckbox.setOnCheckedChangeListener(dataCheckChange);
		
		mediaCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (mediaCheckboxModifying)
					return;

				mediaCheckboxModifying = true;
				
				if (mediaWifiCheckbox.isChecked() != isChecked)
					mediaWifiCheckbox.setChecked(isChecked);

				if (mediaMobileCheckbox.isChecked() != isChecked)
					mediaMobileCheckbox.setChecked(isChecked);

				mediaCheckboxModifying = false;
			}
		});

		OnCheckedChangeListener mediaCheckChange = new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
	            // This runs before the guard check, so it also applies when the media master sets
	            // the children. Checking a data box here fires the data listener, which may tick
	            // the data master.
	            if (mediaWifiCheckbox.isChecked() && !dataWifiCheckbox.isChecked())
	            	dataWifiCheckbox.setChecked(true);

	            if (mediaMobileCheckbox.isChecked() && !dataMobileCheckbox.isChecked())
	            	dataMobileCheckbox.setChecked(true);

				if (mediaCheckboxModifying)
					return;

				mediaCheckboxModifying = true;

				if ((mediaWifiCheckbox.isChecked() || mediaMobileCheckbox.isChecked()) && !mediaCheckbox.isChecked())
					mediaCheckbox.setChecked(isChecked);

				if (!mediaWifiCheckbox.isChecked() && !mediaMobileCheckbox.isChecked() && mediaCheckbox.isChecked())
					mediaCheckbox.setChecked(isChecked);
				
				mediaCheckboxModifying = false;
			}
		};

		mediaWifiCheckbox.setOnCheckedChangeListener(mediaCheckChange);
		mediaMobileCheckbox.setOnCheckedChangeListener(mediaCheckChange);
	}
	
	private void init()
	{
		initData();
		initMedia();

		revisionView.setText(String.format("Rev. %s (%s)", getString(R.string.app_revision), getString(R.string.compiled_by)));

		dataEditText.selectAll();

		InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Forces the keyboard open for the interval field, whose text was selected so that typing
		// replaces it.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	private void initData()
	{
		SyncInterval dataSyncInterval = SyncService.getDataSyncInterval(this);

		// findViews has already attached the listeners, so these calls also bring the master boxes
		// into line. initMedia runs afterwards and can check further data networks.
		dataWifiCheckbox.setChecked(dataSyncInterval.syncOverWifi);
		dataMobileCheckbox.setChecked(dataSyncInterval.syncOverOther);

		// The interval is rounded up to whole minutes and shown in hours when it divides evenly.
		// 7200 s gives 120 min and shows "2" hours; 5400 s gives 90 min and shows "90" minutes; 90
		// s shows 2 minutes; 0 s shows "0" hours. Otherwise the spinner stays at its default,
		// minutes.
		int dataMinutes = (int)Math.ceil((double)dataSyncInterval.syncIntervalSeconds / 60);
		int dataHours = dataMinutes / 60;

		if (dataHours * 60 == dataMinutes)
		{
			dataEditText.setText(dataHours+"");
			dataSpinner.setSelection(1);
		}
		else
			dataEditText.setText(dataMinutes+"");
	}

	private void initMedia()
	{
		SyncInterval mediaSyncInterval = SyncService.getMediaSyncInterval(this);

		mediaWifiCheckbox.setChecked(mediaSyncInterval.syncOverWifi);
		mediaMobileCheckbox.setChecked(mediaSyncInterval.syncOverOther);
	}
}
