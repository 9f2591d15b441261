/*
 * Keeps one chat client for the whole process in static state. initialize loads the profile,
 * notification and GPS services and a sound, then starts two worker threads. MessagePoller sends a
 * "poll" request again and again while online, and passes new messages to
 * notifyChatMessagesArrived, which files them as unread per channel and tells registered
 * listeners. MessageSender takes queued outgoing messages one at a time and posts them. Both
 * workers go through makeSession, which logs in again when there is no session or it has sat idle
 * too long, and through sendRequestSlow, which posts a multipart request to the chat API and
 * returns its "result" object.
 */
package com.talsarex.android.majorforms.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.activity.ChatActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.db.ProfileDatabase;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Triplet;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one connection, one channel list and one pair of worker threads are
 * shared by every screen in the process.
 */
public class ChatServer
{
	private static final boolean DEBUG_SERVER = false;
			
	/**
	 * Codes carried in a ChatServerError come from the server's errorcode field, while local parse
	 * failures use -1. On ERROR_UNAUTHORIZED both workers drop the session, so the next
	 * makeSession logs in again.
	 */
	public final static int ERROR_INVALID_REQUEST = 1;
	public final static int ERROR_UNAUTHORIZED = 2;
	public final static int ERROR_LOGIN_FAILED = 3;
	public final static int ERROR_INVALID_PROFILE = 4;
	public final static int ERROR_ACCESS_DENIED = 5;
	public final static int ERROR_INTERNAL = 500;

	/**
	 * Filled by reloadChannels from the getchannels reply, and null before the first load and
	 * after a failed one. channelById indexes the same ChatChannel objects by id, so read and
	 * unread lists changed through either one are shared.
	 */
	private static List<ChatChannel> myChannels;
	private static HashMap<Integer,ChatChannel> channelById;
	
	/**
	 * Replaced by makeSession after each login, and set to null by clearSession when the server
	 * answers unauthorized.
	 */
	private static ChatSession session;
	private static Profile profile;

	private static MessagePoller messagepoller;
	private static MessageSender messagesender;

	/**
	 * Times in milliseconds from System.currentTimeMillis. session_last_used is refreshed by each
	 * successful request and reset to 0 after a failed login, which forces a new login on the next
	 * makeSession.
	 */
	private static long last_createsession_attempt;
	private static long session_last_used;
	private static long SESSION_MAX_AGE = 20000; // reconnect after being idle for 20 seconds
	private static long MIN_RECONNECT_INTERVAL = 30000; // Do not allow automatic reconnection less than 30 seconds
	
	/**
	 * Set by resume and cleared by pause. While it is null, makeSession does not log in and posted
	 * toasts are not shown.
	 */
	private static Activity activity;
	private static Handler handler; // send messages to the UI thread
	/**
	 * Zero means no channel is on screen, so showMessagesNotification then notifies for messages
	 * of any channel.
	 */
	private static int activeChannelId = 0;

	// broadcasting notifications
	private static final int NOTIFY_CHAT_MESSAGE = 1;
	private static Context ctx;
	private static NotificationManager mNM;
	private static GPSManager gpsManager;
	/**
	 * Written by the GPS listener only when a fix has moved more than 25 metres, and read by the
	 * poller and the sender to attach the user's position.
	 */
	private static Location location; // last known location
	
	// Sound players
	private static SoundPool soundPool;
	/**
	 * Sample id returned by SoundPool.load and used by playSound.
	 */
	private static int SOUND_CHAT_MESSAGE_RECEIVED;

	/**
	 * initialized keeps a second initialize from running and gates the public calls. isOnline
	 * decides whether the workers do network work. GPS tracking runs only while both isOnline and
	 * locationShareEnabled are true.
	 */
	private static AtomicBoolean initialized = new AtomicBoolean(false);
	private static AtomicBoolean isOnline = new AtomicBoolean(false);
	private static AtomicBoolean locationShareEnabled = new AtomicBoolean(false);
	
	//============================== CHAT EVENT LISTENERS
	
	public interface ChatEventListener
	{
		void onChatMessagesArrived(List<ChatMessage> messages, HashMap<Integer,ChatChannel> channelById);
		void onChatMessagesDrained(ChatChannel channel);
		void onChatMessagesCleared(ChatChannel channel);
		void onChatChannelsReloaded(List<ChatChannel> channels,HashMap<Integer,ChatChannel> byId);
	}

	/**
	 * Guards chatEventListeners. Wherever both locks are needed, channelsLock is taken first and
	 * eventLock second, the same order in every method here, so two threads never each hold one
	 * while waiting for the other.
	 */
	private static ReentrantLock eventLock = new ReentrantLock();
	private static List<ChatEventListener> chatEventListeners = new ArrayList<ChatServer.ChatEventListener>();

	/**
	 * Listeners are kept in a list, so a listener added twice receives each event twice, and one
	 * unRegister call removes only one occurrence.
	 */
	public static void registerChatEventListener(ChatEventListener listener)
	{
		eventLock.lock();
		try
		{
			chatEventListeners.add(listener); 
		}
		finally
		{
			eventLock.unlock();
		}
	}

	public static void unRegisterChatEventListener(ChatEventListener listener)
	{
		eventLock.lock();
		try
		{
			chatEventListeners.remove(listener); 
		}
		finally
		{
			eventLock.unlock();
		}
	}

	/**
	 * Called by the poller with a non-empty batch. The sound and the notification come first,
	 * outside the locks. Then each message is appended to its channel's unread list, with channels
	 * missing from channelById skipped, and every listener gets the whole batch together with the
	 * channel map.
	 */
	private static void notifyChatMessagesArrived(List<ChatMessage> messages)
	{
		playSound();
		showMessagesNotification(messages);

		channelsLock.lock();
		try
		{
			for (ChatMessage msg : messages)
			{
				if (channelById.containsKey(msg.channel))
					channelById.get(msg.channel).unread.add(msg);
			}
			eventLock.lock();
			try
			{
				for(ChatEventListener cev : chatEventListeners)
					cev.onChatMessagesArrived(messages,channelById);
			}
			finally
			{
				eventLock.unlock();
			}
		}
		finally
		{
			channelsLock.unlock();
		}
	}

	/**
	 * Walks the listener list without locking, so the caller must hold eventLock, as drainUnread
	 * does.
	 */
	private static void notifyChatMessagesDrained(ChatChannel channel)
	{
		for(ChatEventListener cev : chatEventListeners)
			cev.onChatMessagesDrained(channel);
	}
	
	/**
	 * Like notifyChatMessagesDrained, this relies on the caller holding eventLock, as
	 * clearMessages does.
	 */
	private static void notifyChatMessagesCleared(ChatChannel channel)
	{
		for(ChatEventListener cev : chatEventListeners)
			cev.onChatMessagesCleared(channel);
	}
	
	/**
	 * Returns a copy of the channel's read list, so callers can keep or change it without touching
	 * the shared list. An unknown channel or a missing channel map gives an empty list.
	 */
	public static List<ChatMessage> getRead(Integer channel)
	{
		List<ChatMessage> result = new ArrayList<ChatMessage>();
		channelsLock.lock();
		try
		{
			eventLock.lock();
			try
			{
				if (channelById != null && channelById.containsKey(channel))
					result.addAll(channelById.get(channel).read);
			}
			finally
			{
				eventLock.unlock();
			}
		}
		finally
		{
			channelsLock.unlock();
		}
		return result;
	}
	
	/**
	 * Fetch messages for a channel.
	 * The messages are removed from the unread list and moved to the read list.
	 * Returns the moved messages.
	 * @param channel
	 */
	public static List<ChatMessage> drainUnread(Integer channel)
	{
		List<ChatMessage> result = new ArrayList<ChatMessage>();
		channelsLock.lock();
		try
		{
			eventLock.lock();
			try
			{
				// Example: with unread [a,b] and read [x], the result is [a,b], read becomes
				// [x,a,b] and unread becomes empty. Listeners are told while both locks are still
				// held.
				if (channelById != null && channelById.containsKey(channel))
				{
					ChatChannel cc = channelById.get(channel);
					result.addAll(cc.unread);
					cc.read.addAll(cc.unread);
					cc.unread.clear();
					notifyChatMessagesDrained(cc);
				}
			}
			finally
			{
				eventLock.unlock();
			}
		}
		finally
		{
			channelsLock.unlock();
		}
		return result;
	}
	

	/**
	 * Takes no channelsLock of its own: reloadChannels calls it with that lock held, while
	 * goOnline and goOffline call it without. When offline, listeners receive null for both the
	 * list and the map, although the loaded channels are kept.
	 */
	private static void notifyChatChannelsReloaded()
	{
		boolean isOnline = isOnline();
		eventLock.lock();
		try
		{
			for(ChatEventListener cev : chatEventListeners)
				if (isOnline)
					cev.onChatChannelsReloaded(myChannels,channelById);
				else
					cev.onChatChannelsReloaded(null,null);
		}
		finally
		{
			eventLock.unlock();
		}
	}

	/**
	 * Hands one listener the current channel state on request. Unlike notifyChatChannelsReloaded
	 * it passes the data even when offline, and both arguments may be null before the first load.
	 */
	public static void sendChannelsReloaded(ChatEventListener listener)
	{
		channelsLock.lock();
		try
		{
			eventLock.lock();
			try
			{
				listener.onChatChannelsReloaded(myChannels,channelById);
			}
			finally
			{
				eventLock.unlock();
			}
		}
		finally
		{
			channelsLock.unlock();
		}
	}
	
	/**
	 * Toasts must be made on the UI thread, so the text is posted to the handler set by resume.
	 * Before initialize or after pause nothing is shown.
	 */
	private static void sendToast(final CharSequence message)
	{
		if (initialized.get() && handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					// The screen may have paused since the post, which clears activity.
					if (activity != null)
						Toast.makeText(activity,message,Toast.LENGTH_LONG).show();						
				}
			});
	}

	/**
	 * Same as the CharSequence form, except that the string resource is resolved only when the
	 * runnable runs.
	 */
	private static void sendToast(final int messageResId)
	{
		if (initialized.get() && handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					// The screen may have paused since the post, which clears activity.
					if (activity != null)
						Toast.makeText(activity,messageResId,Toast.LENGTH_LONG).show();						
				}
			});
	}
	
	//============================== GENERIC ROUTINES
	private static void waitSome(long amount)
	{
		// The interrupt is swallowed, so a waiting worker just goes on with its loop early.
		try 
		{
			// An amount at or below zero does not wait.
			Thread.sleep(Math.max(0, amount));
		} 
		catch (InterruptedException e) 
		{
		}
	}
	
	//============================== INITIALIZATION

	/**
	 * Must be called before resume().
	 * @param activity
	 */
	public static void initialize(Activity activity)
	{
		// A repeated call does nothing. The first call sets every field and sets the flag just
		// before the threads start, so the threads find everything ready.
		if (!initialized.get())
		{
			// Load global singletons: singleton classes must be loaded before being used!
			MainActivity.initGlobals(activity);
			// Load active profile for messaging
			ProfileDatabase pdb = new ProfileDatabase(activity);
			try
			{ 
				// The profile stored under this app's own id is the one used to log in.
				ChatServer.profile = pdb.load(activity.getResources().getInteger(R.integer.app_id)); 
			} 
			finally 
			{	
				pdb.close();
			}
			// Get notification manager
			ChatServer.ctx = activity.getApplicationContext();
			ChatServer.mNM = (NotificationManager)activity.getSystemService(ctx.NOTIFICATION_SERVICE);
			// Prepare for tracking user's location
			gpsManager = new GPSManager(activity);
			gpsManager.setGpsListener(new GPSManager.GpsListener() 
			{
				@Override
				public void onLocationChanged(Location aLocation) 
				{
					// An address lookup runs when no fix is stored yet or the new fix is more than
					// 25 metres away. For example, a fix 10 m from the stored one leaves location
					// unchanged, while one 30 m away replaces it and starts a lookup.
					boolean update_address = true;
					if (location != null)
						if (aLocation.distanceTo(location)>25)
							update_address = true;
						else
							update_address = false;
					if (update_address)
					{
						// Store last updated location
						location = aLocation;
						// Load address
						final Location requestLocation = aLocation;
						gpsManager.loadAddress(aLocation,new GPSManager.AddressListener() 
						{								
								@Override
								public void onAddress(final Location loadedLocation, Address address) 
								{
									// Lookups answer asynchronously, so the address is kept only
									// when the reply belongs to the request made here, compared by
									// object identity. Replies for older fixes are ignored.
									if (requestLocation == loadedLocation)
									{
										// This is exactly the address we need.
										if (loadedLocation.getExtras() != null)
											location.getExtras().putString("address", GpsField.addressToString(address));
									}
								}
						}, false);						
					}
				}
			});
			// Load sound pool
			soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
			// SoundPool loads samples in the background, and play uses the id returned here.
			SOUND_CHAT_MESSAGE_RECEIVED = soundPool.load(activity, R.raw.chat_message_received, 1);
			// Create worker threads
			messagepoller = new MessagePoller();
			messagesender = new MessageSender();
			// Set before the threads start, so any check of initialized made from the workers sees
			// true.
			initialized.set(true);
			// Start worker threads
			messagepoller.start();
			messagesender.start();
		}
	}

	/**
	 * Sets the current activity, UI handler and active channel.
	 * @param aActivity
	 * @param aHandler
	 * @param aActiveChannelId
	 */
	public static void resume(Activity aActivity, Handler aHandler, int aActiveChannelId)
	{
		// Throws Error, which the catch(Exception) blocks in this class do not catch.
		if (!initialized.get())
			throw new Error("Must call ChatServer.initialize() first!");
		activity = aActivity;
		handler = aHandler;
		activeChannelId = aActiveChannelId;
	}
	
	public static void setSeen()
	{
		// Removes the chat notification, which showNotification always posts under this same id.
		if (initialized.get())
			mNM.cancel(NOTIFY_CHAT_MESSAGE);
	}
	
	/**
	 * Clears the current activity, UI handler and active channel.
	 */
	public static void pause()
	{
		activity = null;
		handler = null;
		activeChannelId = 0;
	}


	/**
	 * Setting the flag lets both worker loops begin network work. GPS tracking starts only if
	 * location sharing is also on, and listeners receive the current channels.
	 */
	public static void goOnline()
	{
		isOnline.set(true);
		if (isOnline.get() && locationShareEnabled.get())
			gpsManager.startGPSTracking();
		notifyChatChannelsReloaded();
	}

	/**
	 * Once the flag is cleared the test holds unless another thread has gone online in between, so
	 * tracking stops whatever the sharing setting, and listeners are sent null channels.
	 */
	public static void goOffline()
	{
		isOnline.set(false);
		if (!(isOnline.get() && locationShareEnabled.get()))
			gpsManager.stopGpsTracking();
		notifyChatChannelsReloaded();
	}
	
	public static boolean isOnline()
	{
		return isOnline.get();
	}
	
	public static boolean isLocationShareEnabled()
	{
		return locationShareEnabled.get();
		
	}
	
	/**
	 * The toast text is resolved from activity here, so no toast appears while no screen is
	 * resumed. Tracking starts only while online.
	 */
	public static void enableLocationSharing()
	{
		locationShareEnabled.set(true);
		if (initialized.get() && activity!=null)
			sendToast(activity.getString(R.string.location_sharing_is_now_enabled));
		if (isOnline.get() && locationShareEnabled.get())
			gpsManager.startGPSTracking();
	}
	
	/**
	 * Once sharing is off the test holds whether online or not, so tracking stops.
	 */
	public static void disableLocationSharing()
	{
		locationShareEnabled.set(false);
		if (initialized.get() && activity!=null)
			sendToast(activity.getString(R.string.location_sharing_is_now_disabled));
		if (!(isOnline.get() && locationShareEnabled.get()))
			gpsManager.stopGpsTracking();
	}

	//============================== SESSION HANDLING
	
	private synchronized static boolean makeSession()
	{
		// Synchronized on the class, so the poller, the sender and the reload threads never log in
		// at the same time; a caller that waits here then checks the session afresh. Returns true
		// when a session is ready, and false when no activity is set or the login failed.
		boolean result = false;
		long now = System.currentTimeMillis();
		// A session is stale when session_last_used is 0 or nothing was sent for more than
		// SESSION_MAX_AGE. Example: with the last request at t=0 and now at t=25000, 25000 >
		// 20000, so a new login follows even though session is not null.
		boolean reconnect_needed = session_last_used==0 || ((now-session_last_used) > SESSION_MAX_AGE);
		try
		{		
			if (session == null || reconnect_needed)
			{
				// Do not allow reconnect always. Wait some time.
				if (last_createsession_attempt > 0)
				{
					// Pacing: with MIN_RECONNECT_INTERVAL 30000 and the last attempt 12000 ms ago,
					// the thread sleeps 18000 ms; if 40000 ms have passed, the negative amount
					// sleeps zero. Since the method is synchronized, every other caller waits
					// through this pause too.
					long sinceLastAttempt = now-last_createsession_attempt;
					// Wait some to avoid too frequent reconnect attempts (and avoid recursion)
					waitSome(MIN_RECONNECT_INTERVAL - sinceLastAttempt);
					now = System.currentTimeMillis();
					if ((now-last_createsession_attempt) < MIN_RECONNECT_INTERVAL)
					{
						// Something went wrong. We have to wait more!
						waitSome(100);
					}
				}
				if (activity == null)
					// Too early for connection: nothing to do now. (It should not happen.)
					return result;
				// Create session
				ChatServer.last_createsession_attempt = now;
				// The attempt time is stored before the login, so a failed login still delays the
				// next one by the reconnect interval.
				ChatServer.session = CreateNewSession(profile,activity);
				ChatServer.session_last_used = now;
				// Starts a reload on its own thread. That thread calls makeSession, waits for this
				// synchronized call to end, and then finds the new session fresh because
				// session_last_used was just set.
				reloadChannels(false);
			}
			result = true;
		}
		catch(Exception e)
		{
			// Zeroing session_last_used marks the session stale, so the next call tries to log in
			// again after the pacing delay. The 2 s wait slows callers that come straight back.
			ChatServer.session_last_used = 0;
			Log.e("ChatServer.makeSession",e.toString(),e);
			sendToast(R.string.connection_to_chat_server_failed);
			waitSome(2000);
		}
		return result;
	}
	
	private synchronized static void clearSession()
	{
		// Synchronized with makeSession, so a session is not cleared in the middle of a login. The
		// next makeSession sees null and logs in.
		ChatServer.session = null;
		Log.e("ChatServer.clearSession","ChatServer dropped our connetion.");		
	}
	
	/**
	 * Logs in with the stored credentials and turns the reply into a ChatSession holding the
	 * session id, member id and an optional name. A profile without a login name fails with
	 * ERROR_INVALID_PROFILE before any network traffic. A reply without profile, sid or member_id
	 * throws JSONException.
	 */
	public static ChatSession CreateNewSession(Profile profile,Context context) throws IOException, JSONException, ChatServerError
	{
		// Create login request
		JSONObject request = new JSONObject();
		if (profile.loginname==null || profile.loginname.equals(""))
			throw new ChatServerError(ChatServer.ERROR_INVALID_PROFILE,context.getString(R.string.this_operation_requires_registration));
		request.put("action","login");
		request.put("app_id", context.getResources().getInteger(R.integer.app_id));
		request.put("profile_id", profile.id);
		request.put("loginname", profile.loginname);
		request.put("pwd", profile.pwd);
		request.put("servicepw",profile.servicepw);
		request.put("langcode", Locale.getDefault().toString());

		// Send login request, convert result to a ChatSession object
		JSONObject response = sendRequestSlow(request);
		JSONObject remoteProfile = response.getJSONObject("profile");
		String sid = response.getString("sid");
		Long memberId = remoteProfile.getLong("member_id");
		String phoneName = null;
		if (remoteProfile.has("name"))
			phoneName = remoteProfile.getString("name");
		return new ChatSession(profile,sid,memberId,phoneName); 
	}

	//============================== MESSAGE EXCHANGE

	public static JSONObject sendRequestSlow(JSONObject request) throws IOException, ChatServerError
	{
		return sendRequestSlow(request,null);
	}
	
	/**
	 * The JSON goes in a "request" part. If a file is given and exists, its bytes are
	 * gzip-compressed in memory, so the whole file is held in memory, and sent as a "database"
	 * part. A reply that is not valid JSON or lacks "result" becomes a ChatServerError with code
	 * -1 holding the raw text.
	 */
	public static JSONObject sendRequestSlow(JSONObject request,File file) throws IOException, ChatServerError
	{
		HttpPost httpPost = new HttpPost(Local.getChatApiUrl());
		MultipartEntity mpe = new MultipartEntity();
		mpe.addPart("request", new StringBody(request.toString(),Charset.forName("UTF-8")));
		if (file!=null && file.exists())
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(baos);
			FileInputStream in = new FileInputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int read;
				while (true)
				{	
					read = in.read(buffer);
					if (read != -1)
						gzos.write(buffer, 0, read);
					else
						break;
				}
				// flush does not finish the gzip data. close writes the trailer, and only after it
				// are the bytes in baos complete.
				gzos.flush();
				gzos.close();
			}
			finally
			{
				in.close();
			}
			mpe.addPart("database",new ByteArrayBody(baos.toByteArray(),"database"));
		}
		httpPost.setEntity(mpe);
		// Send the request through a persistent http connetion.
		HttpClient client = getHttpClient();		
		HttpResponse response = client.execute(httpPost);
		// Response from server
		String responseStr = Util.inputStreamToString(response.getEntity().getContent(),"UTF-8");
		// Server error?
		try
		{
			JSONObject jsonresponse = new JSONObject(responseStr);
			CheckJSONError(jsonresponse);
			// Only a well-formed reply without an error refreshes the idle timer that makeSession
			// checks.
			session_last_used = System.currentTimeMillis();
			return jsonresponse.getJSONObject("result");
		}
		catch (JSONException e)
		{
			Log.e("ERROR",e.toString(),e);
			throw new ChatServerError(-1,"Invalid message from server:\n"+responseStr);
		}
	}

	/**
	 * One client per thread, so the poller, the sender and each reload thread reuse their own
	 * connection without sharing a client across threads.
	 */
	private static ThreadLocal<DefaultHttpClient> defaultHttpClient = new ThreadLocal<DefaultHttpClient>();
	public synchronized static DefaultHttpClient getHttpClient()
	{
		if (defaultHttpClient.get()==null)
			defaultHttpClient.set(new DefaultHttpClient());
		return defaultHttpClient.get();
	}
	
	/**
	 * A missing errorcode, or one that is not zero, becomes a ChatServerError. Before throwing it
	 * sleeps 1 s or 0.5 s, which slows workers that retry at once.
	 */
	private static void CheckJSONError(JSONObject response) throws ChatServerError
	{
		try
		{
			if (!response.has("errorcode"))
			{
				Thread.sleep(1000);
				Log.e("CheckJSONError","no error code");
				throw new ChatServerError(-1,"Internal server error: no errorcode in response.");
			}
			else if (response.optInt("errorcode") != 0)
			{
				Thread.sleep(500);
				Log.e("CheckJSONError",response.optString("errormessage"));
				throw new ChatServerError(response.optInt("errorcode"),response.optString("errormessage"));
			}
		}
		catch(InterruptedException e)
		{
		}
	}

	/**
	 * Returns at once: the message is queued and the sender thread sends it later, in queue order.
	 * Before initialize it is dropped without notice.
	 */
	public static void sendChatMessage(Integer channel, String message, boolean shareMyLocation)
	{
		if (initialized.get())
			messagesender.put(channel,message,shareMyLocation);
	}
	
	/**
	 * Slave worker thread of Chat Server: put the messages to a queue, so they will be sent out by a separate thread.
	 *
	 */
	private static class MessageSender extends Thread
	{
		/**
		 * Set by requestStop. Both loops check it, so a stop takes effect after the current take
		 * or send attempt.
		 */
		private AtomicBoolean stopping = new AtomicBoolean(false);
		public void requestStop() { stopping.set(true); }
		public boolean isStopping() { return stopping.get(); }
				
		/**
		 * An unbounded queue of (channel, text, share location) entries, so put never waits for
		 * space.
		 */
		private BlockingQueue<Triplet<Integer,String,Boolean>> outgoing = new LinkedBlockingQueue<Triplet<Integer,String,Boolean>>();

		public void put(Integer channel, String message, boolean shareMyLocation)
		{
			try
			{
				outgoing.put(new Triplet<Integer, String, Boolean>(channel,message,shareMyLocation));				
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Returns true when no further try is needed: the message was sent, or the server refused
		 * it with a code other than ERROR_UNAUTHORIZED. False means try again: no session, an
		 * unauthorized reply after the session was cleared, or any other failure such as a network
		 * error.
		 */
		private boolean sendMessage(Integer channel, String message, boolean shareMyLocation)
		{
			boolean sent = false;
			if (makeSession())
			{
				try
				{
					JSONObject request = session.CreateRequest("sendmessage");
					request.put("channel", channel);
					request.put("message", message);
					// The location is attached only when the caller asked for it and a fix is
					// known; otherwise the message goes without one.
					if (location != null && shareMyLocation)
						request.put("location", GpsField.locationToDbStringJSON(location)); 
					sendRequestSlow(request);
					sent = true;
				}
				catch(ChatServerError e)
				{
					if (e.errorcode == ChatServer.ERROR_UNAUTHORIZED)
						clearSession();
					else
					{
						// The server refuses this message for good, so it is dropped rather than
						// sent again and again.
						sendToast(e.errormessage);
						sent = true;
					}
					Log.e("ChatMessagesActivity.sendMessage",e.toString(),e);
				}
				catch(Exception e)
				{
					Log.e("ChatMessagesActivity.sendMessage",e.toString(),e);
				}
			}
			return sent;
		}
		
		@Override
		public void run()
		{
			// Offline, the loop checks the flag every 500 ms. Online, take blocks until something
			// is queued, even if the app goes offline meanwhile, and the retry loop below then
			// runs without checking the online flag.
			while (!isStopping())
			{
				if (isOnline())
				{
					try
					{
						Log.w("ChatServer.MessageSender","waiting for outgoing message...");
						Triplet<Integer,String,Boolean> out = outgoing.take();
						Log.w("ChatServer.MessageSender","got " + out.toString());
						// The same message is retried until it is sent, the server refuses it for
						// good, or the thread is stopping.
						// Messages therefore go out one at a time in queue order, and the pacing
						// inside makeSession limits how often retries happen.
						while (!isStopping() && !sendMessage(out.first, out.second, out.third)) { }
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				else
					waitSome(500);
			}
		}
	}

	/**
	 * Slave worker thread of Chat Server: periodically polling for incoming messages.
	 *
	 */
	private static class MessagePoller extends Thread
	{
		private AtomicBoolean stopping = new AtomicBoolean(false);
		
		public void requestStop()
		{
			stopping.set(true);
		}
		
		public boolean isStopping()
		{
			return stopping.get();
		}
		
		@Override
		public void run()
		{
			// Each pass makes one poll request with no sleep after a successful one, so the reply
			// time of the server sets the pace. Failures pause 2 s.
			while (!isStopping())
			{
				if (isOnline())
				{
					if (ChatServer.makeSession())
					{
						try
						{
							JSONObject request = ChatServer.session.CreateRequest("poll");
							// Send the last known location to the server
							if (isLocationShareEnabled())
							{
								Location myLoc = location; // last known location
								if (myLoc != null)
									request.put("location",GpsField.locationToDbStringJSON(myLoc));
							}
							JSONObject response = ChatServer.sendRequestSlow(request);
							Log.d("ChatServer.MessagePoller",response.toString());
							// Process response messages
							ArrayList<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
							JSONArray messages = response.getJSONArray("messages");
							int cnt = 0;
							for (int i=0; i<messages.length(); i++)
							{
								JSONObject message = messages.getJSONObject(i);
								// A channels_changed entry is a signal, not a message: it starts a
								// background reload and is not counted. Example: a reply of three
								// entries with one channels_changed yields two ChatMessages and
								// one reload.
								if (message.has("channels_changed"))
								{
									reloadChannels(false);
								}
								else
								{
									ChatMessage msg = parseChatMessage(message);
									chatMessages.add(msg);
									cnt++;
								}
							}
							// Listeners, the sound and the notification fire only when at least
							// one real message arrived.
							if (cnt>0)
							{
								ChatServer.notifyChatMessagesArrived(chatMessages);
							}
						}
						catch(ChatServerError e)
						{
							// An unauthorized reply drops the session so the next pass logs in
							// again. Every failure is toasted and followed by a 2 s wait.
							if (e.errorcode == ChatServer.ERROR_UNAUTHORIZED)
								clearSession();
							Log.e("ChatServer.MessagePoller",e.toString(),e);
							sendToast(e.errormessage);
							waitSome(2000);
						}
						catch(Exception e)
						{
							Log.e("ChatServer.MessagePoller",e.toString(),e);
							sendToast(e.toString());
							waitSome(2000);
						}
					}
				}
				else
					waitSome(500);
			}
		}

		/**
		 * A missing required field throws JSONException, which the poll loop catches, so the rest
		 * of that reply is not delivered. location and profile_image may be null.
		 */
		private ChatMessage parseChatMessage(JSONObject obj) throws JSONException
		{
			ChatMessage res = new ChatMessage(); 
			res.id = obj.getLong("id");
			res.channel = obj.getInt("channel");
			res.profileId = obj.getLong("profile_id");
			res.senderId = obj.getLong("sender_id");
			res.senderName = obj.getString("sender_name");
			if (obj.isNull("location"))
				res.location = null;
			else
				res.location = GpsField.dbStringToLocation(obj.getString("location"));
			res.message = obj.getString("message");
			res.created = Util.stringToCalendar(obj.getString("created"));
			if (obj.isNull("profile_image"))
				res.profileImage = null;
			else
				res.profileImage = obj.getString("profile_image");
			return res;
		}
	}

	/**
	 * A message is the user's own when its sender id equals the member id of the current session.
	 * Before initialize every message counts as someone else's.
	 */
	public static boolean isMyMessage(ChatMessage msg)
	{
		if (!initialized.get())
			return false;
		else
			return msg.senderId.equals(session.memberId);
	}

	/**
	 * Returns a new list parsed from a getchannels request, or null when not initialized, when no
	 * session can be made, or on any failure, which is also toasted. force goes to the server as 1
	 * or 0.
	 */
	private static List<ChatChannel> getMyChannels(boolean force)
	{
		ArrayList<ChatChannel> result;

		if (!initialized.get())
		{
			result = null;
		}
		else if (!makeSession())
		{
			result = null;
		}
		else
		{
			
			result = new ArrayList<ChatChannel>();
			try
			{
				// Send request to server
				JSONObject request = session.CreateRequest("getchannels");
				if (force)
					request.put("force",1);
				else
					request.put("force", 0);
				JSONArray channels = sendRequestSlow(request).getJSONArray("channels");
	
				// Copy result to result list
				result.clear();
				for (int i=0; i<channels.length(); i++)
				{
					JSONObject channel = channels.getJSONObject(i);
					ChatChannel cc = new ChatChannel();
					cc.id = channel.getInt("id");
					cc.name = channel.getString("name");
					if (channel.isNull("logo"))
						cc.logo = null;
					else
						cc.logo = channel.getString("logo");
					// is_public and is_owner arrive as numbers, and any non-zero value counts as
					// true.
					cc.is_public = channel.getInt("is_public")!=0;
					cc.is_owner = channel.getInt("is_owner")!=0;
					result.add(cc);
				}			
			}
			catch(Exception e)
			{
				Log.e("ChatMessagesActivity.sendMessage",e.toString(),e);
				sendToast(e.toString());
				result = null;
			}
		}

		return result;
	}
	
	/**
	 * Guards myChannels, channelById and the per-channel message lists, and is taken before
	 * eventLock wherever both are needed.
	 */
	private static ReentrantLock channelsLock = new ReentrantLock();

	/**
	 * Returns at once. The reload runs on a new thread, so callers such as makeSession do not wait
	 * for the network, and holding channelsLock across the request blocks the poller and readers
	 * until the new lists are in place. Unread messages are saved by channel id and added back to
	 * the channel with the same id, while read lists are not carried over.
	 */
	public static void reloadChannels(final boolean force)
	{
		new Thread(new Runnable() 
		{			
			@Override
			public void run() {
				channelsLock.lock();
				try
				{
					// Save currently unread messages
					HashMap<Integer,List<ChatMessage>> oldUnread = new HashMap<Integer, List<ChatMessage>>();
					if (myChannels != null)
						for (ChatChannel item : myChannels)
							oldUnread.put(item.id,item.unread);					
					// Stays null after a failed load, and getRead, drainUnread and clearMessages
					// then find no channels.
					channelById = null;
					myChannels = getMyChannels(force);
					if (myChannels != null)
					{
						channelById = new HashMap<Integer, ChatChannel>();
						for (int i = 0; i<myChannels.size(); i++)
						{
							ChatChannel cc = myChannels.get(i);
							// Restore unread messages
							if (oldUnread.containsKey(cc.id))
								cc.unread.addAll(oldUnread.get(cc.id));
							channelById.put(cc.id, cc);						
						}						
					}
					ChatServer.notifyChatChannelsReloaded();
				}
				finally
				{
					channelsLock.unlock();
				}
			}
		}).start();
	}
	
	/**
	 * Plays the loaded sample once at full volume on both sides and at normal rate. It needs the
	 * pool that initialize creates.
	 */
	public static void playSound()
	{
		soundPool.play(SOUND_CHAT_MESSAGE_RECEIVED, 1.0f, 1.0f, 1, 0, 1.0f);
	}
	
	/**
	 * Holds the title, text and picture of one notification while the sender's picture loads.
	 */
	private static class ChatMessagesNotification
	{
		public String text;
		public String title;
		public Bitmap bmp;
	}
	
	/**
	 * Searches from the newest message back for the first that is neither the user's own nor in
	 * the channel on screen, so a batch gives at most one notification. Example: with channel 5 on
	 * screen and a batch [channel 3 message, channel 5 message], the channel 5 message is skipped
	 * and the channel 3 one is shown.
	 */
	private static void showMessagesNotification(List<ChatMessage> messages)
	{
		// Decide: show notification or not?
		ChatMessage lastMessage = null;
		for (int i = messages.size()-1; i >= 0; i--)
		{
			if (!isMyMessage(messages.get(i)))
			{
				if (
					activeChannelId == 0 // no channel is active
					|| // or a different channel is active
					(
							activeChannelId >0 && activeChannelId != messages.get(i).channel
					 )
				)
				{
					lastMessage = messages.get(i);
					break;
				}
			}
		}
		if (lastMessage != null)
		{
			final ChatMessagesNotification noti = new ChatMessagesNotification();
			noti.text = ctx.getString(R.string.chat_messages_arrived); 
			// The sender and message go in the title, and a fixed string is the body.
			noti.title = lastMessage.senderName + ": " + lastMessage.message; 
			// Display notification
			if (lastMessage.profileImage != null)
				MainActivity.imageManager.loadImage(lastMessage.profileImage,noti,new Point(64,64),true,new ImageManager.ImageCallback() 
				{
					@Override
					public void imageLoaded(Bitmap bitmap, String localPath, Object tag, Throwable error) 
					{
						// The picture comes through a callback, so in this case the notification
						// appears only after loading ends.
						noti.bmp = bitmap;
						ChatServer.showNotification(noti);
					}
				});
			else
			{
				// Without a profile picture a bundled placeholder is used, and the notification
				// shows at once.
				noti.bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.chat_unknown_person_64);
				ChatServer.showNotification(noti);
			}
		}
	}

	/**
	 * Uses one fixed id, so each new notification replaces the one before, and tapping it opens
	 * ChatActivity. The custom layout shows the title, text and picture.
	 */
	public static void showNotification(ChatMessagesNotification noti)
	{
        Notification notification = new Notification(R.drawable.chat_message_96, noti.title, System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, ChatActivity.class), 0);
        notification.setLatestEventInfo(ctx, noti.title, noti.text, contentIntent);                
        // Customize notification view
        RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout.chat_notification);
        contentView.setTextViewText(R.id.title, noti.title);
        contentView.setTextViewText(R.id.text, noti.text);
        contentView.setImageViewBitmap(R.id.imgProfile, noti.bmp);
        // Emit notification
        notification.contentView = contentView;
        mNM.notify(NOTIFY_CHAT_MESSAGE, notification);
	}

	public static void clearMessages(int id)
	{
		// The same locks as drainUnread, so a reload or the poller does not change the lists
		// meanwhile; after a failed reload there are no channels to clear.
		channelsLock.lock();
		try
		{
			eventLock.lock();
			try
			{
				if (channelById != null && channelById.containsKey(id))
				{
					ChatChannel cc = channelById.get(id);

					cc.read.clear();
					cc.unread.clear();
					
					// Listeners are called with both locks held, as in drainUnread.
					ChatServer.notifyChatMessagesCleared(cc);
				}
			}
			finally
			{
				eventLock.unlock();
			}
		}
		finally
		{
			channelsLock.unlock();
		}
	}

}
