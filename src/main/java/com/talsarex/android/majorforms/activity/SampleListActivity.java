/*
 * Shows the sample records of one collection, or of one parent record, as a scrolling list with
 * search, calendar-day filtering, a sort choice, action-bar buttons and a long-press menu to
 * share, remove, move or turn a sample into an article. onCreate resolves the collection and
 * parent ids from the intent and builds the action bar. Every onResume, sync notification and
 * tracklog message calls init, which reloads the CollectionCache, computes the filtered id list
 * and installs a new adapter. The adapter loads each row's record on a single background thread
 * and posts the view updates back through the UI-thread handler. onPause cancels pending row
 * loads, replaces the executor and unregisters the listeners set up in onResume.
 */
package com.talsarex.android.majorforms.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.MediaField;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.field.TracklogField;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.record.SampleRecord;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms.tracklog.TracklogInfo;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.LoginAsyncTask;
import com.talsarex.android.majorforms.util.SelectListAlert;
import com.talsarex.android.majorforms.util.Share;
import com.talsarex.android.majorforms.util.SimpleCalendarView;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered as a sync listener only between onResume and onPause, so sync results that report any
 * items trigger a full list reload while the screen is visible.
 */
public class SampleListActivity extends ActivityGroup implements SyncService.SyncNotificationListener{
	
    private ListView lv;
    private LocalId parentLocalId;
    private LocalId collectionId;
    private ArrayAdapter<Record> aa;
	/**
	 * Runs row loads one at a time in submission order. onPause shuts it down and replaces it, so
	 * queued loads for rows that are no longer shown are dropped.
	 */
	private ExecutorService backgroundRecordLoader;
	private View noItemsView;
	/**
	 * Created in onCreate on the main thread, so work posted here from the loader thread or from
	 * sync callbacks runs on the UI thread.
	 */
	private Handler handler;
	/**
	 * Set from the "search" extra. When it is present, init loads samples with a null collection
	 * id and filters them by this text.
	 */
	private String searchInAllSamples;
	/**
	 * Set from the "filter_calendar_day" extra. It is only applied when there is no search text,
	 * and it also makes init load samples with a null collection id.
	 */
	private SimpleCalendarView.Day filterCalendarDay;
    /**
     * Database config key holding the app field id used for sorting. A null value is what the
     * "Sample ID" choice stores.
     */
    private String SORT_CONFIG_KEY = "sort_sample_app_field_id";
    
    /**
     * Ids currently shown. This is either the same list object as collectionCache.recordIds (no
     * filter) or a new list built by init. Delete and move remove the id from both, so when they
     * are the same list the second remove simply finds nothing.
     */
    private List<LocalId> filtered;
    
    private CollectionCache collectionCache;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and globals must be set up before the views and MainActivity.getDb() are used
        // below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samplelist);
        MainActivity.initGlobals(this);
        // set up multithreading
        backgroundRecordLoader = Executors.newSingleThreadExecutor();
        handler = new Handler();
        lv = (ListView) findViewById(R.id.samples);
        
        noItemsView = findViewById(R.id.noItemsTextView);
        
        ImageManager.setLandscapeRotatedBackground(this);
        
        // Normal launches pass the ids as LocalId extras. A launch from the search dialog carries
        // them instead in the "app_data" bundle that onSearch hands to startSearch. The parent id
        // is read only when that bundle contains it.
        this.collectionId = Util.getLocalIdExtra(getIntent(), "collection_local_id");
        this.parentLocalId = Util.getLocalIdExtra(getIntent(), "parent_local_id");
        if(collectionId == null){
        	this.collectionId = new LocalId(getIntent().getBundleExtra("app_data").getLong("collection_local_id"));
        	if(getIntent().getBundleExtra("app_data").containsKey("parent_local_id"))
        		this.parentLocalId = new LocalId(getIntent().getBundleExtra("app_data").getLong("parent_local_id"));
        }
        
        // Needs parentLocalId resolved first, because it derives the sample structure from it.
        initActionBar();
        
    	if(getIntent() != null && getIntent().hasExtra("search")){
    		this.searchInAllSamples = getIntent().getStringExtra("search");
    	}
    	if(getIntent() != null && getIntent().hasExtra("filter_calendar_day")){
    		this.filterCalendarDay = (SimpleCalendarView.Day) getIntent().getExtras().getSerializable("filter_calendar_day");
    	}
    	// Opens the new-sample screen straight away, with this list left underneath it.
    	if(getIntent() != null && getIntent().getBooleanExtra("force_add_sample", false)){
    		onAddSample(null, false);
    	}
    }

    @Override
    protected void onResume() {
    	super.onResume();
		// Pending tracklog data is saved before init reloads, so the reloaded list includes it.
		TracklogField.saveTracklogIfExists(this, MainActivity.getDb());
    	SyncService.addSyncNotificationListener(this);
        init();
        
        // Tracklog updates posted to this static queue save the tracklog and rebuild the list.
        // onPause clears it so no rebuild runs while the activity is paused.
        TracklogInfo.tracklogUIUpdateQueue = new Handler() {  
            @Override
            public void handleMessage(Message msg) {
            	TracklogField.saveTracklogIfExists(SampleListActivity.this, MainActivity.getDb());
            	// aa is still null if init returned early after finishing the activity because the
            	// collection was missing.
            	if(aa!=null){
            		init();
            		aa.notifyDataSetChanged();
            	}
            	
            }
        };
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MainActivity.imageManager.stopLoading();
    	
    	// shutdownNow discards queued row loads. A fresh executor is needed because a shut-down
    	// one rejects the submits that getView makes after resume.
    	backgroundRecordLoader.shutdownNow();
    	backgroundRecordLoader = Executors.newSingleThreadExecutor();
    	
    	TracklogInfo.tracklogUIUpdateQueue = null;
    	
        SyncService.removeSyncNotificationListener(this);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.sample_list, menu);
		return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	
    	// Every branch falls through to the superclass, whose result is returned.
    	switch(item.getItemId()){
    	case R.id.search:
    		onSearch(); break;
    	case R.id.sort:
    		showSortDialog();
    		break;
    	case R.id.website:
			Share.startShareWebsite(this);
    		break;
    	case R.id.adremoval:
    		// Logs in with the stored credentials. On success it opens the server's payment
    		// settings page in a browser, with the new session id appended as a query parameter.
    		new LoginAsyncTask(this, MainActivity.pdb.load()){

    			@Override
    			public void onLoggedin(SyncSession result) {
    		        String url = Local.getServerBaseUrl() + "admin/payment_settings.php?PHPSESSID=" + result.sessionid;
    		        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		        startActivity(i);
    			}
    			
    		}.execute();
    		break;
    	}
    	return super.onMenuItemSelected(featureId, item);
    }
    
	/**
	 * Offers up to three choices: sample id, field 1 of the structure (or its first text field),
	 * and field 2. Each choice stores the field id under SORT_CONFIG_KEY and calls init, which
	 * reads it back and reloads in that order.
	 */
	public void showSortDialog() {
		SelectListAlert alert = new SelectListAlert(this);
		alert.setTitle("Sort order");
		alert.addItem("Sample ID", new View.OnClickListener(){
			public void onClick(View v) {
				MainActivity.getDb().setIntConfig(SORT_CONFIG_KEY, null);
				init();
			}
		});
        // The structure is looked up from the parent id, so a sub-sample list offers the
        // sub-sample fields.
        Integer appStructId = MainActivity.getDb().appStructIdFromFieldValueId(parentLocalId);
        RecordStruct rs = MainActivity.getDb().getSampleRecordStruct(appStructId);
        
        // default sort field 1
        AppField f = rs.getDefField(1);
        // With no default field 1, the first text field is used. If that is also missing, the
        // option is left out.
        if(f == null) f = rs.getFirstField(RecordStruct.TEXT_FIELD_IDS);
        final AppField appField1 = f;
        if(appField1 != null)
			alert.addItem(appField1.name, new View.OnClickListener(){
				public void onClick(View v) {
					MainActivity.getDb().setIntConfig(SORT_CONFIG_KEY, appField1.appFieldId);
					init();
				}
			});
		
        final AppField appField2 = rs.getDefField(2);
        if(appField2 != null)
			alert.addItem(appField2.name, new View.OnClickListener(){
				public void onClick(View v) {
					MainActivity.getDb().setIntConfig(SORT_CONFIG_KEY, appField2.appFieldId);
					init();
				}
			});
		
		// Items have to be populated before show for them to appear.
		alert.populateItems();
		alert.show();
	}
    
   
	/**
	 * Public entry point that lets another component forward a result into this activity's
	 * handling.
	 */
	public void handleResult(int requestCode, int resultCode, Intent data){
		onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * The request code is read as an app field id; the theodolite action starts its activity with
     * its field's id as the request code. An OK result opens a new sample with set_app_field, so
     * that field is filled from the returned data. Any other result calls
     * SyncService.stopEdit(false).
     */
    @Override
    protected void onActivityResult(int appFieldId, int resultCode,
    		Intent data) {
    	if(resultCode == RESULT_OK){
	    	Intent intent = new Intent(this, SampleActivity.class);
			if(data != null){
				// The theodolite text is copied only when the result carries it. The data URI is
				// passed on whenever there is a result intent.
				if(data.getExtras()!= null && data.getExtras().containsKey("theodolite_data"))
					intent.putExtra("theodolite_data", data.getStringExtra("theodolite_data"));
				intent.setData(data.getData());
			}
			Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
			Util.putLocalIdExtra(intent, "parent_local_id", parentLocalId);
			intent.putExtra("set_app_field", true);
			intent.putExtra("app_field_id", appFieldId);
			startActivity(intent);
    	}else{
    		SyncService.stopEdit(false);
    	}
    }

    private void onMap(){
    	Intent intent = new Intent(this, GoogleMapsActivity.class);
    	Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
    	Util.putLocalIdExtra(intent, "parent_local_id", parentLocalId);
    	startActivity(intent);
    }
    
    /**
     * Passes the ids in the search appData bundle, which is how onCreate finds them again when
     * launched from a search.
     */
    private void onSearch(){
		Bundle appData = new Bundle();
	    appData.putLong("collection_local_id", collectionId.id);
	    // parent_local_id is left out for a top-level list. The onCreate path then keeps the
	    // parent null.
	    if(parentLocalId!=null) appData.putLong("parent_local_id", parentLocalId.id);
	    startSearch(null, false, appData, false);
    }
    
	/**
	 * The structure is derived from the parent id, and actions are added in the order called
	 * below. The app id decides whether the strike-and-dip or the theodolite button is added. The
	 * tracklog, theodolite, media and add buttons depend on fields present in the structure.
	 */
	public void initActionBar(){
        Integer appStructId = MainActivity.getDb().appStructIdFromFieldValueId(parentLocalId);
        RecordStruct rs = MainActivity.getDb().getSampleRecordStruct(appStructId);

    	Util.addAdvertisementToLayout(this, (LinearLayout)findViewById(R.id.advertisementLayout));
    	
		initBackAction();
    	initTracklogAction(rs);
    	if(MainActivity.app_id == 1013){
    		initStrikeDipAction();
    	}else{
    		initTheodoliteAction(rs, appStructId);
    	}
    	initMediaAction(rs);
    	initMapAction();
    	initShareAction();
    	initAddAction(rs);

	}

	private void initBackAction() {
		Util.addAction(
				R.drawable.ic_menu_back,
				new View.OnClickListener(){
					public void onClick(View v){
						finish();
					}
				},
				this, R.string.action_back
				);
	}
	
    /**
     * The button is added only when the structure has a field with id 55. That field is used as a
     * TracklogField to open its settings for this collection and parent.
     */
    private void initTracklogAction(RecordStruct rs) {
		final TracklogField trackLogField = (TracklogField)rs.getFirstField(55);
		if(trackLogField != null)
			Util.addAction(
					R.drawable.ic_menu_tracklog,
					new View.OnClickListener(){
						public void onClick(View v){
							trackLogField.startTracklogSettingsActivity(SampleListActivity.this, null, parentLocalId, collectionId, false);
						}
					},
					this, R.string.action_gps_log
					);
    }

	/**
	 * Opens a new sample with the strike-and-dip dialog flag set.
	 */
	private void initStrikeDipAction() {
		Util.addAction(
				R.drawable.ic_menu_sad,
				new View.OnClickListener(){
					public void onClick(View v){
						onAddSample(v, true);
					}
				},
				this, R.string.strike_n_dip
				);
	}

	/**
	 * The camera activity's result comes back to onActivityResult with the theodolite field id as
	 * the request code, and that is how the field gets its value.
	 */
	private void initTheodoliteAction(RecordStruct rs, final Integer appStructId) {
		final AppField theodoliteField = rs.getFirstField(54);
		if(theodoliteField != null)
	    	Util.addAction(
					R.drawable.ic_menu_theodolite,
					new View.OnClickListener(){
						public void onClick(View v) {
							Intent cameraActivity = new Intent(SampleListActivity.this, CameraActivity.class);
							Util.putLocalIdExtra(cameraActivity, "collection_local_id", collectionId);
							cameraActivity.putExtra("app_struct_id", appStructId);
							startActivityForResult(cameraActivity, theodoliteField.appFieldId);
						}
					},
					this, R.string.action_theodolite
					);
	}

	/**
	 * Shown only when the structure has a photo-type field; app id 1030 gets a different button
	 * title. A MediaField handles adding media itself. Any other photo field goes through the
	 * static take-photo path.
	 */
	private void initMediaAction(RecordStruct rs) {
    	final AppField photoField = rs.getFirstField(RecordStruct.PHOTO_FIELD_IDS);
		if( photoField != null){
			int title = R.string.action_media;
			if(MainActivity.app_id == 1030) title = R.string.scan;
	    	Util.addAction(
	    			R.drawable.ic_menu_photo,
	    			new View.OnClickListener(){
	    				public void onClick(View v) {
	    					if(photoField instanceof MediaField) {
	    						((MediaField) photoField).onAddNewMedia(SampleListActivity.this);
	    					} else {
	    						MediaField.startTakePhotoActivity(SampleListActivity.this, photoField);
	    					}
	    				}
	    			},
	    			this, title
	    			);
		}
	}

	private void initMapAction() {
		Util.addAction(
				R.drawable.ic_menu_map,
				new View.OnClickListener(){
					public void onClick(View v){
						onMap();
					}
				},
				this, R.string.action_map
				);
	}

	/**
	 * The listener's record and shareEnabled fields are set once, when the button is created
	 * during onCreate. Later syncs do not change them. Both menu entries share only when that
	 * record's id is negative; otherwise they show the synchronize-first alert. The boolean
	 * argument picks the website share (false) or the map share (true).
	 */
	private void initShareAction() {
		Util.addAction(
				R.drawable.ic_menu_share, 
				new View.OnClickListener(){
					Record record = MainActivity.getDb().getCachedCollection(collectionId);
					final boolean shareEnabled = record.id < 0;
					public void onClick(View v){
						SelectListAlert sla = new SelectListAlert(SampleListActivity.this);
						sla.addItem(getString(R.string.share_your_website), new View.OnClickListener(){public void onClick(View v){
							if(shareEnabled)
								Share.startShareCollection(SampleListActivity.this, record, false);
							else
								Util.showAlert(SampleListActivity.this, getString(R.string.you_need_to_synchronize_first));
						}});
						sla.addItem(getString(R.string.share_on_map), new View.OnClickListener(){public void onClick(View v){
							if(shareEnabled)
								Share.startShareCollection(SampleListActivity.this, record, true);
							else
								Util.showAlert(SampleListActivity.this, getString(R.string.you_need_to_synchronize_first));
						}});
						sla.populateItems();
						sla.setNegativeButton(R.string.cancel, null);
						sla.show();
					}
				},
				this, R.string.action_share
				);
	}

	/**
	 * When the structure has the tracklog field (id 55), adding goes through the tracklog settings
	 * screen instead of opening a blank sample.
	 */
	private void initAddAction(RecordStruct rs) {
		final TracklogField trackLogField = (TracklogField)rs.getFirstField(55);
		Util.addAction(
				R.drawable.ic_menu_add,
				new View.OnClickListener(){
					public void onClick(View v){
						if(trackLogField != null)
							trackLogField.startTracklogSettingsActivity(SampleListActivity.this, null, parentLocalId, collectionId, false);
						else
							onAddSample(v, false);
					}
				},
				this, R.string.action_add
				);
	}
    
    
	/**
	 * Opens SampleActivity without a sample_local_id extra, unlike a list-item click, which passes
	 * the record's id.
	 */
	public void onAddSample(View view, boolean openStrikeAndDipDialog){
		Intent intent = new Intent(this, SampleActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
		Util.putLocalIdExtra(intent, "parent_local_id", parentLocalId);
		if(openStrikeAndDipDialog)
			intent.putExtra("open_strike_and_dip_dialog", true);
		startActivity(intent);
	}

	/**
	 * Shares the first photo as an image when the record has one. Otherwise it starts a share of
	 * the record without an image.
	 */
	private void onShareClicked(Record record) {
    	String path = record.getFirstPhotoPath();
    	if(path != null){
    		Share.shareImage(this, record, path);
    	}else{
    		Share.startShareActivity(this, record, null, null);
    	}
    }
    
    /**
     * After confirmation, the record is deleted from the database and its id is removed from the
     * cached and filtered lists. The adapter is then notified, so the list updates without a full
     * reload.
     */
    private void onDeleteClicked(final Record record) {
    	AlertDialog.Builder b = new AlertDialog.Builder(this);
    	b.setTitle(Util.formatSampleLabel(this, R.string.really_remove, MainActivity.getDb()));
    	b.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// A running tracklog is stopped only when its last tracklog record is the one
				// being deleted.
				if(TracklogInfo.isRunning(SampleListActivity.this)){
					LocalId trackLogRecordId = TracklogInfo.getLastTracklogRecordId(SampleListActivity.this);
					if(record.localId != null && record.localId.equals(trackLogRecordId))
						TracklogInfo.stopTracking(SampleListActivity.this);
				}
				MainActivity.getDb().delete(record);
				SampleListActivity.this.collectionCache.recordIds.remove(record.localId);
				SampleListActivity.this.filtered.remove(record.localId);
				SampleListActivity.this.aa.notifyDataSetChanged();
			}
    	});
    	b.setNegativeButton(R.string.cancel, null);
    	b.create().show();	
    }
	
    /**
     * Rebuilds the whole list from the database: it checks the collection still exists, loads
     * samples in the configured sort order, applies at most one filter, installs a new adapter
     * with click handlers and restores the scroll position.
     */
    private void init(){
    	// Returning here skips the rest of init, so no adapter is built for a collection that is
    	// gone.
    	if(!MainActivity.getDb().collectionExists(collectionId)){
    		finish();
            return;
    	}
    	
        Integer sortByAppFieldId = MainActivity.getDb().getIntConfig(SORT_CONFIG_KEY, null);
    	
    	// With a search or day filter, the load is not limited to this collection. A null
    	// collection id is passed instead.
    	if(searchInAllSamples != null || filterCalendarDay != null){
        	collectionCache = MainActivity.getDb().getSamplesForCollection(null, parentLocalId, sortByAppFieldId);
    	}else{
        	collectionCache = MainActivity.getDb().getSamplesForCollection(collectionId, parentLocalId, sortByAppFieldId);
    	}
    	
    	String search = searchInAllSamples;
    	// A query delivered through ACTION_SEARCH takes precedence over the "search" extra.
    	if(getIntent() != null && Intent.ACTION_SEARCH.equals(getIntent().getAction())){
    		search = getIntent().getStringExtra(SearchManager.QUERY);
    	}
    	
    	List<LocalId> recordIds = collectionCache.recordIds;
    	// Search text is checked first. The day filter applies only when there is no search text,
    	// and with neither filter the full id list is used as is.
    	if(search!= null){
    		filtered = new ArrayList<LocalId>();
    		for(LocalId localId: recordIds){
    			Record record = collectionCache.get(localId);
    			if(record.filter(this, search))
    				filtered.add(localId);
    		}
    	}else if(filterCalendarDay != null){
    		filtered = new ArrayList<LocalId>();
            // Day filtering uses the first field with id 22 from the sample structure. Records
            // with no calendar value there are left out. A record is kept only when its value
            // falls on exactly the same Day as the filter.
            RecordStruct srs = MainActivity.getDb().getSampleRecordStruct(null);
            AppField sampleDateField = srs.getFirstField(22);
    		for(LocalId localId: recordIds){
    			Record record = collectionCache.get(localId);
    			Calendar calendar = record.getCalendar(sampleDateField, null);
    			if(calendar != null){
    		    	SimpleCalendarView.Day day = new SimpleCalendarView.Day(calendar);
    		    	if(day.equals(filterCalendarDay))
    		    		filtered.add(localId);
    			}
    		}
    	}else{
    		filtered = recordIds;
    	}
    	
        // The collection prefix is read once per init. Every row shows it joined to the record's
        // postfix.
        Record collRecord = MainActivity.getDb().getCachedCollection(collectionId);
        final String collectionPrefix = collRecord.getCollectionPrefix();
    	
        
        // Resource 0 is passed because getView inflates sample_item itself. getCount and getItem
        // work over filtered, not over the adapter's own array.
        aa = new ArrayAdapter<Record>(this, 0){
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
            	final View v; 
            	if(convertView == null){
            		LayoutInflater inflater = LayoutInflater.from(SampleListActivity.this);
            		v = inflater.inflate(R.layout.sample_item, parent, false);
            	}else{
            		v = convertView;
            	}
            	// The position stored in the tag lets the posted update detect that this row view
            	// has since been reused for a different position.
            	v.setTag(position);
            	
        		final TextView mainTextField = (TextView)v.findViewById(R.id.sampleMainTextField);
        		// All fields are reset at once, so a reused row never shows the previous record's
        		// text or thumbnail while it loads.
        		mainTextField.setText(R.string.loading);
        		
        		final TextView sampleDateText = (TextView)v.findViewById(R.id.sampleDateTextField);
        		sampleDateText.setText("");
            	
            	final ImageView thumb = (ImageView)v.findViewById(R.id.thumbnailImageView);
            	thumb.setImageBitmap(null);
            	thumb.setBackgroundColor(0xFFFFFFFF);
            	thumb.setVisibility(ImageView.INVISIBLE);
            	
            	// getItem and the cache lookup run on the loader thread. The text and image views
            	// are only touched in the Runnable posted to the UI handler.
            	backgroundRecordLoader.submit(new Runnable(){
            		Record result;
            		public void run() {
            			result = getItem(position);
	                    handler.post(new Runnable(){
	                    	public void run() {
		                        ImageManager im = MainActivity.imageManager;
		                        // skip if the row view has been recycled for another position
		                        if(im == null || !Integer.valueOf(position).equals(v.getTag()))
		        					return;
		                        
		                		final TextView sampleIdText = (TextView)v.findViewById(R.id.sampleIdTextField);
	                            // For prefix "A-" and postfix "12" the id column shows "A-12". An
	                            // empty or null postfix leaves the id column blank rather than
	                            // showing the prefix alone.
	                            String postFix = Util.nullToEmpty(result.getSamplePostfix());
	                            if(! postFix.equals(""))
	                            	sampleIdText.setText(collectionPrefix + postFix);
	                            else
	                            	sampleIdText.setText("");
	                            
	        					mainTextField.setText(result.toString(SampleListActivity.this));
	        					
	        		        	// The second line shows default field 2, or the record's first
	        		        	// date field if it has none. It stays empty if neither exists.
	        		        	AppField defField = result.getDefField(2);
	        		        	if(defField == null)
	        		        		defField = result.recordStruct.getFirstField(RecordStruct.DATE_FIELD_IDS);
	        		        	if(defField != null)
	        		        		sampleDateText.setText(result.getUserString(SampleListActivity.this, defField, ""));
	        		        	
	        		        	if(thumb != null) {
	                            	// The path stored in the image's tag is checked by the
	                            	// callback, so a late image only shows if the row still wants
	                            	// that same path.
	                            	final String path = result.getFirstPhotoPath();
	                            	if(path != null){
	                            		thumb.setTag(path);
										// The thumbnail constants are scaled to pixels by screen
										// density and truncated. For example, 75 at density 1.5
										// gives 112.
										int width = (int) (MediaField.GALLERY_THUMBNAIL_WIDTH * getResources().getDisplayMetrics().density);
			        					int height = (int) (MediaField.GALLERY_THUMBNAIL_HEIGHT * getResources().getDisplayMetrics().density);
			                            im.loadImage(path, thumb, new Point(width, height), true, new ImageManager.ImageCallback(){
			                        		public void imageLoaded(Bitmap bitmap, String localPath, Object tag, Throwable error) {
			                        			// On a load error the thumbnail stays invisible.
			                        			if(error != null) return;
			                        			Object currentTag = thumb.getTag();
			                        			
			                        			if(bitmap != null){
				                        			// A bitmap for a path the row no longer shows is
				                        			// recycled at once instead of being displayed.
				                        			if(currentTag == null || !currentTag.equals(path)){
				                        				bitmap.recycle();
				                        			}else{
			                                            thumb.setImageBitmap(bitmap);
			                                            thumb.setVisibility(ImageView.VISIBLE);
				                        			}
			                        			}
			                        		}
			                            });
	                            	} else {
	                            		// With no photo but a non-image attachment, a generic
	                            		// media icon is shown. The tag is cleared so any pending
	                            		// image callback for this row is rejected.
	                            		if(result.hasNonImageAttachment()){
	                            			thumb.setTag(null);
	                            			thumb.setImageResource(R.drawable.button_default_media_64);
	                            			thumb.setVisibility(ImageView.VISIBLE);
	                            			thumb.setBackgroundColor(0x00000000);
	                            		}
	                            	}
	                            }
	                    	}
	            		});
            		}
            	});
            	return v;
            }
            @Override
            public int getCount(){ return filtered.size(); }
            
            @Override
            public Record getItem(int position){
            	// Rows are shown in reverse order of filtered. With 5 ids, position 0 shows index
            	// 4 and position 4 shows index 0.
            	LocalId localId = filtered.get(filtered.size()-position-1);
            	return collectionCache.get(localId);
            }
        };
        
        // The collection id is looked up per record rather than taken from collectionId, so it is
        // right even when the list was loaded with a null collection.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Intent intent = new Intent(SampleListActivity.this, SampleActivity.class);

                Record record = aa.getItem(pos);
                LocalId collId = MainActivity.getDb().getCollectionId(record.localId);
                Util.putLocalIdExtra(intent, "collection_local_id", collId);
                Util.putLocalIdExtra(intent, "parent_local_id", parentLocalId);
                Util.putLocalIdExtra(intent, "sample_local_id", record.localId);
                
                startActivity(intent);
            }
        });
        
        // The dialog position maps to the items array: 0 share, 1 remove, 2 move, 3 add as
        // placemark (article editor).
        lv.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
            	final Record record = aa.getItem(pos);
            	
            	AlertDialog.Builder b = new AlertDialog.Builder(SampleListActivity.this);
            	String[] items = {
            			getString(R.string.share),
            			getString(R.string.remove),
            			Util.formatCollectionLabel(SampleListActivity.this, R.string.move_to_collection, MainActivity.getDb()),
            			getString(R.string.add_as_placemark)};
            	
            	b.setItems(items, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int position) {
        				if(position == 0){
        					onShareClicked(record);
        				}else if(position == 1){
        					onDeleteClicked(record);
        				}else if(position == 2){
        					// Moving needs at least one other collection, and only top-level
        					// samples can move.
        					if(MainActivity.getDb().getCollectionIds().size() == 1){
        						Util.showAlert(SampleListActivity.this, getString(R.string.there_are_no_other_collections));
        					}else{
	        					if(parentLocalId == null){
	        				        // A sample is blocked from moving if any of its fields with id
	        				        // 61 is the parent_id of at least one sample row.
	        				        List<AppField> fields = record.recordStruct.getFields(61);
	        				        for(AppField f: fields){
	        				        	Long subSampleCount = MainActivity.getDb().getQueryValueLong("SELECT count(*) FROM sample WHERE parent_id=" + record.getFieldValue(f).fieldValueId, null);
	        				        	if(subSampleCount > 0){
	        				        		Util.showAlert(SampleListActivity.this, getString(R.string.cannot_move_samples_with_subsamples));
	        				        		return;
	        				        	}
	        				        }
		        				onMoveClicked(record);
	        					}else{
	        						Util.showAlert(SampleListActivity.this, getString(R.string.can_only_move_toplevel_samples));
	        					}
        					}
        				}else if(position == 3){
        					onCreateArticleClicked(record);
        				}
        			}
                });
            	
            	b.setNegativeButton(R.string.cancel, null);
            	b.create().show();
            	return true;
            }
        });
        
        // keep the scroll position when the adapter is replaced
        int index = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        // The first child's pixel offset is kept alongside the index so setSelectionFromTop puts
        // the list back at exactly the same spot.
        int top = (v == null) ? 0 : v.getTop();
        lv.setAdapter(aa);
        lv.setSelectionFromTop(index, top);
        
        // The empty-state text shows whenever the filtered list has no entries.
        noItemsView.setVisibility(filtered.size()>0 ? View.GONE : View.VISIBLE);
    }
    
    @SuppressWarnings("deprecation")
	private void onMoveClicked(final Record record) {
    	
    	// The two lists are filled in the same order and skip the current collection (compared by
    	// numeric id). A dialog index therefore maps straight to a collection id.
    	final ArrayList<String> selectionTexts = new ArrayList<String>();
        final List<LocalId> collectionsIds = new ArrayList<LocalId>();
        for(LocalId localId : MainActivity.getDb().getCollectionIds()) {
        	Record collectionRecord = MainActivity.getDb().getCachedCollection(localId);
        	
        	if(!collectionRecord.localId.id.equals(collectionId.id)) {
        		collectionsIds.add(collectionRecord.localId);
        		selectionTexts.add(collectionRecord.toString(SampleListActivity.this));
        	}
        }
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(SampleListActivity.this);
    	builder.setTitle(Util.formatCollectionLabel(SampleListActivity.this, R.string.move_to_collection, MainActivity.getDb()));
    	// The first collection is preselected, so the checked position is valid even if the user
    	// taps OK without choosing.
    	builder.setSingleChoiceItems(selectionTexts.toArray(new String[0]), 0, null);
    	builder.setPositiveButton(Util.formatCollectionLabel(SampleListActivity.this, R.string.move_to_selected_collection, MainActivity.getDb()), new DialogInterface.OnClickListener() {
    		/** onClick ok */
            public void onClick(DialogInterface dialog, int whichButton) {
            	ListView lw = ((AlertDialog) dialog).getListView();
            	// The record is copied into a new SampleRecord and saved under the chosen
            	// collection before the original is deleted. The original's id is then removed
            	// from the lists, as in delete.
            	Record newRecord = new SampleRecord((SampleRecord)record);
            	MainActivity.getDb().save(collectionsIds.get(lw.getCheckedItemPosition()), newRecord);
            	MainActivity.getDb().delete(record);
            	SampleListActivity.this.collectionCache.recordIds.remove(record.localId);
            	SampleListActivity.this.filtered.remove(record.localId);
            	SampleListActivity.this.aa.notifyDataSetChanged();
            }
    	});
    		
    	builder.setNegativeButton(R.string.cancel, null);
    	builder.show();
    }
    
    /**
     * Opens the article editor for this sample with the same collection, parent and sample id
     * extras that a normal item click uses.
     */
    private void onCreateArticleClicked(Record record) {
		Intent intent = new Intent(SampleListActivity.this, ArticleEditActivity.class);

        LocalId collId = MainActivity.getDb().getCollectionId(record.localId);
        Util.putLocalIdExtra(intent, "collection_local_id", collId);
        Util.putLocalIdExtra(intent, "parent_local_id", parentLocalId);
        Util.putLocalIdExtra(intent, "sample_local_id", record.localId);
		startActivity(intent);
    }
    
	@Override
	public void onSyncNotify(final SyncService.SyncNotification notification) {
		// Only notifications that report items cause a reload. structChanged runs before init, on
		// the UI thread through the handler, whatever thread the notification arrives on.
		if(notification.numTotal()>0){
            handler.post(new Runnable(){
                public void run() {
                	MainActivity.getDb().structChanged();
                    init();
                }
            });
		}
	}	
}
