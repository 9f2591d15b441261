/*
 * Fetches nearby article listings from a location web service in pages of 50, tags each with the
 * first category whose title patterns match, and delivers them to a caller-supplied Handler.
 * queueGetLocationsRequest is the entry point: under downloaderLock it drops requests close to the
 * previous one, flags the running DownloaderThread to abort and starts a new one. That thread
 * posts a reset, waits about a second, refreshes categories and icons through updateCategories,
 * then pages through getLocations, posting each page unless aborted. Categories and icons live in
 * static maps shared by all threads. WikiLocationItem reads them for its icon and builds a detail
 * view that fills itself in from the article page on a background thread.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WikiLocationServer 
{

    private final static boolean DEBUG_SERVER = false;
    private final static boolean DEBUG_SERVER_2 = false;
    public static final String METHOD_ARTICLES = "articles";
    public static final String METHOD_FOURSQUARE = "foursquare";
    public static final String METHOD_WOEID = "woeid";
	/**
	 * The single current downloader, guarded by downloaderLock; replaced on each accepted request
	 * and cleared by onDownloaderFinished only while it still refers to the finishing thread.
	 */
	private static DownloaderThread downloader = null;
	/**
	 * Last accepted request, compared with new ones through almostTheSame; reset to null when its
	 * download fails so an identical retry is not filtered out.
	 */
	private static WikiLocationRequest prevReq = null;

	/**
	 * Category sent by the server: an id, a display name, an icon path relative to the attachment
	 * base URL, and title regexes.
	 */
	public static class WikiLocationCategory
	{
		public int id;
		public String name;
		public String iconurl;
        public List<Pattern> patterns;

		/**
		 * Any missing key throws JSONException; updateCategories catches it once for the whole
		 * loop, so categories parsed before the bad element are kept and the rest are lost.
		 */
		public static WikiLocationCategory fromJSON(JSONObject obj) throws JSONException
		{
			WikiLocationCategory res = new WikiLocationCategory();
			res.id = obj.getInt("id");
			res.name = obj.getString("name");
			res.iconurl = obj.getString("icon");
            res.patterns = new ArrayList<Pattern>();
            JSONArray jpatterns = obj.getJSONArray("patterns");
            for (int i=0; i<jpatterns.length(); i++)
                res.patterns.add(Pattern.compile(jpatterns.getJSONObject(i).getString("pattern")));

            return res;
		}

		/**
		 * Uses find on the lowercased title, so a pattern matches anywhere in it, and a pattern
		 * with uppercase letters cannot match them unless it turns on case-insensitivity itself;
		 * an empty pattern list matches nothing.
		 */
		public boolean test(WikiLocationItem item)
		{
            for (int i=0; i<patterns.size(); i++)
                if (patterns.get(i).matcher(item.title.toLowerCase()).find())
                    return true;
            return false;
		}

	}

	/**
	 * Keyed by category id and rebuilt wholesale by each refresh; read by categorizeItem and
	 * getIcon.
	 */
	private static HashMap<Integer,WikiLocationCategory> categories = new HashMap<Integer, WikiLocationServer.WikiLocationCategory>();
	/**
	 * Time in milliseconds of the last refresh attempt; 0 means never.
	 */
	private static long categories_updated = 0;
	/**
	 * Decoded icons keyed by icon path; entries are only added, on the handler's thread, so a path
	 * already present is not fetched again.
	 */
	private static final Map<String,Bitmap> icons = new HashMap<String, Bitmap>(); 

	/**
	 * Static synchronized, so concurrent downloaders take turns here. The semaphore starts with
	 * its only permit taken, so the second acquire blocks until onResponse or onException releases
	 * it, which turns the asynchronous server call into a blocking one for the caller.
	 */
	private static synchronized void updateCategories(Activity activity, Handler handler)
	{
		// Refresh the categories at most once a minute
		long now = System.currentTimeMillis();
		// Example: after a refresh at t=0, a call at 45000 ms does nothing and a call at 61000 ms
		// refreshes again.
		if (categories_updated==0 || now-categories_updated>60000)
		{
			final Semaphore finished = new Semaphore(1);
			try { finished.acquire(); } catch (InterruptedException e1) { e1.printStackTrace(); }
			JSONObject request = new JSONObject();
			// Returns before categories_updated is set, so the next call tries again.
			try { request.put("action","wikilocation_get_category_patterns"); } catch (JSONException e) { e.printStackTrace(); return; }
			Server.sendAuthorizedRequestAsync(activity, request, new Server.AsyncResponseHandler()
			{
				public void onResponse(JSONObject response) 
				{
					HashSet<String> loadIcons = new HashSet<String>();
					try 
					{
						// categorizeItem cannot run while the map is being rebuilt, because it
						// also locks the class and updateCategories keeps that lock until this
						// callback releases the semaphore.
						categories.clear();
						try
						{
							JSONArray jcats = response.getJSONArray("category_patterns");
							for (int i=0; i<jcats.length(); i++)
							{
								JSONObject jcat = jcats.getJSONObject(i);
								WikiLocationCategory cat = WikiLocationCategory.fromJSON(jcat);
								categories.put(cat.id, cat);
								// Only non-empty paths that are not yet decoded are queued, and
								// the set collapses an icon shared by several categories into one
								// download.
								if (cat.iconurl!=null && cat.iconurl.length()>0 && !icons.containsKey(cat.iconurl))
									loadIcons.add(cat.iconurl);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						// Download all icons
						for (final String iconUrl: loadIcons)
						{
				            try
				            {
				            	HttpClient client = new DefaultHttpClient();
				            	HttpGet httpGet = new HttpGet(Local.getAttachmentBaseUrl()+iconUrl);
				            	HttpResponse response2 = client.execute(httpGet);
		            	        StatusLine statusLine = response2.getStatusLine();
		            	        int statusCode = statusLine.getStatusCode();
		            	        HttpEntity entity = response2.getEntity();
		            	        if (statusCode!=200)
		            	        	throw new IOException("Download failed, HTTP response code "+statusCode+" - "+statusLine.getReasonPhrase());
		            	        byte[] bytes = EntityUtils.toByteArray(entity);
		            	        final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
	            	            // The map is written on the handler's thread, so an icon may
	            	            // become visible only after updateCategories has returned.
	            	            handler.post(new Runnable()
	            	            {
									@Override
									public void run() 
									{
										Log.e("icon done:",iconUrl);
										icons.put(iconUrl, bitmap);
									}
	            	            });
				            } catch (Exception e)
				            {
				            	e.printStackTrace();
				            }
						}
					} 
					finally 
					{
						// Runs even if parsing or a download throws unchecked, so the waiting
						// caller always wakes up.
						finished.release(); 
					}
				}

				@Override
				public void onException(Exception exception) 
				{
					exception.printStackTrace();
					// The map was not cleared on this path, so the previous categories stay in
					// use.
					finished.release();
				}

			}, null, null);
			// Wait for completion
			categories_updated = System.currentTimeMillis();
			try 
			{ 
				Log.e("categories", "downloading icons");
				finished.acquire(); 
				Log.e("categories", "icons downloaded");
			} 
			catch (InterruptedException e1) 
			{
				e1.printStackTrace();
			}
		}
	}

    /**
     * Blocking call for one page of at most 50 results starting at actualOffset; JSON errors and a
     * missing "articles" key propagate to the caller, and every item is categorized before it is
     * returned.
     */
    public static List<WikiLocationItem> getLocations(WikiLocationRequest wlr, int actualOffset) throws IOException, JSONException 
    {
		String url = Local.getWikiLocationUrl()+wlr.method;
        List<WikiLocationItem> res = new ArrayList<WikiLocationItem>();
        url += "?lat="+wlr.latitude+"&lng="+wlr.longitude+"&limit=50&offset="+actualOffset+"&locale="+wlr.locale+"&radius="+wlr.radiusMeters;
        HttpGet httpGet = new HttpGet(url);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(httpGet);
        String responseStr = Util.inputStreamToString(response.getEntity().getContent(), "UTF-8");
        JSONArray articles = new JSONObject(responseStr).getJSONArray("articles");
        for (int i=0; i<articles.length(); i++)
        {
        	WikiLocationItem item = WikiLocationItem.fromJSON(articles.getJSONObject(i));
    		categorizeItem(item);
        	res.add(item);
        }
        return res;
    }
    
    /**
     * Takes the first matching category in the map's iteration order, so when several match, the
     * winner depends on that order; an item with no match keeps category_id 0, which getIcon
     * treats as none.
     */
    private static synchronized void categorizeItem(WikiLocationItem item)
    {
        Iterator<Map.Entry<Integer,WikiLocationCategory>> it = categories.entrySet().iterator();
        while (it.hasNext()) 
        {
            Map.Entry<Integer,WikiLocationCategory> entry = it.next();
            if (entry.getValue().test(item))
            {
            	item.category_id = entry.getKey();
            	break;
            }
	    }
    }
    
    public static class DownloaderThread extends Thread
    {
    	/**
    	 * Set when a newer request replaces this one; checked between every step and again inside
    	 * posted runnables, so results of a superseded download never reach its handler.
    	 */
    	private AtomicBoolean abortRequested = new AtomicBoolean(false);
        private WikiLocationRequest wlr;
        private AsyncLocationsResponseHandler responseHandler;
        private Activity activity; 
        private Handler responseThread;

        public DownloaderThread(
                WikiLocationRequest wlr, 
                AsyncLocationsResponseHandler responseHandler,
                Activity activity, 
                Handler responseThread)
        {
            this.wlr = wlr;
            this.responseHandler = responseHandler;
            this.activity = activity;
            this.responseThread = responseThread;
        }

        public void run()
        {
           try 
           { 
        	   // Posted first so the handler clears old results before any new page arrives.
        	   responseThread.post(new Runnable() {
					@Override
					public void run() 
					{
						responseHandler.onResetLocations();
					}
        	   });

        	   // Ten 100 ms sleeps give a one-second debounce: a request replaced within that
        	   // second exits without touching the network.
        	   for (int j=0; j<10; j++)
        	   {
        		   sleep(100,0);
        		   if (abortRequested.get())
        			   return;
        	   }
        	   // Can block on the class lock and the network while another thread is refreshing.
        	   updateCategories(activity,responseThread);
        	   if (abortRequested.get())
        		   return;
	           // Example: limit 120 requests offsets 0, 50 and 100, so up to 150 items arrive;
	           // limit 0 requests nothing, and a null limit fails on unboxing and is reported
	           // through onException.
	           for (int actualOffset=0; actualOffset<wlr.limit; actualOffset+=50)
	           {
	       		   if (abortRequested.get())
	       			   return;
	               final List<WikiLocationItem> locations = getLocations(wlr, actualOffset);
	    		   if (abortRequested.get())
	    			   return;
	               // An empty page means the server has no more results, so the loop stops early.
	               if (locations.size()==0)
	            	   break;
	               // Report what we have
	               responseThread.post(new Runnable()
	               {
					@Override
					public void run() 
					{
						// Checked again on the handler's thread, because an abort can be set after
						// the post was queued.
						if (!abortRequested.get())
							responseHandler.onAddLocations(locations);
					}
	               });
	           }
        	   
           }
           catch (final Exception e)
           {
        	   // A failed request is forgotten, so the same request can be tried again.
        	   synchronized (downloaderLock) {
        		   // Compared by identity, so a newer request stored in prevReq is left in place.
        		   if (prevReq == wlr)
        			   prevReq = null;
        	   }
        	   // Report exception
        	   responseThread.post(new Runnable()
        	   {
				@Override
				public void run() 
				{
					if (!abortRequested.get())
						responseHandler.onException(e);
				}
        	   });
           }
           finally
           {
        	    // Clears downloader only if this thread is still the current one, so a replaced
        	    // thread cannot null out its successor.
        	    onDownloaderFinished(this);
           }
        }
    }
 
    // Guards downloader and prevReq. It is not the class lock, which updateCategories holds while
    // it waits for the network, so the UI thread queueing a request never waits for a download.
    private static final Object downloaderLock = new Object();

    private static void onDownloaderFinished(DownloaderThread sender)
    {
    	synchronized (downloaderLock) {
    		Log.e("onDownloaderFinished","onDownloaderFinished");
    		if (downloader == sender)
    			downloader = null;
    	}
    }

    /**
     * Called on the Handler given to queueGetLocationsRequest: first onResetLocations, then any
     * number of onAddLocations, and onException if a step fails, possibly after some pages.
     */
    public interface AsyncLocationsResponseHandler
    {
    	public void onResetLocations();
    	public void onAddLocations(List<WikiLocationItem> items);
    	public void onException(Exception exception);
    }

	/**
	 * Takes only downloaderLock, never the class lock. A request close to prevReq is dropped
	 * without any callback on its handler, and the running download keeps reporting to its own
	 * handler.
	 */
	public static void queueGetLocationsRequest(
            WikiLocationRequest wlr, 
            AsyncLocationsResponseHandler responseHandler,
            Activity activity,
            Handler responseThread) 
    {
		synchronized (downloaderLock) {
			// Do not queue requests that are almost identical to the last request.
			if (prevReq==null || !prevReq.almostTheSame(wlr))
			{
				// If we create a new downloader then the previous one will be aborted.
				if (downloader!=null)
					downloader.abortRequested.set(true);
				// Recorded before the download runs, so a near-identical request made while it is
				// still loading is dropped.
				prevReq = wlr;
				Log.e("queueGetLocationsRequest","starting new downloader");
		        downloader = new DownloaderThread(wlr,responseHandler,activity,responseThread);
		        downloader.start();
			} 
		}
    }
	
    /**
     * Fields are boxed, so a null latitude, longitude, radius or limit fails when it is unboxed
     * during distance checks or paging.
     */
    public static class WikiLocationRequest
    {
    	public String method;
        public Double latitude;
        public Double longitude;
        public Integer radiusMeters;
        public Integer limit;
        public String locale;

    	public String toString()
    	{
    		return String.format("WikiLocationRequest(%s,%.4f,%.4f,%d)", method, latitude, longitude, radiusMeters);
    	}
    	
    	/**
    	 * Builds a Location with an empty provider name, used only for distanceTo.
    	 */
    	public Location getLocation()
    	{
    		Location res = new Location("");
    		res.setLatitude(latitude);
    		res.setLongitude(longitude);
    		return res;
    	}

    	/**
    	 * Example: same method and locale, radii 500 and 600, centres 80 m apart gives true; radii
    	 * 500 and 601 gives false. Because the distance test is a negated greater-than, a NaN
    	 * distance counts as close.
    	 */
    	public boolean almostTheSame(WikiLocationRequest another)
    	{
    		// distanceTo returns metres, so both thresholds are 100 m. Another method or locale is
    		// another request.
    		return this.method.equals(another.method) && this.locale.equals(another.locale) &&
    			   Math.abs(this.radiusMeters - another.radiusMeters)<=100 && 
    			   !(getLocation().distanceTo(another.getLocation()) > 100);
    	}
    }

    public static class WikiLocationItem
    {
        public long id;
        public String type;
        public String distance;
        public String title;
        public String mobileurl;
        public String url;
        public double latitude;
        public double longitude;
		public int category_id;
        
        /**
         * Every key is required; category_id starts at 0 until categorizeItem sets it.
         */
        public static WikiLocationItem fromJSON(JSONObject src) throws JSONException
        {
            WikiLocationItem res = new WikiLocationItem();
            res.id = src.getLong("id");
            res.type = src.getString("type");
            res.distance = src.getString("distance");
            res.title = src.getString("title");
            res.mobileurl = src.getString("mobileurl");
            res.url = src.getString("url");
            res.latitude = src.getDouble("lat");
            res.longitude = src.getDouble("lng");
            res.category_id = 0;
            
            return res;
        }
        
        /**
         * Returns null when the item is uncategorized, its category vanished in a refresh, or the
         * icon has not yet been stored through the handler.
         */
        public Bitmap getIcon()
        {
        	if (category_id!=0 && categories.containsKey(category_id))
        	{
        		WikiLocationCategory cat = categories.get(category_id);
        		if (icons.containsKey(cat.iconurl))
        			return icons.get(cat.iconurl);
        	}
        	return null;
        }
        
        public GeoPoint getGeoPoint()
        {
        	// GeoPoint takes microdegrees: 51.5074 becomes 51507400, and the cast truncates toward
        	// zero.
        	return new GeoPoint((int)(latitude*1e6), (int)(longitude*1e6));
        }

	    /**
	     * Makes blocking HTTP calls, so getLayout runs it on its own thread. A non-200 status on
	     * either download throws IOException. The returned text is the item's type, and the bitmap
	     * is null when the page has no matching image.
	     */
	    public Pair<String,Bitmap> downloadPreamble() throws Exception
	    {
   		  	Log.e("mobileurl",mobileurl);
	        String title;
	        HttpGet httpGet = new HttpGet(mobileurl);
	        HttpClient client = new DefaultHttpClient();
	        HttpResponse response = client.execute(httpGet);
	        StatusLine statusLine = response.getStatusLine();
	        int statusCode = statusLine.getStatusCode();
	        if (statusCode!=200)
	        	throw new IOException("Download failed, HTTP response code "+statusCode+" - "+statusLine.getReasonPhrase());
	        InputStream in = response.getEntity().getContent();
	        String page = Util.inputStreamToString(in, "UTF-8");
		    Pattern pTitle = Pattern.compile("<title>(.*)</title>");
		    Matcher mTitle = pTitle.matcher(page);
		    if (mTitle.find()) 
		    {
		    	mTitle.group(1);
		    }
		  	title = type;
		    // Captures the src of the first img inside a class="image" element whose address is
		    // protocol-relative and hosted on upload.wikimedia.org.
		    Pattern pImg = Pattern.compile("class=\"image\"[^>]*>[^<]*<img[^>]*src=\"(//[^\"]*upload.wikimedia\\.org[^\"]*)\"");
		    Matcher mImg = pImg.matcher(page);
		    Bitmap bmp = null;
		    if (mImg.find())
		    {
		  	  	// The captured address starts with //, so prefixing http: makes it absolute.
		  	  	String imgUrl = "http:"+mImg.group(1);
		  	  	Log.e("imgUrl",imgUrl);
		        HttpGet httpGet2 = new HttpGet(imgUrl);
		        HttpResponse response2 = client.execute(httpGet2);
		        StatusLine statusLine2 = response2.getStatusLine();
		        int statusCode2 = statusLine2.getStatusCode();
		        if (statusCode2!=200)
		        	throw new IOException("Download failed, HTTP response code "+statusCode2+" - "+statusLine2.getReasonPhrase());
		        HttpEntity entity = response2.getEntity();
		  	  	byte[] bytes = EntityUtils.toByteArray(entity);
		  	  	bmp = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
		    }
		    return new Pair<String, Bitmap>(title,bmp);
	    }
	    
	    /**
	     * Returns at once with the title and a spinner; a background thread downloads the preamble
	     * and posts the text and image back through responseThread.
	     */
	    public LinearLayout getLayout(final Context ctx, final Handler responseThread)
	    {
	    	final TextView textView = new TextView(ctx);
    		final Button btnOpenArticle = new Button(ctx);
    		final Button btnPoweredBy = new Button(ctx);
    		final ImageView iv = new ImageView(ctx);
    		final ProgressBar pb = new ProgressBar(ctx);
    		// Hidden until the download finishes, when it takes the spinner's place.
    		iv.setVisibility(View.GONE);
    		textView.setText(title);
    		btnOpenArticle.setText(ctx.getString(R.string.open_article));
    		btnOpenArticle.setOnClickListener(new View.OnClickListener()
    		{
				@Override
				public void onClick(View v) {
					Intent i = new Intent("android.intent.action.VIEW");
					i.setData(Uri.parse(mobileurl));
					ctx.startActivity(i);
				}
    		});
    		btnPoweredBy.setText("Powered by WikiLocations");
    		btnPoweredBy.setOnClickListener(new View.OnClickListener()
    		{
				@Override
				public void onClick(View v) {
					Intent i = new Intent("android.intent.action.VIEW");
					i.setData(Uri.parse("http://www.wikilocation.org/"));
					ctx.startActivity(i);
				}
    		});
    		final LinearLayout ll = new LinearLayout(ctx);
    		ll.setOrientation(LinearLayout.VERTICAL);
    		ll.addView(textView);
    		ll.addView(pb);
    		ll.addView(iv);
    		ll.addView(btnOpenArticle);
    		ll.addView(btnPoweredBy);
    		
    		Thread thr = new Thread()
    		{
    			Pair<String,Bitmap> parts;
				@Override
				public void run()
				{
					// Download it
    	    		
					try 
					{
						parts = downloadPreamble();
					} 
					catch (Exception e1) 
					{
						e1.printStackTrace();
						// Any failure shows "Error" and no image, so the spinner is still removed.
						parts = new Pair<String, Bitmap>("Error", null); 
					}
					// The views are changed only inside this posted runnable, on the handler's
					// thread.
					responseThread.post(new Runnable()
					{
						@Override
						public void run() 
						{
							textView.setText(parts.first);
		    				iv.setImageBitmap(parts.second);
		    				pb.setVisibility(View.GONE);
		    				iv.setVisibility(View.VISIBLE);
						}
					});
				}
    		};
    		thr.start();
	    	
	    	return ll;
	    }

    }

}
