/*
 * Shows one device's GPS track for a chat channel on a Google map, with buttons to open the chat,
 * share a position, toggle location sharing, switch the map type and pick a date range. onCreate
 * reads the channel and device id from the intent extras, builds the map and calls queryTracklog,
 * which sends an authorized async request for the current date range. The response is split into
 * segments, each drawn by its own TracklogOverlay in a distinct color, and zoomToBounds fits the
 * view to the points collected in the shared bounds list. The ChatServer listener registered in
 * onCreate is removed in onDestroy, and the activity finishes when its channel is missing after a
 * reload.
 */
package com.talsarex.android.majorforms.activity;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.talsarex.android.majorforms.chat.ChatChannel;
import com.talsarex.android.majorforms.chat.ChatMessage;
import com.talsarex.android.majorforms.chat.ChatServer;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.maps.MyMapView;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackDeviceMapActivity extends MapActivity implements ChatServer.ChatEventListener, MyMapView.MapListener {
	private LinearLayout mainLayout;
	private MyMapView mapView;
	private List<Overlay> mapOverlays;
	private MapController mapController;
	private ImageButton btnChatMessages;
	private ImageButton btnMapType;
	private ImageButton btnShareMyLocation;
	private ImageButton btnSharePositionMap;
	private ImageButton btnTracklogMap;
	private ImageButton btnCalendar;
	private TextView lblChatChannel;
	private ChatChannel channel;
	private int tracklog_profile_id;
	private boolean isSatelliteView;
	private TracklogOverlay tracklogOverlay;
	/**
	 * Microdegree points of every drawn segment; cleared on each response and read by
	 * zoomToBounds.
	 */
	private List<GeoPoint> bounds = new ArrayList<GeoPoint>();
	/**
	 * Hue in degrees for the next segment color, advanced by 47 per segment.
	 */
	private int hue;
	/**
	 * Start of the queried range; defaults to seven days before now and is replaced by the
	 * calendar picker.
	 */
	private Calendar mindate;
	private Calendar maxdate;
	/**
	 * Created in onCreate, so it is bound to the main thread's looper; handed to every tracklog
	 * request.
	 */
	private Handler handler;
	
	/**
	 * Draws one track segment as a connected polyline in a fixed color; the points are copied into
	 * its own list when it is constructed.
	 */
	public static class TracklogOverlay extends Overlay
	{
		public final List<Location> lines = new ArrayList<Location>();
		private final int color;
		
		public TracklogOverlay(List<Location> aLines,int color)
		{
			super();
			this.lines.clear();
			this.lines.addAll(aLines);
			this.color = color;
		}

		@Override
	    public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) 
		{
			// Lines are drawn only in the non-shadow pass, so each segment is painted once per
			// frame.
			if (!shadow)
			{
				boolean first = true;
				Point point1 = new Point();
				Point point2 = new Point();
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(color);
				paint.setStrokeWidth(5);
				for(Location location: lines)
				{
					// Set position
					Projection projection = mapView.getProjection();
					// GeoPoint takes microdegrees, so 52.5 degrees becomes 52500000; the int cast
					// truncates toward zero.
					projection.toPixels(new GeoPoint((int)(location.getLatitude()*1e6),(int)(location.getLongitude()*1e6)),point1);
					// Draw line
					if (!first)
					{
					    canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
					}
					// Modify variables
					point2.x = point1.x;
					point2.y = point1.y;
					first = false;
				}
			}
            super.draw(canvas, mapView, shadow);
		}
		
	}
	
	/**
	 * Called before each rebuild so every query starts the same color sequence.
	 */
	private void resetLineColor()
	{
		hue = 0;
	}

	/**
	 * Returns a color at saturation 0.8 and full value; successive calls give hues 0, 47, 94 and
	 * so on.
	 */
	private int getNextLineColor()
	{
		int result = Color.HSVToColor(new float[]{hue,0.8f,1});
		hue += 47;
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The activity must be started with these extras; getInt yields 0 when track_device is
		// absent.
		Bundle extras = getIntent().getExtras();
		this.channel = (ChatChannel)extras.getSerializable("channel");
		this.tracklog_profile_id = extras.getInt("track_device");

		maxdate = Calendar.getInstance();
		mindate = Calendar.getInstance();
		// Default range: the last seven days up to now.
		mindate.add(Calendar.DAY_OF_YEAR,-7);
		handler = new Handler();
		
		MainActivity.initGlobals(this);
		ChatServer.registerChatEventListener(this);
		ChatServer.initialize(this);
		setContentView(R.layout.activity_trackdevicemap);

		this.btnChatMessages = (ImageButton)findViewById(R.id.btnChatMessages);
		this.btnSharePositionMap = (ImageButton)findViewById(R.id.btnSharePositionMap);
		this.btnTracklogMap = (ImageButton)findViewById(R.id.btnTracklogMap);
		this.btnTracklogMap.setVisibility(View.VISIBLE);
		this.btnTracklogMap.setImageResource(R.drawable.tracklog_48);
		this.btnShareMyLocation = (ImageButton)findViewById(R.id.btnShareMyLocation);
		this.btnMapType = (ImageButton)findViewById(R.id.btnMapType);
		this.btnCalendar = (ImageButton) findViewById(R.id.btnCalendar);
		this.lblChatChannel = (TextView)findViewById(R.id.lblChatChannel);
		this.lblChatChannel.setText(channel.name);
		this.mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		// The map view is built in code with the API key from resources and later added to
		// mainLayout at full size.
		this.mapView = new MyMapView(this, getString(R.string.google_api_key));
		mapView.setBuiltInZoomControls(true);
		this.isSatelliteView = true;
		mapView.setSatellite(isSatelliteView);
		mapView.setClickable(true);

		// Chat messages button
		btnChatMessages.setImageResource(R.drawable.chat_message_48);
		btnChatMessages.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent(TrackDeviceMapActivity.this, ChatMessagesActivity.class);
				i.putExtra("channel", channel);
				startActivityForResult(i, 0);
			}
		});
		
		// Share position (on map button)
		btnSharePositionMap.setImageResource(R.drawable.pin_grey);
		btnSharePositionMap.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent(TrackDeviceMapActivity.this, SharePositionMapActivity.class);
				i.putExtra("channel", channel);
				i.putExtra("track_device",tracklog_profile_id);
				startActivityForResult(i, 0);
			}
		});

		// Share MY location button
		btnShareMyLocation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Flips the ChatServer sharing state, then refreshes the icon to match.
				if (ChatServer.isLocationShareEnabled())
				{
					ChatServer.disableLocationSharing();
				}
				else
				{
					ChatServer.enableLocationSharing();
				}
				updateShareLocationEnabled();
			}
		});
		updateShareLocationEnabled();

		// Map type button
		btnMapType.setVisibility(View.VISIBLE);
		btnMapType.setImageResource(R.drawable.satellite_view_48);
		btnMapType.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Alternates between satellite imagery and the street map with traffic, swapping
				// the button icon to show the current mode.
				if (isSatelliteView)
				{
					isSatelliteView = false;
					mapView.setSatellite(false);
					mapView.setTraffic(true);
					btnMapType.setImageResource(R.drawable.street_view_48);
				}
				else
				{
					isSatelliteView = true;
					mapView.setTraffic(false);
					mapView.setSatellite(true);
					btnMapType.setImageResource(R.drawable.satellite_view_48);
				}
				mapView.invalidate();
			}
		});
		
		// Map controller
		mapController = mapView.getController();
		
		// Add mapView to main layout
		mainLayout.addView(mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		mapView.addMapListener(this);
		
		// Overlays
		mapOverlays = mapView.getOverlays();
		// Called only after mapOverlays is assigned, because the response handler clears and fills
		// that list.
		queryTracklog();

		// Calendar button
		btnCalendar.setVisibility(View.VISIBLE);
		btnCalendar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The picker callback replaces both range ends and reissues the query; the
				// response then replaces all overlays.
				Util.pickCalendarRange(TrackDeviceMapActivity.this,mindate,maxdate,new Util.OnCalendarRangeCallback(){
					@Override
					public void onRangeSelected(final Calendar minvalue,
							final Calendar maxvalue) 
					{
						mindate = minvalue;
						maxdate = maxvalue;
						queryTracklog();
					}
				});
			}
		});
	}
	
	/**
	 * Builds the request with the channel id, device id and both range ends as strings; a
	 * JSONException aborts before anything is sent.
	 */
	private void queryTracklog()
	{
		// Query tracklog
		JSONObject request = new JSONObject();
		String msg = "chat_track_device";
		try {
			request.put("action", "chat_track_device");
			request.put("share_group_id", channel.id);
			request.put("device_id",tracklog_profile_id);
			request.put("mindate", Util.calendarToString(this.mindate));
			request.put("maxdate", Util.calendarToString(this.maxdate));
			Log.e("queryTrackLog",request.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		Log.e(msg, "" + request);
		Server.sendAuthorizedRequestAsync(this, request, new Server.AsyncResponseHandler() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("", response.toString());
						try {
							// A missing track shows a toast, but the map is still cleared below,
							// so a stale track never remains.
							if (response.isNull("device_track")) {
								Toast.makeText(
										TrackDeviceMapActivity.this,
										getString(R.string.last_location_is_unknown),
										Toast.LENGTH_LONG).show();
							}
							// Overlays, bounds and colors are reset first, so a new range replaces
							// the old track instead of adding to it.
							mapOverlays.clear();							
							bounds.clear();
							resetLineColor();

							// Display the track in the map
							// With no track the map is redrawn empty.
							final JSONArray track = response.isNull("device_track") ? new JSONArray() : response.getJSONArray("device_track");
							List<Location> items = new ArrayList<Location>();
							Location prevloc = null;
							for (int i = 0; i < track.length(); i++) 
							{
								// Get the location
								String sloc = track.getJSONObject(i).getString("loc");
								// Each entry's loc string is parsed to a Location, whose time
								// drives the split test below.
								Location curloc = GpsField.dbStringToLocation(sloc);
								// Calculate distance between two subsequent GPS points
								double d;
								double t;
								// d is the distance in meters and t the time in seconds since the
								// previous fix; the first fix gets 0 for both.
								if (prevloc != null)
								{
									d = prevloc.distanceTo(curloc);
									t = (curloc.getTime() - prevloc.getTime())/1000.0;
								}
								else
								{
									d = 0;
									t = 0;
								}
								Log.e("#??","d="+d+" t="+t);
								
								// Start a new track if it's too far from the previous one, or too much time has elapsed
								if (prevloc!=null && (d>200.0 && t>60.0 || d>1000.0 || t>300.0))
								{
									// Create the previous track
									Log.e("adding track","n="+items.size());
									// The split fires when the gap exceeds 200 m and 60 s
									// together, or 1000 m alone, or 300 s alone; for example, 500
									// m after 30 s stays in the segment, while 500 m after 90 s
									// starts a new one. A segment with fewer than two points can't
									// form a line, so it is dropped and its points are not added
									// to bounds.
									if (items.size()>=2)
									{
										mapOverlays.add(new TracklogOverlay(items,getNextLineColor()));
										updateBounds(items);
									}
									
									// Start new tracklog
									items = new ArrayList<Location>();
								}
								
								// Add loc to the current track
								items.add(curloc);
								
								// Save previous location
								prevloc = curloc;
							}
							// Add last tracklog item
							if (items.size()>=2)
							{
								// The final segment is never closed by a split, so it is flushed
								// here under the same two-point rule.
								Log.e("adding track","n="+items.size());
								mapOverlays.add(new TracklogOverlay(items,getNextLineColor()));
								updateBounds(items);
							}

							// Re-draw map
							mapView.invalidate();
							// Fits the view to the points just collected.
							zoomToBounds();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onException(Exception e) {
						e.printStackTrace();
					}
				}, null, handler);
	}

	/**
	 * Appends a drawn segment's points, converted to microdegrees, to bounds.
	 */
	private void updateBounds(List<Location> locations) 
	{
		for(Location loc: locations)
		{
			bounds.add(new GeoPoint((int)(loc.getLatitude()*1e6),(int)(loc.getLongitude()*1e6)));
		}		
	}

	/**
	 * Fits the map to the bounding box of all points in bounds and centers on its midpoint. With
	 * latitudes 10000000 and 12000000 the span is 2000000 and the center 11000000. When nothing
	 * was drawn it returns and leaves the view unchanged.
	 */
	public void zoomToBounds() {
		if (bounds == null) {
			return;
		}
		if (bounds.size() == 0) {
			return;
		}
		// Starting at the opposite extremes lets the first point set all four limits.
		int minLat = Integer.MAX_VALUE;
		int minLong = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int maxLong = Integer.MIN_VALUE;
       
		Iterator<GeoPoint> geoPoints = bounds.iterator();
        
        while (geoPoints.hasNext()) {
        	  GeoPoint point = geoPoints.next();
        	  if (point != null) {
        	    minLat = Math.min(point.getLatitudeE6(), minLat);
        	    minLong = Math.min(point.getLongitudeE6(), minLong);
        	    maxLat = Math.max(point.getLatitudeE6(), maxLat);
        	    maxLong = Math.max(point.getLongitudeE6(), maxLong);
        	  }
        }
        MapController controller = mapView.getController();
        controller.zoomToSpan(Math.abs(minLat - maxLat), Math.abs(minLong - maxLong));
        controller.animateTo(new GeoPoint((maxLat + minLat)/2, (maxLong + minLong)/2 ));
    }
	
	/**
	 * Shows the enabled or disabled location icon based on the current ChatServer sharing state;
	 * called on create, after each toggle and on resume.
	 */
	private void updateShareLocationEnabled()
	{
		if (ChatServer.isLocationShareEnabled())
		{
			this.btnShareMyLocation.setImageResource(R.drawable.location_32);
		}
		else
		{
			this.btnShareMyLocation.setImageResource(R.drawable.location_disabled_32);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Undoes the listener registration made in onCreate.
		ChatServer.unRegisterChatEventListener(this);
		super.onDestroy();
	}
	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// ChatServer resumes for this channel with a fresh handler and is paused again in onPause.
		ChatServer.resume(this, new Handler(), channel.id);
		updateShareLocationEnabled();
	}
	
	@Override
	public void onPause()
	{
		ChatServer.pause();
		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is displayed on this map.
		return false;
	}

	/**
	 * Finishes the activity when the reload returns no channel map or no longer contains this
	 * channel's id.
	 */
	@Override
	public void onChatChannelsReloaded(List<ChatChannel> chatchannels, HashMap<Integer, ChatChannel> chatchannelsById) 
	{
		// Has this chat channel been deleted?
		if (chatchannelsById==null) this.finish();
		else if (!chatchannelsById.containsKey(this.channel.id)) this.finish();
	}

	
	/**
	 * This screen does not react to messages, drags or zooms, so the remaining listener callbacks
	 * are empty.
	 */
	@Override
	public void onChatMessagesArrived(List<ChatMessage> messages, HashMap<Integer, ChatChannel> chatchannelsById) 
	{
	}

	@Override
	public void onChatMessagesDrained(ChatChannel cc) 
	{
	}

	@Override
	public void onChatMessagesCleared(ChatChannel cc) 
	{
	}

	@Override
	public void onEndDrag() 
	{
	}

	@Override
	public void onZoom() 
	{
	}

}
