/*
 * Shows one chat channel, received as a serialized extra in the launching intent, and lets the
 * user join it, leave it or cancel a pending join request. onCreate registers for chat events,
 * finds the views, wires the join/leave button and then fetches fresh channel info from the
 * server. The channel field is the shared state: reloadInfo replaces it with a newly parsed
 * object, the button's reply updates it in place, and updateInfo renders it. A channel reload
 * event from ChatServer triggers reloadInfo again until onDestroy unregisters the listener.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.chat.ChatChannel;
import com.talsarex.android.majorforms.chat.ChatMessage;
import com.talsarex.android.majorforms.chat.ChatServer;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms_1014.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ChatChannelJoinActivity extends Activity implements ImageManager.ImageCallback,ChatServer.ChatEventListener{

	private TextView 		lblChannelInfo;
	private ImageView 	imgChannel;
	private ImageButton btnJoinLeave;
	private ChatChannel channel;
	/**
	 * Created in onCreate and passed to every server request this activity sends.
	 */
	private Handler 		handler;
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must exist before the click listener is set and before reloadInfo runs at the end of
		// onCreate, since both hand it to the server call.
		handler = new Handler();
		
        // initialize globals
        MainActivity.initGlobals(ChatChannelJoinActivity.this);
        // Paired with the unregister call in onDestroy; while registered, onChatChannelsReloaded
        // refreshes this screen.
        ChatServer.registerChatEventListener(ChatChannelJoinActivity.this);
        ChatServer.initialize(this);

        setContentView(R.layout.activity_chatchanneljoin);
        
        // get the channel object from intent
        channel = (ChatChannel)getIntent().getExtras().getSerializable("channel");
        
        // Find views
        lblChannelInfo 	= (TextView)findViewById(R.id.lblChannelInfo);
        imgChannel 			= (ImageView)findViewById(R.id.imgChannel);
        btnJoinLeave 		= (ImageButton)findViewById(R.id.btnJoinLeave);

        // Event handlers
        btnJoinLeave.setOnClickListener(new View.OnClickListener(){
	  	 		// The action follows the same three-way state that updateInfo uses for the button
	  	 		// image: joined sends leave, a pending request sends cancel, anything else sends
	  	 		// join. The button stays disabled until onResponse or onException re-enables it,
	  	 		// so only one request is in flight.
	  	 		public void onClick(View v) {
	  	 			// Disable button until request completes
	  	 			btnJoinLeave.setEnabled(false);
	  	 			// Decide what request to send
	  	 			String action = null;
	  	 			if (channel.is_joined){
	  	 	      action = "chat_leave_channel";
	  	 			}
	  	 			else{
	  		 	 	  if (channel.is_join_requested)
	  		 	 		action = "chat_cancel_join_request";
	  		 	 	  else
	  		 	 		action = "chat_join_channel";
	  	 			}
	  	 	  	// Create request
	  						JSONObject request = new JSONObject();
	  	 	  	try
	  	 	  	{
	  	 	  		request.put("action", action);
	  	 	  		request.put("share_group_id", channel.id);
	  		 	  } catch (JSONException e) {
	  	 	    	// Re-enable button (request completed with error)
	  						btnJoinLeave.setEnabled(true);
	  	 	    	Toast.makeText(ChatChannelJoinActivity.this, e.toString(), Toast.LENGTH_LONG).show();
	  	 	    	e.printStackTrace();
	  	 	  	}
	  	 	  	Log.e("request",request.toString());
	  	 			// Send request to server
	  	 			Server.sendAuthorizedRequestAsync(
	  	 																	ChatChannelJoinActivity.this, 
	  	 																	request, 
	  	 																	new Server.AsyncResponseHandler(){
										
										// Called when response delivered to us
					          public void onResponse(JSONObject response){
	  	 												// Re-enable button (request completed succesfully)
	  	 												btnJoinLeave.setEnabled(true);
				             	// Update channel object
				              try {
		 	 	  							// Merges the reply's "channel" object into the
		 	 	  							// existing channel. updateInfo still runs if parsing
		 	 	  							// fails, redrawing from whatever state the channel
		 	 	  							// holds.
		 	 	  							channel.loadFromJSON(response.getJSONObject("channel"));
				             	} 
				              catch (JSONException e) {
				                // Report error (this should not happen)
				            	  Toast.makeText(ChatChannelJoinActivity.this, e.toString(), Toast.LENGTH_LONG).show();
				            	  e.printStackTrace();
				              }
				              // Refresh the displayed channel info
				              updateInfo();
				        			}
			
				 	 			  // Called when exception occured during request 
				          public void onException(Exception e){
				        	  	// Re-enable button (request completed with error)
	  	 											btnJoinLeave.setEnabled(true);
				            	// Show error message
				              e.printStackTrace();
				              Toast.makeText(ChatChannelJoinActivity.this, e.toString(), Toast.LENGTH_LONG).show();
				            }
					 	 		},
	  	 																	null, // No progress dialog wanted
	  		 													handler);
	  						}
	  	 		}
	  	 );
	  		
        // The views keep their layout defaults until this reply arrives, because updateInfo is not
        // called earlier.
        reloadInfo();
	}
		
	@Override
	public void onDestroy(){
    ChatServer.unRegisterChatEventListener(ChatChannelJoinActivity.this);
    super.onDestroy();
	}

	/**
	 * Rebuilds every part of the screen from the channel field, so it is safe to call after any
	 * change to channel.
	 */
	public void updateInfo(){
		// Display group name
		lblChannelInfo.setText(Html.fromHtml(channel.toHTML(this)));
		// Load image
	  if (channel.logo!=null && channel.logo.length()>0){
	  	// imgChannel is passed as the tag that imageLoaded casts back to an ImageView. The logo is
	  	// fetched only when the path is non-empty.
	  	MainActivity.imageManager.loadImage(channel.logo, imgChannel, new Point(96,96), true, this);
	  }
	  // Select an approriate button
	  if (channel.is_joined)
	  	btnJoinLeave.setImageResource(R.drawable.chat_leave_channel_96);
	  else
	  if (channel.is_join_requested)
	  	btnJoinLeave.setImageResource(R.drawable.chat_join_pending_96);
	  else
	  	btnJoinLeave.setImageResource(R.drawable.chat_join_channel_96);
	}
	
  // Reload channel info from server
  public void reloadInfo(){
  	// Prepare request
		JSONObject request = new JSONObject();
  	try
  	{
  		request.put("action", "chat_channelinfo");
  		request.put("share_group_id", channel.id);
	  } catch (JSONException e) {
    	// Report error (this should not happen)
    	Toast.makeText(ChatChannelJoinActivity.this, e.toString(), Toast.LENGTH_LONG).show();
    	e.printStackTrace();
  	}
  	// Send request to server
  	Server.sendAuthorizedRequestAsync(
  																	ChatChannelJoinActivity.this, 
  																	request, 
  																	new Server.AsyncResponseHandler(){
								
										// Called when response delivered to us
					          public void onResponse(JSONObject response){
				            	try{
				            		// The new object replaces channel only after loadFromJSON
				            		// succeeds, so a malformed reply leaves the previous channel
				            		// and display unchanged.
				            		ChatChannel cc = new ChatChannel();
				            		cc.loadFromJSON(response.getJSONObject("channel"));
				            		channel = cc;
				            		updateInfo();
				            	}
				            	catch(JSONException e){
						            	Toast.makeText(ChatChannelJoinActivity.this, e.toString(), Toast.LENGTH_LONG).show();
						            	e.printStackTrace();
				            	}
				        			}
			
				 	 			  // Called when exception occured during request 
				          public void onException(Exception e){
				            // Show error message
				              e.printStackTrace();
				              Toast.makeText(ChatChannelJoinActivity.this, e.toString(), Toast.LENGTH_LONG).show();
				            }
					 	 		},
  																	null, // No progress dialog wanted
  		 													handler);
  }

  @Override
	public void onResume(){
	  super.onResume();
    // ChatServer.pause in onPause balances this call, so the chat server runs only while the
    // screen is in the foreground.
    ChatServer.resume(ChatChannelJoinActivity.this, new Handler(), 0);
	}
	
  @Override
  public void onPause(){
  	ChatServer.pause();
      super.onPause();
  }

	/**
	 * tag is the ImageView passed to loadImage in updateInfo.
	 */
	public void imageLoaded(Bitmap image, String localPath, Object tag,Throwable exception){
		ImageView iv = (ImageView)tag;
		iv.setImageBitmap(image);
	}
	
	/**
	 * Any reload of the channel list triggers a fresh fetch of this one channel by id.
	 */
	public void onChatChannelsReloaded(List<ChatChannel> channels, HashMap<Integer, ChatChannel> channelById) {
		// Re-load current channel
		reloadInfo();
	}

	/**
	 * Message events do not affect this screen, so the remaining callbacks are empty.
	 */
	public void onChatMessagesArrived(List<ChatMessage> msgs, HashMap<Integer, ChatChannel> channelById) {
	}

	public void onChatMessagesDrained(ChatChannel cc) {
	}

	public void onChatMessagesCleared(ChatChannel cc) {
	}
	
}
