/*
 * Reads one measurement's default unit id and its units, in id order, from the local database when
 * constructed. The static units are built in code with id 0, for angles and for lengths in
 * kilometres and miles.
 */
package com.talsarex.android.majorforms.field;

import android.database.Cursor;

import com.talsarex.android.majorforms.db.LocalDatabase;

import java.util.ArrayList;
import java.util.List;

/** A measured quantity and its units (measurement and measurement_unit rows). */
public class Measurement {
	/** One unit; ratio is 1-based like the column ratio1. */
	public static class Unit {
		public final int id;
		public final String name;
		public final double[] ratio = new double[2];
		private final String fmt;

		public Unit(int id, String name, double ratio1, String fmt) {
			this.id = id;
			this.name = name;
			this.ratio[1] = ratio1;
			this.fmt = fmt;
		}

		/** The value, already in this unit, with the unit's name. */
		public String format(double value) {
			// fmt is a String.format pattern; for example, "%.2f" with name "km" turns 3.14159
			// into "3.14 km", and an empty name adds no space.
			String s = String.format(fmt, value);
			return name.length() == 0 ? s : s + " " + name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static final Unit angleUnit = new Unit(0, "", 1, "%.6f\u00B0");
	public static final Unit lengthKMUnit = new Unit(0, "km", 0.001, "%.2f");
	public static final Unit lengthMileUnit = new Unit(0, "mi", 1.0 / 5280, "%.2f");

	public final Integer defaultUnitId;
	public final List<Unit> units = new ArrayList<Unit>();

	public Measurement(int measurementId, LocalDatabase db) {
		String[] id = { "" + measurementId };
		Long def = db.getQueryValueLong("SELECT default_measurement_unit_id FROM measurement WHERE id=?", id);
		// A missing measurement row and a NULL default both leave defaultUnitId null.
		defaultUnitId = def == null ? null : def.intValue();
		Cursor c = db.getReadableDatabase().rawQuery("SELECT id, name, ratio1, fmt FROM measurement_unit WHERE measurement_id=? ORDER BY id", id);
		try {
			while (c.moveToNext())
				units.add(new Unit(c.getInt(0), c.getString(1), c.getDouble(2), c.getString(3)));
		} finally {
			c.close();
		}
	}
}
