/*
 * Exercises the app's outward paths against the test backend: sharing and opening the backend's
 * web pages, building a collection PDF and sending a contract email, turning a located sample into
 * an article, donations, ads and crash reports. Each test starts from a logged-in main screen,
 * drives screens and dialogs directly, and usually pushes local data up with SyncTest.sync before
 * it expects the server to know it. Browser intents are caught with opened, and the pages they
 * point at are fetched over HTTP and checked by their text.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.talsarex.android.majorforms.activity.ArticleEditActivity;
import com.talsarex.android.majorforms.activity.DonateActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.activity.SampleListActivity;
import com.talsarex.android.majorforms.inappbilling.BillingService;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms_1014.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.Backend;

/** Sharing, the backend's pages, articles, donations, ads and crash reports. */
public class ShareTest extends AppTest {

	/**
	 * Fetches the page over plain HTTP and returns its body as BackendClient.read produces it, so
	 * a test can check what the server serves at an address the app opened.
	 */
	private static String page(String url) throws Exception {
		return BackendClient.read((HttpURLConnection) new URL(url).openConnection());
	}

	/** Waits for the next page the app opens in the browser, and returns its address. */
	private static String opened(MainActivity main, String action) throws Exception {
		// A one-element array, because the lambda below can only capture effectively final locals
		// but must hand the match out.
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			// Each poll removes one started activity from the queue, so intents with another
			// action are consumed and skipped, not kept for later checks.
			Intent i = shadowOf(main).getNextStartedActivity();
			if (i != null && action.equals(i.getAction()))
				found[0] = i;
			return found[0] != null;
		});
		// A send intent carries its address in the text extra, while a view intent carries it as
		// its data URI.
		return Intent.ACTION_SEND.equals(action) ? found[0].getStringExtra(Intent.EXTRA_TEXT) : found[0].getDataString();
	}

	private static String alert() {
		// Reads the message of the most recently created alert dialog; it fails with a null
		// pointer if no dialog has been shown yet.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void longPressCollection(MainActivity main, int item) {
		ListView list = (ListView) main.findViewById(R.id.listView);
		// Builds the view for list row 1 and long-presses its child with id 1, which opens the
		// collection's context menu; pick then chooses the entry at the given index.
		list.getAdapter().getView(1, null, list).findViewById(1).performLongClick();
		pick(item);
	}

	@Test
	public void websiteCollectionSharesAndServerPagesOpenWithTheSession() throws Exception {
		// The controller is kept so comeBack can resume the main screen after other screens have
		// run.
		ActivityController<MainActivity> controller = loggedIn();
		MainActivity main = controller.get();
		main.onShareWebsiteClick(null);
		assertTrue(page(opened(main, Intent.ACTION_VIEW)).contains("Your data"));
		LocalId collection = collectionOf(addCollection(main, "Orchard"));
		addSample(collection, "Apple tree");
		// The main screen is brought back so its collection list includes the new collection
		// before the long-press.
		comeBack(controller);
		longPressCollection(main, 0);
		// Before any sync the collection has no server copy, so sharing is refused with this
		// alert.
		assertEquals("You need to synchronize first.", alert());
		SyncTest.sync();
		comeBack(controller);
		longPressCollection(main, 1); // share on map
		String map = opened(main, Intent.ACTION_SEND);
		// The page body is passed as the assertion message so a failure shows what the server
		// returned.
		assertTrue(page(map), page(map).contains("Apple tree"));
		main.onAdremovalClick(null);
		assertTrue(page(opened(main, Intent.ACTION_VIEW)).contains("no payment is taken"));
		slide(main, R.string.login_to_major_forms_edit_your_data);
		// Only the address is checked here: it must carry the PHP session id, so the browser opens
		// the site already logged in.
		assertTrue(opened(main, Intent.ACTION_VIEW).contains("index.php?PHPSESSID="));
		slide(main, R.string.create_a_video_or_powerpoint_from_last_collection);
		String presentation = opened(main, Intent.ACTION_VIEW);
		// The presentation link must point at a collection page, and that page must list the
		// synced sample.
		assertTrue(presentation.contains("collection.php?id=") && page(presentation).contains("Apple tree"));
	}

	/**
	 * Clicks every sliding-menu entry whose text equals the given string resource; if no entry
	 * matches, nothing happens.
	 */
	private static void slide(MainActivity main, int label) {
		LinearLayout slides = (LinearLayout) main.findViewById(R.id.sliding_menu_layout);
		for (int i = 0; i < slides.getChildCount(); i++) {
			TextView item = (TextView) slides.getChildAt(i).findViewById(R.id.text);
			if (item.getText().toString().equals(main.getString(label)))
				item.performClick();
		}
	}

	@Test
	public void collectionPdfAndContractEmailRunAsTheirAppsDoThem() throws Exception {
		ActivityController<MainActivity> controller = loggedIn();
		// The sample is signed and saved, then synced, so the server has the signature and title
		// before the PDF is built.
		LocalId collection = collectionOf(addCollection(controller.get(), "Contracts"));
		SampleActivity signed = newSample(collection).get();
		((EditText) field(signed.findViewById(R.id.sampleFields), "Title").findViewById(R.id.editText)).setText("Signed");
		sign(signed);
		save(signed);
		SyncTest.sync();
		// app_id is a static field read by the app, so it is set before the collection screen is
		// built and reset in the finally block for the tests that follow.
		MainActivity.app_id = 1034;
		try {
			Intent edit = new Intent();
			com.talsarex.android.majorforms.util.Util.putLocalIdExtra(edit, "collection_local_id", collection);
			com.talsarex.android.majorforms.activity.CollectionActivity c = opened(
					Robolectric.buildActivity(com.talsarex.android.majorforms.activity.CollectionActivity.class, edit).setup()).get();
			// The button is found by its label among the fields the collection screen shows for
			// this app_id.
			button(c.findViewById(R.id.sampleFields), "Create PDF").performClick();
			press(DialogInterface.BUTTON_POSITIVE);
			final Intent[] pdf = new Intent[1];
			waitFor(() -> {
				SyncTest.runStartedServices(); // the data sync, then the media sync it starts
				// Started services are run on every poll, because the PDF link only appears once
				// the data sync and the media sync it starts have both finished; polling also
				// consumes intents other than view intents.
				return (pdf[0] = shadowOf(c).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(pdf[0].getAction());
			});
			// A PDF file begins with the bytes "%PDF", so this checks that the served document
			// really is a PDF.
			assertTrue(page(pdf[0].getDataString()).startsWith("%PDF"));
			// The collection screen is closed before app_id changes, so the sample screen opened
			// next is built under the new value.
			leaveAll();
			MainActivity.app_id = 1029;
			SampleActivity s = reopen(collection);
			button(s.findViewById(R.id.sampleFields), "Send contract email").performClick();
			press(DialogInterface.BUTTON_POSITIVE);
			waitFor(() -> {
				SyncTest.runStartedServices();
				return "Email sent".equals(ShadowToast.getTextOfLatestToast());
			});
			// The first mail in the backend's outbox is taken to be the contract mail; the test
			// expects it to go to the logged-in member's login name with one non-empty attachment.
			Backend.Mail mail = backend.getOutbox().get(0);
			assertEquals(MainActivity.pdb.load().loginname, mail.to);
			assertTrue(mail.text, mail.text.contains("Signed"));
			assertEquals(1, mail.attachments.size());
			assertTrue(mail.attachments.values().iterator().next().length > 0);
		} finally {
			// Runs even if an assertion fails, so later tests never see the altered static app_id.
			MainActivity.app_id = 1014;
		}
	}

	/**
	 * Depth-first search of the view tree for a button whose text equals the given label; it
	 * returns the first match in child order, or null if none is found.
	 */
	private static Button button(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	@Test
	public void sampleWithALocationBecomesAnArticleWithCategoryAndImages() throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "Sights"));
		// This sample is saved before any location is set, so it is the one left without a
		// location for the last part of the test.
		addSample(collection, "No place");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled and given a fresh last-known fix; the samples created after
		// this point take that location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.4979);
		here.setLongitude(19.0402);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		SampleActivity s = newSample(collection).get();
		((EditText) field(s.findViewById(R.id.sampleFields), "Title").findViewById(R.id.editText)).setText("Old bridge");
		// The photo gives the article an image; takePhoto runs the capture started by the Media
		// action.
		takePhoto(s, action(s, "Media")::performClick);
		save(s);
		// Only the numeric id goes in here, as a plain long extra, not through putLocalIdExtra.
		Intent listIntent = new Intent().putExtra("collection_local_id", collection.id);
		SampleListActivity list = Robolectric.buildActivity(SampleListActivity.class, listIntent).setup().get();
		ListView samples = (ListView) list.findViewById(R.id.samples);
		samples.getOnItemLongClickListener().onItemLongClick(samples, null, 0, 0); // newest: Old bridge
		pick(3); // add as placemark
		// started returns the intent the list screen fired for the article editor, and the editor
		// is built from that same intent.
		ArticleEditActivity article = Robolectric.buildActivity(ArticleEditActivity.class, started(list, ArticleEditActivity.class)).setup().get();
		android.widget.Spinner categories = (android.widget.Spinner) article.findViewById(R.id.spinner1);
		// The category spinner is filled asynchronously from the backend; the test expects two
		// categories.
		waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 2);
		article.onSave(null);
		// Progress dialogs are alert dialogs too, so they are skipped until the final confirmation
		// message appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& alert().equals("Article has been added to the database"));
		// Searches within a radius of 1000 around the same coordinates that were given to GPS, and
		// takes the first hit as the article just saved.
		JSONObject found = BackendClient.post("api.php", new JSONObject().put("action", "article_search").put("latitude", 47.4979)
				.put("longitude", 19.0402).put("radius", 1000)).getJSONArray("items").getJSONObject(0);
		assertEquals("Old bridge", found.getString("title"));
		// a sample with no location closes the screen
		samples.getOnItemLongClickListener().onItemLongClick(samples, null, 1, 1);
		pick(3);
		ArticleEditActivity none = Robolectric.buildActivity(ArticleEditActivity.class, started(list, ArticleEditActivity.class)).setup().get();
		assertEquals("Please select a sample with a location.", alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Idling the main looper lets the dismiss listener run, and that listener is what finishes
		// the editor.
		idle();
		assertTrue(none.isFinishing());
	}

	@Test
	public void donationsReportBillingUnsupportedAndBuyNothing() throws Exception {
		loggedIn();
		DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
		// Asks for the 5.00 donation; the test then expects no purchase and no thank-you toast.
		donate.onDonate_5_00(null);
		idle();
		// A purchase request in this environment returns false, meaning billing is unsupported.
		assertFalse(new BillingService().requestPurchase("donate_500", "payload"));
		assertFalse("Thank you".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Looks only at the direct children of the root view; an ad view, or a "Remove ads" or "Please
	 * consider donating" button, counts as an ad.
	 */
	private static boolean showsAd(MainActivity main) {
		ViewGroup root = (ViewGroup) main.findViewById(R.id.root);
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof AdView || v instanceof Button && (((Button) v).getText().toString().equals("Remove ads")
					|| ((Button) v).getText().toString().equals("Please consider donating")))
				return true;
		}
		return false;
	}

	@Test
	public void adsShowUntilAdRemovalIsPaid() throws Exception {
		ActivityController<MainActivity> main = loggedIn();
		assertTrue(showsAd(main.get()));
		backend.setAdRemovalPaid(true);
		// The paid flag reaches the phone only through a sync; comeBack then rebuilds the main
		// screen from the synced state.
		SyncTest.sync();
		comeBack(main);
		assertFalse(showsAd(main.get()));
		// Puts the flag back for the tests that follow; this line is skipped if the assertion
		// above fails.
		backend.setAdRemovalPaid(false);
	}

	@Test
	public void crashOnTheUiThreadSendsAReportTheBackendRecords() throws Exception {
		// The activity is created three times in all, and the count below expects a single report
		// even so.
		MainActivity main = loggedIn().recreate().recreate().get(); // e.g. rotated twice
		try {
			// The handler is called directly instead of by throwing, so the test thread keeps
			// running and can wait for the report.
			Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} catch (RuntimeException rethrown) {
			// the previous handler passes it on
		}
		waitFor(() -> !backend.getCrashReports().isEmpty());
		Thread.sleep(500); // the time more reports would take
		// Only reports whose stack mentions "boom" are counted; exactly one must have reached the
		// backend.
		assertEquals(1, backend.getCrashReports().stream().filter(r -> r.optString("stack").contains("boom")).count());
		assertNotNull(main);
	}
}
