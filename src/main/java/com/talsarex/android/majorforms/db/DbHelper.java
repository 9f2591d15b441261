/*
 * Subclasses supply onCreate and onUpgrade. The static getters return Java null for a NULL column
 * instead of the Cursor's 0. The single-value queries read the first column of the first row and
 * close the cursor in every case.
 */
package com.talsarex.android.majorforms.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper with the query helpers the databases share. Transactions opened through
 * beginTransaction are only used by instances built with handleTransactions.
 */
public abstract class DbHelper extends SQLiteOpenHelper {
	private final boolean handleTransactions;

	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			boolean handleTransactions) {
		super(context, name, factory, version);
		this.handleTransactions = handleTransactions;
	}

	public static Integer getInt(Cursor c, int i) {
		return c.isNull(i) ? null : c.getInt(i);
	}

	public static Long getLong(Cursor c, int i) {
		return c.isNull(i) ? null : c.getLong(i);
	}

	public static String getString(Cursor c, int i) {
		return c.isNull(i) ? null : c.getString(i);
	}

	public static Double getDouble(Cursor c, int i) {
		return c.isNull(i) ? null : c.getDouble(i);
	}

	public Long getQueryValueLong(String sql, String[] args) {
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			// No row and a NULL value both give null.
			return c.moveToFirst() ? getLong(c, 0) : null;
		} finally {
			c.close();
		}
	}

	public String getQueryValueString(String sql, String... args) {
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? getString(c, 0) : null;
		} finally {
			c.close();
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		// A null bindArgs uses the overload without arguments, because the bound overload rejects
		// null arguments.
		if (bindArgs == null)
			getWritableDatabase().execSQL(sql);
		else
			getWritableDatabase().execSQL(sql, bindArgs);
	}

	public void beginTransaction() {
		if (handleTransactions)
			getWritableDatabase().beginTransaction();
	}

	public void commitTransaction() {
		if (handleTransactions) {
			// setTransactionSuccessful must come before endTransaction or the changes roll back;
			// rollback is simply endTransaction without it.
			getWritableDatabase().setTransactionSuccessful();
			getWritableDatabase().endTransaction();
		}
	}

	public void rollbackTransaction() {
		if (handleTransactions)
			getWritableDatabase().endTransaction();
	}
}
