package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.chat.ChatChannel;
import com.talsarex.android.majorforms.chat.ChatMessage;
import com.talsarex.android.majorforms.chat.ChatServer;
import com.talsarex.android.majorforms.db.DbHelper;
import com.talsarex.android.majorforms.db.ProfileDatabase;
import com.talsarex.android.majorforms.sync.CustomMultiPartEntity;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncDatabase;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms.tracklog.TracklogService;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits an existing chat channel or creates a new one. An id of -1 from the intent means a new
 * channel; a positive id loads the channel from the server first. Save and delete run
 * asynchronously, and a changed logo is uploaded afterwards as a separate multipart request.
 */
public class ChatChannelEditActivity extends Activity implements ImageManager.ImageCallback, ChatServer.ChatEventListener {
	/**
	 * This is static, so one wake lock is shared by every instance of this activity. It is created
	 * only once and kept across instances.
	 */
	private static volatile PowerManager.WakeLock wakeLock;

	private static int SELECT_IMAGE = 1; 
	private TextView lblTitle;
	private EditText edtName;
	private CheckBox chkPublic;
	private EditText edtDescription;
	private Button btnPhoto;
	private ProgressBar prgUpload;
	private Button btnSave;	
	private Button btnDelete;
	private ChatChannel channel;
	private Bitmap newImage;
	private boolean imageChanged;
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get a handler to post UI inside views
		handler = new Handler();
		
		// Get or create wake lock (if it is null)
		if (wakeLock == null)
		{
			PowerManager mgr = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off, so the logo upload
			// thread can finish. The tag is taken from the TracklogService class name rather than
			// from this class.
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TracklogService.class.getCanonicalName() );
		}		
		
		// initialize
		MainActivity.initGlobals(this);
		// The listener is registered here and unregistered in onDestroy. These two calls must stay
		// paired, or ChatServer keeps a reference to a destroyed activity.
		ChatServer.registerChatEventListener(this);
		ChatServer.initialize(this);
		// Create the layout
		setContentView(R.layout.activity_chateditchannel);
		// Get controls
		lblTitle = (TextView) findViewById(R.id.lblTitle);
		edtName = (EditText) findViewById(R.id.edtName);
		chkPublic = (CheckBox) findViewById(R.id.chkPublic);
		edtDescription = (EditText) findViewById(R.id.edtDescription);
		btnPhoto = (Button) findViewById(R.id.btnPhoto);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		prgUpload = (ProgressBar) findViewById(R.id.prgUpload);
		// Update UI
		prgUpload.setVisibility(View.INVISIBLE);
		imageChanged = false;
		// Create new item
		channel = new ChatChannel();
		// Get channel id (if present)
		channel.id = getIntent().getIntExtra("id", -1);
		// Only a positive id triggers a server load. The default of -1 leaves the form empty for a
		// new channel.
		if (channel.id > 0)
		{
			reloadInfo();
		}
		// Set title
		if (channel.id<0)
			lblTitle.setText(R.string.chat_create_new_channel);
		else
			lblTitle.setText(R.string.chat_edit_channel);
		// Update UI for the first time; a channel being reloaded stays disabled until it arrives.
		if (channel.id <= 0)
			setLoading(false);		
		// Set controls button behavior
		btnPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Select a photo
				startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_IMAGE);
			}
        });
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        String error = null;
		        String name = edtName.getText().toString().trim();
		        int is_public = (chkPublic.isChecked()) ? 1 : 0;
		        String description = edtDescription.getText().toString().trim();
		        
		        // This must be captured before the request is sent, because onResponse overwrites
		        // channel.id with the id returned by the server.
		        boolean was_new;
		        if (channel.id<0)
		        	was_new = true;
		        else
		        	was_new = false;
		        
		        // Validate name
		        if (name.length()<4)
		        	error = getString(R.string.name_must_be_at_least_4_chars);
		        
		        // Show any errors
		        if (error!=null)
		        	Toast.makeText(ChatChannelEditActivity.this, error, Toast.LENGTH_LONG).show();
		        else
		        {	
		        	// Build a request for the server
					JSONObject request = new JSONObject();
		        	try 
		        	{
	        			// Set action
		        		if (channel.id<0)
		        			request.put("action", "chat_create_channel");
		        		else
		        		{
		        			request.put("action", "chat_edit_channel");
		        			// The server refers to a channel as a share_group_id.
		        			request.put("share_group_id", channel.id);
		        		}
		        		// Set parameters
		        		request.put("name", name);
		        		request.put("is_public", is_public);
		        		request.put("description", description);
					} 
		        	catch (JSONException je) 
					{
		        		Toast.makeText(ChatChannelEditActivity.this, je.toString(), Toast.LENGTH_LONG).show();
						je.printStackTrace();
					}
		        	// Show please wait
		            setLoading(true);
					// Execute request
					Server.sendAuthorizedRequestAsync(ChatChannelEditActivity.this, 
							request, 
							new Server.AsyncResponseHandler()
							{
								@Override
								public void onResponse(JSONObject response) {
									try
									{
										// Get new channel id
										channel.id = response.getInt("id");
										// The upload uses the id just returned, so a brand-new
										// channel already exists on the server before its logo is
										// sent. Here the activity finishes only after the upload
										// thread posts back. A picture that did not load is not
										// sent.
										if (imageChanged && newImage != null)
										{
											// Upload logo to the server
											// Upload is launched in a separate thread
											// Exceptions are handled in that thread
											doStartUploadLogo(was_new);
										}
										else if (was_new)
										{
											// Channel is saved OK
											Toast.makeText(ChatChannelEditActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
											// Make sure chat is ONLINE
											if (!ChatServer.isOnline())
											{
												// Chat server is offline, make it online
												ChatServer.goOnline();
											}
											// Finish current activity
											finish();
										}
										else
										{
											// Channel is saved OK
											Toast.makeText(ChatChannelEditActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
											// Finish current activity
											finish();
										}
									}
									catch (JSONException je) 
									{
										Toast.makeText(ChatChannelEditActivity.this, je.toString(), Toast.LENGTH_LONG).show();
										je.printStackTrace();
										// Hide please wait
										setLoading(false);
									}
								}
								@Override
								public void onException(Exception e) 
								{
									e.printStackTrace();
									// This failure path leaves channel.id unchanged.
									Toast.makeText(ChatChannelEditActivity.this, e.toString(), Toast.LENGTH_LONG).show();
									// Hide please wait
									setLoading(false);
									// Disable button
									btnDelete.setEnabled(false);
								}
							}, 
							null, handler);
		        }
			}
        });		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CONFIRM!
				new AlertDialog.Builder(ChatChannelEditActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.confirm)
				.setMessage(R.string.really_delete)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Really delete
						doDeleteChannel();
					} 
				})
				.setNegativeButton(R.string.no, null)
				.show();
			}
        });
	}
	
	/**
	 * Sends the delete request for the current channel id. This is reached only through the
	 * confirmation dialog.
	 */
	public void doDeleteChannel()
	{
		// Build a request for the server
		JSONObject request = new JSONObject();
    	try 
    	{
			// Set action
			request.put("action", "chat_delete_channel");
			request.put("share_group_id", channel.id);
		} 
    	catch (JSONException je) 
		{
    		Toast.makeText(ChatChannelEditActivity.this, je.toString(), Toast.LENGTH_LONG).show();
			je.printStackTrace();
		}
    	// Show please wait
        setLoading(true);
		// Execute request
		Server.sendAuthorizedRequestAsync(ChatChannelEditActivity.this, 
				request, 
				new Server.AsyncResponseHandler()
				{
					@Override
					public void onResponse(JSONObject response) {
						try
						{
							// Get channel id from the response
							channel.id = response.getInt("id");
							// Channel is deleted OK
							finish();
						}
						catch (JSONException je) 
						{
							Toast.makeText(ChatChannelEditActivity.this, je.toString(), Toast.LENGTH_LONG).show();
							je.printStackTrace();
							// Hide please wait
							setLoading(false);
						}
					}
					@Override
					public void onException(Exception e) 
					{
						e.printStackTrace();
						Toast.makeText(ChatChannelEditActivity.this, e.toString(), Toast.LENGTH_LONG).show();
						// Hide please wait
						setLoading(false);
						// Disable button
						btnDelete.setEnabled(false);
						// Reload channels
						ChatServer.reloadChannels(false);
					}
				}, 
				null, handler);
	}
		
	/**
	 * Copies channel fields into the form. The logo is loaded as a 200x200 preview only when its
	 * path is non-empty, and the result arrives later through imageLoaded.
	 */
	public void updateInfo()
	{
		edtName.setText(channel.name);
		chkPublic.setChecked(channel.is_public);
		edtDescription.setText(channel.description);	
		if (channel.logo!=null && channel.logo.length()>0)
			MainActivity.imageManager.loadImage(channel.logo, null, new Point(200, 200), true, this);
	}
	
	/**
	 * Enables or disables every control as a group while a request is running. Delete is enabled
	 * only for a saved channel (id > 0) and never while loading.
	 */
	public void setLoading(boolean value)
	{
		edtName.setEnabled(!value);
		chkPublic.setEnabled(!value);
		edtDescription.setEnabled(!value);
		btnPhoto.setEnabled(!value);
		btnSave.setEnabled(!value);
		btnDelete.setEnabled(channel.id>0 && !value);
		
		// The progress bar is shown only while an image upload is pending. Plain saves just swap
		// the button icons to an hourglass.
		if (value && imageChanged)
			prgUpload.setVisibility(View.VISIBLE);
		else
			prgUpload.setVisibility(View.INVISIBLE);
		
		if (value)
		{
			btnSave.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.hourglass_96, 0, 0);
			btnDelete.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.hourglass_96, 0, 0);
		}
		else
		{
			btnSave.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.ic_menu_save, 0, 0 );
			btnDelete.setCompoundDrawablesWithIntrinsicBounds( 0, android.R.drawable.ic_delete, 0, 0 );
		}
		
	}	
	
	/**
	 * Fetches the channel from the server and refreshes the form. The cancellation of loading
	 * happens in every branch, so the form is never left disabled.
	 */
	public void reloadInfo()
	{
		// Build a request for the server
		JSONObject request = new JSONObject();
    	try 
    	{
			// Set action
			request.put("action", "chat_channelinfo");
			request.put("share_group_id", channel.id);
		} 
    	catch (JSONException je) 
		{
    		Toast.makeText(ChatChannelEditActivity.this, je.toString(), Toast.LENGTH_LONG).show();
			je.printStackTrace();
		}
    	// Show please wait
        setLoading(true);
		// Execute request
		Server.sendAuthorizedRequestAsync(ChatChannelEditActivity.this, 
				request, 
				new Server.AsyncResponseHandler()
				{
					@Override
					public void onResponse(JSONObject response) {
						try
						{
							ChatChannel cc = new ChatChannel();
							cc.loadFromJSON(response.getJSONObject("channel"));
							// The field is replaced only after parsing succeeds, so a malformed
							// response leaves the previous channel untouched.
							channel = cc;
							// Hide please wait
							setLoading(false);
							// Update info
							updateInfo();
						}
						catch (JSONException je) 
						{
							Toast.makeText(ChatChannelEditActivity.this, je.toString(), Toast.LENGTH_LONG).show();
							je.printStackTrace();
							// Hide please wait
							setLoading(false);
							// Disable button
							btnDelete.setEnabled(false);
						}
					}
					@Override
					public void onException(Exception e) 
					{
						e.printStackTrace();
						Toast.makeText(ChatChannelEditActivity.this, e.toString(), Toast.LENGTH_LONG).show();
						// Hide please wait
						setLoading(false);
						// Disable button
						btnDelete.setEnabled(false);
					}
				}, 
				null, handler);
	}
	
	/**
	 * Posts to the handler so the reload runs on the UI thread. This requires the activity to be
	 * hosted inside a ChatChannelManageActivity.
	 */
	public void reloadParentTabs()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run() {
				((ChatChannelManageActivity) getParent()).reloadAllTabs(channel.id);
			}
		});
	}

	/////////////////////////////////////////////////////////////////
	//
	//   Event handling
	//
	/////////////////////////////////////////////////////////////////
	
	@Override
	public void onDestroy() 
	{
		ChatServer.unRegisterChatEventListener(this);
		// Call inherited
		super.onDestroy();
	}
	
	@Override
    public void onResume() 
	{
        super.onResume();
        // Reconnect (required)
        ChatServer.resume(this, handler, 0);
    }
	
	@Override
    public void onPause() 
	{
        // Pairs with ChatServer.resume in onResume.
        ChatServer.pause();
        // Call inherited
        super.onPause();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == SELECT_IMAGE)
	    {
	    	if (resultCode == RESULT_OK) 
	    	{
	    		// Get input selected!
	    		Uri selectedImageUri = null;
	    		if (data!=null && data.getData()!=null)
	    		{
	    			// Get URI of the image
	    			selectedImageUri = data.getData();
	    		}	    	
				// File must exists
	    		if (selectedImageUri==null)
	    		{
	    			Util.showAlert(this, "Sorry, the file could not be found");
	    			// Send crash report to the server
					Server.sendCrashreport(new Exception("File not found: "+data));
	    		}
	    		else
	    		{
	    			// URI scheme is "content": convert it to URI-file
	    			if (selectedImageUri.getScheme().equals("content")) 
	    			{
						// A "content" URI is resolved to a file path through the media DATA
						// column. If there is no cursor, no row or no path, the content URI is
						// kept, and the existence check below then fails.
						Cursor cursor = getContentResolver().query(selectedImageUri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
						try
						{
							if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) 
							{
							    selectedImageUri = Uri.parse(DbHelper.getString(cursor, 0));
							}
						}
						finally
						{
							if (cursor != null)
								cursor.close();
						}    			
	    	    	}
					// Make sure the URI leads to an existing file
					if (!(new File(selectedImageUri.getPath())).exists())
					{
						Util.showAlert(this, "Sorry, the file could not be found");
					}
					else
					{
			    		// Update logo path
			    		channel.logo = selectedImageUri.getPath();
				    	// Preview image
				    	MainActivity.imageManager.loadImage(selectedImageUri.getPath(), null, new Point(200, 200), true, this);
				    	// Changed
				    	imageChanged = true;
					}		
	    		}
			}
	    }
	}

	@Override
	public void onChatChannelsReloaded(List<ChatChannel> channelList, HashMap<Integer, ChatChannel> channelDict) {
		// I don't need this
	}

	@Override
	public void onChatMessagesArrived(List<ChatMessage> messageList, HashMap<Integer, ChatChannel> channelDict) {
		// I don't need this
	}

	@Override
	public void onChatMessagesDrained(ChatChannel channel) {
		// I don't need this
	}	

	@Override
	public void onChatMessagesCleared(ChatChannel channel) {
		// I don't need this
	}

	
	/////////////////////////////////////////////////////////////////
	//
	//   Add photo handling
	//
	/////////////////////////////////////////////////////////////////	
	
	@Override
	public void imageLoaded (Bitmap bitmap, String localPath, Object tag, Throwable error)
	{
		// Thumbnail preview
		btnPhoto.setCompoundDrawablesWithIntrinsicBounds( null, new BitmapDrawable(bitmap), null, null );
		// This holds the last bitmap loaded, whether it came from the server or from the picker.
		// The upload compresses whichever bitmap arrived most recently.
		newImage = bitmap;				
	}	
	
	private Thread doStartUploadLogo(boolean was_new) 
	{
		// Show please wait
        setLoading(true);
        // Convert the image to byte array
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		// The image is compressed to JPEG at quality 90 on the calling thread, before the worker
		// starts. This means the worker only sends bytes.
		newImage.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		// Execute upload synchro in a separate thread
		Thread uploadThread = new Thread()
		{
			public void run()
			{
				// The lock is held for the whole upload and released in the finally block, even
				// when the profile is missing or the upload throws.
				wakeLock.acquire();
				try
				{
					// Publish upload progress on the progress bar
					final SyncDatabase.ProgressPublisher pp = new SyncDatabase.ProgressPublisher()
					{
						@Override
						public void showProgress(String status, String description, Integer progress, boolean showInNotificationArea) {
							// Progress is published from the upload thread.
							prgUpload.setProgress(progress);
						}
						@Override
						public boolean isCancelled() {
							// This publisher never cancels, so the abort branch in doUploadLogo
							// cannot be reached from this activity.
							return false;
						}
					};
					// Load the profile
					Profile profile;
					ProfileDatabase pdb = new ProfileDatabase(ChatChannelEditActivity.this);
					try 
					{
						// The profile is keyed by the app_id resource. The database is closed even
						// if loading fails.
						profile = pdb.load(getResources().getInteger(R.integer.app_id));
					} 
					finally 
					{
						pdb.close();
					}
					// Profile must exists!
					if (profile==null)
						return;
					try 
					{
						SyncSession ss = Server.CreateNewSession(profile, ChatChannelEditActivity.this, pp, false);
						// Upload logo to server
						ChatChannelEditActivity.this.doUploadLogo(channel.id, baos, ss, pp);
						// Show success message
						handler.post(new Runnable()
						{
							@Override
							public void run() {
								Toast.makeText(ChatChannelEditActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
								if (was_new)
								{
									// finish current activity
									finish();
									// Make sure chat is ONLINE
									if (!ChatServer.isOnline())
										// Chat server is offline, make it online
										ChatServer.goOnline();
								}
								else
								{
									// finish current activity
									finish();
								}
							}
						});
					} 
					catch (final Exception e) 
					{
						e.printStackTrace();
						// The failure is shown and loading is cancelled, so the form can be saved
						// again.
						Log.e("ChatChannelEditActivity", "Logo upload failed!", e);
						handler.post(new Runnable()
						{
							@Override
							public void run() {
								Toast.makeText(ChatChannelEditActivity.this, e.toString(), Toast.LENGTH_LONG).show();
								setLoading(false);
							}
						});
					}
				}
				finally
				{
					wakeLock.release();
				}
			}
		};
		// Start upload thread
		uploadThread.start();
		// Return thread object
		return uploadThread;
	}
	
	
	/**
	 * Posts the JPEG bytes and share_group_id as multipart form data to the API URL, reporting
	 * progress through pp. The method throws if the server replies with an error or with non-JSON
	 * content.
	 */
	public void doUploadLogo(Integer share_group_id, ByteArrayOutputStream jpegImageData, SyncSession session, final SyncDatabase.ProgressPublisher pp) throws Exception
	{
    	// Create a new HTTP Client
    	HttpClient   httpClient = new DefaultHttpClient();
    	HttpContext httpContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(Local.getApiUrl());
        
        // Multipart: get progress info
        CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
			@Override
			public void transferred(long num, long total) throws IOException
			{
                if (pp.isCancelled())
                {
                	// Transfer was canceled
                	// Raise exception to abort transfer
                	throw new IOException(ChatChannelEditActivity.this.getString(R.string.transfer_aborted_by_user));
                }
                else
                {
                	// Update progress bar
                	int percent = (int) (((float)(num) / (float)(total)) * 100);
    				pp.showProgress(null, String.format("%s / %s",
    						Util.sizeToString(num),
    						Util.sizeToString(total) ),
    					percent, true);
                }
			}
		});

        // Create bytearray body for the part
        ByteArrayBody bab = new ByteArrayBody(jpegImageData.toByteArray(), "logo.jpg");
        
        // Create full request
        session.CreateRequest("chat_upload_channel_logo", multipartContent);
        // Add share_group_id
		multipartContent.addPart("share_group_id", new StringBody(share_group_id.toString()));
        // Add logo image
        multipartContent.addPart("logo", bab);
        // Start the upload
        httpPost.setEntity(multipartContent);
        HttpResponse response = httpClient.execute(httpPost, httpContext);
        
        String responseStr = Util.inputStreamToString(response.getEntity().getContent(), "UTF-8");
        try
        {
        	// Error will raise exception
        	Server.CheckJSONError(new JSONObject(responseStr));
        }
        catch (JSONException je)
        {
        	throw new Exception("Invalid message from server:\n" + responseStr);
        }
        
        // Reload all channels in the background
     	ChatServer.reloadChannels(true);
	}	
	
}
