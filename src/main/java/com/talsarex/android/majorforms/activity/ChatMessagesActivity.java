/*
 * Shows one chat channel's messages in a list and sends typed text to that channel through
 * ChatServer, optionally with the user's location. The channel comes in as a serializable intent
 * extra, and an optional "track_device" extra enables a button that opens the device track map.
 * The activity registers as a ChatServer listener in onCreate and unregisters in onDestroy.
 * onResume rebuilds the list from the read messages and then the unread ones, and later arrivals
 * are drained and appended through the Handler. Profile pictures are loaded through the shared
 * ImageManager into a per-activity cache keyed by image path.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.chat.ChatChannel;
import com.talsarex.android.majorforms.chat.ChatMessage;
import com.talsarex.android.majorforms.chat.ChatServer;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves both as the ImageManager callback for profile pictures and as the ChatServer listener for
 * message, channel and clear events.
 */
public class ChatMessagesActivity extends Activity implements ImageManager.ImageCallback, ChatServer.ChatEventListener {

	private ChatChannel channel;
	/**
	 * Device profile id from the "track_device" extra; 0 means the extra was absent and hides the
	 * track map button.
	 */
	private int tracklog_profile_id;
	private EditText etInput;
	private ImageButton btnSharePositionMap;
	private Button btnSend;
	private ListView lstMessages;
	private Button btnClear;
	private Handler handler;
	private TextView lblChatChannel;
	/**
	 * Sole backing store for msgAdapter, which reads size and items straight from here, so every
	 * change must be followed by notifyDataSetChanged.
	 */
	private List<ChatMessage> messages;
	private ArrayAdapter<ChatMessage> msgAdapter;
	/**
	 * Maps a profile image path to its bitmap; rows fall back to the default picture while a path
	 * is missing or maps to null.
	 */
	private HashMap<String,Bitmap> profileImageCache;
	private ImageButton btnShareMyLocation;
	private ImageButton btnTracklogMap;
	private CheckBox chkShareMyLocation;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created on the thread running onCreate, so runnables posted from chat server callbacks
		// run where the views can be touched.
		handler = new Handler();
		profileImageCache = new HashMap<String,Bitmap>();
		
		// Get channel
		Bundle extras = getIntent().getExtras();
		// The extras must exist and carry "channel", since channel is dereferenced throughout the
		// activity.
		channel = (ChatChannel)extras.getSerializable("channel");
		if (extras.containsKey("track_device"))
			tracklog_profile_id = extras.getInt("track_device");
		else
			tracklog_profile_id = 0;
		
		// Setup activity
		MainActivity.initGlobals(this);
		// Stays registered until onDestroy, not onPause, so message and clear events still reach
		// the activity while it is in the background.
		ChatServer.registerChatEventListener(this);
		ChatServer.initialize(this);
		setContentView(R.layout.activity_chatmessages);
		
		// Find controls
		btnSharePositionMap = (ImageButton)findViewById(R.id.btnSharePositionMap);
		btnTracklogMap = (ImageButton)findViewById(R.id.btnTracklogMap);
		btnShareMyLocation = (ImageButton)findViewById(R.id.btnShareMyLocation);
		chkShareMyLocation = (CheckBox)findViewById(R.id.chkShareMyLocation);
		etInput = (EditText)findViewById(R.id.etInput);
		lblChatChannel = (TextView)findViewById(R.id.lblChatChannel);
		
		// Initialize
		lblChatChannel.setText(channel.name);
		etInput.setSelectAllOnFocus(true);
		etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Search, Done or an Enter key-down sends the trimmed text; whitespace-only input
	            // is not sent but the field is still cleared.
	            if (
	            		(actionId == EditorInfo.IME_ACTION_SEARCH) ||
	            		(actionId == EditorInfo.IME_ACTION_DONE) ||
	            		((event != null) &&
	            		(event.getAction() == KeyEvent.ACTION_DOWN) &&
	            		(event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
	            	)
	            {
	                String msgText = etInput.getText().toString().trim();
	                if (msgText.length()>0)
	                	ChatServer.sendChatMessage(
	                		channel.id, 
	                		msgText,
	                		ChatServer.isLocationShareEnabled() && chkShareMyLocation.isChecked()
	                	);
	                etInput.setText("");
	            }
	            // Returns true for every action, so the editor event is always consumed.
	            return true;
	        }
		});
		
		btnSend = (Button)findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Same send path as the editor action: location is attached only if sharing is
                // enabled in ChatServer and the checkbox is ticked.
                String msgText = etInput.getText().toString().trim();
                if (msgText.length()>0)
                	ChatServer.sendChatMessage(
                		channel.id, 
                		msgText, 
                		ChatServer.isLocationShareEnabled() && chkShareMyLocation.isChecked()
                	);
                etInput.setText("");
			}
		});
		
		if (tracklog_profile_id==0)
			btnTracklogMap.setVisibility(View.GONE);
		else
			btnTracklogMap.setVisibility(View.VISIBLE);
		
		btnTracklogMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ChatMessagesActivity.this, TrackDeviceMapActivity.class);
				i.putExtra("channel", channel);
				i.putExtra("track_device", tracklog_profile_id);
				startActivityForResult(i, 0);			
			}
		});
		
		btnSharePositionMap = (ImageButton)findViewById(R.id.btnSharePositionMap);
		btnSharePositionMap.setImageResource(R.drawable.pin_grey);
		btnSharePositionMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ChatMessagesActivity.this, SharePositionMapActivity.class);
				i.putExtra("channel", channel);
				startActivityForResult(i, 0);
			}
		});
		
		btnShareMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips ChatServer's location sharing state, then redraws the icon and checkbox to
				// match it.
				if (ChatServer.isLocationShareEnabled()) ChatServer.disableLocationSharing();
				else ChatServer.enableLocationSharing();
				updateShareLocationEnabled();
			}
		});
		updateShareLocationEnabled();
		
		messages = new LinkedList<ChatMessage>();
		
		// getCount and the overridden getView read from messages, so the adapter's own item list
		// stays empty and the layout id passed here never builds a row.
		msgAdapter = new ArrayAdapter<ChatMessage>(this, 0) {

			@Override
			public int getCount() {
				return messages.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is built on every call and convertView is ignored; own messages put
				// the picture before the text, others put it after with right gravity.
				ChatMessage message = ChatMessagesActivity.this.messages.get(position);
				Context ctx = ChatMessagesActivity.this;
				
				ImageView iv = new ImageView(ChatMessagesActivity.this);
				
				TextView tv = new TextView(ChatMessagesActivity.this);
				tv.setTextColor(Color.WHITE);
				boolean myMessage = ChatServer.isMyMessage(message);
				if (myMessage)
					tv.setBackgroundResource(R.drawable.chat_output_left);
				else
					tv.setBackgroundResource(R.drawable.chat_output_right);
				// Sender name and body are HTML-encoded before Html.fromHtml, so a message such as
				// "a<b>c" is shown literally instead of turning text bold.
				String html = "<b>" + TextUtils.htmlEncode(message.senderName) + "</b>";
				html += " <small>";
				
				// Display created in personal format
				if (message.created!=null)
				{
					String dateTimeString = Util.calendarToLocalString(message.created);
					html += dateTimeString;
				}
				
				html += "</small>";
				// Line break
				html += "<br/>";
				// The body is trimmed for display and must be non-null here.
				html += TextUtils.htmlEncode(message.message.trim());

				// If the message has a location, append it after the message
				if (message.location!=null)
				{
					// A location, when present, goes on its own line in small dark text after an
					// "@".
					html += "<br/><small><font color=\"#111111\">";
					html += " @ " + GpsField.locationToShortUserString(ctx, message.location);
					html += "</font></small>";
				}

				tv.setText(Html.fromHtml(html));
				
				// The cached bitmap is used only for a non-empty path with a non-null cache entry;
				// anything else shows the default picture.
				if (
						(message.profileImage!=null) && 
						(message.profileImage.length()>0) && 
						(profileImageCache.get(message.profileImage) != null)
					)
				{
					// Set image cached image
					iv.setImageBitmap(profileImageCache.get(message.profileImage));
				}
				else
				{
					// Set default image
					iv.setImageResource(R.drawable.chat_unknown_person_64);
				}
				// 64 by 64 pixels, the same size requested from ImageManager in
				// addMessagesToListView.
				LinearLayout.LayoutParams ivLayout = new LinearLayout.LayoutParams(64,64);
				
				// Should be embedded inside a horizontal layout
				LinearLayout ll = new LinearLayout(ChatMessagesActivity.this);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				if (myMessage)
				{
					ll.addView(iv, ivLayout);
					ll.setGravity(Gravity.LEFT);
				}
				else
					ll.setGravity(Gravity.RIGHT);
				// Weight 1 lets the text bubble take whatever width the 64-pixel picture leaves.
				ll.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				if (!myMessage)
					ll.addView(iv, ivLayout);					
				return ll;
			}
		};

		lstMessages = (ListView)findViewById(R.id.lstMessages);
		lstMessages.setAdapter(msgAdapter);
		// Keeps the list scrolled to the newest row after each data change.
		lstMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		// The two device entries are always offered; the message-location entry needs a location
		// and the kick-off entry needs channel ownership.
		lstMessages.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Get message
				final ChatMessage msg = messages.get(position);
				// Create the menu structure, depending on what data we have
				final List<String> menuItems = new ArrayList<String>();
				menuItems.add(getString(R.string.locate_device_on_map));
				menuItems.add(getString(R.string.track_device_on_map));
				if (msg.location != null)
					menuItems.add(getString(R.string.locate_message_on_map));
				if (channel.is_owner)
					menuItems.add(getString(R.string.kickoff_member));
		
				AlertDialog.Builder builder = new AlertDialog.Builder(ChatMessagesActivity.this);
				builder.setItems(
					menuItems.toArray(new String[menuItems.size()]),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The choice is matched by its label because optional entries shift
							// indexes: for an owner and a message without location, which=2 is the
							// kick-off entry.
							String opt = menuItems.get(which);
							if (opt.equals(getString(R.string.locate_device_on_map)))
							{
								Intent i = new Intent(ChatMessagesActivity.this, SharePositionMapActivity.class);
								i.putExtra("channel", channel);
								Log.e("locate_device", "" + msg.profileId);
								i.putExtra("locate_device", msg.profileId);
								startActivityForResult(i, 0);			
							}
							else if (opt.equals(getString(R.string.track_device_on_map)))
							{
								Intent i = new Intent(ChatMessagesActivity.this, TrackDeviceMapActivity.class);
								i.putExtra("channel", channel);
								Log.e("track_device", "" + msg.profileId);
								// Stored as an int, the same type this class reads for
								// "track_device" with getInt in onCreate.
								i.putExtra("track_device", (int) msg.profileId);
								startActivityForResult(i, 0);			
							}
							else if (opt.equals(getString(R.string.locate_message_on_map)))
							{
								Intent i = new Intent(ChatMessagesActivity.this, SharePositionMapActivity.class);
								i.putExtra("channel", channel);
								// The message location is passed as the JSON string built by
								// GpsField.
								i.putExtra("locate_position", GpsField.locationToDbStringJSON(msg.location));
								startActivityForResult(i, 0);			
							}
							else if (opt.equals(getString(R.string.kickoff_member)))
							{
								Toast.makeText(ChatMessagesActivity.this, "not implemented yet...", Toast.LENGTH_LONG).show();
							}
						}
					}
				);
				AlertDialog alert = builder.create();
				alert.show();				
			}
		});
		
	}
	
	/**
	 * Runs at creation, after each toggle and in onResume, so the icon and checkbox follow
	 * ChatServer's current sharing state.
	 */
	private void updateShareLocationEnabled()
	{
		if (ChatServer.isLocationShareEnabled())
		{
			btnShareMyLocation.setImageResource(R.drawable.location_32);
			chkShareMyLocation.setVisibility(View.VISIBLE);
		}
		else
		{
			btnShareMyLocation.setImageResource(R.drawable.location_disabled_32);
			chkShareMyLocation.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_chatmessage, menu);
        return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId())
        {
        case R.id.clear:
        	onClearChatHistory();
        	break;
        }
		return false;
	}
	
	/**
	 * Only asks ChatServer to clear; the local list is emptied when onChatMessagesCleared fires
	 * for this channel.
	 */
	private void onClearChatHistory()
	{
		new AlertDialog.Builder(ChatMessagesActivity.this)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setTitle(R.string.confirm)
    		.setMessage(R.string.really_clear_messages)
    		.setPositiveButton(R.string.yes, 
    			new DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					ChatServer.clearMessages(channel.id);
    				}
    			}
    		)
    		.setNegativeButton(R.string.no, null)
    		.show();
	}

	@Override
	public void onDestroy()
	{
		ChatServer.unRegisterChatEventListener(this);
		super.onDestroy();
	}
		
	/**
	 * Appends in the given order and, for each non-empty image path not yet cached, starts a load
	 * tagged with its message so imageLoaded can recover the path.
	 */
	private void addMessagesToListView(List<ChatMessage> aMessages)
	{
		if (aMessages.size()>0)
		{
			int cnt = 0;
			for (ChatMessage msg : aMessages)
			{
				messages.add(msg);
				cnt++;
				if (
						(msg.profileImage!=null) && 
						(msg.profileImage.length()>0) &&
						(!profileImageCache.containsKey(msg.profileImage))
					)
				{
					MainActivity.imageManager.loadImage(msg.profileImage, msg, new Point(64,64), true, ChatMessagesActivity.this);
				}
			}
			if (cnt>0)
			{
				msgAdapter.notifyDataSetChanged();
				// Anchors the rows to the bottom of the list so the latest messages sit above the
				// input area.
				lstMessages.setStackFromBottom(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds from scratch each time the activity returns: with 3 read and 2 unread messages,
		// the list ends with the 3 read ones followed by the 2 unread ones.
		ChatServer.resume(this, new Handler(), channel.id);
		messages.clear();
		List<ChatMessage> read = ChatServer.getRead(channel.id);
		addMessagesToListView(read);		
		List<ChatMessage> unread = ChatServer.drainUnread(channel.id);
		addMessagesToListView(unread);
		updateShareLocationEnabled();
	}
	

	@Override
	public void onPause() {
		ChatServer.pause();
		super.onPause();
	}

	@Override
	public void imageLoaded(Bitmap bitmap, String localPath, Object tag, Throwable error) {
		// The tag is the ChatMessage passed to loadImage; the first result for a path is kept and
		// later results for the same path are ignored.
		ChatMessage msg = (ChatMessage)tag;
		if (!profileImageCache.containsKey(msg.profileImage))
		{
			profileImageCache.put(msg.profileImage, bitmap);
			msgAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onChatMessagesArrived(
			final List<ChatMessage> newMessages,
			HashMap<Integer, ChatChannel> channelById) {
		// Events for other channels are ignored; unread messages are drained on the calling thread
		// and appended through handler, since the list must change on the view thread.
		if (channelById.containsKey(channel.id))
		{
			final List<ChatMessage> unread = ChatServer.drainUnread(channel.id);
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					addMessagesToListView(unread);
				}
			});
		}
	}

	@Override
	public void onChatChannelsReloaded(
			List<ChatChannel> channels,
			HashMap<Integer, ChatChannel> channelById) {
		// Closes the screen when the reloaded channel map is missing or no longer holds this
		// channel.
		if (channelById == null)
			finish();
		else if (!channelById.containsKey(channel.id))
			finish();
	}

	@Override
	public void onChatMessagesDrained(ChatChannel cc) {
	}

	@Override
	public void onChatMessagesCleared(final ChatChannel cc) {
		// Channels are matched by id, and only the local list is cleared here.
		if (channel.id == cc.id)
		{
			messages.clear();
			msgAdapter.notifyDataSetChanged();
		}
	}
	

}
