/*
 * Gathers labels and listeners in pairs, then turns them into the dialog's list. populateItems
 * copies the labels once, so it must run after the last addItem and before the dialog is created.
 */
package com.talsarex.android.majorforms.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A dialog listing labels; touching one runs its listener and closes the dialog. */
public class SelectListAlert extends AlertDialog.Builder {
	private final List<String> labels = new ArrayList<String>();
	private final List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

	public SelectListAlert(Context context) {
		super(context);
	}

	public void addItem(String label, View.OnClickListener listener) {
		labels.add(label);
		listeners.add(listener);
	}

	public void populateItems() {
		setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the touched row's index and picks the listener added with that label;
				// the listener gets a null view.
				listeners.get(which).onClick(null);
			}
		});
	}
}
