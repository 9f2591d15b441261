/*
 * Runs one query over app_field in the constructor, building an AppFieldGroup the first time each
 * group id appears and adding each field to both that group's list and its id map. Later lookups
 * walk those groups in the order they were built: by field id, by a set of field type ids, or by a
 * defdisplay value. newRecord and loadRecordFromDb hand this struct and the database to a
 * SampleRecord when the kind is 3 and to a CollectionRecord for any other kind.
 */
package com.talsarex.android.majorforms.field;

import android.database.Cursor;

import com.talsarex.android.majorforms.db.DbHelper;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.record.CollectionRecord;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.record.SampleRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of one record kind (1 app, 2 collection, 3 sample) and, for samples, of one
 * app_struct (null for the top-level samples), grouped in app_field_group order.
 */
public class RecordStruct {
	public static final Integer[] DATE_FIELD_IDS = { 20, 21, 22 };
	public static final Integer[] TEXT_FIELD_IDS = { 1, 5, 10, 11, 13, 14, 57 };
	public static final Integer[] PHOTO_FIELD_IDS = { 40, 41, 42, 43, 44, 45, 46 };
	/**
	 * Holds every id of PHOTO_FIELD_IDS plus 55 and 58, so a field found by the photo lookup is
	 * also found by an attachment lookup.
	 */
	public static final Integer[] ATTACHMENT_FIELD_IDS = { 40, 41, 42, 43, 44, 45, 46, 55, 58 };

	public final int fieldKindId;
	public final Integer appStructId;
	public final List<AppFieldGroup> groups = new ArrayList<AppFieldGroup>();
	public final Map<Integer, AppFieldGroup> groupById = new HashMap<Integer, AppFieldGroup>();
	private final LocalDatabase db;

	public RecordStruct(int fieldKindId, Integer appStructId, LocalDatabase db) {
		this.fieldKindId = fieldKindId;
		this.appStructId = appStructId;
		this.db = db;
		// A null appStructId needs "IS NULL", because "=?" never matches a NULL column in SQL.
		// Ordering by group id fixes the order of the groups list, with SQLite putting NULL ids
		// first, and within a group "sort" fixes the field order.
		String sql = "SELECT af.app_field_group_id, g.name, af.id, af.enum_id, af.name, af.help, af.field_type_id,"
				+ " af.reqlevel, af.autofill, af.measurement_id, af.sub_app_struct_id, af.contact_field_id, af.defdisplay"
				+ " FROM app_field af LEFT JOIN app_field_group g ON g.id=af.app_field_group_id WHERE af.field_kind_id=? AND "
				+ (appStructId == null ? "af.app_struct_id IS NULL" : "af.app_struct_id=?")
				+ " ORDER BY af.app_field_group_id, af.sort";
		// The bind arguments are strings and their count must match the placeholders: one for the
		// IS NULL form, two when appStructId is set.
		String[] args = appStructId == null ? new String[] { "" + fieldKindId } : new String[] { "" + fieldKindId, "" + appStructId };
		Cursor c = db.getReadableDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				Integer groupId = DbHelper.getInt(c, 0);
				AppFieldGroup group = groupById.get(groupId);
				if (group == null) {
					String name = DbHelper.getString(c, 1);
					// A group name that is NULL, whether the LEFT JOIN found no group row or the
					// row has no name, becomes "", so the group's name is never null.
					group = new AppFieldGroup(name == null ? "" : name);
					groupById.put(groupId, group);
					groups.add(group);
				}
				// The column indexes follow the SELECT list. DbHelper.getInt is used for columns
				// that may be NULL, c.getInt for those read as plain ints, and any non-zero
				// autofill counts as true.
				AppField af = AppField.createField(group, c.getInt(2), DbHelper.getInt(c, 3), c.getString(4),
						DbHelper.getString(c, 5), c.getInt(6), c.getInt(7), c.getInt(8) != 0, DbHelper.getInt(c, 9),
						DbHelper.getInt(c, 10), DbHelper.getInt(c, 11));
				// defdisplay is not a createField argument, so it is set on the field afterwards.
				af.defdisplay = DbHelper.getInt(c, 12);
				group.fields.add(af);
				// The per-group fieldById map is what getField searches.
				group.fieldById.put(af.appFieldId, af);
			}
		} finally {
			// The finally block closes the cursor even when createField throws part way through.
			c.close();
		}
	}

	/**
	 * Returns the match from the first group that has that id, or null when no group has it.
	 */
	public AppField getField(int appFieldId) {
		for (AppFieldGroup g : groups) {
			AppField af = g.fieldById.get(appFieldId);
			if (af != null)
				return af;
		}
		return null;
	}

	/**
	 * Returns every field whose type id is among the arguments, in group order and then field
	 * order, and an empty list when none are given. The int fieldTypeId is boxed before contains
	 * compares it, so matching is by value.
	 */
	public List<AppField> getFields(Integer... fieldTypeIds) {
		List<Integer> types = Arrays.asList(fieldTypeIds);
		List<AppField> ret = new ArrayList<AppField>();
		for (AppFieldGroup g : groups)
			for (AppField af : g.fields)
				if (types.contains(af.fieldTypeId))
					ret.add(af);
		return ret;
	}

	public AppField getFirstField(Integer... fieldTypeIds) {
		List<AppField> fields = getFields(fieldTypeIds);
		// Null when no field has one of the given types, otherwise the first in group order.
		return fields.isEmpty() ? null : fields.get(0);
	}

	public AppField getFirstPhotoField() {
		return getFirstField(PHOTO_FIELD_IDS);
	}

	/**
	 * Fields with a null defdisplay are skipped, and that check also keeps the comparison from
	 * unboxing null.
	 */
	public AppField getDefField(int defdisplay) {
		for (AppFieldGroup g : groups)
			for (AppField af : g.fields)
				if (af.defdisplay != null && af.defdisplay == defdisplay)
					return af;
		return null;
	}

	public Record newRecord() {
		// Kind 3 gives a SampleRecord; kinds 1, 2 and any other value give a CollectionRecord.
		return fieldKindId == 3 ? new SampleRecord(this, db) : new CollectionRecord(this, db);
	}

	public Record loadRecordFromDb(LocalId localId) {
		return fieldKindId == 3 ? new SampleRecord(this, localId, db) : new CollectionRecord(this, localId, db);
	}
}
