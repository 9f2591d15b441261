package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.db.DbHelper;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.SelectListAlert;
import com.talsarex.android.majorforms.util.Share;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaField extends AppField
{
	// List of all media records in this field
	List<MediaFieldData> media;

	// Create from an existing record
	public MediaField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help, int fieldTypeId, int reqlevel, boolean autofill,
					  Integer subAppStructId, Integer contactFieldId)
	{
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record)
	{
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_photo, null);

		// Field title
		setTitle(ll);

		// Create gallery
		Gallery gallery = (Gallery)ll.findViewById(R.id.gallery);
		gallery.setSpacing(10);
		media = record.getMediaFields(MediaField.this);
		boolean recognizeButton = false;
		if (MainActivity.app_id==1009)
		{
			// FIXME Hack for making the textview visible - gallery does not wrap content fot TextView effectively...
			ViewGroup.LayoutParams p = gallery.getLayoutParams();
			// The extra height is 50 dp converted to pixels, for example 100 px at density 2.0;
			// this assumes the layout gives a fixed pixel height.
			p.height = (int)(p.height + 50 * activity.getResources().getDisplayMetrics().density);
			gallery.setLayoutParams(p);
			recognizeButton = true;
		}
		final SampleImagesAdapter sia = new SampleImagesAdapter(activity, media, recognizeButton);
		gallery.setAdapter(sia);

		// Attach listener to add button
		ImageButton addButton = (ImageButton)ll.findViewById(R.id.add_image_button);
		addButton.setOnClickListener(new View.OnClickListener()
									 {
										 public void onClick(View v)
										 {
											 onAddNewMedia(activity);
										 }
									 }
									);

		// Set title count
		if (sia.getCount()>1)
		{
			// With more than one item the gallery opens on the second one, and the count is added
			// to the title.
			gallery.setSelection(1);
			setTitle(ll, " (" + sia.getCount() + ")");
		}

		// Long press on item - show edit window
		gallery.setOnItemLongClickListener(
			new AdapterView.OnItemLongClickListener()
			{
				public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
				{
					// Only the test server offers the title editor; otherwise a long press goes
					// straight to the delete confirmation.
					if (Local.testServer)
					{
						// media is the field that the delete dialog reassigns, so pos indexes the
						// list that the adapter was last given.
						showEditImageDialog(activity, record, sia, media.get(pos));
					}
					else
					{
						showReallyDeleteDialog(activity,record, sia, media.get(pos));
					}
					return true;
				}
			}
		);

		// Attach listener to items
		gallery.setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int pos, long id)
				{
					// View image full size
					onViewMedia(media.get(pos), activity);
				}
			}
		);

		return ll;
	}

	private void showEditImageDialog(final Activity activity, final Record record, final SampleImagesAdapter sia, final MediaFieldData mediaFieldData)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(activity);

		b.setItems(new String[]{"Set title", "Delete"}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == 0)
				{
					showSetTitleDialog(activity, record, sia, mediaFieldData);
				} else
				{
					showReallyDeleteDialog(activity, record, sia, mediaFieldData);
				}
				dialog.dismiss();
			}
		});
		b.setNegativeButton(R.string.cancel, null);
		b.show();
	}

	private void showSetTitleDialog(Activity activity, final Record record, final SampleImagesAdapter sia, final MediaFieldData mediaFieldData)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(activity);

		final EditText editText = new EditText(activity);

		editText.setText(mediaFieldData.title);
		b.setView(editText);
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				mediaFieldData.title = editText.getText().toString();
				// The whole serialized value is rewritten so the new title is stored alongside the
				// path and OCR text.
				mediaFieldData.fieldValue.setString(mediaFieldData.toDbString());
			}
		});
		b.setNegativeButton(R.string.cancel, null);
		b.show();
	}

	private void showReallyDeleteDialog(final Activity activity, final Record record, final SampleImagesAdapter sia, final MediaFieldData mediaFieldData)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(R.string.do_you_want_to_remove_this_image);
		b.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Deleting clears the underlying value and then rebuilds the list from the record,
				// so the cleared entry drops out and positions shift.
				mediaFieldData.fieldValue.clear();
				media = record.getMediaFields(MediaField.this);
				sia.init(media);
				sia.notifyDataSetChanged();
			}
		});
		b.setNegativeButton(R.string.cancel, null);
		b.show();
	}

	@Override
	public View createReadonlyView(final Activity activity, Record record)
	{
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_photo, null);

		// Set field title
		setTitle(ll);

		// Create gallery
		Gallery gallery = (Gallery)ll.findViewById(R.id.gallery);
		gallery.setSpacing(10);
		// The read-only view keeps its own list, which this view never changes.
		final List<MediaFieldData> media = record.getMediaFields(this);
		final SampleImagesAdapter sia = new SampleImagesAdapter(activity, media, false);
		gallery.setAdapter(sia);

		if (sia.getCount()>1)
		{
			gallery.setSelection(1);
			setTitle(ll, " (" + sia.getCount() + ")");
		}

		// Hide add button
		ImageButton addButton = (ImageButton)ll.findViewById(R.id.add_image_button);
		addButton.setVisibility(View.GONE);

		// Set listener
		gallery.setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					onViewMedia(media.get(pos), activity);
				}
			}
		);

		return ll;
	}

	@Override
	public void onActivityResult(Activity activity, Record record, Intent data)
	{
		// FIXME
		// We are using EXTRA_OUTPUT. Should only get here for normal intents (Not Camera).
		// Camera app should set output uri to the file itself...

		// Get selected image URI; the camera delivers its result into lastPhotoRequestUri
		Uri selectedImageUri = lastPhotoRequestUri;
		if ( (data!=null) && (data.getData()!=null) )
		{
			selectedImageUri = data.getData();
		}
		// This is reached when neither the result intent nor a pending camera request gives a URI;
		// the crash report includes the intent, which may be null.
		if (selectedImageUri==null)
		{
			Util.showAlert(activity,"Sorry, the file could not be found");
			Server.sendCrashreport(new Exception("File not found: "+data));
			return;
		}

		// A 'content' URI is resolved to the real file path
		if (selectedImageUri.getScheme().equals("content"))
		{
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = activity.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
			try
			{
				// If the query returns no cursor, no row or no path, the content URI is kept and
				// its path is checked below, which will usually fail the existence test.
				if ( cursor != null && cursor.moveToFirst() && !cursor.isNull(0) )
				{
					selectedImageUri = Uri.parse(DbHelper.getString(cursor, 0));
				}
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}

		// Attach file to the record
		if (!new File(selectedImageUri.getPath()).exists())
		{
			Util.showAlert(activity,"Sorry, the file could not be found");
		}
		else
		{
			boolean isMulti = false;
			// Multi-value photo and media field types
			if ( (fieldTypeId==45) || (fieldTypeId==46) )
			{	isMulti = true;
			}
			if (isMulti)
			{
				record.addString(MediaField.this, selectedImageUri.getPath());
			}
			else
			{
				record.setString(MediaField.this, selectedImageUri.getPath());
			}
		}
	}

	/**
	 * This is static and holds only the most recent camera request, so a later request from any
	 * field overwrites it before the earlier result comes back.
	 */
	private static Uri lastPhotoRequestUri;
	public static void startTakePhotoActivity(Activity activity, AppField field)
	{
		// Camera app cannot send full URI, have to specify it via EXTRA_OUTPUT
		File newFile = MainActivity.imageManager.newPhotoFile(activity);
		// When no file can be allocated the camera is not started and nothing is reported.
		if (newFile!=null)
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			lastPhotoRequestUri = Uri.fromFile(newFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, lastPhotoRequestUri);
			(activity.getParent()!=null?activity.getParent():activity).startActivityForResult(intent, field.appFieldId);
		}
	}

	public static void startRecordVideoActivity(Activity activity, AppField field)
	{
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		Activity activity2 = (activity.getParent()!=null?activity.getParent():activity);
		activity2.startActivityForResult(intent, field.appFieldId);
	}

	public static void startRecordVoiceActivity(Activity activity, AppField field)
	{
		Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
		Activity activity2 = (activity.getParent()!=null?activity.getParent():activity);
		activity2.startActivityForResult(intent, field.appFieldId);
	}

	public static final int GALLERY_THUMBNAIL_WIDTH=150;
	public static final int GALLERY_THUMBNAIL_HEIGHT=100;
	public static Point getThumbnailDimension(Activity activity)
	{
		// Thumbnail sizes are in density-independent units; at density 2.0 this gives 300 by 200
		// pixels.
		int width = (int)(GALLERY_THUMBNAIL_WIDTH * activity.getResources().getDisplayMetrics().density);
		int height = (int)(GALLERY_THUMBNAIL_HEIGHT * activity.getResources().getDisplayMetrics().density);
		return new Point(width, height);
	}

	private static class GalleryItem
	{
		public Bitmap bitmap;
		public String localPath;
	}

	// This should be a ArrayAdapter<Bitmap> really!
	public static class SampleImagesAdapter extends ArrayAdapter<GalleryItem> implements ImageManager.ImageCallback
	{
		private final Activity activity;
		private GalleryItem[] items;
		private List<MediaFieldData> mediaList;
		private final boolean recognizeButton;

		public SampleImagesAdapter(Activity context, final List<MediaFieldData> m, boolean recognizeButton)
		{
			super(context, 0);
			activity = context;
			mediaList = m;
			this.recognizeButton = recognizeButton;
			init(m);
		}

		public void init(List<MediaFieldData> m)
		{
			// Titles and OCR read the list given last, which items follows.
			mediaList = m;
			// Fill with bitmaps
			items = new GalleryItem[m.size()];
			int counter = 0;
			for (MediaFieldData media: m)
			{
				if ( Util.isImageOrVideo(media.path) )
				{
					// The media entry is passed as the load tag so imageLoaded can put the bitmap
					// into the slot of that entry, if it is still in the list; the slot stays
					// null until the load finishes.
					MainActivity.imageManager.loadImage(media.path, media, MediaField.getThumbnailDimension(activity), true, SampleImagesAdapter.this);
				}
				else
				{
					// For unsupported types, add only the file name with a null bitmap
					GalleryItem item = new GalleryItem();
					item.localPath = media.path;
					items[counter] = item;
				}
				counter++;
			}
		}

		public int getCount()
		{
			return items.length;
		}

		public GalleryItem getItem(int position)
		{
			return items[position];
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Container
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);

			// Ready image view
			ImageView imageView = new ImageView(activity);
			GalleryItem item = getItem(position);
			imageView.setBackgroundColor(Color.TRANSPARENT);
			// A null item means the thumbnail is still loading; a placeholder is shown until
			// imageLoaded fills the slot and calls notifyDataSetChanged.
			if (item==null)
			{
				imageView.setImageResource(R.drawable.loop_16x16);
			}
			else if (item.bitmap == null)
			{
				// This is an unsupported type
				String mimeType = Util.filePathToMimeType(item.localPath);
				if (mimeType.startsWith("video/"))
				{
					imageView.setImageResource(R.drawable.button_default_media_64);				// FIXME
				}
				else if (mimeType.startsWith("audio/"))
				{
					imageView.setImageResource(R.drawable.button_default_media_64);				// FIXME
				}
				else
				{
					imageView.setImageResource(R.drawable.button_default_media_64);				// FIXME
				}
			}
			else
			{
				imageView.setImageBitmap(item.bitmap);
				imageView.setBackgroundColor(Color.BLACK);
			}

			// Layout parameters for the ImageView
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Image should be scaled as necessary
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Set a 2 pixel padding
			int dip2 = 2;
			imageView.setPadding(dip2, dip2, dip2, dip2);
			ll.addView(imageView);

			// TextView with title
			TextView tv = new TextView(activity);
			// Titles are read from mediaList, the list given to the last init, so items and mediaList
			// stay the same length and order.
			tv.setText(mediaList.get(position).title);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			ll.addView(tv);

			// FIXME
			// OCR
			if (recognizeButton)
			{	Button recognize = new Button(activity);
				recognize.setText("Recognize");
				recognize.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The position is captured in the click handler, so the OCR result is
						// written to the entry that was at that position when the button was
						// tapped.
						OCRField.recognize(activity, null, mediaList.get(position), new OCRField.RecognizeCallback()
						{
							@Override
							public void recognized(String text, Exception err)
							{
								if (text!=null)
								{
									MediaFieldData mediaFieldData = mediaList.get(position);
									mediaFieldData.ocr = text;
									// The OCR text is stored by rewriting the whole serialized
									// value, so the title and path are kept along with it.
									mediaFieldData.fieldValue.setString(mediaFieldData.toDbString());
									Util.showAlert(activity, text);
								}
								else
								{
									Util.showAlert(activity, err);
								}
							}
						});
					}
				});
				ll.addView(recognize);
			}


			return ll;
		}

		@Override
		public void imageLoaded(Bitmap bitmap, String localPath, Object tag, Throwable error)
		{
			if (error==null)
			{
				// Set bitmap
				GalleryItem item = new GalleryItem();
				item.bitmap = bitmap;
				item.localPath = localPath;
				// The tag is the media entry given by init, so each bitmap lands at its media
				// position even when loads complete out of order; a load for an entry that a
				// later init dropped is ignored.
				int position = mediaList.indexOf(tag);
				if (position >= 0)
				{
					items[position] = item;
					notifyDataSetChanged();
				}
			}
		}

	}

	public AlertDialog onAddNewMedia(final Activity activity)
	{
		// For build-in types, standard Android intents can be used.
		// Generate a Human-readable list of supported intents.

		// Get human-readable text for the possible types
		Map<String,String> contentTypeNames = getContentTypeNames(activity);

		List<String> selectableTypes,selectableTypeNames;
		AlertDialog ret = null;

		// Get possible types for the field type
		String[] contentTypes = getContentTypes();
		selectableTypes = new ArrayList<String>();
		selectableTypeNames = new ArrayList<String>();
		// With one content type no chooser is shown and the dialog return value is null.
		if (contentTypes.length==1)
		{
			// For single intent, run directly
			startIntent(activity, contentTypes[0]);
		}
		else
		{
			// Probe intents to find out which one is installed
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setTitle(R.string.please_select);
			b.setIcon(R.drawable.button_default_media_64);
			for (String contentType: contentTypes)
			{
				// Capture actions are always listed; picker types are listed only when some app
				// can handle them.
				if ( contentType.equals(TAKE_PHOTO) || contentType.equals(RECORD_VIDEO) || contentType.equals(RECORD_VOICE) || Util.isIntentAvailable(activity, contentType) )
				{
					// Probe intent
					selectableTypes.add(contentType);
					selectableTypeNames.add(contentTypeNames.get(contentType));
				}
			}
			// Create and show dialog
			b.setSingleChoiceItems(selectableTypeNames.toArray(new String[]{}), -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// which indexes the filtered list, not contentTypes, because unavailable types
					// were skipped.
					dialog.dismiss();
					startIntent(activity, selectableTypes.get(which));
				}
			});
			b.setNegativeButton(R.string.cancel, null);
			ret = b.create();
			ret.show();
		}
		return ret;
	}

	private static final String TAKE_PHOTO = "take photo";
	private static final String RECORD_VIDEO = "record video";
	private static final String RECORD_VOICE = "record voice";
	private static final String SELECT_IMAGE_TYPE = "image/*";
	private static final String SELECT_AUDIO_TYPE = "audio/*";
	private static final String SELECT_VIDEO_TYPE = "video/*";
	private static final String SELECT_FILE_TYPE = "file/*";

	private void startIntent(Activity activity, String contentType)
	{
		if ( contentType.equals(TAKE_PHOTO) )
		{
			startTakePhotoActivity(activity, this);
		}
		else if ( contentType.equals(RECORD_VIDEO) )
		{
			startRecordVideoActivity(activity, this);
		}
		else if ( contentType.equals(RECORD_VOICE) )
		{
			startRecordVoiceActivity(activity, this);
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(contentType);
			(activity.getParent()!=null?activity.getParent():activity).startActivityForResult(intent, appFieldId);
		}
	}

	public static void onViewMedia(final MediaFieldData media, final Activity activity)
	{
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setTitle(activity.getString(R.string.loading_media));
		pd.show();
		MainActivity.imageManager.loadImage(media.path, null, null, false, new ImageManager.ImageCallback()
		{
			@Override
			public void imageLoaded(Bitmap image, final String localPath, Object tag, Throwable error)
			{
				// If the user dismissed the progress dialog before loading finished, the result is
				// dropped.
				if (pd.isShowing())
				{
					pd.dismiss();
					if (error !=null)
					{
						Util.showAlert(activity, "Could not load image");
					}
					else
					{
						SelectListAlert sla = new SelectListAlert(activity);
						sla.addItem(activity.getString(R.string.view), new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								String mimeType = Util.filePathToMimeType(localPath);
								Intent intent = new Intent();
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(new File(localPath)), mimeType);
								try
								{
									activity.startActivity(intent);
								}
								catch (ActivityNotFoundException err)
								{
									// OK, there is no known activity for this type, no problem...
								}
							}
						});

						if (media.ocr!=null)
						{
							sla.addItem("View Recognized Text", new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									Util.showAlert(activity, media.ocr);
								}
							});
						}

						sla.addItem(activity.getString(R.string.share), new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Share.shareImage(activity, null, localPath);
							}
						});
						sla.populateItems();
						sla.setNegativeButton(R.string.cancel, null);
						sla.show();
					}
				}
			}
		});
	}

	private Map<String, String> getContentTypeNames(Activity activity)
	{
		HashMap<String,String> ret = new HashMap<String,String>();
		ret.put(TAKE_PHOTO, activity.getString(R.string.take_photo));
		ret.put(RECORD_VIDEO, activity.getString(R.string.record_video));
		ret.put(RECORD_VOICE, activity.getString(R.string.record_voice));
		ret.put(SELECT_IMAGE_TYPE, activity.getString(R.string.select_image));
		ret.put(SELECT_VIDEO_TYPE, activity.getString(R.string.select_video));
		ret.put(SELECT_AUDIO_TYPE, activity.getString(R.string.select_audio));
		ret.put(SELECT_FILE_TYPE, activity.getString(R.string.select_file));
		return ret;
	}

	private String[] getContentTypes()
	{
		switch (fieldTypeId)
		{
			// Photo fields
			case 40:
			case 45:
				return new String[]{SELECT_IMAGE_TYPE, TAKE_PHOTO};
			// Video field
			case 41:
				return new String[]{SELECT_VIDEO_TYPE, RECORD_VIDEO};
			// Voice field
			case 42:
				return new String[]{SELECT_AUDIO_TYPE, RECORD_VOICE};
			// Generic media fields
			case 44:
			case 46:
				return new String[]{TAKE_PHOTO, RECORD_VIDEO, RECORD_VOICE, SELECT_IMAGE_TYPE, SELECT_VIDEO_TYPE, SELECT_AUDIO_TYPE, SELECT_FILE_TYPE};
		}
		// Unknown field types fall back to a generic file picker.
		return new String[]{SELECT_FILE_TYPE};
	}

}
