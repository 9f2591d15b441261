package com.talsarex.android.majorforms.field.youtube;

/** One video of a user's upload list. */
public class Video {
	/**
	 * The part after the feed entry id's last colon; it is also used in thumbnail URLs.
	 */
	public final String id;
	public final String title;

	public Video(String id, String title) {
		this.id = id;
		this.title = title;
	}
}
