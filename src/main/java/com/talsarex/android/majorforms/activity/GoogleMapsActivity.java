package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.field.TracklogField;
import com.talsarex.android.majorforms.maps.CompassOverlay;
import com.talsarex.android.majorforms.maps.GooglePlacesServer;
import com.talsarex.android.majorforms.maps.GpsCoordinatesOverlay;
import com.talsarex.android.majorforms.maps.LayerSettings;
import com.talsarex.android.majorforms.maps.LinesOverlay;
import com.talsarex.android.majorforms.maps.LocationFromNetworkOverlay;
import com.talsarex.android.majorforms.maps.MajorformsArticleServer;
import com.talsarex.android.majorforms.maps.MapPinLoader;
import com.talsarex.android.majorforms.maps.MyMapView;
import com.talsarex.android.majorforms.maps.SharedDataServer;
import com.talsarex.android.majorforms.maps.TheodoliteOverlay;
import com.talsarex.android.majorforms.maps.WallabeeServer;
import com.talsarex.android.majorforms.maps.WikiLocationOverlay;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sensor.OrientationManager;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.tracklog.TracklogInfo;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapsActivity extends MapActivity implements GPSManager.GpsListener, OrientationManager.OrientationListener {
	private List<Overlay> mapOverlays;
	private int hue;
	private List<GeoPoint> bounds = new ArrayList<GeoPoint>();
	private GeoPoint zoomToHere;
	private boolean showNetworkLocation;
	private MyMapView mapView;
	private RelativeLayout rootLayout;
	private LinesOverlay tracklogLinesOverlay;
	private CompassOverlay compassOverlay;
	private LayerSettings layerSettings;
	private MapPinLoader mapPinLoader;
	private SharedDataServer sharedOverlayServer;
	private LocationFromNetworkOverlay<SharedDataServer.SharedItem> sharedOverlay;
    private boolean measureDistance;
    private boolean locationFromTouch;
    private boolean saveMapImage;
    private Button saveButton; // this will be added only when it is started with measure_distance or location_from_touch flag
    private LocationFromNetworkOverlay<MajorformsArticleServer.ArticleItem> majorformsOverlay;
    private MajorformsArticleServer majorformsServer;
    private Handler handler;
    private WallabeeServer wallabeeServer;
    private LocationFromNetworkOverlay<WallabeeServer.WallabeeItem> wallabeeOverlay;
    private WikiLocationOverlay wikiLocationOverlay;
    private Button layerButton;
    private CollectionCache collectionCache; // MAY BE NULL! If not null, then the samples of the given collection
    private Record collectionRecord; // MAY BE NULL! If collectionCache is not null, then this is the Record for that collection
    private LocalId collectionId; // MAY BE NULL! If a map was opened from the collection page, then this is the collection's ID
    private LocalId sampleId; // MAY BE NULL!
    private GooglePlacesServer googlePlacesServer;
    private LocationFromNetworkOverlay<GooglePlacesServer.GooglePlacesLocation> googlePlacesOverlay;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler=new Handler();
        MainActivity.initGlobals(this);
        showNetworkLocation=true;

        collectionId=Util.getLocalIdExtra(getIntent(), "collection_local_id");
        measureDistance=false;
        locationFromTouch=false;
        saveMapImage=false;
        Bundle extras=getIntent().getExtras();
        if (extras!=null)
        {
        	// measure distance
        	measureDistance=extras.getBoolean("measure_distance", false);
        	// get location for touched point
        	locationFromTouch=extras.getBoolean("location_from_touch", false);
        	// get image path with zoom, time and location
        	saveMapImage=extras.getBoolean("save_map_image", false);
        	// zoom to this
        	if (extras.containsKey("zoom_to_here_location"))
        	{
        		Location location=(Location) extras.get("zoom_to_here_location");
        		// GeoPoint holds microdegrees as ints, so degrees are scaled by 1E6 and truncated
        		// toward zero; for example latitude 47.497912 becomes 47497912.
        		zoomToHere=new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
        	}
        }
        // Get collection that we belong to (may be null)
        if (collectionId!=null)
        {
        	collectionCache = MainActivity.getDb().getSamplesForCollection(collectionId, (Long) null);	
        	collectionRecord=MainActivity.getDb().getCachedCollection(collectionCache.id);
        }
        // Get sample local ID (may be null)
        sampleId = Util.getLocalIdExtra(getIntent(), "sample_local_id");        
        
        // init map
        initMapView();
        // init map loader for pins
        mapPinLoader=new MapPinLoader(mapView, handler, this);
        // init layer settings store
        layerSettings=new LayerSettings(this, new LayerSettings.LayerCallback() {
			public void onLayerSettingsChanged() {onLayerCheckboxesChanged();
				
			}});
        // init layers
        initOverlays();
        // zoom to all POIs
        zoomToBounds();
    	if (zoomToHere!=null)
    	{
			mapView.getController().animateTo(zoomToHere);
	        mapView.getController().setZoom(17);
    	}       
        // after measure distance dialog was opened, we MUST have GPS enabled
        if (measureDistance && !MainActivity.gpsManager.enabled())
        {            
			Toast.makeText(this, R.string.please_enable_the_gps_settings,Toast.LENGTH_SHORT).show();
            Intent activateGps=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(activateGps, 1);
        }
        
        // Basic tutorial
        if (measureDistance)
        	Util.showAlert(this, getString(R.string.please_touch_the_object));

        // Display warning if no network connection
        if (!Util.hasConnection(this)) 
        {
        	Util.showAlert(this, getString(R.string.the_map_requires_network_connection));
        }
    }       
    
    private AlertDialog layerLoadingDialog;
    private void loadLayersInBackground()
    {
    	try {
    		// get the layer list from the server asynchronously
    		JSONObject jData=new JSONObject();
    		jData.put("action", "get_shared_map_layers");
    		jData.put("app_id", MainActivity.app_id);
    		Server.sendRequestAsync(jData, new Server.AsyncResponseHandler()
    			{
					public void onResponse(JSONObject jData) {
						try 
						{
							JSONArray arrLayers=jData.getJSONArray("layers");
							for (int i=0; i<arrLayers.length(); i++)
							{
								JSONObject oneLayer=arrLayers.getJSONObject(i);
								insertLayer(oneLayer);
							}
							// The layer dialog is reopened with the fresh list only if the
							// "Loading" placeholder is still showing. A response that arrives
							// after the user closed it only updates the database.
							if (layerLoadingDialog!=null && layerLoadingDialog.isShowing())
							{
								layerLoadingDialog.dismiss();
								onSharedMapLayers();
							}
						} catch (JSONException ex)
						{
							Log.e("", "", ex);
						}
					} 
					public void onException(Exception ex) {
						Log.e("", "", ex);
					}
	    		}, null, handler );
    	} catch (JSONException ex)
    	{
    		Log.e("", "", ex);
    	}
    }
    private void insertLayer(JSONObject layer) throws JSONException
    {
    	String id=layer.getString("id");
		String sort=layer.getString("sort");
		String name=layer.getString("name");
		String checked;
		if (layer.optInt("checked", 0)==1)
			checked="1";
		else
			checked="0";
		// An existing layer keeps the checked flag the user chose locally. Only its name and sort
		// order follow the server. A new layer takes the server's default checked value.
		String oldId=MainActivity.getDb().getQueryValueString("SELECT id FROM map_layer WHERE id=?", id);
		if (oldId!=null)
		{
			// UPDATE (do not set checked flag)
			MainActivity.getDb().execSQL("UPDATE map_layer SET name=?, sort=? WHERE id=?", new String[] {name, sort, id});
		} else
		{
			// INSERT (with checked flag)
			MainActivity.getDb().execSQL("INSERT INTO map_layer (id, sort, name, checked) VALUES (?, ?, ?, ?)", new String[] {id, sort, name, checked});
		}
    }

	
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Tracking starts on resume and stops in onPause, so the sensors run only while the map is
        // visible.
        MainActivity.gpsManager.startGPSTracking();
        MainActivity.gpsManager.setGpsListener(this);
        MainActivity.orientationManager.startListening(SensorManager.SENSOR_DELAY_UI);
        MainActivity.orientationManager.setListener(this);        
        // Connect to tracklog updating
        TracklogInfo.tracklogUIUpdateQueue = new Handler() {
            public void handleMessage(Message msg) {
            	// Save received tracklog
            	TracklogField.saveTracklogIfExists(GoogleMapsActivity.this, MainActivity.getDb());
            	// Update tracklog overlays
            	if (tracklogLinesOverlay!=null)
            	{
	            	// Type 55 is the tracklog field type. Only the overlay remembered by
	            	// loadTracklog, the running tracklog, is refreshed here.
	            	AppField appField=tracklogLinesOverlay.record.recordStruct.getFirstField(55); // tracklog field type
	            	if (appField!=null)
	            	{
	            		// Get tracklog file name
	            		String fileName=tracklogLinesOverlay.record.getString(appField, null);
	            		if (fileName!=null)
	            		{
	            			// Load tracklog from file
	            			List<String> lines=TracklogField.loadTracklog(fileName);
	            			if (lines!=null)
	            			{
	            				// Reload tracklog of this record, in place of its old overlay
	            				mapOverlays.remove(tracklogLinesOverlay);
	            				loadTracklog(fileName, tracklogLinesOverlay.record, true);
	            				// Load tracklog as overlay
	            				updateTracklog(lines, tracklogLinesOverlay);
	            				// update whole map
	            				mapView.invalidate();
	            			}
	            		}
	            	}
            	}
            }};
    }

    @Override
    protected void onPause() 
    {
    	super.onPause();
        // Pending image and tracklog downloads are cancelled, so their callbacks are not delivered
        // to a paused map.
        MainActivity.imageManager.stopLoading();
        MainActivity.gpsManager.stopGpsTracking();
        MainActivity.orientationManager.stopListening();
        // Don't receive tracklog updates
        TracklogInfo.tracklogUIUpdateQueue=null;
    }
    
    /**
     * init overlays. 
     * NOTE: need to call it only once in onCreate(). Don't call on resume!
     */
    private void initOverlays()
    {
        // init tracklog overlays for this collection and its sublists
        RecordStruct collectionRecordStruct=MainActivity.getDb().getCollectionRecordStruct();    	
    	List<AppField> sublists=collectionRecordStruct.getFields(61); // sublist field type
    	// The null parent means the top-level collection. Each sublist field (type 61) then adds
    	// its own samples' tracklogs.
    	initTracklogOverlay(null);
    	for (AppField sublist: sublists)
    	{
    		initTracklogOverlay(sublist);
    	}
    	
        // The running tracklog is added after the per-sample tracklogs, so it is drawn above them.
        initRunningTracklogOverlay();

        
    	initGpsCoordinatesOverlay(null);    	
    	initTheodoliteOverlay(null);
    	for (AppField sublist: sublists)
    	{
    		initGpsCoordinatesOverlay(sublist);
    		initTheodoliteOverlay(sublist);
    	}

    	// The compass overlay is created after the record overlays, so it draws on top of them. It
    	// needs saveButton and zoomToHere, which are set earlier in onCreate and
    	// initGpsCoordinatesOverlay.
    	initCompassOverlay();
		if (showNetworkLocation)
		{
	        initWallabeeOverlay();
	        initWikiLocationOverlay();
	        initGooglePlacesOverlay();
	        // The article server receives compassOverlay, so it must be created after
	        // initCompassOverlay.
	        initMajorformsArticleServer();
		}        
   	}    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map, menu);
        return true;
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
    	boolean handled=true;
    	switch (item.getItemId())
    	{
    	case R.id.switchView:
    		mapView.setSatellite(!mapView.isSatellite());
    		break;
    	case R.id.showTitles:
    		layerSettings.showTitlesOnMap=!layerSettings.showTitlesOnMap;
    		mapView.invalidate();
    		break;
        default:
            handled=false;
            break;
    	}
    	return handled;
    }
    public List<WikiLocationOverlay.Layer> getLayers(boolean checkedOnly)
    {
    	List<WikiLocationOverlay.Layer> ret=new ArrayList<WikiLocationOverlay.Layer>();
    	String where="";
    	if (checkedOnly) where="WHERE checked=1";
    	String sql="SELECT id, name, checked FROM map_layer "+where+" ORDER BY sort";
    	Cursor cursor=MainActivity.getDb().getReadableDatabase().rawQuery(sql, null);
    	try {
	    	if (cursor.moveToFirst())
	    	{
	    		do
	    		{
	    			WikiLocationOverlay.Layer layer=new WikiLocationOverlay.Layer();
	    			layer.id=cursor.getString(0);
	    			layer.name=cursor.getString(1);
	    			layer.checked=cursor.getInt(2);
	    			ret.add(layer);
	    		} while (cursor.moveToNext());
	    	}
    	} finally
    	{
    		cursor.close();
    	}
    	return ret;
    }
    private void onSharedMapLayers()
    {
    	// Get layers with names and checked state from the db.
    	// If there are none yet, show a "Loading" dialog; it is replaced by the layer list once the layers arrive.
    	final List<WikiLocationOverlay.Layer> layers=getLayers(false);
    	if (layers==null || layers.size()==0)
    	{
    		// The dialog is kept so that the server response can replace it with the real layer
    		// list.
    		layerLoadingDialog=Util.showAlert(this, "Loading");
    	}   
    	else
    	{
	    	String[] strings=new String[layers.size()];
	    	boolean[] checkedItems=new boolean[layers.size()];
	    	int i=0;
	    	for (WikiLocationOverlay.Layer layer: layers)
	    	{
	    		strings[i]=layer.name;
	    		checkedItems[i]=(layer.checked==1);
	    		++i;
	    	}
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Layers");
    		builder.setMultiChoiceItems(strings, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
    				// Each checkbox toggle is written to the database at once, so the choice
    				// survives even if the dialog is dismissed without confirmation.
    				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Mentjük db-be
						MainActivity.getDb().execSQL("UPDATE map_layer SET checked=? WHERE id=?", new String[] {isChecked ? "1" : "0", layers.get(which).id});
    				}});
    		AlertDialog dlg=builder.show();
    		dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
    		{
				public void onDismiss(DialogInterface dialog) {
				}});
    	}
    }
	private void setLayerButton()
	{
		if (layerButton!=null)
		{
			boolean isLoading=false;
			if (googlePlacesServer!=null && googlePlacesServer.isLoading()) isLoading=true;
			if (wallabeeServer!=null && wallabeeServer.isLoading()) isLoading=true;
			if (majorformsServer!=null && majorformsServer.isLoading()) isLoading=true;
			if (isLoading)
				layerButton.setText("Layers loading");
			else
				layerButton.setText("Select layers to show");
		}
	}
    /**
     * Init the map. Must be called only once in onCreate()
     */
    private void initMapView()
    {
        mapView = new MyMapView(this, getString(R.string.google_api_key))
        {
        	@Override
        	public void dispatchDraw (Canvas canvas)
        	{
        		// Refreshes the layer button's label on each redraw, then draws the map.
        		setLayerButton();
        		super.dispatchDraw(canvas);
        	}
        };        
        rootLayout=new RelativeLayout(this);
        rootLayout.addView(mapView);
        // Add "select layers to show" button
        layerButton=new Button(this);
		if (showNetworkLocation)
		{
			layerButton.setText("Select layers to show");
			layerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map_store, 0, R.drawable.ic_map_restaurant, 0);
			layerButton.setCompoundDrawablePadding(10);
	        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        layerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					GoogleMapsActivity.this.onLayerClick();
				}
	        });
	        rootLayout.addView(layerButton, lp);     
		}        
        // Add "Measure distance" button for GPS measurements
        // Add "Save" button for saving map with coordinates and time
        saveButton=new Button(this);
        // The save button is added only in measuring or picking mode. It starts disabled, and
        // CompassOverlay receives it so it can enable it once a point exists.
        if (measureDistance || locationFromTouch)
        {
        	saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					Intent result=new Intent();
					// put measured distance into result. DO NOT save to the database.
					double dist=compassOverlay.distanceToTouchedPoint();
					result.putExtra("distance_in_meters", dist);
					result.putExtra("azimuth",compassOverlay.lastAzimuth);
					// put location info
					Location location=compassOverlay.getLocation();
					Location touchedLocation=compassOverlay.getTouchedLocation();
					Address address=compassOverlay.getAddress();
					if (location!=null)
					{
						String locationStr=GpsField.locationToDbStringJSON(location);
						result.putExtra("location", locationStr);
					}
					if (touchedLocation!=null)
					{
						// put address as extra
						if (address!=null)
						{
							// A fresh extras Bundle replaces any existing one, so the touched
							// location carries only the address.
							touchedLocation.setExtras(new Bundle());
							touchedLocation.getExtras().putString("address", GpsField.addressToString(address));
						}
						result.putExtra("touched_location", GpsField.locationToDbStringJSON(touchedLocation));
					}
					// if save map image flag is set, we must save map image as well
					if (saveMapImage)
					{
				        // The current map view is rendered into an ARGB_4444 bitmap and saved as
				        // JPEG at quality 85. The path is put into the result before compressing,
				        // so it is returned even if writing fails afterwards.
				        Bitmap bmp = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_4444);
				        mapView.draw(new Canvas(bmp));
				        // save bitmap to file and return file name
				        try {
					        File file=MainActivity.imageManager.newFile(GoogleMapsActivity.this, "jpg");
					        result.putExtra("image_path", file.getPath());
					        bmp.compress(Bitmap.CompressFormat.JPEG, 85, new FileOutputStream(file));
				        	bmp.recycle();
				        } catch (FileNotFoundException ex)
				        {
				        	Util.showAlert(GoogleMapsActivity.this, "Sorry, could not save image");
				        }				        
					}
					// The result is returned to the caller only. Per the note above, nothing here
					// is written to the database.
					GoogleMapsActivity.this.setResult(Activity.RESULT_OK, result);
			        finish();
				}});
        	saveButton.setEnabled(false);
        	if (locationFromTouch)
        		saveButton.setText(R.string.save);
        	else
        		saveButton.setText(R.string.save_this_distance);
        	rootLayout.addView(saveButton);
        }
        setContentView(rootLayout);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true);                 
        mapView.setSatellite(true);
        // init overlays
        mapOverlays = mapView.getOverlays();                
    }
    /**
     * Every network layer is cleared and reloaded, so pins that no longer match the selected
     * layers disappear.
     */
    private void onLayerCheckboxesChanged()
    {
    	// send clear_and_reload message to each server
    	if (wikiLocationOverlay!=null) wikiLocationOverlay.clearAndReload();
    	if (googlePlacesOverlay!=null) googlePlacesOverlay.clearAndReload();
    	if (wallabeeOverlay!=null) wallabeeOverlay.clearAndReload();
    	if (sharedOverlay!=null) sharedOverlay.clearAndReload();
    	if (majorformsOverlay!=null) majorformsOverlay.clearAndReload();
    	// invalidate map
    	mapView.invalidate();
    }
    private void onLayerClick()
    {
    	layerSettings.showLayerDialog(new LayerSettings.LayerCallback() {public void onLayerSettingsChanged() {
    		onLayerCheckboxesChanged();}
    	});
    }
	private void initGpsCoordinatesOverlay(AppField parentSublistAppField)
	{
		// Cache gps field
		AppField gpsAppField=getFirstField(parentSublistAppField, 50); // gps field type
		AppField theodoliteAppField=getFirstField(parentSublistAppField, 54); // theodolite field type
		// Samples in the same collection (subcollection) as the current one?
		CollectionCache samplesInCollection=getCollection(parentSublistAppField);		
		if (samplesInCollection!=null) 
		{
			GpsCoordinatesOverlay overlay=new GpsCoordinatesOverlay(this, samplesInCollection, gpsAppField, theodoliteAppField);
			// add all records (latest most recent gps location)
			Record latestRecord=overlay.addRecords(sampleId);
			// add current activity as record (theodolite data will be calculated from other samples, and gps signal from here)
			AppField collectionGpsField=collectionRecord.recordStruct.getFirstField(50);
			if (collectionGpsField!=null)
			{				
				overlay.addRecord(collectionRecord, collectionGpsField, null);
			}
			// Populate
			overlay.populateItems();
			// add marker now, but only if we have POIs
			if (overlay.size()>0)
			{
				mapOverlays.add(overlay);
				// add GPS locations to bounds
				int bound=0;				
				while (bound<overlay.size()) 
				{
					// Every pin of this overlay extends the bounds used by zoomToBounds, so the
					// initial view covers all samples.
					bounds.add(overlay.getItem(bound++).getPoint());
				}	
				// Set record to focus on
				if (sampleId!=null)
				{
					int index=-1;
					for (int i=0; i<overlay.records.size(); i++) if (overlay.records.get(i).record==latestRecord) index=i;
					// -1 (not found) sets no focus. An explicit zoom_to_here_location from the
					// intent always takes precedence.
					if (index>=0 && zoomToHere==null) zoomToHere=overlay.getItem(index).getPoint();
				}
			}
		}
	}
	private void initTheodoliteOverlay(AppField parentSublistAppField)
	{		
		// Cache theodolite field
		AppField theodoliteAppField=getFirstField(parentSublistAppField, 54);
		// Create overlay if there is a theodolite field
		if (theodoliteAppField!=null)
		{
			TheodoliteOverlay overlay=new TheodoliteOverlay(this, theodoliteAppField);
			// Samples in the same collection (subcollection) as the current one?
			CollectionCache samplesInCollection=getCollection(parentSublistAppField);	
			if (samplesInCollection!=null) 
			{
				// add current activity's theodolite data, if passed
				String theodoliteDataStr=getIntent().getExtras().getString("theodolite_data");
				if (theodoliteDataStr!=null)
					overlay.addTheodolite(null, null, new TheodoliteData(theodoliteDataStr));
				// add all records and associated theodolite values
				if (samplesInCollection!=null)
					for (LocalId sampleLocalId: samplesInCollection.recordIds)
					{
						Record record=samplesInCollection.get(sampleLocalId);
						overlay.addRecord(record, samplesInCollection.id);
					}
				// populate
				overlay.populateItems();				
				// add marker now, but only if we have POIs
				if (overlay.size()>0)
				{
					// add GPS locations to bounds
					int bound=0;				
					while (bound<overlay.size()) bounds.add(overlay.getItem(bound++).getPoint());	
					mapOverlays.add(overlay);
				}
			}			
		}
	}
	private void initRunningTracklogOverlay()
    {
    	// Add tracklog of tracking, if at all
        if (TracklogInfo.isRunning(this))
        {
            // Add tracklog of this current activity, as an overlay
	        LocalId recordLocalId=TracklogInfo.getLastTracklogRecordId(this);
	        if (recordLocalId!=null)
	        {
	        	try {
	        		Record record=MainActivity.getDb().getCachedSample(recordLocalId, MainActivity.getDb().appStructIdFromSampleId(recordLocalId));
	        		AppField appField=record.recordStruct.getFirstField(55);
		        	addTracklogRecord(record, appField, true);
	        	} catch (Throwable ex)
	        	{
	        		Server.sendCrashreport(ex);
	        	}
	        }
        }
        // Add tracklog as overlay
        if (collectionRecord!=null)
        {
        	AppField appField=collectionRecord.recordStruct.getFirstField(55);
        	addTracklogRecord(collectionRecord, appField, false);
        }
    }
	private void initTracklogOverlay(AppField parentSublistAppField)
	{
		if (collectionId!=null)
		{
			// Cache tracklog field
			AppField sampleTracklogAppField=getFirstField(parentSublistAppField, 55);				
			if (sampleTracklogAppField!=null)
			{
				// Samples in the same collection (subcollection) as the current one?
				CollectionCache samplesInCollection=getCollection(parentSublistAppField);				
				if (samplesInCollection!=null) 
				{
					for (LocalId sampleLocalId: samplesInCollection.recordIds)
					{
						Record record=samplesInCollection.get(sampleLocalId);
						// add all records
						addTracklogRecord(record, sampleTracklogAppField, false);
					}
				}
			}			
		}
	}
	public LinesOverlay addTracklogRecord(final Record record, final AppField appField, final boolean showEvenNoTracklog)
	{
		if (appField!=null)
		{
			// The field value is a file name. A local copy is used when present; otherwise the
			// file is downloaded through the image manager and drawn when it arrives.
			final String fileName=record.getString(appField, null);
			if (fileName!=null)
			{
				// get local image path for logfile
				File localFilePath=MainActivity.imageManager.getLocalPath(fileName, null);
				if (localFilePath.exists())
				{
					loadTracklog(localFilePath.getPath(), record, showEvenNoTracklog);
				} else
				{
					// asynchronously download logfile, then show it
					MainActivity.imageManager.loadImage(fileName, null, null, false, new ImageManager.ImageCallback() {
						public void imageLoaded(final Bitmap bitmap, final String localPath, Object tag, Throwable exception) {
							if (exception==null)
							{
								loadTracklog(localPath, record, showEvenNoTracklog);
								mapView.invalidate();
							}
						}});
				}
			}
		}
		
		// This always returns null. The created overlay is tracked through loadTracklog instead.
		return null;
	}
	private void loadTracklog(String localPath, Record record, boolean showEvenNoTracklog)
	{
		List<String> tracklogLocations=TracklogField.loadTracklog(localPath);
		LinesOverlay overlay=addTracklogLineOverlay(tracklogLocations, record, showEvenNoTracklog);
		// Remember it, so that it is refreshed when the running tracklog is updated
		if (showEvenNoTracklog)
			tracklogLinesOverlay=overlay;
	}

    private int getNextLineColor()
    {
        int color = Color.HSVToColor(new float[] {hue, 0.8f, 1.0f});
        hue += 47;
        return color;
    }
    
    private LinesOverlay addTracklogLineOverlay(List<String> tracklogLocations, Record record, boolean showEvenNoTracklog)
    {
    	LinesOverlay linesOverlay=null;
    	// A stored tracklog is drawn only if it has at least two points to form a line. The
    	// running tracklog is drawn even when empty, so later updates have an overlay to fill.
    	if (showEvenNoTracklog || (tracklogLocations!=null && tracklogLocations.size()>1))
    	{
	        linesOverlay = new LinesOverlay(record, getNextLineColor());
	        updateTracklog(tracklogLocations, linesOverlay);	        
	        mapOverlays.add(linesOverlay);     
    	}
        
        return linesOverlay;
    }
    
    private void updateTracklog(List<String> tracklogLocations, LinesOverlay linesOverlay)
    {
        // The overlay's lines are replaced, not appended to. The bounds, however, only ever grow.
        linesOverlay.lines.clear();
        List<Location> locations=TracklogField.dbStringsToLocations(tracklogLocations);
        for (Location location: locations)
        {
            linesOverlay.lines.add(location);
            bounds.add(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));
        }
    }
    
    public void zoomToBounds()
    {
    	// An empty bounds list leaves the map at its default position.
    	if (bounds!=null && bounds.size()!=0)
    	{
	    	// The minimum starts at MAX_VALUE and the maximum at MIN_VALUE, so the first non-null
	    	// point sets all four values. If every entry is null, the span and centre come from
	    	// these sentinels.
	    	int minLat=Integer.MAX_VALUE;
	    	int minLong=Integer.MAX_VALUE;
	    	int maxLat=Integer.MIN_VALUE;
	    	int maxLong=Integer.MIN_VALUE;
	    	for (GeoPoint gp: bounds)
	    	{
	    		if (gp!=null)
	    		{
	    			minLat=Math.min(gp.getLatitudeE6(), minLat);
	    			minLong=Math.min(gp.getLongitudeE6(), minLong);
	    			maxLat=Math.max(gp.getLatitudeE6(), maxLat);
	    			maxLong=Math.max(gp.getLongitudeE6(), maxLong);
	    		}
	    	}
	    	
			MapController mapController = mapView.getController();
	    	// zoomToSpan takes the latitude and longitude extents in microdegrees; points spanning
	    	// 47.40 to 47.60 give a latitude span of 200000.
	    	mapController.zoomToSpan(Math.abs(minLat - maxLat), Math.abs(minLong - maxLong));
	    	// The centre is the midpoint of the box in microdegrees; because both values stay
	    	// within ±180000000, their sum fits in an int.
	    	mapController.animateTo(new GeoPoint( (maxLat + minLat)/2, (maxLong + minLong)/2 ));
    	}
    }

    private void initCompassOverlay()
    {
    	// Compass overlay, also used for measuring distance
    	compassOverlay=new CompassOverlay(this, measureDistance, locationFromTouch, saveButton, zoomToHere);
        mapOverlays.add(compassOverlay);
    }    
    
    private void initSharedOverlay()
    {
    	sharedOverlayServer=new SharedDataServer(this, mapPinLoader, mapView, handler, layerSettings);
    	sharedOverlay=new LocationFromNetworkOverlay<SharedDataServer.SharedItem>(getResources().getDrawable(R.drawable.pin_red), sharedOverlayServer, mapView, this);
    	mapView.addMapListener(sharedOverlay);
    	mapOverlays.add(sharedOverlay);    	    	
   }

    private void initWikiLocationOverlay()
    {
    	wikiLocationOverlay=new WikiLocationOverlay(mapView,this, layerSettings);
    	mapView.addMapListener(wikiLocationOverlay);
    	mapOverlays.add(wikiLocationOverlay);    	    	
   }

    private void initGooglePlacesOverlay()
    {
    	googlePlacesServer=new GooglePlacesServer(this, mapPinLoader, mapView, handler, layerSettings);
    	googlePlacesOverlay=new LocationFromNetworkOverlay<GooglePlacesServer.GooglePlacesLocation>(getResources().getDrawable(R.drawable.pin_red), googlePlacesServer, mapView, this);
    	mapView.addMapListener(googlePlacesOverlay);
    	mapOverlays.add(googlePlacesOverlay);    	    	
   }


    private void initWallabeeOverlay()
    {
    	wallabeeServer=new WallabeeServer(this, mapPinLoader, mapView, handler, layerSettings);
    	wallabeeOverlay=new LocationFromNetworkOverlay<WallabeeServer.WallabeeItem>(getResources().getDrawable(R.drawable.pin_blue), wallabeeServer, mapView, this);
    	mapView.addMapListener(wallabeeOverlay);
    	mapOverlays.add(wallabeeOverlay);    	    	
   }

    private void initMajorformsArticleServer()
    {
    	majorformsServer=new MajorformsArticleServer(this, mapPinLoader, mapView, handler, layerSettings, compassOverlay, rootLayout);
    	majorformsOverlay=new LocationFromNetworkOverlay<MajorformsArticleServer.ArticleItem>(getResources().getDrawable(R.drawable.pin_blue), majorformsServer, mapView, this);
    	mapView.addMapListener(majorformsOverlay);
    	mapOverlays.add(majorformsOverlay);    	    	
   }

    protected boolean isRouteDisplayed() {
        return false;
    }

    private CollectionCache getCollection(AppField parentSublistAppField)
    {
    	CollectionCache ret=null;
		// collection sent?
		if (collectionId!=null)
		{
			// With a sublist field, the sub-collection is selected by the field value id of that
			// sublist in the collection record. Otherwise the whole collection is used. Without
			// collectionId the result is null.
			if (parentSublistAppField!=null && collectionRecord!=null)
			{
				// get parent field value (collection ID)
				Long collectionFieldValueId=collectionRecord.getFieldValue(parentSublistAppField).fieldValueId;
				// fetch collection for this sublist field
				ret=MainActivity.getDb().getSamplesForCollection(collectionId, collectionFieldValueId);				
			} else
				// normal collection
				ret=MainActivity.getDb().getSamplesForCollection(collectionId, (Long) null);
		}
		return ret;
    }

    private AppField getFirstField(AppField parentSublistAppField, int fieldTypeId)
    {
		AppField ret;
		// For a sublist, the sample structure comes from the sublist's own app. Otherwise the
		// account's default sample structure, looked up with null, is used.
		if (parentSublistAppField!=null && collectionRecord!=null)
		{				
			LocalId collectionLocalId=collectionRecord.getFieldValue(parentSublistAppField).localId;
			// which kind of sample is this'
			Integer sampleAppId=MainActivity.getDb().appStructIdFromFieldValueId(collectionLocalId);
			// find first field of the given type for account in collection
			RecordStruct recordStruct=MainActivity.getDb().getSampleRecordStruct(sampleAppId);
			ret=recordStruct.getFirstField(fieldTypeId);
		} else
		{
			// find first field of the given type for account
			RecordStruct recordStruct=MainActivity.getDb().getSampleRecordStruct(null);
			ret=recordStruct.getFirstField(fieldTypeId);
		}
		return ret;
    }
    
	public void onLocationChanged(Location location) 
	{
		compassOverlay.setLocation(location);
		// The map centres on the first GPS fix only when nothing else has set a focus: no explicit
		// target and no bounds from records or tracklogs.
		if (zoomToHere==null && bounds.size()==0) 
		{
			zoomToHere=new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			mapView.getController().animateTo(zoomToHere);
		}
		mapView.invalidate();
	}

	/**
	 * Update view with new orientation.
	 */
	public void onOrientationChanged( OrientationManager.Orientation orientation ) 
	{
		compassOverlay.orientation=orientation;
		// Have a bit higher threshold, so we don't redraw map so often. 
		// Otherwise it invalidates between 353-355-353
		double currentAzimuth=orientation.getPhoneRightSideAzimuthDegrees();
		// The redraw happens only when the azimuth moves more than 5 degrees from the last drawn
		// value and a location is known. This keeps jitter such as 353-355-353 from invalidating
		// the map on every sensor event.
		if (Math.abs(currentAzimuth-compassOverlay.lastAzimuth)>5 && compassOverlay.getLocation()!=null) 
		{
			compassOverlay.lastAzimuth=currentAzimuth;
			mapView.invalidate();		
		}
	}
}
