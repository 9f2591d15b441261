/*
 * Renders a structured field as one button that shows how many sample rows sit under the record's
 * field value, and opens the sample list for that value when tapped. The field value is created
 * and saved on demand, but only once the record has an id. An unsaved record is either saved
 * through the hosting SampleActivity or refused with a toast. Records whose structure has field
 * kind 2 get no view at all.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talsarex.android.majorforms.activity.CollectionActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.activity.SampleListActivity;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

public class StructField extends AppField {

	public StructField(AppFieldGroup parent,
			int id,
			Integer app_enum_id,
			String name,
			String help,
			int fieldTypeId,
			int reqlevel,
			boolean autofill,			
			Integer measurement_type_id,
			Integer app_struct_id,
			Integer contact_field_id) {
		super(parent,id,app_enum_id,name,help,fieldTypeId,reqlevel,
				autofill,measurement_type_id,app_struct_id,contact_field_id);
	}

	/**
	 * Returns the existing value, or creates and saves a new one only for a record that already
	 * has an id. For an unsaved record with no value the result is null, which the caller treats
	 * as a sample count of zero.
	 */
	public FieldValue getOrCreateFieldValue(Record record) {
		FieldValue fieldValue = record.getFieldValue(this);
		if (fieldValue == null && record.id != null) {
			fieldValue = record.setStructField(this);
			record.saveFieldValue(fieldValue);
		}
		return fieldValue;
	}	
	
	@Override
	public View createWritableView(final Activity activity, final Record record) {

		LinearLayout ll = null;
		// Records whose structure has field kind 2 get no button, and the method returns null for
		// them.
		if (record.recordStruct.fieldKindId == 2) { 
			ll = null;
		}
		else {
			ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_struct, null);

			final Button button = (Button)ll.findViewById(R.id.button);
			FieldValue field_value = getOrCreateFieldValue(record);
			Long sample_count = null; 
			if (field_value != null) {
				// Counts sample rows whose parent_id is this field value's id. With no field value
				// the query is skipped and the count falls back to zero below.
				sample_count = MainActivity.getDb().getQueryValueLong("SELECT count(*) FROM sample WHERE parent_id="+field_value.fieldValueId, null);
			}
			if (sample_count == null) sample_count = 0L;
			// The label is the field name and the count, e.g. a field named Trees with 3 samples
			// reads "Trees: 3".
			button.setText(name + ": " + sample_count);
			// The count is captured when the view is built, so a tap decides on force_add_sample
			// from that snapshot, not from a fresh count.
			final long ssc = sample_count;
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)	{
					if (activity instanceof SampleActivity) {
						SampleActivity activity2 = (SampleActivity) activity;
						// An unsaved record is saved first, and the list is not opened if that
						// save reports failure. The field value's localId is read only after this
						// point.
						if (record.id != null || activity2.onSaveBeforeSubsampleEditing()) {
							Intent intent = new Intent(activity, SampleListActivity.class);
							Util.putLocalIdExtra(intent, "collection_local_id", activity2.getCollectionId());
							Util.putLocalIdExtra(intent, "parent_local_id", record.getFieldValue(StructField.this).localId);
							if (ssc == 0) {
								// With no samples yet, the list is asked to go straight to adding
								// one.
								intent.putExtra("force_add_sample", true);
							}
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							activity.startActivity(intent);
						}
					}
					else {
						// The calling activity is a CollectionActivity.
						if (record.id != null) {
							// Precondition: a host that is not a SampleActivity must be a
							// CollectionActivity, or this cast throws ClassCastException.
							CollectionActivity collectionActivity = (CollectionActivity) activity;
							Intent intent = new Intent(activity, SampleListActivity.class);
							Util.putLocalIdExtra(intent, "collection_local_id", collectionActivity.getCollectionId());
							Util.putLocalIdExtra(intent, "parent_local_id", record.getFieldValue(StructField.this).localId);
							activity.startActivity(intent);
						}
						else {
							Toast.makeText(activity, "Please save first", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
		return ll;
	}

	@Override
	public View createReadonlyView(final Activity activity,
			final Record record) {
		// Read-only mode reuses the writable button, so the sample list stays reachable when the
		// record is not editable.
		return createWritableView(activity, record);
	}

}
