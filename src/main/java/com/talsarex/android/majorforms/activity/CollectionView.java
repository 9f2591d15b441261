/*
 * Loads thumbnails off the UI thread: setCollection queries photo paths on the executor and asks
 * the image manager for each one, tagging each request with the collection id. imageLoaded posts
 * each bitmap back to the UI thread and keeps it only if the tag still matches the current
 * collection, so late images for a reused view are dropped. onDraw scales each thumbnail to the
 * view height and lays them out from left to right.
 */
package com.talsarex.android.majorforms.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.talsarex.android.majorforms.field.MediaFieldData;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/** A row of the newest pictures of one collection's samples, or a placeholder when it has none. */
public class CollectionView extends android.view.View implements ImageManager.ImageCallback {
	private static final int MAX_PICTURES = 10;
	private final List<Bitmap> thumbs = new ArrayList<Bitmap>();
	private LocalId collectionId;

	public CollectionView(Context context) {
		super(context);
	}

	public void setCollection(final LocalId collectionId, ExecutorService executor) {
		// Setting the same collection again keeps the thumbnails already loaded; the argument must
		// not be null.
		if (collectionId.equals(this.collectionId))
			return;
		this.collectionId = collectionId;
		thumbs.clear();
		invalidate();
		try {
			executor.execute(new Runnable() {
				public void run() {
					// getHeight can be 0 before layout, so images are requested at least 64 pixels
					// square.
					int size = Math.max(getHeight(), 64);
					for (String path : photoPaths(collectionId))
						MainActivity.imageManager.loadImage(path, collectionId, new Point(size, size), true, CollectionView.this);
				}
			});
		} catch (RejectedExecutionException e) {
			// the screen stopped; the row is filled again on the next start
		}
	}

	private static List<String> photoPaths(LocalId collectionId) {
		List<String> paths = new ArrayList<String>();
		Cursor c = MainActivity.getDb().getReadableDatabase().rawQuery("SELECT fv.text_value FROM field_value fv"
				+ " JOIN sample s ON s.id=fv.sample_id JOIN collection c ON c.id=s.collection_id JOIN app_field af ON af.id=fv.app_field_id"
				+ " WHERE c.local_id=? AND s.deleted IS NULL AND fv.text_value IS NOT NULL AND af.field_type_id IN ("
				+ Util.join(",", RecordStruct.PHOTO_FIELD_IDS) + ") ORDER BY s.local_id DESC, fv.local_id", new String[] { "" + collectionId.id });
		try {
			// Newest samples come first because of s.local_id DESC; the loop stops after
			// MAX_PICTURES accepted images, and rows with no path or a non-image file do not
			// count.
			while (c.moveToNext() && paths.size() < MAX_PICTURES) {
				String path = new MediaFieldData(c.getString(0)).path;
				if (path != null && Util.isImage(path))
					paths.add(path);
			}
		} finally {
			c.close();
		}
		return paths;
	}

	public void imageLoaded(final Bitmap bitmap, String path, final Object tag, Throwable error) {
		if (bitmap != null)
			post(new Runnable() {
				public void run() {
					if (tag.equals(collectionId)) {
						thumbs.add(bitmap);
						invalidate();
					}
				}
			});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = getHeight(), x = 0;
		if (thumbs.isEmpty()) {
			Drawable d = getResources().getDrawable(R.drawable.button_default_media_64);
			d.setBounds((getWidth() - h) / 2, 0, (getWidth() + h) / 2, h);
			d.draw(canvas);
		}
		for (Bitmap b : thumbs) {
			// The width keeps the aspect ratio at the row height; for example, a 200x100 bitmap in
			// a 50 px row is 100 px wide. Thumbnails are 4 px apart.
			int w = b.getWidth() * h / Math.max(1, b.getHeight());
			canvas.drawBitmap(b, null, new Rect(x, 0, x + w, h), null);
			x += w + 4;
		}
	}
}
