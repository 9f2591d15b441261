/*
 * Each layer is one map_layer row holding id, sort, display name and checked as 0 or 1. The
 * constructor seeds the default rows. isChecked and getCheckedPlaceTypes read the table on every
 * call for the LocationServer subclasses, and showLayerDialog writes each tick straight back.
 * Nothing is cached here; every access goes through MainActivity.getDb().
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.db.LocalDatabase;

import java.util.ArrayList;
import java.util.List;

/** Which network layers the maps show, kept in the map_layer table. */
public class LayerSettings {
	public interface LayerCallback {
		void onLayerSettingsChanged();
	}

	static final String WIKIPEDIA = "Wikipedia";
	static final String WALLABEE = "Wallabee";
	static final String ARTICLES = "Articles";
	static final String SHARED = "Shared data";
	/**
	 * A place layer's id is this prefix followed by a place type, and getCheckedPlaceTypes cuts
	 * the prefix off again.
	 */
	static final String PLACES = "Google places / ";
	private static final String[] DEFAULT_LAYERS = { WIKIPEDIA, WALLABEE, ARTICLES, PLACES + "Restaurant", PLACES + "Hospital" };

	private final Activity activity;
	public boolean showTitlesOnMap;

	public LayerSettings(Activity activity, LayerCallback callback) {
		this.activity = activity;
		// INSERT OR IGNORE skips a row that the table's constraints reject instead of failing.
		// sort is the index in DEFAULT_LAYERS, and a newly added row starts unchecked.
		for (int i = 0; i < DEFAULT_LAYERS.length; i++)
			db().execSQL("INSERT OR IGNORE INTO map_layer (id, sort, name, checked) VALUES (?, ?, ?, 0)",
					new Object[] { DEFAULT_LAYERS[i], i, DEFAULT_LAYERS[i] });
	}

	private static LocalDatabase db() {
		return MainActivity.getDb();
	}

	boolean isChecked(String layerId) {
		Long checked = db().getQueryValueLong("SELECT checked FROM map_layer WHERE id=?", new String[] { layerId });
		// A missing row gives null, and it counts as unchecked just like any value other than 1.
		return checked != null && checked == 1;
	}

	public boolean isWikipediaChecked() {
		return isChecked(WIKIPEDIA);
	}

	/** The place types of the checked "Google places / type" layers. */
	List<String> getCheckedPlaceTypes() {
		List<String> ret = new ArrayList<String>();
		// The LIKE pattern is the prefix followed by "%". The substring removes the prefix, so
		// "Google places / Restaurant" becomes "Restaurant". Ordering by sort keeps the requests
		// in dialog order.
		Cursor c = db().getReadableDatabase().rawQuery("SELECT id FROM map_layer WHERE checked=1 AND id LIKE ? ORDER BY sort",
				new String[] { PLACES + "%" });
		try {
			while (c.moveToNext())
				ret.add(c.getString(0).substring(PLACES.length()));
		} finally {
			c.close();
		}
		return ret;
	}

	public void showLayerDialog(final LayerCallback callback) {
		final List<String> ids = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		List<Boolean> checked = new ArrayList<Boolean>();
		Cursor c = db().getReadableDatabase().rawQuery("SELECT id, name, checked FROM map_layer ORDER BY sort", null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
				names.add(c.getString(1));
				checked.add(c.getInt(2) == 1);
			}
		} finally {
			c.close();
		}
		// ids, names and states share one index, so the dialog's item position "which" maps
		// directly to ids.get(which).
		boolean[] states = new boolean[checked.size()];
		for (int i = 0; i < states.length; i++)
			states[i] = checked.get(i);
		new AlertDialog.Builder(activity).setTitle("Layers")
				.setMultiChoiceItems(names.toArray(new String[names.size()]), states, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Each tick is written at once. Closing the dialog through OK, whose
						// listener is null, or in any other way keeps every change made.
						db().execSQL("UPDATE map_layer SET checked=? WHERE id=?", new Object[] { isChecked ? 1 : 0, ids.get(which) });
					}
				}).setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Runs on every dismissal, so the layers reload whichever way the dialog
						// closes.
						callback.onLayerSettingsChanged();
					}
				}).show();
	}
}
