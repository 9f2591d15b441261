/*
 * Captures a signature through SignatureActivity and shows it as an image. The button starts that
 * activity for a result, and onActivityResult then clears the field and stores the path of the
 * returned URI. Both views show the field's first media entry as a thumbnail, which opens in a
 * viewer when tapped. The read-only view reuses the same layout with the button hidden.
 */
package com.talsarex.android.majorforms.field;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SignatureActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms_1014.R;

import java.util.List;

public class SignatureField extends AppField
{
	public SignatureField(AppFieldGroup parent, int id, Integer appEnumId,String name, String help, int fieldTypeId, int reqlevel,
			boolean autofill, Integer subAppStructId, Integer contactFieldId)
	{
		super(parent, id, appEnumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}
	@SuppressLint("InflateParams")
	@Override
	public View createWritableView(final Activity activity, final Record record)
	{
		LayoutInflater inflator = activity.getLayoutInflater();
		LinearLayout ll = (LinearLayout) inflator.inflate(R.layout.field_signature, null);
		setTitle(ll);
		setImage(record, ll, activity);
		Button button = (Button) ll.findViewById(R.id.button);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, SignatureActivity.class);
				// The request code is this field's appFieldId, so the result delivered to the
				// activity's onActivityResult carries that id.
				activity.startActivityForResult(intent, appFieldId);
			}
		});
		return ll;	
	}
	@Override
	public void onActivityResult(final Activity activity, final Record record, Intent data)
	{
		Uri uri = data.getData();
		// Remove old signature
		record.clearField(this);
		// Add new signature
		record.addString(this, uri.getPath());
	}
	@SuppressLint("InflateParams")
	@Override
	public View createReadonlyView(Activity activity, Record record)
	{
		LayoutInflater inflator = activity.getLayoutInflater();
		LinearLayout ll = (LinearLayout) inflator.inflate(R.layout.field_signature, null);
		setTitle(ll);
		setImage(record, ll, activity);
		Button button = (Button) ll.findViewById(R.id.button);
		// GONE rather than INVISIBLE, so the hidden capture button takes no space in the read-only
		// layout.
		button.setVisibility(View.GONE);
		return ll;	
	}
	
	private void setImage(Record record, LinearLayout ll, final Activity activity)
	{
		// Load image
		List<MediaFieldData> mediaFields = record.getMediaFields(this);
		// When no media is stored, nothing is loaded and no click handler is set, so the image
		// view keeps the layout's default content.
		if (mediaFields.size()>0)
		{
			// Only the first entry is displayed; any further entries are ignored here.
			final MediaFieldData mfd = mediaFields.get(0);
			final ImageView image = (ImageView)ll.findViewById(R.id.image);
			
			// Loads asynchronously at the thumbnail size from MediaField; the callback can run
			// with a null bitmap before loading has finished.
			MainActivity.imageManager.loadImage(mfd.path, null, MediaField.getThumbnailDimension(activity), true, new ImageManager.ImageCallback()
			{
				public void imageLoaded(final Bitmap bitmap, String localPath,Object tag, Throwable error)
				{
					if (bitmap != null) // otherwise, it is not yet loaded.
					{
						image.setImageBitmap(bitmap);
					}
				}
			});
			
			image.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					MediaField.onViewMedia(mfd, activity);
				}
			});
			
		}
	
	}
}
