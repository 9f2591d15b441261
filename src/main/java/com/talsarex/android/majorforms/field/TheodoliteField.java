/*
 * Shows the images of a record's theodolite readings in a gallery and launches CameraActivity to
 * capture a new reading. The camera is started for a result with this field's appFieldId as the
 * request code. onActivityResult stores the returned theodolite data string on the record. getUris
 * turns the record's readings into the image list used by both views, and an unsaved record must
 * be saved before capture.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talsarex.android.majorforms.activity.CameraActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.List;

// Theodolite field shown with the photo field layout and image adapter.
public class TheodoliteField extends AppField {

	/**
	 * Intent extra key under which the camera result carries the theodolite data string read in
	 * onActivityResult.
	 */
	public static final String THEODOLITE_DATA_EXTRA_ID = "theodolite_data";

	public TheodoliteField(AppFieldGroup parent, int id, Integer app_enum_id, String name, String help, int fieldTypeId,
			int reqlevel, boolean autofill, Integer subform_id, Integer contact_field_id) {
		super(parent, id, app_enum_id, name, help, fieldTypeId, reqlevel, autofill, null, subform_id, contact_field_id);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_photo, null);
		setTitle(ll);
		Gallery g = (Gallery) ll.findViewById(R.id.gallery);
		g.setSpacing(10);
		final List<MediaFieldData> uris = getUris(record);
		MediaField.SampleImagesAdapter sia = new MediaField.SampleImagesAdapter(activity, uris, false);
		g.setAdapter(sia);
		// The button is enabled only when there is no image yet, or for field kind 2.
		boolean replaceEnabled = false;
		// Example: a record with one existing image and a field kind other than 2 has the button
		// hidden, so no new reading can be captured from this view.
		if (uris.size() == 0) {
			replaceEnabled = true;
		}
		if (record.recordStruct.fieldKindId == 2) {
			replaceEnabled = true;
		}
		if (replaceEnabled) {
			ll.findViewById(R.id.add_image_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, CameraActivity.class);
					// Capture needs a saved record. A SampleActivity host saves it first and
					// aborts if that save fails, while any other host only shows a toast.
					if (record.id == null) {
						if (activity instanceof SampleActivity) {
							// the record isn't saved yet, save it first
							SampleActivity activity2 = (SampleActivity)activity;
							if (!activity2.onSaveBeforeSubsampleEditing()) {
								return;
							}
						}
						else {
							// not saved yet and cannot be saved from here
							Toast.makeText(activity, "Please save first", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// The extras give the camera the collection id, the struct id of the record's
					// parent field value, the field kind and the record's own local id.
					Util.putLocalIdExtra(intent, "collection_local_id", MainActivity.getDb().getCollectionId(record.localId));
					Integer app_struct_id = MainActivity.getDb().appStructIdFromFieldValueId(record.parentFieldValueId);
					intent.putExtra("app_struct_id", app_struct_id);
					intent.putExtra("field_kind_id", record.recordStruct.fieldKindId);
					Util.putLocalIdExtra(intent, "record_local_id", record.localId);
					activity.startActivityForResult(intent, appFieldId);
				}
			});
		}
		else {
			ll.findViewById(R.id.add_image_button).setVisibility(View.GONE);
		}
		return ll;
	}

	@Override
	public View createReadonlyView(final Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_photo, null);
		setTitle(ll);
		Gallery g = (Gallery) ll.findViewById(R.id.gallery);
		g.setSpacing(10);
		final List<MediaFieldData> uris = getUris(record);
		MediaField.SampleImagesAdapter sia = new MediaField.SampleImagesAdapter(activity, uris, false);
		g.setAdapter(sia);
		// The read-only view never offers capture. Tapping an image opens it by indexing the same
		// list the adapter shows, so gallery positions match list positions.
		ll.findViewById(R.id.add_image_button).setVisibility(View.GONE);
	 	g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				MediaField.onViewMedia(uris.get(pos), activity);
			}
		});
		return ll;
	}

	// From activity result
	@Override
	public void onActivityResult(Activity activity, Record record, Intent data) {
		// Replaces the field's stored string with the returned data. Both views read their image
		// list from the record only when they are built.
		String theodoliteDataStr = data.getExtras().getString(THEODOLITE_DATA_EXTRA_ID);
		record.setString(this, theodoliteDataStr);
	}

	/**
	 * Flattens readings into images, with the point A image before the main image for each reading
	 * and null paths skipped. E.g. two readings, the first with both paths and the second with
	 * only imagePath, yield three entries: A1, image1, image2.
	 */
	private List<MediaFieldData> getUris(Record record) {
		List<TheodoliteData> theodolites = record.getTheodolites(this);
		List<MediaFieldData> uris = new ArrayList<MediaFieldData>();
		for (TheodoliteData theodolite : theodolites) {
			if (theodolite.imagePathPointA != null) {
				uris.add(new MediaFieldData(theodolite.imagePathPointA));
			}
			if (theodolite.imagePath != null) {
				uris.add(new MediaFieldData(theodolite.imagePath));
			}
		}
		return uris;
	}
}
