/*
 * Shows one sample record of a collection, either read-only or as an editable form, and steps
 * through the collection's saved samples with left and right arrows, ending on a blank "add new"
 * record. onCreate reads the collection id, the parent id and an optional sample id from the
 * intent, loads the sample record structure and a cache of the collection's samples, and keeps a
 * blank record ready for adding. Most state changes (navigation, save, activity results, sync
 * notices) end in init(), which discards and rebuilds the field views and restores tab and scroll
 * position around the rebuild. The mode comes from the editing flag together with whether
 * currentSample has an id, since a record without an id is always shown editable. Saving checks
 * required fields, writes to the database, appends new records to the cache and ends the
 * SyncService edit session.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.MediaField;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.field.StrikeAndDipField;
import com.talsarex.android.majorforms.field.TracklogField;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.tracklog.TracklogInfo;
import com.talsarex.android.majorforms.util.ContactInfo;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.List;

/**
 * Registered for sync notifications in onResume and unregistered in onPause, so it only reacts
 * while in the foreground.
 */
public class SampleActivity extends Activity implements SyncService.SyncNotificationListener {

	/**
	 * Id looked up inside the current tab, or the whole layout when there are no tabs, to read and
	 * restore the scroll offset across init() rebuilds, so the field scroll view must carry this
	 * id.
	 */
	public static final int CURRENT_SCROLLVIEW_ID = 95;

	private LocalId collectionId;
	private LocalId parentLocalId;
	private RecordStruct recordStruct;
	private CollectionCache collectionCache;
	/**
	 * Either an entry taken from collectionCache or newSample; a null id means the record has not
	 * been saved yet.
	 */
	private Record currentSample;
	/**
	 * True only while a saved sample is being edited; an unsaved sample counts as editing through
	 * editing() whatever this flag holds.
	 */
	private boolean editing;
	private Button editSaveIcon;
	/**
	 * Blank record shown as the "add new" page; replaced with a fresh one after it is saved, so
	 * the next add starts empty.
	 */
	private Record newSample;

    private TextView title;
	/**
	 * Tab index captured before init() rebuilds the views and selected again afterwards.
	 */
	private int currentTab;

	/**
	 * Request code for the contact picker; onActivityResult treats any other request code as an
	 * app field id.
	 */
	public static final int REQUEST_ID_CONTACT_INFO = 1;

	/**
	 * Created on the main thread in onCreate; onSyncNotify posts through it so its view work runs
	 * on that thread.
	 */
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//theme
		if (MainActivity.app_id == 1018 ||
				MainActivity.app_id == 1010) {
			setTheme(R.style.ExtendedYearTheme);
		}
		
		setContentView(R.layout.activity_sample);
		handler = new Handler();
		
		MainActivity.initGlobals(this);

        title = (TextView)findViewById(R.id.sampleTitle);
		
		Bundle extras = getIntent().getExtras();
		collectionId = Util.getLocalIdExtra(getIntent(), "collection_local_id");
		parentLocalId = Util.getLocalIdExtra(getIntent(), "parent_local_id");
		
		Integer appStructId = MainActivity.getDb().appStructIdFromFieldValueId(parentLocalId);
		
		recordStruct = MainActivity.getDb().getSampleRecordStruct(appStructId);
		collectionCache = MainActivity.getDb().getSamplesForCollection(collectionId, parentLocalId);
		// Built before the sample lookup so it can serve as the current record when no sample id
		// is passed.
		newSample = recordStruct.newRecord();
		
		initActionBar();
		LocalId sampleId = Util.getLocalIdExtra(getIntent(), "sample_local_id");
		
		if (sampleId!=null) {
			currentSample = collectionCache.get(sampleId);
		} else {
			currentSample = newSample;
		}
		
		//if a certain field has been set up (see theodolite)
		if (extras.getBoolean("set_app_field")) {
			// The launching intent itself carries a field result here, which is applied to the
			// current sample as if it had come back through onActivityResult before the views are
			// built.
			AppField field = recordStruct.getField(extras.getInt("app_field_id"));
			field.onActivityResult(this, currentSample, getIntent());
			init();
		}
		
		//open strike and dip dialog if requested
		if (extras.getBoolean("open_strike_and_dip_dialog", false)) {
			// 53: strike and dip field type
			AppField strikeAndDipField = recordStruct.getFirstField(53);
			if (strikeAndDipField!=null) {
				((StrikeAndDipField)strikeAndDipField).showDialog(currentSample, this);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		TracklogField.saveTracklogIfExists(this, MainActivity.getDb());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Static queue through which tracklog updates reach this screen; each message refreshes
		// the tracklog field text, and it is cleared again in onPause so nothing is posted to a
		// paused activity.
		TracklogInfo.tracklogUIUpdateQueue = new Handler()	{
			@Override
			public void handleMessage(Message msg) {
				updateTracklogField();
			}
		};
		updateTracklogField();
		SyncService.addSyncNotificationListener(this);

		// Rebuilds the views so changes made in other activities show on return.
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainActivity.imageManager.stopLoading();		
		MainActivity.gpsManager.stopGpsTracking();
		
		TracklogInfo.tracklogUIUpdateQueue = null;
		SyncService.removeSyncNotificationListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Ends the edit session with false, while a successful save in onSave passes true.
		SyncService.stopEdit(false);
	}
	
	
	/**
	 * Saves any pending tracklog first, then refreshes the text of the structure's first tracklog
	 * field, if there is one.
	 */
	private void updateTracklogField() {
		TracklogField.saveTracklogIfExists(this, MainActivity.getDb());
		// 55: tracklog field type
		AppField af = recordStruct.getFirstField(55);
		if (af!=null) {
			((TracklogField)af).setTextField(this, currentSample);
		}
	}

	/**
	 * Field-based actions are only added when the record structure has a matching field, and only
	 * one of the strike-and-dip and theodolite actions is ever added.
	 */
	private void initActionBar() {
		// add advertisement
		Util.addAdvertisementToLayout(this,
				(LinearLayout) findViewById(R.id.advertisementLayout));

		initBackAction();
		initTracklogAction();
		
		if (MainActivity.app_id==1013) {
			initStrikeDipAction();			
		} else {
			initTheodoliteAction();
		}
		

		initMediaAction();
		initMapAction();

		// The returned button is kept so init() can switch it between the edit and save icons.
		initEditAction();		
	}




	private void initBackAction() {
		Util.addAction(R.drawable.ic_menu_back, new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		}, this, R.string.action_back);

	}
	
	private void initTracklogAction() {
		final TracklogField trackLogField = (TracklogField)recordStruct.getFirstField(55);
		if (trackLogField!=null) {		
			Util.addAction(R.drawable.ic_menu_tracklog, new View.OnClickListener() {
				public void onClick(View v) {
					trackLogField.startTracklogSettingsActivity(SampleActivity.this, null, parentLocalId, collectionId, false);
				}
			}, this, R.string.action_gps_log);
		}
	}		
	
	private void initStrikeDipAction() {
		final AppField strikeAndDipField = recordStruct.getFirstField(53);
		if (strikeAndDipField!=null) {
			Util.addAction(R.drawable.ic_menu_sad, new View.OnClickListener() {
				public void onClick(View v) {
			    	// A true result stops the click here.
			    	if(Util.tryStartEditOrShowError(SampleActivity.this)) return;
					// A saved sample is switched into edit mode first, so init() builds editable
					// views before the dialog fills in values.
					if (!editing && currentSample.id != null) {
						editing = true;
					}
					init();
					((StrikeAndDipField)strikeAndDipField).showDialog(currentSample, SampleActivity.this);
				}
			}, this, R.string.strike_n_dip);
		}
	}		

	private void initTheodoliteAction() {
		// 54: theodolite field type
		final AppField theodoliteField = recordStruct.getFirstField(54);
		if (theodoliteField!=null) {
			Util.addAction(R.drawable.ic_menu_theodolite, new View.OnClickListener() {
				public void onClick(View v) {
			    	if(Util.tryStartEditOrShowError(SampleActivity.this)) return;
					Intent intent = new Intent(SampleActivity.this,
							CameraActivity.class);

					Util.putLocalIdExtra(intent, "collection_local_id", collectionId);

					Integer appStructId = MainActivity.getDb().appStructIdFromFieldValueId(parentLocalId);

				    intent.putExtra("app_struct_id", appStructId);

					// Uses the field's app field id as request code, so onActivityResult can find
					// the field again through recordStruct.getField(requestId).
					startActivityForResult(intent, theodoliteField.appFieldId);
				}
			}, this, R.string.action_theodolite);
		}
	}

	private void initMediaAction() {
		final AppField photoField = recordStruct.getFirstField(RecordStruct.PHOTO_FIELD_IDS);
		if (photoField!=null) {
			
			int title = R.string.action_media;
			if (MainActivity.app_id==1030) {
				title = R.string.scan;
			}
			
			Util.addAction(R.drawable.ic_menu_photo, new View.OnClickListener() {
				public void onClick(View v) {
			    	if(Util.tryStartEditOrShowError(SampleActivity.this)) return;
					if (!editing && currentSample.id != null) {
						editing = true;
					}

					// MediaField instances run their own add flow; other photo field types go
					// through the shared take-photo starter.
					if (photoField instanceof MediaField) {
						((MediaField)photoField).onAddNewMedia(SampleActivity.this);
					} else {
						MediaField.startTakePhotoActivity(SampleActivity.this, photoField);
					}					
				}
			}, this, title);
		}
	}

	private void initMapAction() {
		Util.addAction(R.drawable.ic_menu_map, new View.OnClickListener() {
			public void onClick(View v) {
				onShowMap();
			}
		}, this, R.string.action_map);
	}

	private void initEditAction() {
		editSaveIcon = Util.addAction(R.drawable.ic_menu_edit, new View.OnClickListener() {
			public void onClick(View v) {
				// The edit session is only requested when a saved sample enters edit mode; saving,
				// or acting on an unsaved sample, skips it.
				if (!editing && currentSample.id!=null) {
			    	if(Util.tryStartEditOrShowError(SampleActivity.this)) return;
				}
				onSave(v);
			}
		}, this, R.string.action_edit);
	}

	@Override
	public void onBackPressed() {
		// only go back if not editing and we can safely assume there is no data to
		// be lost
		if (editing || (currentSample.id == null && !currentSample.isEmpty())) {
			onSave();
			return;
		}

		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sample, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			Intent intent = new Intent(SampleActivity.this,
					SamplePreferencesActivity.class);
			startActivity(intent);
			break;
		}

		return true;
	}

	/**
	 * An id not in the cache leaves the current sample unchanged.
	 */
	public void moveToRecord(LocalId recordId) {
		List<LocalId> samples = collectionCache.recordIds;
		int index = samples.indexOf(recordId);

		if (index >= 0) {
			currentSample = collectionCache.getAt(index);
			init();
		}
	}

	/**
	 * From the new record this jumps to the last saved sample (with 3 samples, index 2); from a
	 * saved sample it steps back one, and at index 0 it does nothing.
	 */
	public void onLeft(View view) {
		MainActivity.imageManager.stopLoading();
		
		List<LocalId> samples = collectionCache.recordIds;

		if (currentSample.id != null) {
			int index = samples.indexOf(currentSample.localId);
			if (index > 0) {
				currentSample = collectionCache.getAt(index - 1);
				init();
			}
		} else if (samples.size() > 0) {
			currentSample = collectionCache.getAt(samples.size() - 1);
			init();
		}
	}

	/**
	 * Only acts on saved samples: from the last one (index 2 of 3) it moves to the blank new
	 * record, and the right arrow is disabled on that record anyway.
	 */
	public void onRight(View view) {
		MainActivity.imageManager.stopLoading();
		List<LocalId> samples = collectionCache.recordIds;

		if (currentSample.id != null) {
			int index = samples.indexOf(currentSample.localId);
			//check if last sample
			if (index < samples.size() - 1) {
				currentSample = collectionCache.getAt(index+1);
			//yes, then show a new sample (add new)
			} else {
				currentSample = newSample;
			}
			init();
		}
	}

	//for subsamples, when save is called, it serves as both save and edit
	public boolean onSaveBeforeSubsampleEditing() {
		boolean ret = onSave();
		editing = true;
		init();
		return ret;
	}

	/**
	 * An unsaved sample is always treated as being edited.
	 */
	private boolean editing() {
		return editing || currentSample.id == null;
	}
	
	public void onSave(View view) {
		onSave();
	}

	/**
	 * Toggles: on a saved sample not in edit mode it only enters edit mode and returns true;
	 * otherwise it validates and saves, returning false without rebuilding the views when a
	 * required field is unset.
	 */
	private boolean onSave() {
		boolean result = false;
		//save serves both as edit (first) and save (later)
		
		if (editing || currentSample.id == null) {
			AppField unsetRequiredField = currentSample.getUnsetRequiredField();
			if (unsetRequiredField != null) {
				// don't add yet
				Toast.makeText(
						this,
						getString(R.string.please_fill_out)
								+ ": " + unsetRequiredField.name, Toast.LENGTH_LONG)
						.show();
				return result;
			}
			
			editing = false;
			
			boolean addedNewSample;
			if(currentSample.id == null) {
				addedNewSample = true;
			} else {
				addedNewSample = false;
			}
			
			// The parent link is only set on the first save of a new sample.
			if (addedNewSample && parentLocalId != null) {
				currentSample.parentFieldValueId = MainActivity.getDb().getFieldValueId(parentLocalId);
			}

			//save it anyway
			MainActivity.getDb().save(collectionId, currentSample);
				
			if(addedNewSample) {
				// Appending to the cache keeps the arrows and navigation in step without reloading
				// the collection.
				collectionCache.recordIds.add(currentSample.localId);
				newSample = recordStruct.newRecord();
			}
	
			SyncService.stopEdit(true);		

			if(addedNewSample) {				
				// Defaults to 0, so only a stored value of 1 skips the dialog and closes the
				// screen straight away.
				Integer disableArticleDialog = MainActivity.getDb().getIntConfig("disable_article_dialog", 0);
				if(disableArticleDialog != 1) {					
					onShowAddAsArticleDialog();
				} else {
					finish();
				}
			}
		} else {
			editing = true;
		}
		init();
		return true;
	}

	/**
	 * "Show map" opens the map and leaves this screen open, while "OK" closes it; the checkbox
	 * state is stored in the dismiss listener, which runs after either button.
	 */
	private void onShowAddAsArticleDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        final CheckBox checkBox = new CheckBox(this);
        checkBox.setText(R.string.dont_show_again);
        
        dialog.setMessage("Did you know that you can add this information to the MajorForms global map that has tens of thousands of points of interest?");
        dialog.setView(checkBox);
        dialog.setNegativeButton("Show map", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onShowMap();
            }
        });
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int which) {
            	SampleActivity.this.finish();
            }
        });
        

        AlertDialog alertDialog = dialog.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
                if(checkBox.isChecked()) {
					MainActivity.getDb().setIntConfig("disable_article_dialog", 1);
                }
            }
		});
        alertDialog.show();
	}

	/**
	 * For an unsaved sample the map is opened with no extras at all.
	 */
	private void onShowMap() {
		Intent intent = new Intent(SampleActivity.this,
				GoogleMapsActivity.class);

		if (currentSample!=null && currentSample.id != null) {
			Util.putLocalIdExtra(intent, "collection_local_id", collectionId);

			Integer appStructId = MainActivity.getDb().appStructIdFromFieldValueId(parentLocalId);

			intent.putExtra("app_struct_id", appStructId);
			
			Util.putLocalIdExtra(intent, "sample_local_id", currentSample.localId);
		}
		
		startActivity(intent);		
	}

	@Override
	protected void onActivityResult(int requestId, int resultCode, Intent data) {
		// A cancelled or failed result on a sample not in edit mode ends the edit session that the
		// launching action requested.
		if (resultCode != Activity.RESULT_OK) {
			if(!editing()) {
				SyncService.stopEdit(false);
			}
		} else {
			if(requestId == REQUEST_ID_CONTACT_INFO) {
				processContact(data);
			} else {
				AppField field = recordStruct.getField(requestId);
				field.onActivityResult(this, currentSample, data);
			}
		}
		
		init();
	}

	/**
	 * Fills the sample from the picked contact for the group recorded when the picker was started,
	 * then clears that group.
	 */
	private void processContact(Intent data) {
		ContactInfo contactInfo = new ContactInfo(data.getData(), this);
		contactInfo.fillRecord(currentSample, ContactInfo.lastRequestGroup);
        ContactInfo.lastRequestGroup = null;
		init();
	}

	public LocalId getCollectionId() {
		return collectionId;
	}

	/**
	 * Package-private so the runnable posted in loadTabAndScrollPosition can read it.
	 */
	int savedScrollYPosition;
	
	/**
	 * The tab is always kept, but the scroll offset only in edit mode; otherwise it is reset to 0,
	 * so read-only views open at the top.
	 */
	private void saveTabAndScrollPosition() {
		View currentTabView;
		savedScrollYPosition = 0;
		
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		
		if (tabHost!=null) {
			currentTab = tabHost.getCurrentTab();
			currentTabView = tabHost.getCurrentView();
			
			if(editing()) {
				if(currentTabView != null) {
					View scroll = currentTabView.findViewById(CURRENT_SCROLLVIEW_ID);
					
					if(scroll != null) {
						savedScrollYPosition = scroll.getScrollY();
					}						
				}
			}							
		} else {
			if(editing()) {
				View scroll = findViewById(CURRENT_SCROLLVIEW_ID);
				
				if (scroll!=null) {
					savedScrollYPosition = scroll.getScrollY();
				}
			}			
		}

	}

	/**
	 * The tab is selected before the scroll view is looked up, because that lookup searches the
	 * selected tab's view.
	 */
	private void loadTabAndScrollPosition() {
		TabHost tabHost;
		View scroll;
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		if (tabHost!=null) {
			tabHost.setCurrentTab(currentTab);
			
			View currentTabView = tabHost.getCurrentView();

			if(currentTabView != null) {
				scroll = currentTabView.findViewById(CURRENT_SCROLLVIEW_ID);
			} else {
				scroll = null;
			}
		} else {
			scroll = findViewById(CURRENT_SCROLLVIEW_ID);					
		}

		if(scroll != null) {
			final View v = scroll;
			// Posted so the scroll runs after the freshly added views have been laid out.
			scroll.post(new Runnable() {
				public void run() {
					v.scrollTo(0, savedScrollYPosition);
				}
			});
		} 						
	}
	
	private void init() {		
		// Closes the screen when the collection no longer exists, for example after it was
		// removed.
		if (!MainActivity.getDb().collectionExists(collectionId)) {
			finish();
			return;
		}
		
		// Must run before removeAllViews, since the old scroll view is discarded there.
		saveTabAndScrollPosition();
		initLeftArrow();
		initRightArrow();

		ViewGroup vg = (ViewGroup) findViewById(R.id.sampleFields);

		vg.removeAllViews();

		if (currentSample.id != null && !editing) {
			currentSample.createReadonlyViews(vg, this);
	        setTitle();
			Util.setButtonProperties(this, editSaveIcon, R.drawable.ic_menu_edit, R.string.action_edit);
		} else {
			currentSample.createReadWriteViews(vg, this);
	        if(currentSample.id != null) {
                setTitle();
	        } else if(parentLocalId != null) {
	        	Integer appStructId = MainActivity.getDb().appStructIdFromFieldValueId(parentLocalId);
	        	
	        	if(appStructId != null) {
	        		String name = MainActivity.getDb().getQueryValueString("SELECT name " + " FROM app_field WHERE id=(SELECT app_field_id FROM field_value WHERE local_id="+parentLocalId.id+")");
	        		title.setText(String.format(getString(R.string.add_new), name));
	        	} else {
	        		title.setText(Util.formatSampleLabel(this, R.string.add_new, MainActivity.getDb()));	        		 
	        	}
	        } else {
                title.setText(Util.formatSampleLabel(this, R.string.add_new, MainActivity.getDb()));
	        }
			
			Util.setButtonProperties(this, editSaveIcon, R.drawable.ic_menu_save, R.string.action_save);
		}

		vg.setBackgroundColor(Color.WHITE);
		
		loadTabAndScrollPosition();
	}

	/**
	 * With no postfix the title is the first date field's value, or empty; otherwise it is the
	 * collection prefix followed by the postfix, so prefix "A-" and postfix "12" give "A-12".
	 */
	private void setTitle() {
		String samplePostfix = currentSample.getSamplePostfix();
		if (samplePostfix==null || samplePostfix.equals("")) {
			AppField calendarField = currentSample.recordStruct.getFirstField(RecordStruct.DATE_FIELD_IDS);
			if (calendarField!=null) {
				title.setText(Util.calendarToLocalString(currentSample.getCalendar(calendarField,null)));
			} else {
				title.setText("");
			}
		} else {
			
			Record coll = MainActivity.getDb().getCachedCollection(collectionId);
			String prefix = coll.getCollectionPrefix();
			
			title.setText(prefix + samplePostfix);
		}
	}
	
	/**
	 * Disabled while editing; on the new record it is enabled when any saved sample exists, and on
	 * a saved sample it is enabled unless that sample is the first in the cache.
	 */
	private void initLeftArrow() {
		Button b = (Button) findViewById(R.id.leftArrow);

		if (editing) {
			b.setEnabled(false);
		} else {
			if (currentSample.id == null) {
				b.setEnabled(collectionCache.recordIds.size() > 0);
			} else {
				b.setEnabled(!currentSample.localId.equals(collectionCache.
						recordIds.get(0)));
				
			}
		}
	}

	private void initRightArrow() {
		Button b = (Button) findViewById(R.id.rightArrow);

		if (editing) {
			b.setEnabled(false);
		} else {
			// Disabled on the new record, where onRight does nothing.
			b.setEnabled((currentSample.id != null));
		}
	}

	@Override
	public void onSyncNotify(SyncService.SyncNotification notification) {
		// Only notifications with at least one item trigger work; the cached structure is
		// refreshed, and the sample is reloaded and redrawn only when it is saved and not being
		// edited, so edits in progress are left alone.
		if (notification.numTotal()>0) {
			handler.post(new Runnable() {
				public void run() {			
					MainActivity.getDb().structChanged();

					if (!editing && currentSample.id != null) {
						if (currentSample.localId != null) {
							currentSample = MainActivity.getDb().getCachedSample(currentSample.localId, recordStruct.appStructId);
						}

						init();
					}					
				}
			});
		}		
	}
}
