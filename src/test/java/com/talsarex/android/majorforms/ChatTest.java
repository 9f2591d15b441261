/*
 * Robolectric tests of the chat screens with two members. One is the app's own member, logged in
 * through loggedIn; the other is driven by Other over plain HTTP to api.php and chat.php. The app
 * acts through its activities, while BackendClient calls read the server's state to confirm what
 * arrived. waitFor keeps running the main looper until a condition holds, because chat work runs
 * on background threads. ownChannel makes channels as the app's member from a second installation,
 * so the app learns of them only through its own requests.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.Overlay;
import com.talsarex.android.majorforms.activity.ChatActivity;
import com.talsarex.android.majorforms.activity.ChatChannelEditActivity;
import com.talsarex.android.majorforms.activity.ChatChannelJoinActivity;
import com.talsarex.android.majorforms.activity.ChatChannelManageActivity;
import com.talsarex.android.majorforms.activity.ChatChannelMembersActivity;
import com.talsarex.android.majorforms.activity.ChatChannelRequestsActivity;
import com.talsarex.android.majorforms.activity.ChatChannelSearchActivity;
import com.talsarex.android.majorforms.activity.ChatChannelsManageActivity;
import com.talsarex.android.majorforms.activity.ChatMessagesActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SharePositionMapActivity;
import com.talsarex.android.majorforms.activity.TrackDeviceMapActivity;
import com.talsarex.android.majorforms.chat.ChatChannel;
import com.talsarex.android.majorforms.maps.MyMapView;
import com.talsarex.android.majorforms_1014.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Chat with two members: the app's and another one on a plain HTTP client. */
public class ChatTest extends AppTest {

	/** The other member: a second installation logged in to the backend and to the chat. */
	static class Other {
		/**
		 * The other member's api.php client, also used for chat_ actions such as creating and
		 * joining channels.
		 */
		final BackendClient main;
		/**
		 * sid is the chat.php session from the chat login. name is the member's shown name, used
		 * to find its row in member lists.
		 */
		final String sid, name;
		final long memberId;

		/**
		 * Makes a fresh account and logs it in to api.php, then logs in to chat.php with the same
		 * profile id and credentials to get the sid and profile.
		 */
		Other() throws Exception {
			String[] account = newAccount();
			main = new BackendClient(account[0], account[1]);
			JSONObject chat = BackendClient.post("chat.php", new JSONObject().put("action", "login").put("profile_id", main.profileId)
					.put("loginname", account[0]).put("pwd", account[1])).getJSONObject("result");
			sid = chat.getString("sid");
			memberId = chat.getJSONObject("profile").getLong("member_id");
			name = chat.getJSONObject("profile").getString("name");
		}

		/**
		 * Adds the sid to the request object in place and returns the reply's result object.
		 */
		JSONObject chat(JSONObject request) throws Exception {
			return BackendClient.post("chat.php", request.put("sid", sid)).getJSONObject("result");
		}

		/**
		 * Creates a channel as the other member and returns the new id; isPublic is sent as 1 or
		 * 0.
		 */
		int channel(String name, boolean isPublic) throws Exception {
			return main.call(new JSONObject().put("action", "chat_create_channel").put("name", name).put("is_public", isPublic ? 1 : 0)
					.put("description", "")).getInt("id");
		}
	}

	/** The app's member, on a second installation of the same member, makes a channel. */
	private static int ownChannel(String name, boolean isPublic) throws Exception {
		// Relies on newAccount's fixed password secret1, which the app's member also has.
		BackendClient me = new BackendClient(MainActivity.pdb.load().loginname, "secret1");
		return me.call(new JSONObject().put("action", "chat_create_channel").put("name", name).put("is_public", isPublic ? 1 : 0)
				.put("description", "")).getInt("id");
	}

	/**
	 * A channel carrying only id and name, enough for the intents that take a channel extra.
	 */
	private static ChatChannel channel(int id, String name) {
		ChatChannel c = new ChatChannel();
		c.id = id;
		c.name = name;
		return c;
	}

	/**
	 * Row text through String.valueOf, so a null item reads as null.
	 */
	private static String text(Adapter adapter, int i) {
		return String.valueOf(adapter.getItem(i));
	}

	@Test
	public void channelIsCreatedWithItsLogoEditedAndDeleted() throws Exception {
		loggedIn();
		// An id of -1 opens the edit screen for a new channel.
		ChatChannelEditActivity edit = Robolectric.buildActivity(ChatChannelEditActivity.class, new Intent().putExtra("id", -1)).setup().get();
		((EditText) edit.findViewById(R.id.edtName)).setText("Hikers");
		((CheckBox) edit.findViewById(R.id.chkPublic)).setChecked(true);
		edit.findViewById(R.id.btnPhoto).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData()); // the gallery's pictures
		// A content URI that the app cannot open gives the not-found alert.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("Sorry, the file could not be found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		File logo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logo.jpg");
		try (FileOutputStream o = new FileOutputStream(logo)) {
			// A real 60x60 JPEG in the app's files directory is picked next.
			Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
		// The picture is loaded off the main thread; its arrival shows as the button's top
		// drawable.
		waitFor(() -> ((android.widget.Button) edit.findViewById(R.id.btnPhoto)).getCompoundDrawables()[1] != null);
		edit.findViewById(R.id.btnSave).performClick();
		waitFor(edit::isFinishing);
		BackendClient me = new BackendClient(MainActivity.pdb.load().loginname, "secret1");
		// A search with owner_id -1 must return the new channel first, with its logo path under
		// logos/.
		JSONObject hit = me.call(new JSONObject().put("action", "chat_search_channels").put("owner_id", -1)).getJSONArray("hits").getJSONObject(0);
		assertEquals("Hikers", hit.getString("name"));
		assertTrue(hit.getString("logo").startsWith("logos/"));
		int id = hit.getInt("id");

		// Opened with an id, the screen loads the channel; the name is waited for before it is
		// edited.
		ChatChannelEditActivity again = Robolectric.buildActivity(ChatChannelEditActivity.class, new Intent().putExtra("id", id)).setup().get();
		waitFor(() -> ((EditText) again.findViewById(R.id.edtName)).getText().toString().equals("Hikers"));
		((EditText) again.findViewById(R.id.edtName)).setText("Hill hikers");
		again.findViewById(R.id.btnSave).performClick();
		waitFor(again::isFinishing);
		// The rename is checked on the server through chat_channelinfo.
		assertEquals("Hill hikers", me.call(new JSONObject().put("action", "chat_channelinfo").put("share_group_id", id)).getJSONObject("channel").getString("name"));

		ChatChannelEditActivity delete = Robolectric.buildActivity(ChatChannelEditActivity.class, new Intent().putExtra("id", id)).setup().get();
		// Delete is waited for until it becomes enabled, and only then pressed.
		waitFor(() -> delete.findViewById(R.id.btnDelete).isEnabled());
		delete.findViewById(R.id.btnDelete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(delete::isFinishing);
		// After the deletion the same search finds nothing.
		assertEquals(0, me.call(new JSONObject().put("action", "chat_search_channels").put("owner_id", -1)).getJSONArray("hits").length());

		// a picked file that is no picture is left out, and the channel is saved without it
		ChatChannelEditActivity broken = Robolectric.buildActivity(ChatChannelEditActivity.class, new Intent().putExtra("id", -1)).setup().get();
		((EditText) broken.findViewById(R.id.edtName)).setText("Ramblers");
		broken.findViewById(R.id.btnPhoto).performClick();
		File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.jpg");
		try (FileOutputStream o = new FileOutputStream(text)) {
			o.write("no picture".getBytes());
		}
		shadowOf(broken).receiveResult(shadowOf(broken).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		// Even for the text file, the test waits for the button's drawable before saving.
		waitFor(() -> ((android.widget.Button) broken.findViewById(R.id.btnPhoto)).getCompoundDrawables()[1] != null);
		broken.findViewById(R.id.btnSave).performClick();
		waitFor(broken::isFinishing);
		// The channel is saved under its name despite the file.
		assertEquals("Ramblers", me.call(new JSONObject().put("action", "chat_search_channels").put("owner_id", -1)).getJSONArray("hits").getJSONObject(0).getString("name"));
	}

	@Test
	public void channelsAreListedFoundJoinedAndManaged() throws Exception {
		loggedIn();
		Other other = new Other();
		// The other member owns a public channel, and the app's member owns a private one.
		int birds = other.channel("Birdwatchers", true);
		int garden = ownChannel("Secret garden", false);
		// the chat screen: online shows the member's channels
		ActivityController<ChatActivity> chatScreen = Robolectric.buildActivity(ChatActivity.class).setup();
		ChatActivity chat = chatScreen.get();
		ListView groups = (ListView) chat.findViewById(R.id.lstGroups);
		// Before going online, the list holds a single placeholder row.
		assertEquals("Go online to refresh", text(groups.getAdapter(), 0));
		((Spinner) chat.findViewById(R.id.spnStatus)).setSelection(0);
		idle();
		// Status item 0 goes online; the app's own channel must then be in row 0.
		waitFor(() -> "Secret garden".equals(text(groups.getAdapter(), 0)));
		// offline, the screen shown again keeps the loaded channels, but its one row stands for
		// none: a long press opens no menu
		((Spinner) chat.findViewById(R.id.spnStatus)).setSelection(1);
		// Status item 1 goes offline before the screen is shown again.
		idle();
		comeBack(chatScreen);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The long-click listener is called directly; the latest dialog must be the same object,
		// so no menu opened.
		groups.getOnItemLongClickListener().onItemLongClick(groups, null, 0, 0);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		((Spinner) chat.findViewById(R.id.spnStatus)).setSelection(0);
		idle();
		// search and join a public channel
		ChatChannelSearchActivity search = Robolectric.buildActivity(ChatChannelSearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.edtSearch)).setText("bird");
		search.findViewById(R.id.btnSearch).performClick();
		ListView hits = (ListView) search.findViewById(R.id.lstHits);
		// Waits until the hit list is enabled and shows Birdwatchers in row 0.
		waitFor(() -> hits.isEnabled() && "Birdwatchers".equals(text(hits.getAdapter(), 0)));
		hits.performItemClick(null, 0, 0);
		ChatChannelJoinActivity join = Robolectric.buildActivity(ChatChannelJoinActivity.class, started(search, ChatChannelJoinActivity.class)).setup().get();
		// Join is pressed only once it is enabled, after the channel has loaded.
		waitFor(() -> join.findViewById(R.id.btnJoinLeave).isEnabled());
		join.findViewById(R.id.btnJoinLeave).performClick();
		idle();
		// A confirmation may or may not show; if it does, it is accepted.
		if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
			press(DialogInterface.BUTTON_POSITIVE);
		// A member_count of 2 counts the owner and the app's member.
		waitFor(() -> other.main.call(new JSONObject().put("action", "chat_channelinfo").put("share_group_id", birds)).getJSONObject("channel")
				.getInt("member_count") == 2);
		// the other member asks to join the private channel; its owner accepts, then removes the member
		other.main.call(new JSONObject().put("action", "chat_join_channel").put("share_group_id", garden));
		ChatChannelManageActivity manage = Robolectric.buildActivity(ChatChannelManageActivity.class, new Intent().putExtra("id", garden)).setup().get();
		TabHost tabs = (TabHost) manage.findViewById(android.R.id.tabhost);
		// The owner's manage screen has three tabs; tab 2 holds join requests.
		assertEquals(3, tabs.getTabWidget().getTabCount());
		tabs.setCurrentTab(2);
		// Each tab hosts a child activity, reached through the LocalActivityManager.
		ChatChannelRequestsActivity requests = (ChatChannelRequestsActivity) manage.getLocalActivityManager().getCurrentActivity();
		ListView requestList = findList(requests);
		// Waits until the single row is the request itself and not a loading placeholder in either
		// spelling.
		waitFor(() -> requestList.getAdapter().getCount() == 1 && !"Loading".equals(text(requestList.getAdapter(), 0))
				&& !"Loading…".equals(text(requestList.getAdapter(), 0)));
		requestList.performItemClick(null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE); // accept
		waitFor(() -> other.main.call(new JSONObject().put("action", "chat_channelinfo").put("share_group_id", garden)).getJSONObject("channel")
				.getInt("is_joined") == 1);
		// Tab 1 lists the channel's members.
		tabs.setCurrentTab(1);
		ChatChannelMembersActivity members = (ChatChannelMembersActivity) manage.getLocalActivityManager().getCurrentActivity();
		ListView memberList = findList(members);
		waitFor(() -> memberList.getAdapter().getCount() == 2);
		// Member order is not assumed; the other member's row is found by name.
		int otherRow = text(memberList.getAdapter(), 0).equals(other.name) ? 0 : 1;
		memberList.performItemClick(null, otherRow, otherRow);
		press(DialogInterface.BUTTON_POSITIVE); // remove
		waitFor(() -> other.main.call(new JSONObject().put("action", "chat_channelinfo").put("share_group_id", garden)).getJSONObject("channel")
				.getInt("is_joined") == 0);
		// the member's own channels
		ChatChannelsManageActivity own = Robolectric.buildActivity(ChatChannelsManageActivity.class).setup().get();
		ListView ownList = (ListView) own.findViewById(R.id.lstChannels);
		// The app's own channel list shows Secret garden in row 0.
		waitFor(() -> "Secret garden".equals(text(ownList.getAdapter(), 0)));
	}

	private static ListView findList(Activity a) {
		// The list is the first child of the first child of the content view, as laid out on the
		// request and member screens.
		return (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void messagesReachTheOtherMemberThroughThePollWithSoundAndNotification() throws Exception {
		loggedIn();
		Other other = new Other();
		int id = ownChannel("Campfire", true);
		// The other member joins the public channel directly on the server.
		other.main.call(new JSONObject().put("action", "chat_join_channel").put("share_group_id", id));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		((Spinner) chat.findViewById(R.id.spnStatus)).setSelection(0);
		idle();
		ListView groups = (ListView) chat.findViewById(R.id.lstGroups);
		waitFor(() -> "Campfire".equals(text(groups.getAdapter(), 0)));
		// Touching a channel opens its map screen, whose button then opens the messages screen.
		groups.performItemClick(null, 0, 0);
		SharePositionMapActivity map = Robolectric.buildActivity(SharePositionMapActivity.class, started(chat, SharePositionMapActivity.class)).setup().get();
		map.findViewById(R.id.btnChatMessages).performClick();
		ActivityController<ChatMessagesActivity> screen = Robolectric.buildActivity(ChatMessagesActivity.class,
				started(map, ChatMessagesActivity.class)).setup();
		ChatMessagesActivity messages = screen.get();
		((EditText) messages.findViewById(R.id.etInput)).setText("Hello from the app");
		messages.findViewById(R.id.btnSend).performClick();
		// The other member's polls must bring the sent text.
		polled(other, "Hello from the app");
		// with the position shared and the box ticked, then sharing stopped (the box hides, still
		// ticked), a message goes without the position
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled so that sharing the position can start.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		messages.findViewById(R.id.btnShareMyLocation).performClick();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.5);
		here.setLongitude(19.04);
		here.setTime(System.currentTimeMillis());
		// One simulated fix gives the app a position to share.
		shadowOf(gps).simulateLocation(here);
		idle();
		((CheckBox) messages.findViewById(R.id.chkShareMyLocation)).setChecked(true);
		// The second press stops sharing while the box stays ticked.
		messages.findViewById(R.id.btnShareMyLocation).performClick();
		((EditText) messages.findViewById(R.id.etInput)).setText("Position off");
		messages.findViewById(R.id.btnSend).performClick();
		// The message arrives with a null location.
		assertTrue(polled(other, "Position off").isNull("location"));
		screen.pause(); // the app is elsewhere: a message arrives as a notification with a sound
		other.chat(new JSONObject().put("action", "sendmessage").put("channel", id).put("message", "Hello back"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for the notification raised by the background poll.
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(shadowOf(nm).getAllNotifications().get(0).tickerText.toString().endsWith("Hello back"));
		// The sound pool is a private static of ChatServer, reached by reflection.
		java.lang.reflect.Field sound = com.talsarex.android.majorforms.chat.ChatServer.class.getDeclaredField("soundPool");
		sound.setAccessible(true);
		assertTrue(shadowOf((android.media.SoundPool) sound.get(null)).wasResourcePlayed(R.raw.chat_message_received));
		screen.resume();
		ListView list = (ListView) messages.findViewById(R.id.lstMessages);
		// Back on screen, the list must hold at least two messages.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		// the member leaves a group on another phone while its screen is open here: what is sent
		// there is refused and dropped, and the next message still goes out
		BackendClient me = new BackendClient(MainActivity.pdb.load().loginname, "secret1");
		int trail = other.channel("Trail", true);
		// The app's member joins the Trail channel through its second installation.
		me.call(new JSONObject().put("action", "chat_join_channel").put("share_group_id", trail));
		ActivityController<ChatMessagesActivity> gone = Robolectric.buildActivity(ChatMessagesActivity.class,
				new Intent().putExtra("channel", channel(trail, "Trail"))).setup();
		// It leaves again while the Trail screen here is still open.
		me.call(new JSONObject().put("action", "chat_leave_channel").put("share_group_id", trail));
		((EditText) gone.get().findViewById(R.id.etInput)).setText("Anyone there?");
		gone.get().findViewById(R.id.btnSend).performClick();
		// The server's refusal shows as this toast.
		waitFor(() -> "You are not a member of this group.".equals(ShadowToast.getTextOfLatestToast()));
		gone.pause();
		((EditText) messages.findViewById(R.id.etInput)).setText("Back at camp");
		messages.findViewById(R.id.btnSend).performClick();
		// The first screen still sends after the refusal elsewhere.
		polled(other, "Back at camp");
	}

	/** The message with this text, as the other member's poll brings it. */
	private static JSONObject polled(Other other, String text) throws Exception {
		// Makes up to 20 poll requests, scanning each reply's messages and returning the first
		// whose message equals the text.
		for (int i = 0; i < 20; i++) {
			JSONArray polled = other.chat(new JSONObject().put("action", "poll")).getJSONArray("messages");
			for (int j = 0; j < polled.length(); j++)
				if (text.equals(polled.getJSONObject(j).optString("message")))
					return polled.getJSONObject(j);
		}
		// Twenty polls without the text fail the test.
		throw new AssertionError(text + " did not come");
	}

	@Test
	public void sharedPositionsAndADevicesTrackAreShownOnMaps() throws Exception {
		loggedIn();
		Other other = new Other();
		int id = ownChannel("Search party", true);
		other.main.call(new JSONObject().put("action", "chat_join_channel").put("share_group_id", id));
		// Three getchannels calls with force 1 report positions along one longitude; location is
		// sent as a JSON string.
		for (double lat : new double[] { 47.497, 47.498, 47.499 })
			other.chat(new JSONObject().put("action", "getchannels").put("force", 1)
					.put("location", new JSONObject().put("lat", lat).put("long", 19.04).put("alt", 0).put("acc", 5).put("time", 0).toString()));
		SharePositionMapActivity share = Robolectric.buildActivity(SharePositionMapActivity.class,
				new Intent().putExtra("channel", channel(id, "Search party"))).setup().get();
		// The map view is the first child of mainLayout.
		MyMapView map = (MyMapView) ((android.view.ViewGroup) share.findViewById(R.id.mainLayout)).getChildAt(0);
		// GeoPoint takes microdegrees: 47499000 is 47.499 degrees and 19040000 is 19.04 degrees.
		map.getController().setCenter(new com.google.android.maps.GeoPoint(47499000, 19040000));
		map.getController().setZoom(14);
		share.reloadSharedPositions();
		// Three reports from one member must give a single item on the first overlay.
		waitFor(() -> ((ItemizedOverlay<?>) map.getOverlays().get(0)).size() == 1);
		TrackDeviceMapActivity track = Robolectric.buildActivity(TrackDeviceMapActivity.class,
				new Intent().putExtra("channel", channel(id, "Search party")).putExtra("track_device", (int) other.main.profileId)).setup().get();
		MyMapView trackMap = (MyMapView) ((android.view.ViewGroup) track.findViewById(R.id.mainLayout)).getChildAt(0);
		// Waits for a TracklogOverlay holding three lines.
		waitFor(() -> {
			for (Overlay o : trackMap.getOverlays())
				if (o instanceof TrackDeviceMapActivity.TracklogOverlay && ((TrackDeviceMapActivity.TracklogOverlay) o).lines.size() == 3)
					return true;
			return false;
		});
		// The map-type button must have an image.
		assertNotNull(((ImageButton) track.findViewById(R.id.btnMapType)).getDrawable());
	}
}
