/*
 * Keeps profiles in a one-table SQLite database named profiles, each row tagged with the app_id
 * resource so that load(int) can find one app's profile. This helper passes false, so its
 * beginTransaction family does nothing. save only updates the row with the profile's id, so it
 * changes nothing until createDefaultProfile has inserted that row.
 */
package com.talsarex.android.majorforms.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms_1014.R;

/** Keeps the single default profile of this installation. */
public class ProfileDatabase extends DbHelper {
	private final int appId;

	public ProfileDatabase(Context context) {
		super(context, "profiles", null, 1, false);
		appId = context.getResources().getInteger(R.integer.app_id);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY, app_id INTEGER, loginname TEXT, pwd TEXT, servicepw TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private Profile query(String where, String... args) {
		// where is appended directly after the table name, so it must be empty or start with a
		// space.
		Cursor c = getReadableDatabase().rawQuery("SELECT id, loginname, pwd, servicepw FROM profile" + where, args);
		try {
			if (!c.moveToFirst())
				return null;
			Profile p = new Profile();
			p.id = getLong(c, 0);
			p.loginname = getString(c, 1);
			p.pwd = getString(c, 2);
			p.servicepw = getString(c, 3);
			return p;
		} finally {
			c.close();
		}
	}

	/** The default profile; an empty one before the first structure download. */
	public Profile load() {
		// With no WHERE or ORDER BY, whichever row SQLite returns first is taken.
		Profile p = query("");
		return p != null ? p : new Profile();
	}

	public Profile load(int appId) {
		return query(" WHERE app_id=?", String.valueOf(appId));
	}

	public Long getDefaultProfileId() {
		return getQueryValueLong("SELECT id FROM profile", null);
	}

	public boolean userIsRegistered() {
		String name = load().loginname;
		// A missing or empty login name counts as not registered.
		return name != null && name.length() > 0;
	}

	public void save(Context context, Profile profile) {
		ContentValues cv = new ContentValues();
		cv.put("loginname", profile.loginname);
		cv.put("pwd", profile.pwd);
		cv.put("servicepw", profile.servicepw);
		getWritableDatabase().update("profile", cv, "id=?", new String[] { String.valueOf(profile.id) });
	}

	public void createDefaultProfile(long id) {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("app_id", appId);
		getWritableDatabase().insert("profile", null, cv);
	}

	/** Gives the default profile the server's id; its local database file follows it. */
	public void renameDefaultProfile(Context context, Long oldId, long newId) {
		execSQL("UPDATE profile SET id=? WHERE id=?", new Object[] { newId, oldId });
		// The profile's local database file is named with the prefix plus the profile id, so it is
		// renamed to stay attached to the new id.
		context.getDatabasePath(LocalDatabase.DATABASE_NAME_PREFIX + oldId)
				.renameTo(context.getDatabasePath(LocalDatabase.DATABASE_NAME_PREFIX + newId));
	}
}
