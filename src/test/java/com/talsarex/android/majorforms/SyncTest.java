/*
 * Drives syncing the way the sync screen does. Helpers run the services the app queued as the
 * system would, and wait on SyncService's finished listeners for the data sync and then the media
 * sync it starts. Tests use these helpers to move records, photos and deletions both ways between
 * the phone and a second BackendClient for the same member. They also cover a failed login,
 * alarm-scheduled data syncs, and structure changes made on the backend. sync is also used by
 * ShareTest wherever the server must hold the phone's data first.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TabHost;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.activity.SyncActivity;
import com.talsarex.android.majorforms.activity.SyncSettingsActivity;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms.sync.SyncDatabase;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms_1014.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;


/** Sync with the backend, as the sync screen starts it. */
public class SyncTest extends AppTest {

	/** Runs the services the app started, as the system would. */
	static void runStartedServices() {
		// Drains the queue of started-service intents, running each through a fresh SyncService; a
		// service queued during a run is picked up by the same loop before it ends.
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			Robolectric.buildService(SyncService.class, i).create().startCommand(0, 1);
	}

	/** Presses Synchronize and waits for the data and the media sync to end. */
	static SyncActivity sync() throws Exception {
		// One [error, media] pair is recorded per finished sync, in finish order.
		final List<Boolean[]> finished = new ArrayList<>();
		SyncDatabase.SyncFinishedListener l = (error, media) -> finished.add(new Boolean[] { error, media });
		// The listener is registered before the sync starts, so no finish event is missed.
		SyncService.addSyncFinishedListener(l);
		// Other screens are closed first, so the sync screen runs alone.
		leaveAll();
		SyncActivity screen = Robolectric.buildActivity(SyncActivity.class).setup().get();
		screen.onSync(null);
		// This first pass runs only the data sync; the media sync it queues is run by the second
		// pass below.
		runStartedServices();
		waitFor(() -> !finished.isEmpty());
		// Only the first entry, the data sync, is checked for an error.
		assertFalse("sync failed", finished.get(0)[0]);
		runStartedServices();
		waitFor(() -> finished.size() > 1);
		// Removing the listener keeps later syncs from adding to this list, which is no longer
		// read.
		SyncService.removeSyncFinishedListener(l);
		// Marks the database's structure as changed once both syncs end.
		MainActivity.getDb().structChanged();
		return screen;
	}

	private static String text(String sql) {
		// Returns the query's single value as a string, which the assertions below treat as null
		// when no row matches.
		return MainActivity.getDb().getQueryValueString(sql);
	}

	@Test
	public void recordsAndPhotosGoUpAndComeDownAndDeletionsFollow() throws Exception {
		MainActivity main = loggedIn().get();
		String loginname = MainActivity.pdb.load().loginname;
		LocalId collection = collectionOf(addCollection(main, "Shared meadow"));
		SampleActivity s = addSample(collection, "Up from phone");
		s = reopen(collection);
		action(s, "Edit").performClick();
		takePhoto(s, action(s, "Media")::performClick);
		save(s);
		SyncActivity screen = sync();
		// The result line shown on the sync screen is expected to start with "Disk quota".
		assertTrue(((TextView) screen.findViewById(R.id.syncResult)).getText().toString().startsWith("Disk quota"));
		long collId = Long.parseLong(text("SELECT id FROM collection"));
		// The assertions expect both synced records to carry ids below zero, and no field value to
		// have an id above zero.
		assertTrue(collId < 0);
		assertTrue(Long.parseLong(text("SELECT id FROM sample")) < 0);
		assertNull(text("SELECT id FROM field_value WHERE id>0"));

		// another client of the same member sees them, the photo uploaded, and adds a sample
		BackendClient web = new BackendClient(loginname, "secret1");
		// An empty sync request returns everything the server holds for this member, so the
		// phone's collection id appears in csend.
		JSONObject down = web.sync(new JSONObject());
		assertEquals(collId, down.getJSONArray("csend").getLong(0));
		assertTrue(down.getJSONArray("fvsend").toString().contains("Up from phone"));
		// The escaped slash appears because the JSON text escapes "/", so this finds a media path
		// in the uploaded field values.
		assertTrue(down.getJSONArray("fvsend").toString().contains("media\\/"));
		// The web client adds a sample with one text field value, which the next phone sync should
		// bring down.
		web.sync(new JSONObject().put("samples", new JSONArray().put(new JSONObject().put("id", 1).put("collection_id", collId)))
				.put("fieldvalues", new JSONArray().put(new JSONObject().put("id", 1).put("app_field_id", 12).put("sample_id", 1)
						.put("modified", "2030-01-01 00:00:00").put("text_value", "Down from web"))));
		sync();
		assertEquals("Down from web", text("SELECT text_value FROM field_value WHERE app_field_id=12 AND text_value LIKE 'Down%'"));
		// Field 30 is the one whose value the test expects to be a media path.
		String photoPath = text("SELECT text_value FROM field_value WHERE app_field_id=30");
		assertTrue(photoPath, photoPath.startsWith("media/"));
		// the photo now stands on the server; showing it fetches it from there
		Intent open = new Intent(RuntimeEnvironment.getApplication(), SampleActivity.class);
		Util.putLocalIdExtra(open, "collection_local_id", collection);
		// The sample is found by joining to its field 30 value, so the screen opens the sample
		// that holds the photo.
		Util.putLocalIdExtra(open, "sample_local_id", new LocalId(Long.parseLong(text(
				"SELECT s.local_id FROM sample s JOIN field_value fv ON fv.sample_id=s.id WHERE fv.app_field_id=30"))));
		SampleActivity shown = opened(Robolectric.buildActivity(SampleActivity.class, open).setup()).get();
		((TabHost) shown.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		Gallery gallery = (Gallery) field(shown.findViewById(R.id.sampleFields), "Photo").findViewById(R.id.gallery);
		// The test takes the first gallery item's black colour background as the state reached
		// once the photo has been shown.
		waitFor(() -> ((ViewGroup) gallery.getAdapter().getView(0, null, gallery)).getChildAt(0).getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) ((ViewGroup) gallery.getAdapter().getView(0, null, gallery)).getChildAt(0).getBackground()).getColor() == Color.BLACK);

		// a sample deleted on the phone goes away on the server, one deleted there goes away here
		MainActivity.getDb().delete(MainActivity.getDb().getCachedSample(MainActivity.getDb().getSamplesForCollection(collection, (Long) null).recordIds.get(0), null));
		sync();
		JSONObject after = web.sync(new JSONObject());
		// The server must now report exactly one sample deletion.
		assertEquals(1, after.getJSONArray("sdel").length());
		// Only one sample is expected to remain undeleted, the one added from the web.
		long webSample = Long.parseLong(text("SELECT id FROM sample WHERE deleted IS NULL"));
		web.sync(new JSONObject().put("samples", new JSONArray().put(new JSONObject().put("id", webSample).put("collection_id", collId)
				.put("deleted", "2030-01-01 00:00:00"))));
		sync();
		// After the next sync the web deletion has reached the phone, so no undeleted sample is
		// left.
		assertNull(text("SELECT id FROM sample WHERE deleted IS NULL"));
		assertNotNull(screen);
	}

	@Test
	public void failedLoginShowsItsErrorOnTheSyncScreenAndInTheNotification() throws Exception {
		loggedIn();
		Profile p = MainActivity.pdb.load();
		// Only the stored password changes, so the next sync logs in with a password the server
		// rejects.
		p.pwd = "changed-elsewhere";
		MainActivity.pdb.save(RuntimeEnvironment.getApplication(), p);
		final List<Boolean> finished = new ArrayList<>();
		SyncDatabase.SyncFinishedListener l = (error, media) -> finished.add(error);
		SyncService.addSyncFinishedListener(l);
		SyncActivity screen = Robolectric.buildActivity(SyncActivity.class).setup().get();
		screen.onSync(null);
		runStartedServices();
		// The wait ends on the first finish that reports an error.
		waitFor(() -> finished.contains(true));
		SyncService.removeSyncFinishedListener(l);
		// Idling lets the sync screen apply the result before its texts are read.
		idle();
		assertEquals("Login failed", ((TextView) screen.findViewById(R.id.syncTitle)).getText().toString());
		assertEquals("Login failed.", ((TextView) screen.findViewById(R.id.syncText)).getText().toString());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected, the one reporting the failed login.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void settingsScheduleTheDataSyncThatThenRunsOnItsOwn() throws Exception {
		loggedIn();
		ActivityController<SyncSettingsActivity> settings = Robolectric.buildActivity(SyncSettingsActivity.class).setup();
		((EditText) settings.get().findViewById(R.id.dataEditText)).setText("5");
		((Spinner) settings.get().findViewById(R.id.dataSpinner)).setSelection(0);
		((CheckBox) settings.get().findViewById(R.id.mediaWifiCheckbox)).setChecked(false); // media by hand only
		((CheckBox) settings.get().findViewById(R.id.mediaMobileCheckbox)).setChecked(false);
		// The alarm is read only after the settings screen has been paused and stopped.
		settings.pause().stop();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(300000, alarm.getIntervalMs());
		final List<Boolean> finished = new ArrayList<>();
		SyncDatabase.SyncFinishedListener l = (error, media) -> finished.add(error);
		SyncService.addSyncFinishedListener(l);
		// Service intents queued before this point are discarded without running, so the next
		// started service can only come from the alarm's sync.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null)
			; // what ran before the alarm
		// The alarm's pending intent carries the intent it would start, and that intent is run
		// here the way the alarm would run it.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		Robolectric.buildService(SyncService.class, fired).create().startCommand(0, 1);
		waitFor(() -> !finished.isEmpty());
		assertFalse(finished.get(0));
		assertNotNull(SyncService.getLastDataSyncResult());
		// the media sync it asks for does not run over networks the settings leave out
		SyncService media = Robolectric.buildService(SyncService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1).get();
		waitFor(() -> !media.isMediaSyncRunning());
		idle();
		SyncService.removeSyncFinishedListener(l);
		// Only the data sync reported a finish; the media sync added no entry.
		assertEquals(1, finished.size());
	}

	@Test
	public void structureChangedOnTheBackendReachesThePhoneAndTheMainScreenIsRebuilt() throws Exception {
		ActivityController<MainActivity> main = loggedIn();
		LocalId collection = collectionOf(addCollection(main.get(), "Stream"));
		// The backend's admin wizard is asked to add a field named "Water depth"; its page must
		// confirm the addition.
		HttpURLConnection wizard = (HttpURLConnection) new URL("http://localhost:8089/admin/add_field_wizard.php?step=2&target_id=3&type=10&name=Water+depth")
				.openConnection();
		assertTrue(BackendClient.read(wizard).contains("Field added"));
		// sync's final structChanged call lets the new field show up on screens built afterwards.
		sync();
		idle();
		assertNotNull(field(newSample(collection).get().findViewById(R.id.sampleFields), "Water depth"));
		assertNotNull(main);
	}
}
