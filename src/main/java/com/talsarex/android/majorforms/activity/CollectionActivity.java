package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.TracklogField;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.util.ContactInfo;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

/**
 * Edits one collection record: an existing one looked up by local id, or a new empty one. Any
 * changes are saved on pause.
 */
public class CollectionActivity extends Activity implements SyncService.SyncNotificationListener
{
	private Record collection;
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Android THEME for extended year (hardcoded resource).
		if (MainActivity.app_id==1018)
			setTheme(R.style.ExtendedYearTheme);
		MainActivity.initGlobals(this);
		handler = new Handler();

		setContentView(R.layout.activity_collection_edit);

		// Get collection reference
		LocalId localId = Util.getLocalIdExtra(getIntent(), "collection_local_id");
		// Without a collection_local_id extra, a new unsaved record is created. Its null id is
		// what makes initActionBar show the Save action.
		if (localId!=null)
			collection = MainActivity.getDb().getCachedCollection(localId);
		else
			collection = MainActivity.getDb().getCollectionRecordStruct().newRecord();

		initActionBar();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Check and store new tracklog if there is any.
		TracklogField.saveTracklogIfExists(this, MainActivity.getDb());
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		SyncService.addSyncNotificationListener(this);
		init();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stop editing
		SyncService.stopEdit(true);
		SyncService.removeSyncNotificationListener(this);
		
		// Save changes
		if (!collection.isEmpty())
			MainActivity.getDb().save(null, collection);
	}

	private void initActionBar()
	{
		// Save action
		if (collection.id==null)
			Util.addAction(R.drawable.ic_menu_save, new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Save returns the new local id, and CollectionTabsActivity is opened with
					// that id. Finishing keeps the back button from returning to an editor for a
					// now-saved record.
					LocalId newCollectionId = MainActivity.getDb().save(null, collection);
					// Open CollectionTabsActivity
					Intent intent = new Intent(CollectionActivity.this, CollectionTabsActivity.class);
					Util.putLocalIdExtra(intent, "collection_local_id", newCollectionId);
					startActivity(intent);
					finish();
				}
			}, this, R.string.action_save);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.sample, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.preferences:
			Intent intent = new Intent(this, SamplePreferencesActivity.class);
			// TODO: Use constant for kind_id
			intent.putExtra("field_kind_id", 2);
			startActivity(intent);
			break;
		}
		return true;
	}

	private void init()
	{
		// Reload values
		ViewGroup vg = (ViewGroup)findViewById(R.id.sampleFields);
		vg.removeAllViews();
		
		// When starting the edit fails, the fields are shown read-only instead.
		if (Util.tryStartEditOrShowError(this))
			collection.createReadonlyViews(vg, this);
		else
			collection.createReadWriteViews(vg, this);
		
		vg.setBackgroundColor(Color.WHITE);
	}

	public LocalId getCollectionId()
	{
		return collection.localId;
	}

	@Override
	public void onSyncNotify(SyncService.SyncNotification notification)
	{
		// Have to refresh?
		if (notification.numTotal() > 0)
		{
			// Reinitialize from the main thread if there is any change
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Reload struct
					MainActivity.getDb().structChanged();
					// Reload values
					CollectionActivity.this.init();
				}
			});
		}
	}

	public void handleResult(int requestCode, int resultCode, Intent data)
	{
		onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code holds the AppField id, and SampleActivity.REQUEST_ID_CONTACT_INFO is reserved
	 * for the contact picker. Any other code must match a field in the record struct, or f is null.
	 * Views are rebuilt even on cancel.
	 */
	@Override
	protected void onActivityResult(int appFieldId, int resultCode, Intent data)
	{
		if (resultCode==RESULT_OK)
		{
			if (appFieldId==SampleActivity.REQUEST_ID_CONTACT_INFO)
			{
				processContact(data);
			} else
			{
				// Select fields for activity result
				AppField f = collection.recordStruct.getField(appFieldId);
				f.onActivityResult(this, collection, data);
			}
		}
		init();
	}

	private void processContact(Intent data)
	{
		ContactInfo contactInfo = new ContactInfo(data.getData(), this);
		contactInfo.fillRecord(collection, ContactInfo.lastRequestGroup);
		// The group is reset after use so a later contact result cannot fill the previous group.
		ContactInfo.lastRequestGroup = null;
		// Re-init UI
		init();
	}

}
