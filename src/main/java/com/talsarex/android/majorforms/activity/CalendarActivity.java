/*
 * Feeds SimpleCalendarView a count of events per day and opens the sample list for a tapped day.
 * If the sample record structure yields a date field, each dated sample counts as one event on its
 * day. Otherwise each dated collection puts its sample count on its day.
 * findNumberOfEventsPerMonth fills both the counts and the day-to-collection map, and sets type.
 * onClick depends on both, so it only works after counting has run.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms_1014.R;
import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.SimpleCalendarView;
import com.talsarex.android.majorforms.util.SimpleCalendarView.CalendarCallback;
import com.talsarex.android.majorforms.util.SimpleCalendarView.Day;
import com.talsarex.android.majorforms.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarActivity extends Activity implements CalendarCallback {
	/**
	 * Maps each day to the collection a tap should open. When several collections share a day, the
	 * last one processed wins.
	 */
	private Map<Day, LocalId> collectionLocalIds = new HashMap<Day, LocalId>();
	/**
	 * Set while counting and read by onClick to choose the click behaviour.
	 */
	private int type = SAMPLE;
	public static final int SAMPLE = 1;
	public static final int COLLECTION = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout);
		SimpleCalendarView calendar = new SimpleCalendarView(this, this);
		ll.addView(calendar);
	}

	@Override
	public HashMap<Day, Integer> findNumberOfEventsPerMonth() {
		HashMap<Day, Integer> ret = new HashMap<Day, Integer>();
		RecordStruct crs = MainActivity.getDb().getCollectionRecordStruct();
		AppField collectionDateField = crs.getFirstField(20);
		RecordStruct srs = MainActivity.getDb().getSampleRecordStruct(null);
		AppField sampleDateField = srs.getFirstField(22, 20);
		if (sampleDateField != null) {
			type = SAMPLE;
			sumEventsForDay(ret, sampleDateField);
		} else {
			type = COLLECTION;
			oneCollectionPerDay(ret, collectionDateField);
		}
		return ret;
	}

	/**
	 * Adds 1 per dated sample across all collections. For example, two samples on one day in
	 * collections A then B give a count of 2, and the day maps to B.
	 */
	private void sumEventsForDay(HashMap<Day, Integer> ret, AppField dateField) {
		List<LocalId> collectionIds = MainActivity.getDb().getCollectionIds();
		for (LocalId collectionLocalId : collectionIds) {
			CollectionCache collection = MainActivity.getDb().getSamplesForCollection(collectionLocalId, (LocalId) null);
			for (LocalId localId : collection.recordIds) {
				Record sample = collection.get(localId);
				Calendar calendar = sample.getCalendar(dateField, null);
				if (calendar != null) {
					Day day = new Day(calendar);
					Integer eventCount = ret.get(day);
					if (eventCount == null)
						eventCount = 0;
					eventCount++;
					ret.put(day, eventCount);
					collectionLocalIds.put(day, collectionLocalId);
				}
			}
		}
	}

	/**
	 * Clears the map, then records one collection per day. A later collection on the same day
	 * replaces both the count and the id.
	 */
	private void oneCollectionPerDay(HashMap<Day, Integer> ret, AppField dateField) {
		collectionLocalIds.clear();
		List<LocalId> collectionIds = MainActivity.getDb().getCollectionIds();
		for (LocalId localId : collectionIds) {
			Record collection = MainActivity.getDb().getCachedCollection(localId);
			Calendar calendar = collection.getCalendar(dateField, null);
			if (calendar != null) {
				Day day = new Day(calendar);
				// The sample count is cast to int for the calendar.
				int eventCount = (int) MainActivity.getDb().getSampleCount(localId, null);
				ret.put(day, eventCount);
				collectionLocalIds.put(day, localId);
			}
		}
	}

	@Override
	public void onClick(Day day) {
		if (type == SAMPLE)
			onClickSampleEvents(day);
		else
			onClickCollectionEvents(day);
	}

	private void onClickCollectionEvents(Day day) {
		LocalId localId = collectionLocalIds.get(day);
		if (localId != null) {
			Intent intent = new Intent(this, SampleListActivity.class);
			Util.putLocalIdExtra(intent, "collection_local_id", collectionLocalIds.get(day));
			startActivity(intent);
		} else {
			Util.showAlert(this, getString(R.string.there_are_no_events_on_this_day));
		}
	}

	/**
	 * Opens the collection's sample list and passes the tapped day as "filter_calendar_day" for
	 * filtering.
	 */
	private void onClickSampleEvents(Day day) {
		LocalId localId = collectionLocalIds.get(day);
		if (localId != null) {
			Intent intent = new Intent(this, SampleListActivity.class);
			Util.putLocalIdExtra(intent, "collection_local_id", collectionLocalIds.get(day));
			intent.putExtra("filter_calendar_day", day);
			startActivity(intent);
		} else {
			Util.showAlert(this, getString(R.string.there_are_no_events_on_this_day));
		}
	}
}
