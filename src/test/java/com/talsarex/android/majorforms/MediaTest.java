/*
 * Drives a sample's media fields on the test host. mediaTab builds a titled sample in a new
 * collection and shows its tab at index 1. showTab switches tabs and then runs idle, and in finds
 * a view inside the field with a given title. Each test then acts on the photo, signature,
 * barcode, OCR or YouTube field through clicks, dialog choices and activity results, and checks
 * what is stored or shown.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms_1014.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The media fields of a sample. */
public class MediaTest extends AppTest {

	/** A new sample of a new collection, with its Media tab showing. */
	private static SampleActivity mediaTab(String collectionName) throws Exception {
		// Each call adds a new collection on a logged-in main screen and takes its local id from
		// the intent that adding returns.
		LocalId collection = collectionOf(addCollection(loggedIn().get(), collectionName));
		SampleActivity s = newSample(collection).get();
		((EditText) field(s.findViewById(R.id.sampleFields), "Title").findViewById(R.id.editText)).setText("With media");
		// Index 1 holds the photo, signature, OCR and YouTube fields; the barcode test switches
		// back to index 0 for its field.
		showTab(s, 1);
		return s;
	}

	private static void showTab(SampleActivity s, int tab) {
		((TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		idle();
	}

	private static View in(SampleActivity s, String title, int id) {
		// field looks the field up by title inside the sample's field container. For a hidden
		// field it returns null (RecordsTest asserts this), so findViewById here would throw.
		return field(s.findViewById(R.id.sampleFields), title).findViewById(id);
	}

	@Test
	public void photoIsStoredShownOpenedAndRemoved() throws Exception {
		SampleActivity s = mediaTab("Photos");
		// The click is passed as a method reference, so takePhoto decides when the chooser opens.
		takePhoto(s, in(s, "Photo", R.id.add_image_button)::performClick);
		showTab(s, 1);
		Gallery gallery = (Gallery) in(s, "Photo", R.id.gallery);
		assertEquals(1, gallery.getAdapter().getCount());
		gallery.performItemClick(null, 0, 0);
		// The item click brings up the list dialog later, so the test waits until the latest alert
		// dialog exists and has its list.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		pick(0); // view
		Intent view = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A non-empty file behind the view intent shows that the photo was written out, not only
		// listed.
		assertTrue(new File(view.getData().getPath()).length() > 0);
		// Long-pressing the first item asks for confirmation, and the positive button removes it,
		// leaving the gallery empty.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, gallery.getAdapter().getCount());
		// a camera app that answers with a media store item the store cannot resolve
		in(s, "Photo", R.id.add_image_button).performClick();
		pick(0);
		Intent capture = shadowOf(s).getNextStartedActivityForResult().intent;
		// The camera's reply is a content URI rather than a file path; the app must answer with
		// the not-found alert checked next.
		shadowOf(s).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("Sorry, the file could not be found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void mainScreenPhotoButtonAddsAPhotoToTheNewestCollection() throws Exception {
		MainActivity main = loggedIn().get();
		// Two collections exist, so the shortcut has to choose one; the started sample must belong
		// to the one added last.
		addCollection(main, "Older");
		LocalId newest = collectionOf(addCollection(main, "Newest"));
		takePhoto(main, () -> main.onPhoto(null));
		Intent sampleIntent = started(main, SampleActivity.class);
		// A missing extra would read as 0 here.
		assertEquals(newest.id, Long.valueOf(sampleIntent.getLongExtra("collection_local_id", 0)));
		// The sample is built from the exact intent the main screen started, so the photo taken
		// before it opened must already be in its gallery.
		SampleActivity s = Robolectric.buildActivity(SampleActivity.class, sampleIntent).setup().get();
		showTab(s, 1);
		assertEquals(1, ((Gallery) in(s, "Photo", R.id.gallery)).getAdapter().getCount());
	}

	@Test
	public void signatureIsDrawnStoredAndShown() throws Exception {
		SampleActivity s = mediaTab("Signatures");
		Intent signed = sign(s);
		// sign returns an intent whose data points at the drawn image, which must be a non-empty
		// file.
		assertTrue(new File(signed.getData().getPath()).length() > 0);
		showTab(s, 1);
		final ImageView image = (ImageView) in(s, "Signature", R.id.image);
		// the pad's white paper, where the layout's default icon is a purple square
		waitFor(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& Color.blue(((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0)) > 240);
	}

	@Test
	public void barcodeScanFillsTheField() throws Exception {
		SampleActivity s = mediaTab("Barcodes");
		showTab(s, 0);
		// The scan is started for a result, so the test can reply the way a scanner app would.
		in(s, "Barcode", R.id.scan).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
		Intent scan = asked.intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals(20, asked.requestCode); // the field's id
		// The code comes back under the SCAN_RESULT extra, and the field must then show it
		// unchanged.
		shadowOf(s).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		showTab(s, 0);
		assertEquals("4006381333931", ((EditText) in(s, "Barcode", R.id.editText)).getText().toString());
	}

	@Test
	public void recognizeReadsTheFirstPhotoOnTheBackend() throws Exception {
		SampleActivity s = mediaTab("OCR");
		takePhoto(s, in(s, "Photo", R.id.add_image_button)::performClick);
		showTab(s, 1);
		// The OCR field's parent holds the field and, at child index 1, the Recognize button.
		ViewGroup ocr = (ViewGroup) field(s.findViewById(R.id.sampleFields), "OCR text").getParent();
		ocr.getChildAt(1).performClick(); // Recognize
		final EditText text = (EditText) ocr.findViewById(R.id.editText);
		// Recognition answers later, so the test waits for any text. The assertion message then
		// shows the whole text if it lacks 42.
		waitFor(() -> text.getText().length() > 0);
		assertTrue(text.getText().toString(), text.getText().toString().contains("42"));
	}

	@Test
	public void youtubeVideoIsPickedFromTheUsersListAndOpens() throws Exception {
		SampleActivity s = mediaTab("Videos");
		ViewGroup outer = (ViewGroup) in(s, "YouTube", R.id.outerLayout);
		((Button) outer.getChildAt(outer.getChildCount() - 1)).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("fieldteam");
		// Confirming the name opens a second dialog whose view is the video list, which fills in
		// later.
		press(DialogInterface.BUTTON_POSITIVE);
		final ListView videos = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		waitFor(() -> videos.getAdapter() != null);
		assertEquals(2, videos.getAdapter().getCount());
		// Picking position 1 chooses the second of the two videos, and the field then shows
		// exactly one thumbnail.
		videos.performItemClick(null, 1, 1);
		final ViewGroup thumbs = (ViewGroup) in(s, "YouTube", R.id.layout);
		assertEquals(1, thumbs.getChildCount());
		// The thumbnail's bitmap arrives later, so the test waits for it before tapping.
		waitFor(() -> ((ImageView) thumbs.getChildAt(0)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		thumbs.getChildAt(0).performClick();
		// Tapping the thumbnail starts a view of that video's watch page.
		assertEquals("http://www.youtube.com/watch?v=kL9mN1oP3qR", shadowOf(s).getNextStartedActivity().getDataString());
		assertNotNull(((TextView) in(s, "YouTube", R.id.title)).getText());
	}
}
