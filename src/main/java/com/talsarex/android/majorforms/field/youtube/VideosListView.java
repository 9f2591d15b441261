/*
 * setVideos wraps the given list in an ArrayAdapter whose rows are built in code. A tap on a row
 * takes that row's Video from the adapter and hands it to the listener set through
 * setOnVideoClickListener.
 */
package com.talsarex.android.majorforms.field.youtube;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/** A list of videos, each with its thumbnail and title. */
public class VideosListView extends ListView {
	private VideoClickListener listener;

	public VideosListView(Context context) {
		super(context);
		// The listener is read when the tap happens, so it may be set after construction. While it
		// is null, taps do nothing.
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null)
					listener.onVideoClicked((Video) parent.getItemAtPosition(position));
			}
		});
	}

	public void setOnVideoClickListener(VideoClickListener listener) {
		this.listener = listener;
	}

	public void setVideos(List<Video> videos) {
		// Resource id 0 is never inflated, because getView is overridden and builds each row
		// itself.
		setAdapter(new ArrayAdapter<Video>(getContext(), 0, videos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Video v = getItem(position);
				// convertView is not reused, so every getView call builds a new row and starts a
				// new thumbnail download.
				LinearLayout row = new LinearLayout(getContext());
				UrlImageView thumb = new UrlImageView(getContext());
				thumb.setImageDrawable("http://img.youtube.com/vi/" + v.id + "/default.jpg");
				TextView title = new TextView(getContext());
				title.setText(v.title);
				row.addView(thumb);
				row.addView(title);
				return row;
			}
		});
	}
}
