/*
 * Shows a record's stored YouTube video ids as a row of thumbnails inside the shared field layout.
 * Tapping a thumbnail opens the video, and a long press offers removal. In writable mode a button
 * starts a two-step pick: first a text prompt prefilled from the saved "youtube_search" config,
 * then a list dialog that GetYouTubeUserVideosTask fills asynchronously. Choosing a video writes
 * its id into the record and rebuilds the thumbnails through reloadList, as every change path here
 * does. The layout field is shared state: each createView replaces it, so a reload fills the most
 * recently built view.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.field.youtube.GetYouTubeUserVideosTask;
import com.talsarex.android.majorforms.field.youtube.UrlImageView;
import com.talsarex.android.majorforms.field.youtube.Video;
import com.talsarex.android.majorforms.field.youtube.VideoClickListener;
import com.talsarex.android.majorforms.field.youtube.VideosListView;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.List;

public class YoutubeField extends AppField {
	/** LinearLayout for holding the video thumbnails. */
	private LinearLayout layout;
	
	/** A text box for editing. */
	EditText editText;
	
	public YoutubeField(
			AppFieldGroup parent,
			int id,
			Integer appEnumId,
			String name,
			String help,
			int fieldTypeId,
			int reqlevel,
			boolean autofill,
			Integer subAppStructId,
			Integer contactFieldId
			) {
		
		super(parent, id, appEnumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		return createView(activity, record, true);
	}

	@Override
	public View createReadonlyView(final Activity activity, final Record record) {
		return createView(activity, record, false);
	}
	
	/**
	 * Inflates R.layout.field, so that layout must contain a thumbnail row with id layout and a
	 * container with id outerLayout; the edit button is appended to the outer container after the
	 * row.
	 */
	private LinearLayout createView(final Activity activity, final Record record, final boolean writable) {
		@SuppressWarnings("deprecation")
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field, null);
		setTitle(ll);
		// Assigned before reloadList runs, because reloadList fills whatever view the layout field
		// currently refers to.
		layout = (LinearLayout) ll.findViewById(R.id.layout);
		LinearLayout outerLayout = (LinearLayout) ll.findViewById(R.id.outerLayout);
		
		reloadList(activity, record);
		
		if (writable) {			
			Button button = new Button(activity);
			button.setText("Set youtube video");
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showVideoSearchPopup(activity, record);
				}
			});
			outerLayout.addView(button);
		}
		
		return ll;
	}
	
	private void reloadList(final Activity activity, final Record record) {
		// Each stored string is used as a video id, both in the medium-quality thumbnail image
		// address and in the watch page opened on tap.
		List<String> videos = record.getStrings(this);
		// Clearing first keeps repeated reloads from stacking duplicate thumbnails.
		layout.removeAllViews();
		for(final String videoId : videos) {
			UrlImageView button = new UrlImageView(activity);
			String url = "http://img.youtube.com/vi/"+videoId+"/mqdefault.jpg";
			button.setImageDrawable(url);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent("android.intent.action.VIEW",
							Uri.parse("http://www.youtube.com/watch?v="+videoId )));
				}
			});
			
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showDeletePopup(activity, record, videoId);
					// Returning true consumes the long press, so it is not also delivered as a
					// click that would open the video.
					return true;
				}
			});
			button.setPadding(5, 5, 5, 5);
			layout.addView(button);
		}
	}

	private void showDeletePopup(final Activity activity, final Record record, final String videoId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Remove youtube video?");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Remove youtube video
				record.setString(YoutubeField.this, "");
				// The write above replaces the field's value with an empty string as a whole;
				// videoId only identifies which thumbnail was pressed, and the rebuild shows the
				// record's new value.
				reloadList(activity, record);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void showVideoSearchPopup(final Activity activity, final Record record) {
		// The last confirmed search text is kept in the db config so the prompt is prefilled next
		// time; it is null until a non-empty search has been confirmed once.
		String youtubeSearch = MainActivity.getDb().getConfig("youtube_search");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Search youtube:");
		final EditText input = new EditText(activity);
		if (youtubeSearch != null)
			input.setText(youtubeSearch);

		builder.setView(input);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An empty entry only closes the dialog; a non-empty one is saved as the new
				// default before the video list opens.
				if (!input.getText().toString().isEmpty()) {
					MainActivity.getDb().setConfig("youtube_search", input.getText().toString());
					showVideoSelectPopup(activity, record, input.getText().toString());
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * The dialog is built and shown before the task starts, so it shows the loading title and an
	 * empty list until onPostExecute fills or dismisses it.
	 */
	private void showVideoSelectPopup(final Activity activity, final Record record, final String username) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Videos loading...");
		final VideosListView videos = new VideosListView(activity);
		builder.setView(videos);
		builder.setNegativeButton(R.string.cancel, null);
		
		final AlertDialog dialog = builder.create();
		videos.setOnVideoClickListener(new VideoClickListener() {
			@Override
			public void onVideoClicked(Video video) {
				// Selecting a video stores only its id as the field's value, then rebuilds the
				// thumbnails and closes the list.
				record.setString(YoutubeField.this, video.id);
				reloadList(activity, record);
				dialog.dismiss();
			}
		});
		dialog.show();
		
		new GetYouTubeUserVideosTask(){
			// A null result is reported as a connection failure using the task's exception
			// message, and an empty list as no videos; both close the dialog, otherwise the list
			// is filled and retitled.
			protected void onPostExecute(List<Video> result) {
				if (result == null) {
					Util.showAlert(activity, "Could not connect to youtube: "+exception.getMessage());
					dialog.dismiss();
				} else if (result.size() == 0) {
					Util.showAlert(activity, "No videos found!");
					dialog.dismiss();
				} else {
					dialog.setTitle("Select your video");
					videos.setVideos(result);
				}
			}
		}.execute(username);
	}
}
