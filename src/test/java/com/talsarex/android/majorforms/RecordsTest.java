/*
 * Exercises records across screens: collections on the main list, samples in a collection's list
 * and pager, text search from the menu and from a search intent, hiding a field through
 * preferences, and the calendar's per-day counts. The helpers row and listed read a row's text
 * from a view the adapter builds. listed also waits while that text is still a loading
 * placeholder, because sample rows fill in later.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.CalendarActivity;
import com.talsarex.android.majorforms.activity.CollectionActivity;
import com.talsarex.android.majorforms.activity.CollectionTabsActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.activity.SampleListActivity;
import com.talsarex.android.majorforms.activity.SamplePreferencesActivity;
import com.talsarex.android.majorforms.field.AppFieldPref;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.util.SimpleCalendarView;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms_1014.R;

import org.junit.Test;

import java.util.Calendar;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Collections on the main screen, samples, search, preferences and the calendar. */
public class RecordsTest extends AppTest {

	private static String row(MainActivity main, int position) {
		// The row view is built by the adapter rather than taken from the list's children, so it
		// can be read whether or not the list has laid out. Its text sits in the child with id 1.
		ListView list = (ListView) main.findViewById(R.id.listView);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(1)).getText().toString();
	}

	@Test
	public void collectionIsAddedListedEditedAndRemoved() throws Exception {
		ActivityController<MainActivity> controller = loggedIn();
		MainActivity main = controller.get();
		// With no collection yet, the photo shortcut only answers with a toast.
		main.onPhoto(null);
		assertEquals("Please create a collection first.", ShadowToast.getTextOfLatestToast());
		Intent tabs = addCollection(main, "Lake shore");
		// Adding a collection starts its tabs screen.
		assertEquals(CollectionTabsActivity.class.getName(), tabs.getComponent().getClassName());
		comeBack(controller);
		// The new collection is at row 1 with a sample count of 0. Row 0 holds an entry that
		// survives the delete, as the final count of 1 shows.
		assertEquals("Collection: Lake shore (0)", row(main, 1));
		Intent again = new Intent().putExtra("collection_local_id", collectionOf(tabs).id);
		// The edit screen is opened for the same collection by its local id. The rename reaches
		// the list once that screen pauses and stops, with no save step.
		ActivityController<CollectionActivity> edit = Robolectric.buildActivity(CollectionActivity.class, again).setup();
		((EditText) field(edit.get().findViewById(R.id.sampleFields), "Name").findViewById(R.id.editText)).setText("North shore");
		edit.pause().stop();
		comeBack(controller);
		assertEquals("Collection: North shore (0)", row(main, 1));
		ListView list = (ListView) main.findViewById(R.id.listView);
		// performLongClick returns true only when a listener handled the press, so this proves the
		// row has a long-click handler.
		assertTrue(list.getAdapter().getView(1, null, list).findViewById(1).performLongClick());
		// The third menu entry, once confirmed, deletes the collection.
		pick(2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		assertNotNull(main);
	}

	private static String listed(SampleListActivity list, int position) throws Exception {
		final ListView lv = (ListView) list.findViewById(R.id.samples);
		final TextView text = (TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.sampleMainTextField);
		// Both the plain and the ellipsis form of the placeholder are waited out, so the returned
		// text is the loaded title.
		waitFor(() -> !"Loading".equals(text.getText().toString()) && !"Loading…".equals(text.getText().toString()));
		return text.getText().toString();
	}

	@Test
	public void samplesAreAddedListedNewestFirstPagedAndEdited() throws Exception {
		Intent tabsIntent = addCollection(loggedIn().get(), "Meadow");
		CollectionTabsActivity tabs = Robolectric.buildActivity(CollectionTabsActivity.class, tabsIntent).setup().get();
		// A collection's tabs screen shows three tabs.
		assertEquals(3, ((TabWidget) tabs.findViewById(android.R.id.tabs)).getTabCount());
		LocalId collection = collectionOf(tabsIntent);
		Intent listIntent = new Intent().putExtra("collection_local_id", collection.id);
		SampleListActivity list = Robolectric.buildActivity(SampleListActivity.class, listIntent).setup().get();
		action(list, "Add").performClick();
		// Add starts a sample screen, which is built from the intent it started.
		SampleActivity first = Robolectric.buildActivity(SampleActivity.class, started(list, SampleActivity.class)).setup().get();
		((EditText) field(first.findViewById(R.id.sampleFields), "Title").findViewById(R.id.editText)).setText("First");
		save(first);
		// Saving a new sample finishes its screen.
		assertTrue(first.isFinishing());
		addSample(collection, "Second");
		// The list is built again so it loads Second, which addSample made directly. Newest first
		// puts Second at row 0.
		list = Robolectric.buildActivity(SampleListActivity.class, listIntent).setup().get();
		assertEquals("Second", listed(list, 0));
		assertEquals("First", listed(list, 1));
		// open the first read-only, page to the second and edit it
		((ListView) list.findViewById(R.id.samples)).performItemClick(null, 1, 1);
		SampleActivity sample = Robolectric.buildActivity(SampleActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		View fields = sample.findViewById(R.id.sampleFields);
		assertEquals("First", ((TextView) field(fields, "Title").findViewById(R.id.text)).getText().toString());
		// Paging right from First shows Second.
		sample.onRight(null);
		assertEquals("Second", ((TextView) field(fields, "Title").findViewById(R.id.text)).getText().toString());
		action(sample, "Edit").performClick();
		((EditText) field(fields, "Title").findViewById(R.id.editText)).setText("Second, edited");
		save(sample);
		// Paging away and back reloads the sample, so the check sees the saved title rather than
		// the edit box's text.
		sample.onLeft(null);
		sample.onRight(null);
		assertEquals("Second, edited", ((TextView) field(fields, "Title").findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void mainMenuSearchFindsSamplesByText() throws Exception {
		MainActivity main = loggedIn().get();
		LocalId collection = collectionOf(addCollection(main, "Forest"));
		addSample(collection, "Oak tree");
		addSample(collection, "Birch");
		// Search asks for text in a dialog. "oak" must match "Oak tree" despite the case and leave
		// out "Birch".
		shadowOf(main).clickMenuItem(R.id.search);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("oak");
		press(DialogInterface.BUTTON_POSITIVE);
		SampleListActivity list = Robolectric.buildActivity(SampleListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(1, ((ListView) list.findViewById(R.id.samples)).getAdapter().getCount());
		assertEquals("Oak tree", listed(list, 0));
		// a top-level list's own search: the system hands the query back with the list's data,
		// which has no parent; what it finds can move to another collection
		addCollection(main, "Park");
		// The search intent carries the collection id inside its app data bundle, under the same
		// key the other intents use.
		Bundle data = new Bundle();
		data.putLong("collection_local_id", collection.id);
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "oak").putExtra(SearchManager.APP_DATA, data);
		ListView found = (ListView) Robolectric.buildActivity(SampleListActivity.class, search).setup().get().findViewById(R.id.samples);
		// Long-pressing the first result and picking the third entry must open the move dialog,
		// whose title is checked.
		found.getOnItemLongClickListener().onItemLongClick(found, null, 0, 0);
		pick(2);
		assertEquals("Move to another collection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void hiddenFieldStaysHiddenAfterRestart() throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "Hill"));
		ActivityController<SamplePreferencesActivity> prefs = Robolectric.buildActivity(SamplePreferencesActivity.class).setup();
		// The preference list is the first child of the content view.
		ListView items = (ListView) ((ViewGroup) prefs.get().findViewById(android.R.id.content)).getChildAt(0);
		// Every entry keyed show_field_14 is clicked, which flips that field's show preference.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((AppFieldPref) items.getAdapter().getItem(i)).key.equals("show_field_14"))
				items.getAdapter().getView(i, null, items).performClick();
		// The screen is destroyed and the app restarted, so the check below passes only if the
		// choice outlives both.
		prefs.pause().stop().destroy();
		freshApp();
		ActivityController<SampleActivity> sample = newSample(collection);
		// The hidden field is absent from a new sample, so field returns null, while Title is
		// still there.
		assertNull(field(sample.get().findViewById(R.id.sampleFields), "Count"));
		assertNotNull(field(sample.get().findViewById(R.id.sampleFields), "Title"));
	}

	@Test
	public void calendarCountsSamplesPerDayAndListsThem() throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "Pond"));
		// Two samples, each with a title and a time set by confirming the date dialog as it opens.
		for (String title : new String[] { "Frog", "Newt" }) {
			SampleActivity sample = newSample(collection).get();
			View fields = sample.findViewById(R.id.sampleFields);
			((EditText) field(fields, "Title").findViewById(R.id.editText)).setText(title);
			field(fields, "Time").findViewById(R.id.dtDatebutton).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			save(sample);
		}
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		GridView grid = (GridView) calendar.findViewById(R.id.calendar);
		// The Day for now is compared with each cell's tag through equals.
		SimpleCalendarView.Day today = new SimpleCalendarView.Day(Calendar.getInstance());
		int found = 0;
		// Every grid cell is checked. Today must occur exactly once, with a count of 2, and
		// clicking it must start a list of both samples.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			SimpleCalendarView.Day day = (SimpleCalendarView.Day) cell.findViewById(R.id.calendar_day_gridcell).getTag();
			if (day.equals(today)) {
				found++;
				assertEquals("2", ((TextView) cell.findViewById(R.id.num_events_per_day)).getText().toString());
				cell.findViewById(R.id.calendar_day_gridcell).performClick();
				Intent listIntent = shadowOf(calendar).getNextStartedActivity();
				SampleListActivity list = Robolectric.buildActivity(SampleListActivity.class, listIntent).setup().get();
				assertEquals(2, ((ListView) list.findViewById(R.id.samples)).getAdapter().getCount());
			}
		}
		// One match means the padding cells from the neighbouring months never repeat today.
		assertEquals(1, found);
		// A day with no samples answers with the no-events alert rather than a list.
		calendar.onClick(new SimpleCalendarView.Day(1, 0, 1990, 0));
		assertEquals("There are no events on this day.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
