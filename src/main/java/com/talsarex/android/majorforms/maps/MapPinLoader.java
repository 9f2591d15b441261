/*
 * Caches one Drawable per server path, where null means the pin is still loading or could not be
 * had. getPin queues a download the first time a path is asked for. The single background thread
 * stores the result and posts an invalidate, so the next draw asks again and gets the pin.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.talsarex.android.majorforms.sync.Local;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads the pin icons of network items from the server, once each, and redraws the map. */
public class MapPinLoader {
	private final MyMapView mapView;
	private final Handler handler;
	private final Activity activity;
	/**
	 * Read and written only while holding this object's lock, from both getPin and the worker
	 * thread.
	 */
	private final Map<String, Drawable> pins = new HashMap<String, Drawable>();
	/**
	 * A single thread, so the downloads run one at a time in the order they were requested.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public MapPinLoader(MyMapView mapView, Handler handler, Activity activity) {
		this.mapView = mapView;
		this.handler = handler;
		this.activity = activity;
	}

	/** The icon at that server path, or null while it loads (or if it can't be had). */
	public synchronized Drawable getPin(final String relpath) {
		if (relpath == null)
			return null;
		if (!pins.containsKey(relpath)) {
			// The null entry goes in before the download is queued, so repeated calls while it
			// loads do not queue it again. A failed load leaves null there, and that path is never
			// tried again.
			pins.put(relpath, null);
			executor.execute(new Runnable() {
				public void run() {
					try {
						InputStream in = new URL(Local.getAttachmentBaseUrl() + relpath).openStream();
						Bitmap b = BitmapFactory.decodeStream(in);
						in.close();
						if (b == null)
							return;
						Drawable d = new BitmapDrawable(activity.getResources(), b);
						// Puts (0, 0) at the bitmap's bottom centre so the pin's tip sits on the
						// point. For a 21×32 bitmap this gives left -10, top -32, right 11, bottom
						// 0.
						d.setBounds(-b.getWidth() / 2, -b.getHeight(), b.getWidth() - b.getWidth() / 2, 0);
						// Takes the same lock as getPin, because the map is shared with the UI
						// thread.
						synchronized (MapPinLoader.this) {
							pins.put(relpath, d);
						}
						// The invalidate is posted to the handler so the view is touched only on
						// the UI thread.
						handler.post(new Runnable() {
							public void run() {
								mapView.invalidate();
							}
						});
					} catch (Exception e) {
						Log.w("MapPinLoader", "no pin " + relpath, e);
					}
				}
			});
		}
		return pins.get(relpath);
	}
}
