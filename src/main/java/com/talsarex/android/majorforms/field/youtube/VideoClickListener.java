/*
 * VideosListView calls this with the Video of the tapped row.
 */
package com.talsarex.android.majorforms.field.youtube;

public interface VideoClickListener {
	void onVideoClicked(Video video);
}
