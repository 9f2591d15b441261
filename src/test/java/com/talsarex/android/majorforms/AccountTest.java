/*
 * Robolectric tests of the login, profile, registration and info-panel screens, built on AppTest's
 * helpers. Each test opens screens, acts on their views and checks alert texts, view visibility
 * and the profile stored through MainActivity.pdb. Logins go through logIn, which types the name
 * and password into the login dialog and waits until the screen finishes or a further dialog
 * shows.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.InfoPanelActivity;
import com.talsarex.android.majorforms.activity.LoginActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.ProfileActivity;
import com.talsarex.android.majorforms.activity.RegisterActivity;
import com.talsarex.android.majorforms_1014.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login, profile, registration screen and info panel. */
public class AccountTest extends AppTest {

	/**
	 * Message of the alert dialog shown last, so each check reads the dialog that the preceding
	 * action opened.
	 */
	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void wrongPasswordShowsTheBackendsErrorAndLogsNobodyIn() throws Exception {
		MainActivity main = firstStart().get();
		// The first start asks for a login with startActivityForResult; its intent opens the login
		// screen just as main started it.
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		LoginActivity activity = logIn(login, newAccount()[0], "wrong-password");
		// A refused login leaves the login screen open.
		assertFalse(activity.isFinishing());
		assertEquals("Wrong login name or password.", alertMessage());
		// No profile counts as registered after the failed attempt.
		assertFalse(MainActivity.pdb.userIsRegistered());
	}

	@Test
	public void profileScreenShowsAndStoresTheLoginData() throws Exception {
		ActivityController<MainActivity> start = loggedIn();
		Profile p = MainActivity.pdb.load();
		String pwd = p.pwd;
		p.pwd = null; // as a sign-in with the device's account leaves it
		MainActivity.pdb.save(RuntimeEnvironment.getApplication(), p);
		ActivityController<ProfileActivity> before = Robolectric.buildActivity(ProfileActivity.class).setup();
		// Without a stored password, the profile screen hides its save button.
		assertEquals(View.GONE, before.get().findViewById(R.id.saveButton).getVisibility());
		logIn(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), p.loginname, pwd);
		// Once a login has stored the password, the same screen shows the button after it comes
		// back, so the test expects it to re-read the profile then.
		assertEquals(View.VISIBLE, comeBack(before).get().findViewById(R.id.saveButton).getVisibility());
		MainActivity main = comeBack(start).get();
		shadowOf(main).clickMenuItem(R.id.edit_profile);
		// The edit-profile menu item starts ProfileActivity; started skips intents started before
		// it, such as the login.
		Intent intent = started(main, ProfileActivity.class);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		String name = ((TextView) profile.findViewById(R.id.loginnameEditText)).getText().toString();
		assertEquals(MainActivity.pdb.load().loginname, name);
		((EditText) profile.findViewById(R.id.passwordEditText)).setText("newsecret");
		profile.findViewById(R.id.saveButton).performClick();
		// Saving writes the typed password into the stored profile.
		assertEquals("newsecret", MainActivity.pdb.load().pwd);
	}

	@Test
	public void registrationChecksItsFields() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Registering with every field empty reports Login name as missing.
		register.onRegister(null);
		assertEquals("Please fill out: Login name", alertMessage());
		((EditText) register.findViewById(R.id.loginname)).setText("newuser");
		((EditText) register.findViewById(R.id.pwd)).setText("abc");
		register.onRegister(null);
		// With the name filled in, a 3-character password fails the 6-character minimum.
		assertEquals("The password must be at least 6 characters long.", alertMessage());
	}

	@Test
	public void infoPanelOpensFromTheLoginScreenAndTheMenu() throws Exception {
		MainActivity main = firstStart().get();
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// Just set up, the login screen has already started the info panel; started fails the test
		// otherwise.
		started(loginActivity, InfoPanelActivity.class);
		// A new logged-in main screen is used for the menu check.
		main = loggedIn().get();
		shadowOf(main).clickMenuItem(R.id.info_panel);
		Intent info = started(main, InfoPanelActivity.class);
		InfoPanelActivity panel = Robolectric.buildActivity(InfoPanelActivity.class, info).setup().get();
		// The panel's features text must mention Synchronization.
		assertEquals(true, ((TextView) panel.findViewById(R.id.features)).getText().toString().contains("Synchronization"));
	}
}
