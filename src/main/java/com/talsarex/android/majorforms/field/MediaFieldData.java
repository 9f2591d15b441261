package com.talsarex.android.majorforms.field;

import com.talsarex.android.majorforms.record.FieldValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A media field's value: a JSON object with the file's "path" and optional "title" and "ocr"
 * text. A value that is not JSON is taken as a bare path.
 */
public class MediaFieldData {
	/**
	 * Null when the JSON lacks "path"; otherwise the whole stored string when that string is not
	 * JSON.
	 */
	public String path;
	public String title;
	public String ocr;
	public final FieldValue fieldValue;

	public MediaFieldData(String dbString) {
		this(dbString, null);
	}

	public MediaFieldData(String dbString, FieldValue fieldValue) {
		this.fieldValue = fieldValue;
		try {
			JSONObject o = new JSONObject(dbString);
			// A key that is absent leaves its field null.
			path = o.optString("path", null);
			title = o.optString("title", null);
			ocr = o.optString("ocr", null);
		} catch (JSONException e) {
			// Not JSON, so the whole string is the path and title and ocr stay null.
			path = dbString;
		}
	}

	public String toDbString() {
		JSONObject o = new JSONObject();
		try {
			// org.json drops a key put with a null value, so null fields are left out and read
			// back as null.
			o.put("path", path);
			o.put("title", title);
			o.put("ocr", ocr);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return o.toString();
	}
}
