/*
 * Reads one address-book contact through the activity's content resolver into slots 1 to 4 (name,
 * phone, e-mail, postal address). fillRecord then copies those slots into the record fields that
 * ask for them. The constructor runs every query, and fillRecord only reads the stored values, so
 * a contact that could not be read fills nothing.
 */
package com.talsarex.android.majorforms.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.AppFieldGroup;
import com.talsarex.android.majorforms.record.Record;

/**
 * A contact picked from the address book. A field's contact_field_id says what it takes:
 * 1 name, 2 phone number, 3 e-mail address, 4 postal address.
 */
public class ContactInfo {
	/** The group whose fields the pending contact pick fills. */
	public static AppFieldGroup lastRequestGroup;

	/**
	 * Indexed by contact_field_id. Slot 0 is never set, so an id of 0 takes nothing.
	 */
	private final String[] values = new String[5];

	public ContactInfo(Uri contactUri, Activity activity) {
		Cursor c = activity.getContentResolver().query(contactUri,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		// A null or empty cursor leaves every slot null and skips the data queries, since there is
		// no contact id to match.
		if (c == null)
			return;
		String id;
		try {
			if (!c.moveToFirst())
				return;
			id = c.getString(0);
			values[1] = c.getString(1);
		} finally {
			c.close();
		}
		values[2] = first(activity, CommonDataKinds.Phone.CONTENT_URI, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.CONTACT_ID, id);
		values[3] = first(activity, CommonDataKinds.Email.CONTENT_URI, CommonDataKinds.Email.ADDRESS, CommonDataKinds.Email.CONTACT_ID, id);
		values[4] = first(activity, CommonDataKinds.StructuredPostal.CONTENT_URI, CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
				CommonDataKinds.StructuredPostal.CONTACT_ID, id);
	}

	/**
	 * Returns the column of the first data row whose contact-id column equals id, or null when the
	 * query yields no cursor or no row. Of several phone numbers, only the first row returned is
	 * kept.
	 */
	private static String first(Activity activity, Uri uri, String column, String contactIdColumn, String id) {
		Cursor c = activity.getContentResolver().query(uri, new String[] { column }, contactIdColumn + "=?", new String[] { id }, null);
		if (c == null)
			return null;
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public void fillRecord(Record record, AppFieldGroup group) {
		for (AppField f : group.fields) {
			// Null ids, ids outside 1 to 4 and slots the contact lacks are skipped, leaving the
			// field as it was. For example, id 3 with no e-mail leaves that field unchanged.
			if (f.contactFieldId != null && f.contactFieldId > 0 && f.contactFieldId < values.length
					&& values[f.contactFieldId] != null)
				record.setString(f, values[f.contactFieldId]);
		}
	}
}
