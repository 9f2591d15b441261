/*
 * Starts with the empty_play drawable. setImageDrawable(String), an overload beside ImageView's
 * Drawable version, downloads and decodes the picture on a new thread and swaps it in through
 * post, which runs on the view's UI thread.
 */
package com.talsarex.android.majorforms.field.youtube;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.talsarex.android.majorforms_1014.R;

import java.io.InputStream;
import java.net.URL;

/** An ImageView that shows a picture loaded from a URL, with a placeholder meanwhile. */
public class UrlImageView extends ImageView {

	public UrlImageView(Context context) {
		super(context);
		setImageResource(R.drawable.empty_play);
	}

	/**
	 * Each call starts its own thread. A failed download only logs a warning and leaves the
	 * current image in place.
	 */
	public void setImageDrawable(final String url) {
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap b = BitmapFactory.decodeStream(in);
					in.close();
					// decodeStream returns null for data it cannot decode, and then the
					// placeholder stays.
					if (b != null)
						post(new Runnable() {
							public void run() {
								setImageBitmap(b);
							}
						});
				} catch (Exception e) {
					Log.w("UrlImageView", "cannot load " + url, e);
				}
			}
		}.start();
	}
}
