package com.talsarex.android.majorforms.field.youtube;

import android.os.AsyncTask;

import com.talsarex.android.majorforms.util.Util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the upload list (an Atom feed) of a YouTube user. The result is null when it failed,
 * and exception then says why.
 */
public class GetYouTubeUserVideosTask extends AsyncTask<String, Void, List<Video>> {
	protected Exception exception;

	/**
	 * Uses only the first argument, the user name, URL-encoded into the feed path. An entry
	 * without an id or title element throws, and the whole list fails.
	 */
	@Override
	protected List<Video> doInBackground(String... username) {
		try {
			InputStream in = new URL("http://gdata.youtube.com/feeds/api/users/" + URLEncoder.encode(username[0], "UTF-8")
					+ "/uploads?v=2").openStream();
			try {
				NodeList entries = Util.XMLfromInputStream(in).getElementsByTagName("entry");
				List<Video> videos = new ArrayList<Video>();
				for (int i = 0; i < entries.getLength(); i++) {
					Element e = (Element) entries.item(i);
					// the entry id ends with ":video:" and the video's id
					String id = e.getElementsByTagName("id").item(0).getTextContent().trim();
					// For example "...:video:abc" gives "abc"; an id with no colon is kept whole.
					videos.add(new Video(id.substring(id.lastIndexOf(':') + 1),
							e.getElementsByTagName("title").item(0).getTextContent()));
				}
				return videos;
			} finally {
				// Closed whether parsing succeeds or throws.
				in.close();
			}
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}
}
