/*
 * Shows a map of the positions that members of one chat channel share, with a pin and a gallery
 * thumbnail for each member and optional layers of nearby places and articles on top. onCreate
 * reads the channel and optional extras, builds the map view in code, and wires the overlays and
 * buttons. Each drag, zoom or resume calls reloadSharedPositions, which sends the visible region
 * to the server and hands the returned items to ProfilePositionOverlay. That overlay feeds its
 * item list to the gallery adapter, and the gallery click handler indexes the overlay's list, so
 * both rely on the same order. The activity registers with ChatServer in onCreate and unregisters
 * in onDestroy, and it resumes and pauses ChatServer with the activity lifecycle.
 */
package com.talsarex.android.majorforms.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms.chat.ChatChannel;
import com.talsarex.android.majorforms.chat.ChatMessage;
import com.talsarex.android.majorforms.chat.ChatServer;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.maps.GooglePlacesServer;
import com.talsarex.android.majorforms.maps.LayerSettings;
import com.talsarex.android.majorforms.maps.LocationFromNetworkOverlay;
import com.talsarex.android.majorforms.maps.MajorformsArticleServer;
import com.talsarex.android.majorforms.maps.MapPinLoader;
import com.talsarex.android.majorforms.maps.MyMapView;
import com.talsarex.android.majorforms.maps.WallabeeServer;
import com.talsarex.android.majorforms.maps.WikiLocationOverlay;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.ThumbsGalleryAdapter;
import com.talsarex.android.majorforms.util.ThumbsGalleryItem;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ChatEventListener so it can close itself when its channel disappears, and MapListener
 * so drags and zooms trigger a reload of shared positions.
 */
public class SharePositionMapActivity extends MapActivity implements ChatServer.ChatEventListener, MyMapView.MapListener
{
	
	/**
	 * Zero means no profile is chosen for the tracklog screen and keeps its button hidden.
	 * Otherwise it comes from the "track_device" extra or from the last gallery thumbnail tapped.
	 */
	private int tracklog_profile_id;
	/**
	 * Mirrors the map mode so the toggle button knows which way to switch. It starts true to match
	 * setSatellite(true) in onCreate.
	 */
	private boolean isSatelliteView;
	private ChatChannel channel;
	private Handler handler;
	private ImageButton btnChatMessages;
	private ImageButton btnTracklogMap;
	private ImageButton btnShareMyLocation;
	private ImageButton btnMapType;
	private ImageButton btnLayer;
	private ImageButton btnShowThumbs;
	private LinearLayout mainLayout;
	private TextView lblChatChannel;
	private MyMapView mapView;
	private ThumbsGalleryAdapter thumbsAdapter;
	private MapController mapController;
	private List<Overlay> mapOverlays;
	private LayerSettings layerSettings;
	private Gallery gallery;
	private WikiLocationOverlay wikiLocationOverlay;
	private LocationFromNetworkOverlay<GooglePlacesServer.GooglePlacesLocation> googlePlacesOverlay;
	private LocationFromNetworkOverlay<WallabeeServer.WallabeeItem> wallabeeOverlay;
	private LocationFromNetworkOverlay<MajorformsArticleServer.ArticleItem> majorformsOverlay;
	private MajorformsArticleServer majorformsServer;
	/**
	 * Holds the member pins; its item list is also what the thumbnail gallery shows.
	 */
	private ProfilePositionOverlay profilePositionsOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "channel" extra is required: channel.name and channel.id are read unconditionally,
		// so a missing extra throws NullPointerException.
		Bundle extras = getIntent().getExtras();
		
		channel = (ChatChannel) extras.getSerializable("channel");
		
		// Tracklog for chat channel
		if ( extras.containsKey("track_device") ) tracklog_profile_id = extras.getInt("track_device");
		else tracklog_profile_id = 0;
		
		handler = new Handler();
		// The listener is registered before ChatServer.initialize, so onChatChannelsReloaded can
		// reach this activity from the first load on.
		MainActivity.initGlobals(this);
		ChatServer.registerChatEventListener(this);
		ChatServer.initialize(this);
		
		setContentView(R.layout.activity_sharepositionmap);
		btnChatMessages = (ImageButton) findViewById(R.id.btnChatMessages);
		btnTracklogMap = (ImageButton) findViewById(R.id.btnTracklogMap);
		btnShareMyLocation = (ImageButton) findViewById(R.id.btnShareMyLocation);
		btnShowThumbs = (ImageButton) findViewById(R.id.btnShowThumbs);
		btnMapType = (ImageButton) findViewById(R.id.btnMapType);
		btnLayer = (ImageButton) findViewById(R.id.btnLayer);
		lblChatChannel = (TextView) findViewById(R.id.lblChatChannel);
		lblChatChannel.setText(channel.name);
		
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		// The map view is built in code with the API key string, not inflated, and is added to
		// mainLayout below with full width and height.
		mapView = new MyMapView(this,getString(R.string.google_api_key));
		mapView.setBuiltInZoomControls(true);
		isSatelliteView = true;
		mapView.setSatellite(true);
		mapView.setClickable(true);

		// Set button visibility for tracklog
		if ( tracklog_profile_id == 0 ) btnTracklogMap.setVisibility(View.GONE);
		else btnTracklogMap.setVisibility(View.VISIBLE);

		mapController = mapView.getController(); 		
		mainLayout.addView(mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mapView.addMapListener(this);
		
		// Add overlays
		mapOverlays = mapView.getOverlays();
		// Added to the overlay list before addOverlays runs, so the member pins are drawn first
		// and the layer pins are drawn over them.
		profilePositionsOverlay = new ProfilePositionOverlay(this, getResources().getDrawable(R.drawable.pin_red));
		mapOverlays.add(profilePositionsOverlay);
		addOverlays();
		
		// Set up gallery of profile images
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setSpacing(5);

		// The adapter starts from the overlay's own list, and setItems hands it the refreshed list
		// after each reload.
		thumbsAdapter = new ThumbsGalleryAdapter(this,profilePositionsOverlay.items);
		thumbsAdapter.setDefaultBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.member_96, null));
		gallery.setAdapter(thumbsAdapter);
		thumbsAdapter.setOnItemClickListener(new ThumbsGalleryAdapter.OnThumbsGalleryItemClickListener() {
			@Override
			public void OnItemClicked(int position, ThumbsGalleryItem object,Bitmap bitmap) {
				// The gallery position is used directly as an index into the overlay's list, which
				// assumes both show members in the same order.
				SharedPositionMapItem spmi = profilePositionsOverlay.items.get(position);
				// Move map to the profile location
				tracklog_profile_id = spmi.profileId;
				btnTracklogMap.setVisibility(View.VISIBLE);
				mapController.setCenter(spmi.getPoint());
				mapController.setZoom(14);
				showLastSeenMessage(spmi.last_loc, null);
			}
		});
		
		// Check if need to locate a single position
		if ( extras.containsKey("locate_position") ) {
			try {
				Location loc = GpsField.dbStringToLocationJSON(extras.getString("locate_position"));
				if ( loc != null ) {
					// Degrees become integer microdegrees for GeoPoint, e.g. latitude 59.3293 →
					// 59329300. The cast truncates toward zero.
					mapController.setCenter(new GeoPoint((int)(loc.getLatitude()*1e6), (int)(loc.getLongitude()*1e6)));
					mapController.setZoom(14);
					showLastSeenMessage(loc,null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Check if need to locate a single profile
		if ( extras.containsKey("locate_device") ) {
			Long profileId = extras.getLong("locate_device");
			Log.e("locate_device #2",""+profileId);
			if ( profileId != null ) {
				// If building the request fails, the return leaves onCreate, so the button setup
				// further down does not run.
				JSONObject request = new JSONObject();
				try {
					request.put("action", "chat_locate_device");
					request.put("share_group_id",channel.id);
					request.put("device_id",profileId);
				} catch (JSONException e2) {
					e2.printStackTrace();
					return;
				}
				Log.e("locate_device #3",""+request);
				Server.sendAuthorizedRequestAsync(
					this,
					request, 
					new Server.AsyncResponseHandler() {
						@Override
						public void onResponse(JSONObject response) {
							Log.e("",response.toString());
							try {
								// A null device_location only shows a toast. The following
								// getJSONObject then throws, and the catch below stops the handler
								// without moving the map.
								if ( response.isNull("device_location") )
									Toast.makeText(SharePositionMapActivity.this, getString(R.string.last_location_is_unknown), Toast.LENGTH_LONG).show();
								JSONObject devloc = response.getJSONObject("device_location"); 
								// The server sends coordinates already in microdegrees, so they go
								// into GeoPoint unconverted.
								int latE6 = devloc.getInt("last_loc_lat");
								int longE6 = devloc.getInt("last_loc_long");
								mapController.setCenter(new GeoPoint(latE6,longE6));
								mapController.setZoom(14);
								// Passes the server's last-seen time, so showLastSeenMessage does
								// not fall back to the Location's own timestamp.
								showLastSeenMessage(
									GpsField.dbStringToLocation(devloc.getString("location")),
									Util.stringToCalendar(devloc.getString("last_loc_when"))
								);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onException(Exception exp) {
							exp.printStackTrace();
						}
					},
					null, 
					handler
				);
			}
		}
		
		// Chat messages
		btnChatMessages.setImageResource(R.drawable.chat_message_48);
		btnChatMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent (SharePositionMapActivity.this,ChatMessagesActivity.class);
				i.putExtra("channel", channel);
				startActivityForResult(i, 0);
			}
		});

		// Device tracklog screen
		btnTracklogMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands over the channel and the current tracklog_profile_id, which a gallery tap
				// may have changed since onCreate.
				Intent i = new Intent (SharePositionMapActivity.this,TrackDeviceMapActivity.class);
				i.putExtra("channel", channel);
				i.putExtra("track_device", tracklog_profile_id);
				startActivityForResult(i, 0);
			}
		});

		// Toggle share location
		btnShareMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips sharing in ChatServer, then reads the state back to set the icon, so the
				// icon shows what ChatServer reports.
				if ( ChatServer.isLocationShareEnabled() ) ChatServer.disableLocationSharing();
				else ChatServer.enableLocationSharing();
				updateShareLocationEnabled();
			}
		});
		updateShareLocationEnabled();
		
		// Show thumbnails
		btnShowThumbs.setVisibility(View.VISIBLE);
		btnShowThumbs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between GONE and VISIBLE. A gallery in any other state (INVISIBLE) would
				// be treated as shown and hidden.
				if ( gallery.getVisibility() == View.GONE ) {
					gallery.setVisibility(View.VISIBLE);
					btnShowThumbs.setImageResource(R.drawable.group_c_48);
					Toast.makeText(SharePositionMapActivity.this, getString(R.string.showing_members), Toast.LENGTH_LONG).show();
				} else {
					gallery.setVisibility(View.GONE);
					btnShowThumbs.setImageResource(R.drawable.group_48);
					Toast.makeText(SharePositionMapActivity.this, getString(R.string.not_showing_members), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Toggle map type (street/satellite)
		btnMapType.setVisibility(View.VISIBLE);
		btnMapType.setImageResource(R.drawable.satellite_view_48);
		btnMapType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( isSatelliteView ) {
					isSatelliteView = false;
					mapView.setSatellite(false);
					// Street mode turns traffic on; satellite mode turns traffic off before
					// turning satellite back on.
					mapView.setTraffic(true);
					btnMapType.setImageResource(R.drawable.street_view_48);
					Toast.makeText(SharePositionMapActivity.this, getString(R.string.street_view), Toast.LENGTH_LONG).show();
				} else {
					isSatelliteView = true;
					mapView.setTraffic(false);
					mapView.setSatellite(true);
					btnMapType.setImageResource(R.drawable.satellite_view_48);
					Toast.makeText(SharePositionMapActivity.this, getString(R.string.sattellite_view), Toast.LENGTH_LONG).show();
				}
				mapView.invalidate();
			}
		});
		
		// Show layer settings dialog
		btnLayer.setVisibility(View.VISIBLE);
		btnLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the dialog changes settings, each layer overlay is cleared and reloaded,
				// then the map is redrawn. The null checks cover overlays that were never created.
				layerSettings.showLayerDialog(new LayerSettings.LayerCallback() {
					@Override
					public void onLayerSettingsChanged() {
						if ( wikiLocationOverlay != null )
							wikiLocationOverlay.clearAndReload();
						if ( googlePlacesOverlay != null )
							googlePlacesOverlay.clearAndReload();
						if ( wallabeeOverlay != null )
							wallabeeOverlay.clearAndReload();
						if ( majorformsOverlay != null )
							majorformsOverlay.clearAndReload();
						mapView.invalidate();
					}
				});
			}
		});
	}
	
	// Add overlays to the map view
	private void addOverlays() {
		// Add wikipedia articles, google places, wallabee stories and majorforms articles
		MapPinLoader mapPinLoader = new MapPinLoader(mapView,handler,this);
		// Constructed with an empty callback; the reaction to changed settings is passed in each
		// time showLayerDialog is called from btnLayer.
		layerSettings = new LayerSettings(this,new LayerSettings.LayerCallback() {
			@Override
			public void onLayerSettingsChanged() {
			}
		});
		GooglePlacesServer googlePlacesServer = new GooglePlacesServer(this,mapPinLoader,mapView,handler,layerSettings);
		googlePlacesOverlay = new LocationFromNetworkOverlay<>(getResources().getDrawable(R.drawable.pin_red),googlePlacesServer,mapView,this);
		// Each layer overlay is registered both as a map listener, to refetch on drag and zoom,
		// and as an overlay, to draw its pins.
		mapView.addMapListener(googlePlacesOverlay);
		mapOverlays.add(googlePlacesOverlay);
		WallabeeServer wallabeeServer = new WallabeeServer(this,mapPinLoader,mapView,handler,layerSettings);
		wallabeeOverlay = new LocationFromNetworkOverlay<>(getResources().getDrawable(R.drawable.pin_blue),wallabeeServer,mapView,this);
		mapView.addMapListener(wallabeeOverlay);
		mapOverlays.add(wallabeeOverlay);
		majorformsServer =  new MajorformsArticleServer(this, mapPinLoader, mapView, handler, layerSettings,null,null);
		majorformsOverlay = new LocationFromNetworkOverlay<>(getResources().getDrawable(R.drawable.pin_blue),majorformsServer,mapView,this);
		mapView.addMapListener(majorformsOverlay);			
		mapOverlays.add(majorformsOverlay);				 
		wikiLocationOverlay = new WikiLocationOverlay(mapView,this,layerSettings);
		mapView.addMapListener(wikiLocationOverlay);
		mapOverlays.add(wikiLocationOverlay);
	}
	
	// Map needs to be updated
	@Override
	public void onEndDrag() {
		// Any end of a drag or zoom refetches positions for the new visible region.
		reloadSharedPositions();
	}
	@Override
	public void onZoom() {
		reloadSharedPositions();
	}

	// Show message with last location and time 
	private void showLastSeenMessage(Location aWhere, Calendar aWhen) {
		// Get location time
		if ( aWhen == null && aWhere != null ) {
			aWhen = Calendar.getInstance();
			aWhen.setTimeInMillis(aWhere.getTime());
		}
		String when;
		// Missing values show as placeholders, so the toast still appears when time or place is
		// unknown.
		if ( aWhen == null )
			when = "??:??";
		else
			when = Util.calendarToLocalString(aWhen);
		// Get location position
		String s;
		if ( aWhere == null ) s = "???"; else s = GpsField.locationToShortUserString(this,aWhere);
		// Display message
		Toast.makeText(SharePositionMapActivity.this, String.format(getString(R.string.last_last_seen_at),when,s), Toast.LENGTH_LONG).show();
	}

	// Update gui to update icon to contain if sharing position or not
	private void updateShareLocationEnabled() {
		if ( ChatServer.isLocationShareEnabled() )
			btnShareMyLocation.setImageResource(R.drawable.location_32);
		else
			btnShareMyLocation.setImageResource(R.drawable.location_disabled_32);
	}

	@Override
	public void onDestroy() {
		// Balances the registration in onCreate, so ChatServer stops calling back into a destroyed
		// activity.
		ChatServer.unRegisterChatEventListener(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes ChatServer for this channel with a new Handler on the main thread, then
		// refreshes positions and the sharing icon, which may have changed while paused.
		ChatServer.resume(this, new Handler(), channel.id);
		reloadSharedPositions();
		updateShareLocationEnabled();
	}

	@Override
	public void onPause()
	{
		// Paused before super.onPause, mirroring onResume.
		ChatServer.pause();
		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this override; this screen draws no route.
		return false;
	}

	//// ChatServer event listener functions
	@Override
	public void onChatChannelsReloaded(List<ChatChannel> channels,HashMap<Integer, ChatChannel> channelById) {
		// If current channel is deleted, then finish this activity
		if ( channelById == null || !channelById.containsKey(channel.id) ) finish();
	}
	@Override
	public void onChatMessagesArrived(List<ChatMessage> messages,HashMap<Integer, ChatChannel> channelById) {
	}
	@Override
	public void onChatMessagesDrained(ChatChannel cc) {
	}
	@Override
	public void onChatMessagesCleared(ChatChannel cc) {
	}
	//// ChatServer event listener functions (END)
		
	public void reloadSharedPositions() {
		JSONObject request = new JSONObject();
		try {
			GeoPoint gp = mapView.getMapCenter();
			request.put("action", "chat_get_shared_profile_positions");
			request.put("share_group_id",channel.id);
			request.put("latitude_e6", gp.getLatitudeE6());
			request.put("longitude_e6", gp.getLongitudeE6());
			request.put("latitude_span_e6", mapView.getLatitudeSpan());
			request.put("longitude_span_e6", mapView.getLongitudeSpan());
		} catch (JSONException e1) {
		}
		Server.sendAuthorizedRequestAsync(
			this,
			request, 
			new Server.AsyncResponseHandler() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						profilePositionsOverlay.setItems(response.getJSONArray("items"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onException(Exception exp) {
					exp.printStackTrace();
				}
			},
			null, 
			handler
		);
	}

	/**
	 * One member's pin: position, display title, ids, last known Location and optional profile
	 * image path. Static, so it holds no reference to the activity.
	 */
	private static class SharedPositionMapItem extends OverlayItem implements ThumbsGalleryItem {
		Location last_loc;
		String loginname;
		int memberId;
		int profileId;
		String profile_image;
		public SharedPositionMapItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}
		/**
		 * Builds an item from one server record. The title is the name, or the loginname when name
		 * is null or empty: {"name":"","loginname":"kim"} gives "kim". A missing required key
		 * throws JSONException.
		 */
		public static SharedPositionMapItem fromJSON(JSONObject item) throws JSONException {
			int latE6 = item.getInt("last_loc_lat");
			int longE6 = item.getInt("last_loc_long");
			String name;
			if ( item.isNull("name") )
				name = null;
			else
				name = item.getString("name");
			String loginname = item.getString("loginname");
			String title;
			if ( name == null || name.equals("") ) title = loginname;
			else title = name;
			SharedPositionMapItem res = new SharedPositionMapItem(
				new GeoPoint(latE6, longE6),
				title,
				""
			);
			res.memberId = item.getInt("member_id");
			res.profileId = item.getInt("profile_id");
			res.loginname = item.getString("loginname");
			if ( item.isNull("profile_image") )
				res.profile_image = null;
			else
				res.profile_image = item.getString("profile_image");
			// The full Location, including its timestamp, is kept for the last-seen toast when a
			// thumbnail is tapped.
			res.last_loc = GpsField.dbStringToLocation(item.getString("last_loc"));
			return res;
		}
		@Override
		public String getRemotePath() {
			// Gives the gallery adapter the image to load. It is null when the record had no
			// profile_image.
			return profile_image;
		}
	}
	
	/**
	 * An inner class, so it can use the activity's mapView and thumbsAdapter. It keeps its items
	 * in a plain list and hands them to the map library through createItem and size.
	 */
	private class ProfilePositionOverlay extends ItemizedOverlay<SharedPositionMapItem> implements ImageManager.ImageCallback {

		/**
		 * The source of truth for both the pins and the gallery. It is only replaced as a whole in
		 * setItems.
		 */
		private List<SharedPositionMapItem> items = new ArrayList<SharedPositionMapItem>();
		
		public ProfilePositionOverlay(Context context, Drawable drawable) {
			super(boundCenterBottom(drawable));
			// The map library wants an overlay populated before it is drawn or tapped, even empty.
			populate();
		}

		/**
		 * Replaces every pin with the parsed array. A bad element throws out of the loop before
		 * populate, leaving the list partly filled; the caller prints the error.
		 */
		public void setItems(JSONArray aItems) throws JSONException {
			// Set
			items.clear();
			for ( int i=0; i<aItems.length(); i++ )
				items.add(SharedPositionMapItem.fromJSON(aItems.getJSONObject(i)));
			// Load profile images (if they exists)
			for ( int i=0; i<aItems.length(); i++ ) {
				String pi = items.get(i).profile_image;
				if ( pi != null && pi.length() > 0 )
					MainActivity.imageManager.loadImage(
						items.get(i).profile_image,
						items.get(i),
						new Point(64,64),
						true,
						this
					);
					// Note: added with: imageLoaded
			}
			// Populate
			populate();
			// Redraw
			mapView.invalidate();
			// Hands the same list to the gallery and refreshes it, keeping thumbnails in step with
			// the pins.
			thumbsAdapter.setItems(items);
			thumbsAdapter.notifyDataSetChanged();
		}

		@Override
		protected SharedPositionMapItem createItem(int position) {
			// Called by populate for positions 0 to size()-1, so it must index the same list that
			// size() counts.
			return items.get(position);
		}

		@Override
		public int size() {
			return items.size();
		}

		@Override
		public void imageLoaded(Bitmap bitmap, String localPath, Object tag, Throwable error) {
			// The tag is the SharedPositionMapItem passed to loadImage in setItems.
			SharedPositionMapItem spi = (SharedPositionMapItem)tag;
			// A failed load keeps the default pin.
			if ( bitmap != null && spi.profile_image != null && spi.profile_image.length() > 0 )
				spi.setMarker(boundCenterBottom(new BitmapDrawable(getResources(),bitmap)));
			// Redraw
			mapView.invalidate();
		}
		
	}
	
}
