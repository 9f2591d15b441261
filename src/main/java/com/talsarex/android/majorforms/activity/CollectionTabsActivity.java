/*
 * Hosts a collection's screens as tabs inside one activity group: a sample list, the collection
 * editor, and one more sample list for each struct-type field in the collection record structure.
 * Every tab intent carries the collection id, and struct tabs also carry the parent field value's
 * id. Tabs are rebuilt from the database each time the activity starts and whenever a sync
 * notification reports items. If the collection no longer exists, the activity finishes instead.
 * Activity results arrive at the group and are passed on to whichever embedded tab activity is
 * current.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.AppFieldGroup;
import com.talsarex.android.majorforms.field.StructField;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

public class CollectionTabsActivity extends ActivityGroup implements SyncService.SyncNotificationListener {
	private Handler handler;
	private TabHost tabHost;
	private TabWidget widget;
	/**
	 * Read from the launching intent in onCreate and put into every tab intent under the same key.
	 */
	private LocalId collectionId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs first, before the getDb() calls that build tabs in onStart.
		MainActivity.initGlobals(this);

		// Created on the main thread so sync callbacks can post tab rebuilds back to it.
		handler = new Handler();
		
		collectionId = Util.getLocalIdExtra(getIntent(), "collection_local_id");
		
		setContentView(R.layout.activity_collection_tabs);
		
		// Only wires the host to the local activity manager; tabs are added later by init.
		initTabHost();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	
		// Rebuilding here rather than in onCreate refreshes labels and counts whenever the
		// activity becomes visible again.
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed and removed in onPause, so sync-driven rebuilds happen
		// only while this screen is in front.
		SyncService.addSyncNotificationListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SyncService.removeSyncNotificationListener(this);
	}
	
	private void initTabHost() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		widget = (TabWidget) findViewById(android.R.id.tabs);
		
		// setup with the local activity manager is needed before tabs whose content is an Intent
		// can be added.
		tabHost.setup(getLocalActivityManager());
	}
	
	private void init() {
		if(!MainActivity.getDb().collectionExists(collectionId)) {
			finish();
		} else {
			// The selected index is saved so the user returns to the same tab position after the
			// tabs are cleared and rebuilt.
			int currentTab = tabHost.getCurrentTab();
			
			tabHost.setCurrentTab(0);
			tabHost.clearAllTabs();
	
			// This order fixes the indexes: samples is 0, edit is 1, and struct-field tabs follow.
			// A saved index therefore maps to the same tab while the struct fields are unchanged.
			addSampleListTab();
			addCollectionTab();
			addSubsampleTabs();
			
			tabHost.setCurrentTab(currentTab);
		}
	}
	
	private void addTab(String tabName, String tabTitle, Intent intent) {
		TabHost.TabSpec spec = tabHost.newTabSpec(tabName);
		
		// Inflated with the widget as parent for layout params but not attached, because addTab
		// attaches it as the indicator.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, widget, false);
		
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(tabTitle);

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);

		tabHost.addTab(spec);
		
		// Must follow addTab, since setTabSize resizes the widget's last child, which is the
		// indicator just added.
		setTabSize();
	}
	
	private void addSampleListTab() {
		Intent intent = new Intent(this, SampleListActivity.class);
		
		Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
		
		// Passes null as the parent, whereas the struct tabs pass a field value id.
		long count = MainActivity.getDb().getSampleCount(collectionId, null);

		// For example, a label "Samples" with 12 samples gives the title "Samples (12)".
		addTab("samples", MainActivity.getDb().getSampleLabel(getString(R.string.default_sample_label)) + " ("+count+")", intent);
	}
	
	private void addCollectionTab() {
		Intent intent = new Intent(this, CollectionActivity.class);
		
		Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
		
		addTab("edit", MainActivity.getDb().getCollectionLabel(getString(R.string.default_collection_label)), intent);
	}
	
	private void addSubsampleTabs() {
		for(AppFieldGroup group : MainActivity.getDb().getCollectionRecordStruct().groups) {
			for (AppField appField : group.fields) {
				// 61: struct field type, gets its own sample list tab
				if (appField.fieldTypeId == 61) {
					Intent intent = new Intent(this, SampleListActivity.class);
	
					Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
					
					Record collectionRecord = MainActivity.getDb().getCachedCollection(collectionId);
					StructField structField = (StructField) appField;
					// After this call the field value exists, so its ids can serve as the
					// sub-list's parent and as the count key.
					FieldValue fieldValue = structField.getOrCreateFieldValue(collectionRecord);
					
					Util.putLocalIdExtra(intent, "parent_local_id", fieldValue.localId);
					
					long count = MainActivity.getDb().getSampleCount(collectionId, fieldValue.fieldValueId);
					
					// The app field id in the tag keeps each struct tab's name distinct.
					addTab("app_field_" + appField.appFieldId, appField.name+" ("+count+")", intent);
				}
			}
		}
	}
	
	private void setTabSize() {
		// Converts a fixed 45 dp height to pixels; at density 2.0 this is 2.0 × 45 = 90 px.
		widget.getChildAt(widget.getChildCount() - 1).getLayoutParams().height = (int) (getResources().getDisplayMetrics().density * 45.0F);
	}

	@Override
	public void onSyncNotify(SyncService.SyncNotification notification) {
		// Notifications with no items are ignored; otherwise the rebuild is posted to the main
		// thread, where views may be changed.
		if(notification.numTotal() > 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					MainActivity.getDb().structChanged();  // TODO: is this the right place?
					init();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results reach the group, not the embedded activity, so they are routed by type to the
		// current tab's activity.
		Activity sub = this.getLocalActivityManager().getCurrentActivity();
		if(sub instanceof SampleListActivity) {
			((SampleListActivity)sub).handleResult(requestCode, resultCode, data);
		} else if(sub instanceof CollectionActivity) {
			((CollectionActivity)sub).handleResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
