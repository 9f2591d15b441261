/*
 * Shows one grave record identified by the id extra. One background task downloads the record page
 * and fills the name, birth, death and burial fields by matching regexes against its HTML. A
 * second task downloads a photo page, extracts a thumbnail URL and a large-image URL, and shows
 * the thumbnail. Tapping the image downloads and shows the larger picture, but only if a
 * large-image URL was found. findFirst pulls the first capture group out of a page, and cleanHtml
 * strips its markup.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsarex.android.majorforms.util.ProgressAsyncTask;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraveActivity extends Activity {
	/**
	 * The record id is appended to both page URLs.
	 */
	private String id;
	private TextView name;
	private TextView birth;
	private TextView death;
	private TextView text;
	private TextView burial;
	private ImageView image;
	/**
	 * Written by the photo task and read by the click listener. It is set to null once the large
	 * image has loaded, so later taps do nothing.
	 */
	private String largeImageUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grave);
		
		name = (TextView) findViewById(R.id.name);
		birth = (TextView) findViewById(R.id.birth);
		death = (TextView) findViewById(R.id.death);
		text = (TextView) findViewById(R.id.text);
		burial = (TextView) findViewById(R.id.burial);
		image = (ImageView) findViewById(R.id.image);
		
		// The intent must carry extras with an id, because both tasks build their URLs from it.
		id = getIntent().getExtras().getString("id");
		
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(largeImageUrl != null && largeImageUrl.length() > 0) {
					new LoadLargeImageTask(GraveActivity.this).execute();
				}
			}
		});
		
		// Both tasks run independently, so a photo failure does not prevent the details from
		// showing.
		new LoadDataTask(this).execute();
		new LoadImageTask().execute();
	}
	
	public String cleanHtml(String in) {
		// Converting to Spanned and back drops tags and decodes entities such as &nbsp;.
		return Html.fromHtml(in).toString();
	}

	public String findFirst(String pattern, String text) {	
	    // DOTALL lets .*? match across line breaks in the page.
	    Pattern  p = Pattern.compile(pattern, Pattern.DOTALL);
	    Matcher  m = p.matcher(text);

	    // No match yields an empty string rather than null, so callers can pass the result
	    // straight to cleanHtml and setText.
	    if (! m.find()) return "";

	    // Returns group 1, so every pattern passed in must contain a capture group.
	    return m.group(1);
	}
	
	private class LoadDataTask extends ProgressAsyncTask<Void, Void, String> {
		
		Throwable error;
		
		public LoadDataTask(Context context) {
			super(context);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				URL url = new URL("http://www.findagrave.com/cgi-bin/fg.cgi?page=gr&GRid="+id);

				InputStream is = url.openStream();
				String page = Util.inputStreamToString(is, "UTF-8");
				is.close();

				return page;
			} catch (Exception e) {
				// Stored for onPostExecute, which uses it to choose between showing the alert and
				// filling the views.
				error = e;
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(error != null) {
				AlertDialog alert = Util.showAlert(GraveActivity.this, error.getMessage());
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Dismissing the error closes the screen, since there is no record to
						// show.
						finish();
					}
				});
			} else {
				// Line breaks in the name become spaces so it stays on one line.
				name.setText(cleanHtml(findFirst("2 class=\"plus2\"><B>(.*?)</B>", result)).replace("\n", " "));
				birth.setText(cleanHtml(findFirst("Birth:&nbsp;</td><td valign=top  align=left>(.*?)</td", result)));
				death.setText(cleanHtml(findFirst("Death:&nbsp;</td><td valign=top align=left>(.*?)</td", result)));
				burial.setText(cleanHtml(findFirst("Burial:<br>(.*?)<br>Created by", result)));
				
				super.onPostExecute(result);
			}
		}
	}
	
	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				URL url = new URL("http://www.findagrave.com/cgi-bin/fg.cgi?page=pv&GRid="+id);

				InputStream is = url.openStream();
				String page = Util.inputStreamToString(is, "UTF-8");
				is.close();
				
				// Without a thumbnail, no large-image URL is looked up and null is returned,
				// leaving the image empty.
				String thumbUrl = findFirst("thumbSel' ><img src=\"(.*?)\" width=60>", page);
				
				if(thumbUrl == null || thumbUrl.length() == 0) return null;
				else {
					largeImageUrl = findFirst("<td align=center class='gr'><img src=\"(.*?)\"", page);
					if(largeImageUrl == null || largeImageUrl.length() == 0) {
						// Falls back to a link target when the large image is not an inline img.
						largeImageUrl = findFirst("<td align=center class='gr'><a href=\"(.*?)\"", page);
					}
					url = new URL(thumbUrl);
					is = url.openStream();
					return BitmapFactory.decodeStream(is);
				}
			} catch (Exception e) {
				// Any failure also returns null, so the image view is set to no bitmap and no
				// error is shown.
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			image.setImageBitmap(bitmap);
			
			super.onPostExecute(bitmap);
		}
	}
	
	private class LoadLargeImageTask extends ProgressAsyncTask<Void, Void, Bitmap> {
		public LoadLargeImageTask(Context context) {
			super(context);
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				URL url = new URL(largeImageUrl);
				InputStream is = url.openStream();
				return BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Cleared so the click listener will not start another download.
			largeImageUrl = null;
			image.setImageBitmap(result);
			super.onPostExecute(result);
		}
	}
}
