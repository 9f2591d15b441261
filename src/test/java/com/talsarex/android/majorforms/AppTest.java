package com.talsarex.android.majorforms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talsarex.android.majorforms.activity.LoginActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms_1014.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.Backend;

/** Runs the app as Robolectric starts it, against the stand-in backend on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static Backend backend;
	private static int accounts;

	@BeforeClass
	public static void startBackend() throws Exception {
		if (backend == null) {
			backend = Backend.start(8089);
			// hosts the code names (grave site, YouTube) are reached through this proxy
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", "8089");
		}
	}

	@Before
	public void freshApp() {
		MainActivity.pdb = null;
		MainActivity.clearDb();
		MainActivity.gpsManager = null;
		MainActivity.imageManager = null;
		MainActivity.orientationManager = null;
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 20_000_000_000L;
		while (!condition.call()) {
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A new account on the backend. */
	protected static String[] newAccount() {
		String name = "member" + (++accounts) + "x" + System.nanoTime() % 100000;
		backend.addMember(name, "secret1", "Member " + accounts);
		return new String[] { name, "secret1" };
	}

	/** First start of the app: the structure comes from the backend, then the login screen opens. */
	protected static ActivityController<MainActivity> firstStart() throws Exception {
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
		return main;
	}

	/** Logs in on the login screen with the name and password, and waits for its answer. */
	protected static LoginActivity logIn(Intent loginIntent, String loginname, String pwd) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		login.onLoginWithUsernamePassword(null);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.loginname)).setText(loginname);
		((EditText) dialog.findViewById(R.id.pwd)).setText(pwd);
		final int before = ShadowDialog.getShownDialogs().size();
		((Button) dialog.findViewById(R.id.okButton)).performClick();
		waitFor(() -> login.isFinishing() || ShadowDialog.getShownDialogs().size() > before + 1);
		return login;
	}

	/** A started main screen with a member logged in. */
	protected static ActivityController<MainActivity> loggedIn() throws Exception {
		ActivityController<MainActivity> main = firstStart();
		String[] account = newAccount();
		Intent login = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertTrue(logIn(login, account[0], account[1]).isFinishing());
		main.pause().stop().restart().start().resume();
		return main;
	}

	protected static View view(Activity a, int id) {
		return a.findViewById(id);
	}
}
