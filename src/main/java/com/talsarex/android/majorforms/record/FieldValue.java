/*
 * Holds one field's value in three typed slots (text, long, double) plus a measurement unit, and
 * tracks whether it must be saved. Setters, clear and delete all go through touch, which stamps
 * the time and raises changed. The row constructor does neither, so a loaded value starts
 * unmodified. Calendars and locations are kept as strings in the text slot.
 */
package com.talsarex.android.majorforms.record;

import android.location.Location;

import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.util.Util;

import java.util.Calendar;

/**
 * One field_value row, or one not yet saved (fieldValueId null). Every change stamps modified
 * with the current UTC time, so the next save writes it and the next sync sends it.
 */
public class FieldValue {
	public Long fieldValueId;
	public LocalId localId;
	public final AppField appField;
	public boolean deleted;
	private String text;
	private Long longValue;
	private Double doubleValue;
	private Integer measurementUnitId;
	private String modified;
	private boolean changed;
	private boolean forceModified;

	/**
	 * A new value counts as modified at once, through touch, even if no setter is ever called.
	 */
	public FieldValue(Record owner, AppField appField) {
		this.appField = appField;
		touch();
	}

	/** A copy that is saved as a new row. */
	public FieldValue(FieldValue other) {
		// touch runs first, so the copy gets a fresh timestamp rather than the source's;
		// fieldValueId and localId stay null.
		appField = other.appField;
		touch();
		text = other.text;
		longValue = other.longValue;
		doubleValue = other.doubleValue;
		measurementUnitId = other.measurementUnitId;
		deleted = other.deleted;
	}

	public FieldValue(Record owner, AppField appField, long fieldValueId, LocalId localId, String text,
			Long longValue, Double doubleValue, Integer measurementUnitId, String modified) {
		this.appField = appField;
		this.fieldValueId = fieldValueId;
		this.localId = localId;
		this.text = text;
		this.longValue = longValue;
		this.doubleValue = doubleValue;
		this.measurementUnitId = measurementUnitId;
		this.modified = modified;
	}

	private void touch() {
		modified = Util.calendarToString(Calendar.getInstance());
		changed = true;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isModified() {
		return changed || forceModified;
	}

	/**
	 * Passing false also clears changed, so isModified stays false until the next setter runs;
	 * passing true makes isModified true whatever changed holds.
	 */
	public void setForceModified(boolean forceModified) {
		this.forceModified = forceModified;
		if (!forceModified)
			changed = false;
	}

	/**
	 * A unit alone does not count as set, and a deleted value is never set, whatever its slots
	 * hold.
	 */
	public boolean isSet() {
		return !deleted && (text != null || longValue != null || doubleValue != null);
	}

	/**
	 * Empties every slot but leaves the deleted flag as it is.
	 */
	public void clear() {
		text = null;
		longValue = null;
		doubleValue = null;
		measurementUnitId = null;
		touch();
	}

	public void delete() {
		deleted = true;
		touch();
	}

	public String getString() {
		return text;
	}

	public void setString(String text) {
		this.text = text;
		touch();
	}

	public Long getLong() {
		return longValue;
	}

	public void setLong(Long longValue) {
		this.longValue = longValue;
		touch();
	}

	public Double getDouble() {
		return doubleValue;
	}

	public void setDouble(Double doubleValue) {
		this.doubleValue = doubleValue;
		touch();
	}

	public Calendar getCalendar() {
		return text == null ? null : Util.stringToCalendar(text);
	}

	/**
	 * Null empties the text slot; otherwise the calendar is stored as text via
	 * Util.calendarToString, which getCalendar parses back.
	 */
	public void setCalendar(Calendar c) {
		setString(c == null ? null : Util.calendarToString(c));
	}

	public void setLocation(Location location) {
		setString(location == null ? null : GpsField.locationToDbStringJSON(location));
	}

	public Integer getMeasurementUnitId() {
		return measurementUnitId;
	}

	public void setMeasurementUnitId(Integer measurementUnitId) {
		this.measurementUnitId = measurementUnitId;
		touch();
	}

	public String getModified() {
		return modified;
	}
}
