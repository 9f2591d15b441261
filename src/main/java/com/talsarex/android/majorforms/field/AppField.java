/*
 * Base type for the fields of a form: each instance carries the field's metadata and builds a
 * writable or read-only view bound to a Record. createField is the factory that picks the concrete
 * subclass from the numeric field type. Subclasses share setTitle for labelling their inflated
 * layouts, toString for reading the value back as text, and onActivityResult for results that
 * arrive after another activity or a barcode scan returns. addPreferenceViews adds the field's own
 * display settings to a preference list.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

public abstract class AppField {
	public final AppFieldGroup parent;
	public final int appFieldId;
	public final Integer enumId;
	public final String name;
	/**
	 * The only non-final metadata field; the constructor never sets it, so it stays null until
	 * assigned from outside.
	 */
	public Integer defdisplay;
	public final String help;
	public final int fieldTypeId;
	public final int reqlevel;
	public final boolean autofill;
	public final Integer contactFieldId;
	public final Integer measurementId;
	public final Integer subAppStructId;

	public abstract View createWritableView(Activity activity, Record record);

	public abstract View createReadonlyView(Activity activity, Record record);

	public AppField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer measurementId,
			Integer subAppStructId, Integer contactFieldId) {
		this.parent = parent;
		this.appFieldId = appFieldId;
		this.enumId = enumId;
		this.name = name;
		this.help = help;
		this.fieldTypeId = fieldTypeId;
		this.reqlevel = reqlevel;
		this.autofill = autofill;
		this.measurementId = measurementId;
		this.subAppStructId = subAppStructId;
		this.contactFieldId = contactFieldId;
	}

	// Add preferences belonging to this field (excluding its children)
	public void addPreferenceViews(Activity activity, ArrayAdapter<AppFieldPref> pc) {
		// Adds one checkbox pref per field, keyed by its id and checked by default; for appFieldId
		// 42 the key is show_field_42 and the summary reads Show: followed by the field name.
		String key = "show_field_" + appFieldId;
		String summary = "Show: " + name;
		AppFieldPref.CheckboxPref pref = new AppFieldPref.CheckboxPref(activity, "Show", summary, key, true);
		pc.add(pref);
	}

	/**
	 * The default text form is the string the record holds for this field, with an empty string
	 * passed as the default; subclasses with structured values can override it.
	 */
	public String toString(Context c, Record record) {
		return record.getString(this, "");
	}

	//call this when returning from an Activity or scanning a barcode
	public void onActivityResult(Activity activity, Record record, Intent data) {

	}

	/**
	 * Maps the numeric field type to a subclass, and several ids can share one class: 1, 5, 10 and
	 * 11 all yield a TextField, and 40 to 46 all yield a MediaField. Any id not listed falls to
	 * NotImplementedField, so an unknown type still gets an object instead of null. Only the
	 * MeasuredField and StructField cases receive measurementId; the others are built without it.
	 */
	public static AppField createField(AppFieldGroup parent, int appFieldId, Integer enumId,
			String name, String help, int fieldTypeId, int reqlevel, boolean autofill,
			Integer measurementId, Integer subAppStructId, Integer contactFieldId) {

		AppField retval;

		switch (fieldTypeId) {
		case 1:
		case 5:
		case 10:
		case 11:
			retval = new TextField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 6:
			retval = new MeasuredField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, measurementId, subAppStructId, contactFieldId);
			break;
		case 12:
			retval = new LogicalField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 13:
			retval = new RichTextField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, subAppStructId, contactFieldId);
			break;
		case 14:
			retval = new BarcodeField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 20:
			retval = new DateField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 21:
			retval = new TimeField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 22:
			retval = new DateTimeField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, subAppStructId, contactFieldId);
			break;
		case 30:
			retval = new SelectionField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, subAppStructId, contactFieldId);
			break;
		case 31:
			retval = new MultiSelectionField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, subAppStructId, contactFieldId);
			break;
		case 32:
			retval = new SmileyField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
			retval = new MediaField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 47:
			retval = new YoutubeField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 50:
			retval = new GpsField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 51:
			retval = new OrientationField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, subAppStructId, contactFieldId);
			break;
		case 52:
			retval = new MagneticField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, subAppStructId, contactFieldId);
			break;
		case 53:
			retval = new StrikeAndDipField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, subAppStructId, contactFieldId);
			break;
		case 54:
			retval = new TheodoliteField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, subAppStructId, contactFieldId);
			break;
		case 55:
			retval = new TracklogField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 56:
			retval = new WeatherField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 57:
			retval = new OCRField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 58:
			retval = new SignatureField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, subAppStructId, contactFieldId);
			break;
		case 59:
			retval = new LabelField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, subAppStructId, contactFieldId);
			break;
		case 61:
			retval = new StructField(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel,
					autofill, measurementId, subAppStructId, contactFieldId);
			break;
		case 62:
			retval = new ShareGroupField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, subAppStructId, contactFieldId);
			break;
		// Also covers ids skipped above, such as 2 to 4 or 60.
		default:
			retval = new NotImplementedField(parent, appFieldId, enumId, name, help, fieldTypeId,
					reqlevel, autofill, subAppStructId, contactFieldId);
		}
		return retval;
	}

	protected void setTitle(View ll) {
		setTitle(ll, "");
	}

	/**
	 * Looks up R.id.title in the given layout and, when it is present, styles it with the app
	 * colour and the bold app font, then shows the field name followed by texttoadd. For example,
	 * name Depth with " (m)" gives Depth (m). Layouts without that id are left untouched.
	 */
	protected void setTitle(View ll, String texttoadd) {
		TextView tv = (TextView) ll.findViewById(R.id.title);
		if (tv != null) {
			tv.setTextColor(tv.getResources().getColor(R.color.app_font_color));
			tv.setTypeface(MainActivity.font, Typeface.BOLD);
			tv.setText(name + texttoadd);
		}
	}
}
