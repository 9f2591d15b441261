/*
 * Opens the server's website, shares a collection's map or public link, or shares a downloaded
 * image, using Android VIEW and SEND intents. The two website and collection methods each run one
 * request on a ProgressAsyncTask: doInBackground creates a sync session from
 * MainActivity.pdb.load(), sends a request and stores the results in fields of the anonymous task.
 * onPostExecute then reads those fields on the UI thread and either shows an alert or starts an
 * intent. shareImage waits for the image manager to fetch the file. startShareActivity builds the
 * SEND intent used by both shareImage and startShareCollection.
 */
package com.talsarex.android.majorforms.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms_1014.R;

import java.io.File;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class Share
{
	
	/**
	 * Asks the server for the public website URL. The session is kept as a field because, when no
	 * URL comes back, the sitemap fallback needs its sessionid.
	 */
	public static void startShareWebsite(final Activity activity)
	{
		(new ProgressAsyncTask<Void, Void, Exception>(activity) {
			private String websiteUrl;
			private SyncSession session;
			
			@Override protected Exception doInBackground(Void[] params) {
				try {
					 
					session = Server.CreateNewSession(MainActivity.pdb.load(), activity, null, false);
 
					JSONObject request = session.CreateRequest("get_website_url");
					JSONObject response = Server.sendRequestSlow(request);
			        
			        // WebsiteURL in json?
			        if (!response.isNull("website_url")) 
			        	websiteUrl = response.getString("website_url");					
			        
					return null;
				}
				catch (UnknownHostException ex) {
					// A failed host lookup is swapped for the localized network error text so the
					// alert is readable. Every other exception is returned unchanged.
					return new UnknownHostException(activity.getString(R.string.network_connection_error));
				}
				catch (Exception ex) {
					return ex;
				}
			}
			@Override protected void onPostExecute(Exception ex) {
				super.onPostExecute(ex);
				// The else branch runs only when doInBackground returned null, which happens only
				// after session was assigned, so session.sessionid is available there.
				if (ex != null) {
					Util.showAlert(activity, ex);
				}
				else {
					
					// An absent or JSON-null website_url leaves websiteUrl null, and the sitemap
					// page is opened instead. An empty string is still opened as the URL here.
					String url;
					
					// Do we have a public website?
					if (websiteUrl != null)
						url = websiteUrl;
					else {
						// Use Sitemap page with sessionid
						url = Local.getServerBaseUrl() + "sitemap.php?PHPSESSID=" + session.sessionid;
					}
						
					// Start the activity!
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(i);
				}
			}
		}).execute();
	}	    
	/**
	 * shareMap picks the map URL. Otherwise the public website URL is shared, or, if there is
	 * none, the sitemap page opens in a browser.
	 */
	public static void startShareCollection(final Activity activity, final Record collection, final boolean shareMap)
	{
		(new ProgressAsyncTask<Void, Void, Exception>(activity) {
			private String mapUrl;
			private String websiteUrl;
			private SyncSession session;
			
			@Override protected Exception doInBackground(Void... params) {
				try {
					 
					session = Server.CreateNewSession(MainActivity.pdb.load(), activity, null, false);
 
					JSONObject request = session.CreateRequest("share_collection");
		        	request.put("collection_id", collection.id);	            
					// map_url is required: getString throws a JSONException when it is missing,
					// which the generic catch returns and onPostExecute shows. website_url is
					// optional.
					JSONObject response = Server.sendRequestSlow(request);
			        
			        // ErrorMessage in json?
			        if (response.has("errormessage"))
			        	return new Exception(response.getString("errormessage"));
				        
			        // Get the MapURL and WebsiteURL in json
			        mapUrl = response.getString("map_url");
			        if (!response.isNull("website_url")) 
			        	websiteUrl = response.getString("website_url");
			        	
					return null;
				}
				catch (UnknownHostException ex) {
					return new UnknownHostException(activity.getString(R.string.network_connection_error));
				}
				catch (Exception ex) {
					return ex;
				}
			}
			@Override protected void onPostExecute(Exception ex) {
				super.onPostExecute(ex);
				if (ex != null) {
					Util.showAlert(activity, ex);
				}
				else {
					
					// Shall we share the map?
					if (shareMap) {
						// Start the collection share activity with the MapURL
						startShareActivity(activity, collection, mapUrl, null);
					}
					else {
						// Do we have a public website?
						if ((websiteUrl!=null) && (websiteUrl.length()>0)) {
							// Start the collection share activity with the PublicURL
							startShareActivity(activity, collection, websiteUrl, null);
						}
						else {
							// Start a browser for the Sitemap page with sessionid
							String url = Local.getServerBaseUrl() + "sitemap.php?PHPSESSID=" + session.sessionid;
							// Reached when shareMap is false and website_url was missing, null or
							// empty. This path opens a browser, not the share chooser.
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							activity.startActivity(i);
						}
					}
				}
			}
		}).execute();
	}
	
	/**
	 * A progress dialog stays up while the image manager fetches imagePath. On success the local
	 * copy is shared along with the collection's text.
	 */
	public static void shareImage(final Activity activity, final Record collection, String imagePath)
	{
		// Remote file: try to download the file for sharing
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setTitle(activity.getString(R.string.loading_media));
		pd.show();
		MainActivity.imageManager.loadImage(
				imagePath, 
				null, 
				null, 
				false, 
				new ImageManager.ImageCallback(){
					@Override
					public void imageLoaded(Bitmap bitmap, String localFileName, Object tag, Throwable error) {
						// Show error message
						if (error != null) {
							pd.dismiss();
							Util.showAlert(activity, "Could not load image");
						}
						else {
							// Must be running, otherwise we should return the callback now and not show share activity
							if (pd.isShowing()) {
								pd.dismiss();								
								// The url is null, so the collection's text, if there is a
								// collection, becomes EXTRA_TEXT next to the image.
								startShareActivity(activity, collection, null, localFileName);
							}
						}						
					}
				}
			);
	}
	
	/**
	 * A url takes precedence over the collection's text. A localFileName switches the type to
	 * image/jpg and attaches a file URI as EXTRA_STREAM. Example: a null url, a collection and
	 * "a.jpg" give collection.toString(activity) as text, plus the attachment.
	 */
	public static void startShareActivity(Activity activity, Record collection, String url, String localFileName)
	{
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		// Shall we add the URL?
		if (url!=null) {
			// Add the URL
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
		}
		else if (collection != null) {
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, collection.toString(activity));				
		}
		
		// Shall we attach a local image?
		if (localFileName != null) {
			shareIntent.setType("image/jpg");
			File f = new File(localFileName);
			Uri attachment = Uri.fromFile(f);
			shareIntent.putExtra(Intent.EXTRA_STREAM, attachment); 
		}

		// Show share activity
		activity.startActivity(shareIntent);   
	}
	
}
