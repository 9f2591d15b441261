/*
 * Tests the grave search flow: the search screen starts a results list, the list pages in more
 * rows on demand, and a row opens a grave record whose picture loads afterwards. Results and
 * pictures arrive asynchronously, so each test polls with waitFor until a view reaches the
 * expected state instead of checking right after a click. search() is the shared entry: it fills
 * in the name fields and builds the results activity from the intent the search screen starts.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.GraveActivity;
import com.talsarex.android.majorforms.activity.GraveResultsActivity;
import com.talsarex.android.majorforms.activity.GraveSearchActivity;
import com.talsarex.android.majorforms_1014.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Grave search on the grave site's pages (the stand-in's, through the proxy setting). */
public class GraveTest extends AppTest {

	private static GraveResultsActivity search(String first, String last) {
		GraveSearchActivity search = Robolectric.buildActivity(GraveSearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.first_name)).setText(first);
		((EditText) search.findViewById(R.id.last_name)).setText(last);
		// The search handler is called directly with a null view, and started() then fetches the
		// intent it launched.
		search.onSearch(null);
		return Robolectric.buildActivity(GraveResultsActivity.class, started(search, GraveResultsActivity.class)).setup().get();
	}

	@Test
	public void resultsAreListedMoreLoadAndARecordOpensWithItsPictures() throws Exception {
		GraveResultsActivity results = search("", "Smith");
		ListView list = (ListView) results.findViewById(R.id.list_view);
		// The first page holds 40 rows, and the load-more view stays visible while more remain.
		waitFor(() -> list.getAdapter().getCount() == 40);
		View more = results.findViewById(R.id.load_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// One more page brings the total to 45, after which load-more is hidden because nothing is
		// left.
		waitFor(() -> list.getAdapter().getCount() == 45);
		assertEquals(View.GONE, more.getVisibility());
		// The row view is made from the adapter directly, so the check does not depend on the list
		// being laid out.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Mary Smith", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("Oak Hill Cemetery", ((TextView) row.findViewById(R.id.gravesite)).getText().toString());
		assertEquals("b. 1801, d. 1871", ((TextView) row.findViewById(R.id.date)).getText().toString());
		// The click at position 1 must open GraveActivity for that same row, as the name checked
		// below shows.
		list.performItemClick(null, 1, 1);
		Intent open = started(results, GraveActivity.class);
		GraveActivity grave = Robolectric.buildActivity(GraveActivity.class, open).setup().get();
		TextView name = (TextView) grave.findViewById(R.id.name);
		waitFor(() -> name.getText().toString().equals("Mary Smith"));
		assertEquals("1801", ((TextView) grave.findViewById(R.id.birth)).getText().toString());
		ImageView image = (ImageView) grave.findViewById(R.id.image);
		// Keeps the drawable shown before loading so the wait can tell when the downloaded bitmap
		// replaces it.
		android.graphics.drawable.Drawable placeholder = image.getDrawable();
		waitFor(() -> image.getDrawable() != placeholder && image.getDrawable() instanceof BitmapDrawable);
		int thumbWidth = ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
		// Clicking the image must swap the thumbnail for a larger picture, judged by the bitmap's
		// width.
		image.performClick();
		waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > thumbWidth);
	}

	@Test
	public void searchWithNoMatchShowsTheEmptyResult() throws Exception {
		GraveResultsActivity results = search("Nobody", "Nowhere");
		// The progress dialog is also an AlertDialog, so the wait skips it until the message
		// dialog appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("No result found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// idle() lets the dismiss handling run, which must finish the results screen.
		idle();
		assertTrue(results.isFinishing());
	}
}
