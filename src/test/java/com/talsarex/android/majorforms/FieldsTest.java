/*
 * Drives a new sample through each kind of value field on the sample screen, saves it, reopens the
 * collection's sample and checks the read-only display, and in places the raw database row. Each
 * test makes its own collection from the logged-in user with AppTest helpers, so every field title
 * it looks up, such as Title, Count or Habitat, must exist in that collection's form. A field is
 * found by its title inside the sampleFields container and then by a child view id, so a test
 * breaks if a field's layout drops that id. Most tests enter values, save, reopen and then assert.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.activity.SampleListActivity;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The value fields of a sample: entered, stored, shown read-only, kept after reopening. */
public class FieldsTest extends AppTest {

	/**
	 * Narrows the search to the block of the titled field before looking up the id, so fields that
	 * share a widget id such as R.id.editText are kept apart.
	 */
	private static View in(SampleActivity s, String title, int id) {
		return field(s.findViewById(R.id.sampleFields), title).findViewById(id);
	}

	/**
	 * Sets the text directly on the field's editor without key events, so only fields whose layout
	 * holds R.id.editText can be filled this way.
	 */
	private static void type(SampleActivity s, String title, String text) {
		((EditText) in(s, title, R.id.editText)).setText(text);
	}

	@Test
	public void textNumberMeasuredLogicalAndRichTextValuesAreKept() throws Exception {
		// A fresh collection per test keeps the sample reopened below apart from those made by
		// other tests.
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "Texts"));
		SampleActivity s = newSample(collection).get();
		type(s, "Title", "Rock");
		type(s, "Count", "42");
		type(s, "Decimal", "3.5");
		type(s, "Notes", "two\nlines");
		// The number goes in first and the unit spinner is set next; the read-only value is shown
		// with two decimals, so 12.5 comes back as 12.50 ft.
		type(s, "Length", "12.5");
		((Spinner) in(s, "Length", R.id.spinner)).setSelection(2);
		// Spinner selection callbacks are posted, so idle() lets the unit choice be recorded
		// before the next input.
		idle();
		((CheckBox) in(s, "Checked", R.id.checkBox)).performClick();
		EditText rich = (EditText) in(s, "Description", R.id.editText);
		// The style bar must be visible in edit mode before the bold toggle below can be used.
		assertEquals(View.VISIBLE, in(s, "Description", R.id.styleLinearLayout).getVisibility());
		rich.setText("Bold move");
		// Selecting the first four characters, Bold, makes the toggle apply bold to that word
		// only.
		rich.setSelection(0, 4);
		((ToggleButton) in(s, "Description", R.id.boldToggleButton)).performClick(); // stored with no more typing
		// After saving, reopen() loads the stored sample in a new activity, so the asserts below
		// read what was persisted rather than the live editors.
		save(s);
		s = reopen(collection);
		assertEquals("Rock", shown(s, "Title"));
		assertEquals("42", shown(s, "Count"));
		assertEquals("3.5", shown(s, "Decimal"));
		assertEquals("two\nlines", shown(s, "Notes"));
		assertEquals("12.50 ft", shown(s, "Length"));
		assertTrue(((CheckBox) in(s, "Checked", R.id.checkBox)).isChecked());
		// Compared after trim so that only the words count, not whitespace around the rendered
		// rich text.
		assertEquals("Bold move", shown(s, "Description").trim());
		// The shown text has no markup, so the stored HTML is read straight from field_value to
		// prove the bold span was kept as <b>Bold</b>.
		String html = MainActivity.getDb().getQueryValueString("SELECT text_value FROM field_value WHERE app_field_id=19");
		assertTrue(html, html.contains("<b>Bold</b>"));
	}

	@Test
	public void dateTimeAndDateTimeValuesAreKept() throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "Dates"));
		SampleActivity s = newSample(collection).get();
		type(s, "Title", "Dated");
		in(s, "Day", R.id.datebutton).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are zero-based, so the month passed here and the one in the expected
		// Calendar below use the same index.
		date.updateDate(2024, 4, 17);
		// Pressing the positive button, not just updating the picker, is what hands the date to
		// the field.
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		in(s, "Hour", R.id.timebutton).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		in(s, "Time", R.id.dtDatebutton).performClick();
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2023, 0, 2);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		in(s, "Time", R.id.dtTimeButton).performClick(); // the time dialog keeps the date just picked
		time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(18, 20);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		save(s);
		s = reopen(collection);
		Calendar day = Calendar.getInstance();
		day.set(2024, 4, 17);
		// Only the year and the day digits are required, so the check holds whatever order and
		// month wording the locale's date format uses.
		assertTrue(shown(s, "Day"), shown(s, "Day").contains("2024") && shown(s, "Day").contains("17"));
		Calendar hour = Calendar.getInstance();
		hour.set(Calendar.HOUR_OF_DAY, 14);
		hour.set(Calendar.MINUTE, 30);
		// The expected text comes from Util.calendarToTimeString, so the check follows that
		// method's time format; only hour and minute are set, the other Calendar fields come from
		// now.
		assertEquals(Util.calendarToTimeString(hour), shown(s, "Hour"));
		Calendar picked = Calendar.getInstance();
		picked.set(2023, 0, 2, 18, 20);
		// The date and time picked through two separate dialogs must end up as one value that
		// formats the same as this Calendar.
		assertEquals(Util.calendarToLocalString(picked), shown(s, "Time"));
	}

	@Test
	public void selectionMultiSelectionAndSmileyValuesAreKept() throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "Choices"));
		SampleActivity s = newSample(collection).get();
		type(s, "Title", "Chosen");
		Spinner habitat = (Spinner) in(s, "Habitat", R.id.spinner);
		assertEquals(3, habitat.getAdapter().getCount()); // please select, Forest, Meadow; Swamp is deleted
		// Position 2 skips the prompt at 0 and Forest at 1, so Meadow is picked.
		habitat.setSelection(2);
		idle();
		in(s, "Features", R.id.button).performClick();
		Dialog multi = ShadowDialog.getLatestDialog();
		ListView options = (ListView) multi.findViewById(R.id.multiselectioneditordialog_lv);
		// Items 0 and 2 are ticked before OK; the reopened display lists them as Rocky Shady.
		options.setItemChecked(0, true);
		options.setItemChecked(2, true);
		multi.findViewById(R.id.btnok).performClick();
		// The Mood layout's first child holds the row of smileys; clicking the one at index 3 is
		// stored as smiley3, as checked below.
		ViewGroup smileys = (ViewGroup) ((ViewGroup) in(s, "Mood", R.id.linearLayout)).getChildAt(0);
		smileys.getChildAt(3).performClick();
		save(s);
		s = reopen(collection);
		// The read-only text ends each chosen option with a space, so even a single choice has a
		// trailing space.
		assertEquals("Meadow ", shown(s, "Habitat"));
		assertEquals("Rocky Shady ", shown(s, "Features"));
		assertNotNull(((ImageView) in(s, "Mood", R.id.imageView)).getDrawable());
		assertEquals("smiley3", MainActivity.getDb().getQueryValueString("SELECT text_value FROM field_value WHERE app_field_id=25"));
		// a value the server has since deleted is still shown, greyed, as the current choice
		MainActivity.getDb().execSQL("UPDATE field_value SET long_value=3 WHERE app_field_id=23", null);
		s = reopen(collection);
		// Switches to edit mode so the spinner itself, not the read-only text, is inspected.
		action(s, "Edit").performClick();
		Spinner greyed = (Spinner) in(s, "Habitat", R.id.spinner);
		// The adapter builds the view for the selected row, which gives its text and its colour.
		TextView current = (TextView) greyed.getAdapter().getView(greyed.getSelectedItemPosition(), null, greyed);
		assertEquals("Swamp", current.getText().toString());
		assertEquals(Color.GRAY, current.getCurrentTextColor());
	}

	@Test
	public void labelStructAndUnknownFieldsShowAndSubRecordsAreListed() throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "Structs"));
		SampleActivity s = newSample(collection).get();
		// Label and unknown-type fields must still get a block in the list even though neither
		// takes input here.
		assertNotNull(field(s.findViewById(R.id.sampleFields), "Label"));
		assertNotNull(field(s.findViewById(R.id.sampleFields), "Unknown type"));
		type(s, "Title", "Parent");
		// The struct field shows as a button whose text carries the count of its sub-records,
		// found by exact text.
		android.widget.Button structButton = findButton(s.findViewById(R.id.sampleFields), "Specimens: 0");
		structButton.performClick();
		// The click starts the sub-record list, which in turn starts a new sub-sample; building
		// each from the started intent walks that chain.
		SampleListActivity subList = org.robolectric.Robolectric.buildActivity(SampleListActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		SampleActivity sub = org.robolectric.Robolectric.buildActivity(SampleActivity.class, shadowOf(subList).getNextStartedActivity()).setup().get();
		type(sub, "Specimen", "Beetle");
		save(sub);
		s = reopen(collection);
		// Once the child is saved, reopening the parent must show the count raised from 0 to 1.
		assertNotNull(findButton(s.findViewById(R.id.sampleFields), "Specimens: 1"));
	}

	@Test
	public void shareGroupIsChosenFromTheMembersGroups() throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "Groups"));
		// Creates a public channel for the logged-in member on the backend; the sync after it
		// makes it a group the member belongs to.
		new BackendClient(MainActivity.pdb.load().loginname, "secret1").call(new org.json.JSONObject().put("action", "chat_create_channel")
				.put("name", "Field crew").put("is_public", 1).put("description", ""));
		SyncTest.sync(); // the structure brings the member's groups
		SampleActivity s = newSample(collection).get();
		type(s, "Title", "Shared");
		Spinner groups = (Spinner) in(s, "Share group", R.id.spinner);
		// Two entries are offered, and position 1 is the group created above, as the reopened
		// value shows.
		assertEquals(2, groups.getAdapter().getCount());
		groups.setSelection(1);
		idle();
		save(s);
		assertEquals("Field crew", shown(reopen(collection), "Share group"));
	}

	@Test
	public void requiredFieldIsCheckedBeforeSaving() throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "Required"));
		SampleActivity s = newSample(collection).get();
		type(s, "Count", "7");
		// Title stays empty while Count is filled, so the refusal must come from Title being
		// required and not from a blank form.
		action(s, "Save").performClick();
		assertEquals("Please fill out: Title", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
	}

	/**
	 * Depth-first search of the view tree for a Button whose text equals the given string exactly;
	 * returns the first match in child order, or null if none.
	 */
	private static android.widget.Button findButton(View v, String text) {
		if (v instanceof android.widget.Button && text.equals(((TextView) v).getText().toString()))
			return (android.widget.Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				android.widget.Button b = findButton(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}
}
