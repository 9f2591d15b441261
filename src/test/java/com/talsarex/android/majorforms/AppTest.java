package com.talsarex.android.majorforms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Button;
import android.widget.EditText;

import com.talsarex.android.majorforms.activity.CollectionActivity;
import com.talsarex.android.majorforms.chat.ChatServer;
import com.talsarex.android.majorforms.activity.LoginActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.activity.SignatureActivity;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.Backend;

/** Runs the app as Robolectric starts it, against the stand-in backend on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * One backend per test class, on port 8089; BackendClient's BASE and the proxy port below must
	 * match it.
	 */
	protected static Backend backend;
	/**
	 * Numbers the accounts made so far, so each name is new.
	 */
	private static int accounts;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = Backend.start(8089);
		// hosts the code names (grave site, YouTube) are reached through this proxy
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "8089");
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	/** Screens the helpers opened that the user has not left yet. */
	private static final java.util.List<ActivityController<?>> open = new java.util.ArrayList<>();

	/** The user leaves every screen the helpers opened. */
	protected static void leaveAll() {
		// Each screen goes through pause, stop and destroy, in the order Android uses.
		for (ActivityController<?> c : open)
			c.pause().stop().destroy();
		open.clear();
		// Runs what the teardown posted to the main looper.
		idle();
	}

	/**
	 * Registers the screen so leaveAll closes it; returns it for chaining.
	 */
	protected static <T extends Activity> ActivityController<T> opened(ActivityController<T> c) {
		open.add(c);
		return c;
	}

	@Before
	public void freshApp() {
		// Screens of the previous test are dropped here, not closed.
		open.clear();
		// The app keeps its state in statics of MainActivity; cleared so every test is a first
		// start.
		MainActivity.pdb = null;
		MainActivity.clearDb();
		MainActivity.gpsManager = null;
		MainActivity.imageManager = null;
		MainActivity.orientationManager = null;
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		// Runs before and after each test, so no chat thread or listener outlives its test.
		restartChat();
	}

	@After
	public void endChat() {
		restartChat();
	}

	/** The chat client's state lives in statics; a fresh app starts it anew, as a new process would. */
	private static void restartChat() {
		// ChatServer's fields are reached by name; renaming one there makes this fail with an
		// AssertionError.
		try {
			for (String thread : new String[] { "messagepoller", "messagesender" }) {
				Field f = ChatServer.class.getDeclaredField(thread);
				f.setAccessible(true);
				Object t = f.get(null);
				if (t != null) {
					// The thread's class may not be public, so the method is made accessible
					// before the call.
					java.lang.reflect.Method stop = t.getClass().getMethod("requestStop");
					stop.setAccessible(true);
					stop.invoke(t);
					// ended before the next test sets up, so that nothing it posts runs there
					((Thread) t).interrupt();
					((Thread) t).join(20_000);
				}
			}
			// the screens of a test that ended hear no more events
			Field listeners = ChatServer.class.getDeclaredField("chatEventListeners");
			// The list is cleared while holding ChatServer's eventLock, so the clear never runs
			// alongside another holder of that lock.
			Field lock = ChatServer.class.getDeclaredField("eventLock");
			listeners.setAccessible(true);
			lock.setAccessible(true);
			java.util.concurrent.locks.Lock events = (java.util.concurrent.locks.Lock) lock.get(null);
			events.lock();
			try {
				((java.util.List<?>) listeners.get(null)).clear();
			} finally {
				events.unlock();
			}
			// Offline and not initialized, as at process start.
			for (String flag : new String[] { "initialized", "isOnline", "locationShareEnabled" }) {
				Field f = ChatServer.class.getDeclaredField(flag);
				f.setAccessible(true);
				((java.util.concurrent.atomic.AtomicBoolean) f.get(null)).set(false);
			}
			// Null, as in a freshly loaded class.
			for (String field : new String[] { "session", "myChannels", "channelById", "activity" }) {
				Field f = ChatServer.class.getDeclaredField(field);
				f.setAccessible(true);
				f.set(null, null);
			}
			// Zero, the value a freshly loaded class's long fields start with.
			for (String time : new String[] { "last_createsession_attempt", "session_last_used" }) {
				Field f = ChatServer.class.getDeclaredField(time);
				f.setAccessible(true);
				f.setLong(null, 0);
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			// A missing field or an interrupted join fails the test instead of leaving old chat
			// state behind.
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Deadline 40 s ahead: 40_000_000_000 ns.
		long end = System.nanoTime() + 40_000_000_000L;
		while (!condition.call()) {
			assertTrue("timed out", System.nanoTime() < end);
			// Background threads post their results to the main looper; idling runs them, and the
			// 20 ms sleep lets the threads go on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The next activity started of this class, past the ones started before it. */
	protected static Intent started(Activity a, Class<?> c) {
		Intent i;
		// Consumes started intents in order: ones of other classes before the match are discarded
		// and not seen by later calls.
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
				return i;
		throw new AssertionError(c.getSimpleName() + " was not started");
	}

	/**
	 * Takes a photo as the user would: the button offers the media kinds, "Take photo" starts the
	 * camera app, which writes the picture where it was asked to and answers OK.
	 */
	protected static void takePhoto(Activity asker, Runnable button) throws Exception {
		// The button shows the media-kind list; item 0, "Take photo", starts the capture intent.
		button.run();
		pick(0);
		Intent capture = shadowOf(asker).getNextStartedActivityForResult().intent;
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 400x120 white JPEG with black text, written to the path the app gave in EXTRA_OUTPUT
		// before the OK result arrives.
		Bitmap picture = Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(picture);
		c.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setTextSize(64);
		p.setColor(Color.BLACK);
		c.drawText("FIELD 42", 20, 85, p);
		try (FileOutputStream o = new FileOutputStream(out.getPath())) {
			picture.compress(Bitmap.CompressFormat.JPEG, 95, o);
		}
		// The camera's reply carries no data; the app reads the picture from its own output path.
		shadowOf(asker).receiveResult(capture, Activity.RESULT_OK, new Intent());
	}

	/** Signs the sample's Signature field on the pad, as the user would; returns the pad's answer. */
	protected static Intent sign(SampleActivity s) {
		((android.widget.TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The Signature field is on the second tab (index 1); idling lets that tab's views appear.
		idle();
		field(s.findViewById(R.id.sampleFields), "Signature").findViewById(R.id.button).performClick();
		Intent ask = shadowOf(s).getNextStartedActivityForResult().intent;
		SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, ask).setup().get();
		// The pad's drawing surface is the first child of its layout.
		View surface = ((android.widget.LinearLayout) pad.findViewById(R.id.layout)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A down at (10,10) and a move to (80,40), 10 ms apart, draw one stroke.
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
		pad.onSave(null);
		Intent signed = shadowOf(pad).getResultIntent();
		// The pad's result is handed to the sample as the answer to its request.
		shadowOf(s).receiveResult(ask, Activity.RESULT_OK, signed);
		return signed;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches the dialog's button (DialogInterface.BUTTON_...) and lets it act. */
	protected static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Touches an item of the latest list dialog. */
	protected static void pick(int item) {
		// Position and id are both the item index; the clicked view is null.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		idle();
	}

	protected static AlertDialog latestDialog() {
		// Fails with a ClassCastException if the latest dialog is no AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A new account on the backend. */
	protected static String[] newAccount() {
		// For example "member3x41234": the count plus nanoTime mod 100000. Every account gets the
		// password secret1.
		String name = "member" + (++accounts) + "x" + System.nanoTime() % 100000;
		backend.addMember(name, "secret1", "Member " + accounts);
		return new String[] { name, "secret1" };
	}

	/** First start of the app: the structure comes from the backend, then the login screen opens. */
	protected static ActivityController<MainActivity> firstStart() throws Exception {
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The structure loads in the background; the login screen started for a result marks its
		// end.
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
		return main;
	}

	/** Logs in on the login screen with the name and password, and waits for its answer. */
	protected static LoginActivity logIn(Intent loginIntent, String loginname, String pwd) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		// Opens the dialog with the name and password fields, filled below as a user would.
		login.onLoginWithUsernamePassword(null);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.loginname)).setText(loginname);
		((EditText) dialog.findViewById(R.id.pwd)).setText(pwd);
		// Counted after the login dialog is shown, so dialogs that follow OK can be told apart.
		final int before = ShadowDialog.getShownDialogs().size();
		((Button) dialog.findViewById(R.id.okButton)).performClick();
		// Ends on success (the screen finishes) or once two more dialogs were shown: with 3 shown
		// before OK, it waits for a fifth.
		waitFor(() -> login.isFinishing() || ShadowDialog.getShownDialogs().size() > before + 1);
		return login;
	}

	/** A started main screen with a member logged in. */
	protected static ActivityController<MainActivity> loggedIn() throws Exception {
		ActivityController<MainActivity> main = firstStart();
		String[] account = newAccount();
		Intent login = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// The new account must log in, or nothing after it can run.
		assertTrue(logIn(login, account[0], account[1]).isFinishing());
		// The main screen resumes as after the login screen closed.
		return comeBack(main);
	}

	/** The user comes back to a screen from another one. */
	protected static <T extends Activity> ActivityController<T> comeBack(ActivityController<T> c) {
		// A full round trip, so the restart, start and resume code runs; then the main looper
		// drains.
		c.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** The view of the field with this title, below root. */
	protected static View field(View root, String title) {
		// Matches a title TextView by id and exact text; its parent is the field. Depth first, the
		// first match in child order wins; null when none matches.
		if (root instanceof TextView && root.getId() == R.id.title && title.equals(((TextView) root).getText().toString()))
			return (View) root.getParent();
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = field(((ViewGroup) root).getChildAt(i), title);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The action-bar button with this label. */
	protected static Button action(Activity a, String label) {
		// Only direct children of the bar that are Buttons are looked at.
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.actionBarLayout);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof Button && label.equals(((Button) bar.getChildAt(i)).getText().toString()))
				return (Button) bar.getChildAt(i);
		throw new AssertionError("no action " + label);
	}

	/** The collection's screen intent's collection id. */
	protected static LocalId collectionOf(Intent tabs) {
		return Util.getLocalIdExtra(tabs, "collection_local_id");
	}

	/** Opens a new sample of the collection, as the sample list's Add action does. */
	protected static ActivityController<SampleActivity> newSample(LocalId collection) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", collection);
		// Goes on the open list, so leaveAll closes it.
		return opened(Robolectric.buildActivity(SampleActivity.class, intent).setup());
	}

	/** Saves the open sample with its save action and closes the hint that follows. */
	protected static void save(SampleActivity sample) {
		action(sample, "Save").performClick();
		idle();
		// Closes only a dialog that is showing; without one the save stands as is.
		if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
			press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens the collection's newest sample again (read-only). */
	protected static SampleActivity reopen(LocalId collection) {
		MainActivity.getDb().structChanged();
		java.util.List<LocalId> ids = MainActivity.getDb().getSamplesForCollection(collection, (Long) null).recordIds;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", collection);
		// The last id of the list is taken as the newest.
		Util.putLocalIdExtra(intent, "sample_local_id", ids.get(ids.size() - 1));
		return opened(Robolectric.buildActivity(SampleActivity.class, intent).setup()).get();
	}

	/** The text shown by the read-only view of the field with this title. */
	protected static String shown(Activity a, String title) {
		// Throws NullPointerException when no field has this title.
		return ((TextView) field(a.findViewById(R.id.sampleFields), title).findViewById(R.id.text)).getText().toString();
	}

	/** Adds a sample with this title and returns it. */
	protected static SampleActivity addSample(LocalId collection, String title) {
		SampleActivity sample = newSample(collection).get();
		((EditText) field(sample.findViewById(R.id.sampleFields), "Title").findViewById(R.id.editText)).setText(title);
		save(sample);
		return sample;
	}

	/** Adds a collection through the main screen's add row; returns the collection's screen intent. */
	protected static Intent addCollection(MainActivity main, String name) {
		ListView list = (ListView) main.findViewById(R.id.listView);
		// Row 0 of the main list is the add row; its view is built and clicked directly.
		list.getAdapter().getView(0, null, list).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		CollectionActivity collection = opened(Robolectric.buildActivity(CollectionActivity.class, intent).setup()).get();
		((EditText) field(collection.findViewById(R.id.sampleFields), "Name").findViewById(R.id.editText)).setText(name);
		action(collection, "Save").performClick();
		// Saving the new collection starts the collection's screen; its intent is returned.
		return shadowOf(collection).getNextStartedActivity();
	}
}
