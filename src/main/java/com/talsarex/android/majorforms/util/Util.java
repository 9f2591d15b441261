/*
 * Static helpers shared across the app: stream and file copying, LocalId passing through Intent
 * extras and preferences, UTC and local date text, alert dialogs and notifications, MIME and
 * extension handling, network checks, action-bar buttons, ad and promotion banners, two smoothing
 * filters, sync and locale checks, table logging, XML parsing and a date-range dialog. Almost
 * every method is independent and keeps no state of its own. Shared state is limited to the two
 * static formatters, the ring buffers inside each filter instance, and config values read and
 * written through MainActivity.getDb(). Several helpers call each other: removeExtension feeds
 * changeExtension, and filePathToMimeType feeds isImage and isImageOrVideo.
 */
package com.talsarex.android.majorforms.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.talsarex.android.majorforms.activity.DonateActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms_1014.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Util 
{
	// encoding is a charset name, e.g. UTF-8
	public static String inputStreamToString(InputStream in,String encoding) throws IOException
	{
		// Reads the whole stream into memory first, so the charset is applied to the complete byte
		// sequence and a multi-byte character is never split across buffer reads.
		return new String(inputStreamToByteArray(in), encoding);
	}
	
	public static byte[] inputStreamToByteArray(InputStream in) throws IOException
	{
		// Reads until read() returns -1, so it blocks until end of stream; the stream is left open
		// and the caller still owns it.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte data[] = new byte[8192];
		int nread;
		while ((nread=in.read(data)) != -1)
			bos.write(data, 0, nread);
		return bos.toByteArray();
	}

	public static void inputStreamToFile(InputStream in,File localFile) throws IOException
	{
		// FileOutputStream truncates an existing file. Only the output is closed in the finally
		// block; the input stream stays open for the caller.
		FileOutputStream output = new FileOutputStream(localFile);
		try
		{
			// Transfer bytes from the inputstream to the output file
			byte[] buffer = new byte[8192];
			int nread;
			while ((nread=in.read(buffer)) != -1)
				output.write(buffer, 0, nread);
		} 
		finally
		{
			// Close the streams
			output.close();
		}		
	}

	public static Integer getIntExtra(Intent intent,String name)
	{
		// Returns null when the intent, its extras or the key is missing. A value stored under
		// another type makes the cast throw ClassCastException.
		Integer ret = null;
		if (intent != null)
		{
			Bundle b = intent.getExtras();
			if (b != null)
			{
				ret = (Integer)b.get(name);
			}
		}
		return ret;
	}

	/**
	 * Same pattern as getIntExtra, but for a Long; an extra written as an int would fail the cast
	 * here.
	 */
	public static Long getLongExtra(Intent intent,String name)
	{
		Long ret = null;
		if (intent != null)
		{
			Bundle b = intent.getExtras();
			if (b != null)
			{
				ret = (Long)b.get(name);
			}
		}
		return ret;
	}

	public static LocalId getLocalIdExtra(Intent intent,String name)
	{
		// Null from getLongExtra passes through as null, so a missing extra never turns into a
		// LocalId.
		Long r = getLongExtra(intent,name);
		return (r!=null) ? new LocalId(r) : null;
	}

	public static LocalId getLocalIdPref(SharedPreferences prefs,String name)
	{
		// contains() is checked first because getLong's default of 0 could not be told apart from
		// a stored id of 0.
		return prefs.contains(name) ? new LocalId(prefs.getLong(name,0)) : null;
	}

	/**
	 * A null localId leaves the intent untouched, so getLocalIdExtra later returns null. The value
	 * is read back through getLongExtra, so it must go in as a long.
	 */
	public static void putLocalIdExtra(Intent intent,String name,LocalId localId)
	{
		if (localId != null)
			intent.putExtra(name,localId.id);
	}

	/**
	 * One formatter instance is shared by stringToCalendar and calendarToString, giving
	 * fixed-width text in the form year-month-day hour:minute:second.
	 */
	public final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	// Time zone - to UTC
	static 
	{
		// Runs once at class load. Without it, parsing and formatting would use the device zone,
		// and stored text would shift when the zone changes.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Convert UTC string to Calendar.
	 * @param string
	 * @return
	 */
	public static Calendar stringToCalendar(String string)
	{
		Calendar ret = null;
		try
		{
			// A null string yields null without calling parse. Otherwise a Calendar in the default
			// zone is set to the instant parsed from the UTC text.
			ret = (string==null) ? null : Calendar.getInstance();
			if (ret != null)
				ret.setTime(simpleDateFormat.parse(string));
		}
		catch (ParseException e)
		{
			// Unparseable text is reported as null rather than as an exception, so callers cannot
			// tell bad input from a null argument.
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Convert a Calendar value to an UTC string.
	 * @param calendar
	 * @return
	 */
	public static String calendarToString(Calendar calendar)
	{
		// Formats the Calendar's instant in UTC, whatever zone the Calendar itself uses, so the
		// result round-trips through stringToCalendar.
		return (calendar==null) ? null : simpleDateFormat.format(calendar.getTime());
	}
		
	/**
	 * Built once at class load, so it keeps the locale in effect at that moment and formats in the
	 * device's default zone.
	 */
	public static final DateFormat simpleTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

	public static String calendarToTimeString(Calendar calendar)
	{
		return (calendar==null) ? null : simpleTimeFormat.format(calendar.getTime());
	}


	/**
	 * Convert a Calendar value to a local time string.
	 * @param calendar
	 * @return
	 */
	public static String calendarToLocalString(Calendar calendar)
	{
		String ret = null;
		if (calendar==null)
			ret = null;
		else
		{
			// A new formatter is made on each call, so the current locale and zone are always
			// used. This local variable hides the static UTC field of the same name.
			DateFormat simpleDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
			ret = simpleDateFormat.format(calendar.getTime());
		}
		return ret;
	}
	
	public static String formatSampleLabel(Context context,int resId,LocalDatabase db)
	{
		// The resource string must take one format argument. It receives the database's sample
		// label, or the default label when none is set, lowercased with the default locale.
		return context.getString(resId,
				db.getSampleLabel(context.getString(R.string.default_sample_label)).toLowerCase());
	}

	public static String formatCollectionLabel(Context context,int resId,LocalDatabase db)
	{
		// Works like formatSampleLabel, but fills in the collection label.
		return context.getString(resId,
				db.getCollectionLabel(context.getString(R.string.default_collection_label)).toLowerCase());
	}

	/**
	 * A null listener on the OK button still closes the dialog, because AlertDialog dismisses
	 * itself on a button click. The dialog is returned already shown.
	 */
	public static AlertDialog showAlert(Context context,String title,View viewWithMessage)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle(title);
	    builder.setView(viewWithMessage);
	    builder.setPositiveButton(context.getString(R.string.ok), null);
		AlertDialog ret = builder.create();
	    ret.show();
	    return ret;
	}

	public static AlertDialog showAlert(Context context,String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage(message);
	    builder.setPositiveButton(context.getString(R.string.ok), null);
		AlertDialog ret = builder.create();
	    ret.show();
	    return ret;
	}

	public static AlertDialog showHtmlAlert(Context context,String title,String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle(title);
	    // Html.fromHtml turns the message markup into styled text, so tags in the message are
	    // rendered instead of shown literally.
	    builder.setMessage(Html.fromHtml(message));
	    builder.setPositiveButton(context.getString(R.string.ok), null);
		AlertDialog ret = builder.create();
	    ret.show();
	    return ret;
	}
	
	public static AlertDialog showAlert(Context context,Exception e)
	{
		// Logged under an empty tag. The shown text falls back from the localized message, to the
		// plain message, to toString(), which always yields a non-null string.
		Log.e("",e.getMessage(),e);
		return
				(e.getLocalizedMessage() != null)
				?
				showAlert(context,e.getLocalizedMessage())
				:
					(e.getMessage() != null)
					?
					showAlert(context,e.getMessage())
					:
					showAlert(context,e.toString());
	}

	public static void showNotification(Context context,int notificationId,String firstLine,String secondLine,int iconId,Class whichClassToStart)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same notificationId replaces the existing notification instead of
		// adding a second one.
		Notification notification = new Notification(iconId,firstLine, System.currentTimeMillis());
		Intent notificationIntent = new Intent(context,whichClassToStart);
		// Request code 0 and flags 0 are passed for every call, so notifications that target the
		// same activity class share one PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context,firstLine,secondLine,contentIntent);
		notificationManager.notify(notificationId, notification);
	}

	public static void cancelNotification(Context context,int notificationId)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}
	
	public static String sizeToString(Long size)
	{
		// The thresholds are strict. For example, 2048 gives 2048/1024 = 2 > 1, so "2.00K"; 1024
		// gives exactly 1, so "1024B"; 1048576 gives 1 MB, which is not > 1, so it falls to
		// "1024.00K". The decimal separator follows the default locale.
		return
		(size == null)
		?
		"?"
		:
		((float)size/1024/1024>1) 
		?
		String.format("%.2fM",((float)size)/1024/1024) 
		: 
		((float)size/1024>1) 
		?	
		String.format("%.2fK",((float)size)/1024) 
		:
		String.format("%dB",size);
	}

	public static String filePathToMimeType(String fp)
	{
		String ret;
		if (fp == null)
			ret = "application/octet-stream";
		else
		{
			// With no dot, lastIndexOf gives -1, so substring(0) uses the whole path as the
			// extension.
			int n = fp.lastIndexOf(".");
			String ext = fp.substring(n+1);
			// Only the first three characters are looked up, for example "a.JPEG" is checked as
			// "jpe". A missing MIME type falls back to the generic binary type.
			if (ext.length() > 3) ext = ext.substring(0,3);
			ext = ext.toLowerCase();
			MimeTypeMap mime = MimeTypeMap.getSingleton();
		    ret = mime.getMimeTypeFromExtension(ext);
			if (ret == null) ret = "application/octet-stream";
		}
		return ret;
	}
	
	public static String removeExtension(String filename)
	{
		String ret;
		// Requiring the first dot to be past index 0 keeps names like ".bashrc" whole. Otherwise
		// only the last extension is cut, so "a.b.c" becomes "a.b". A null filename throws.
		if (filename.indexOf(".") > 0)
			ret = filename.substring(0, filename.lastIndexOf("."));
		else
			ret = filename;
		return ret;
	}

	public static String changeExtension(String filename,String newExtension)
	{
		// "report.txt" with "pdf" gives "report.pdf". A name without an extension just gets one
		// added.
		return removeExtension(filename) + "." + newExtension;
	}

	public static boolean isImage(String filePath)
	{
		// Relies on filePathToMimeType never returning null, so startsWith is always safe to call.
		return filePathToMimeType(filePath).startsWith("image/");
	}

	public static boolean isImageOrVideo(String filePath)
	{
		String mime = filePathToMimeType(filePath);
		return (mime.startsWith("image/") || mime.startsWith("video/"));
	}

	public static boolean isIntentAvailable(Context context, String contentType) 
	{
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    intent.setType(contentType);
	    // Asks for activities that accept ACTION_GET_CONTENT for this MIME type.
	    // MATCH_DEFAULT_ONLY limits the check to those that can be started by an implicit intent.
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	/**
	 * Convert null to an empty string. Otherwise return the same value being passed in.
	 * @return
	 */
	public static String nullToEmpty(String in)
	{
		return (in==null) ? "" : in;
	}
	
	/**
	 * Check if the device has Internet connection access (either wifi or data)
	 */	
	public static boolean hasConnection(Context context)
	{
		boolean ret;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni;
		// Wifi connection
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wifi is checked first, then mobile, then whatever network is active. The first connected
		// one ends the search with true.
		if ((ni!=null)&&(ni.isConnected()))
			ret = true;
		else
		{
			// Mobile data connection. Test against null first, because on
			// some test devices it doesn't exist.
			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if ((ni!=null)&&(ni.isConnected()))
				ret = true;
			else
			{
				// Covers network types that are neither wifi nor mobile, for example ethernet.
				ni = cm.getActiveNetworkInfo();
				if ((ni!=null)&&(ni.isConnected()))
					ret = true;
				else
					ret = false;
			}
		}
		return ret;
	}

	/**
	 * Find out if the wifi network interface is connected
	 */
	public static boolean hasWifiConnection(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi connection
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Null means the device reports no wifi interface, which counts as not connected.
		return (ni!=null)&&(ni.isConnected());
	}	

	/**
	 * Find out if the mobile network interface is connected
	 */
	public static boolean hasMobileConnection(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (ni!=null)&&(ni.isConnected());
	}	

	public static String join(String separator, Object[] values) 
	{
		StringBuilder ret = new StringBuilder();
		// The separator goes before every element except the first. An empty array gives "", and
		// null elements appear as "null".
		for (int i=0;i<values.length;i++)
		{
			if (i>0)
				ret.append(separator);
			ret.append(values[i]);
		}
		return ret.toString();
	}
	
	public static Button addAction(int resourceID,View.OnClickListener listener,Activity activity,int labelId)
	{
		// Fails with an Error rather than an exception, so ordinary catch (Exception) blocks in
		// callers do not swallow a wrong layout.
		if (activity==null)
			throw new Error("Activity is null, cannot create action bar!");
		LinearLayout actionBarLayout = (LinearLayout)activity.findViewById(R.id.actionBarLayout);
		if (actionBarLayout==null)
			throw new Error("actionBarLayout not found!");
		// Put a slight gap between buttons
		if (actionBarLayout.getChildCount()>0)
		{
			View separator = new View(activity);
			separator.setBackgroundColor(0xCC000000);
			actionBarLayout.addView(separator,new LinearLayout.LayoutParams(3,LinearLayout.LayoutParams.FILL_PARENT));
		}
		Button b = (Button)activity.getLayoutInflater().inflate(R.layout.actionbar_button,null);
		setButtonProperties(activity,b,resourceID,labelId);
		b.setOnClickListener(listener);
		actionBarLayout.addView(b);
		return b;
	}
	
    public static void setButtonProperties(Activity activity,Button button,int imageResourceID,int stringResID) 
    {
		Resources res = activity.getResources();
        // Passing the icon as the second argument puts it above the label, centred at its own
        // size.
        Drawable icon = res.getDrawable(imageResourceID);
        button.setTextColor(activity.getResources().getColor(R.color.action_bar_font_color));
        button.setTextAppearance(activity,android.R.style.TextAppearance_Small);
        button.setText(activity.getText(stringResID));
        button.setCompoundDrawablesWithIntrinsicBounds(null,icon, null, null);    	
    }
	
    /**
     * Copy the file at srcpath to dstpath.
     * @param srcpath
     * @param dstpath
     * @throws IOException
     */
    public static void CopyFile(String srcpath,String dstpath) throws IOException
    {
		// Nested try blocks make sure the input is closed even when opening the destination fails.
		// The destination is overwritten, and data is copied in 1 KB chunks.
		InputStream in = new FileInputStream(srcpath);
		try
		{
			FileOutputStream out = new FileOutputStream(dstpath);
			try
			{
				byte [] barray = new byte[1024];
				int nread;
				while ((nread=in.read(barray)) > 0)
				{
					out.write(barray,0,nread);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}		
    }
    
    public static boolean adremovalPaid()
    {
		if (MainActivity.getDb()==null)
			return false;
		// Only a stored value of exactly 1 counts as paid. A missing database returns false, so
		// ads are shown until the database exists.
		Integer paid = MainActivity.getDb().getIntConfig("adremoval_paid",0);
		return (paid!=null) && (paid==1);
    }
    
    
    public static void addAdvertisementToLayout(final Activity activity,LinearLayout ll)
	{
		AdView adView = null;
		// If the layout holds several AdViews, the last one found is the one acted on.
		for (int i=0;i<ll.getChildCount();i++)
		{
			View v = ll.getChildAt(i);
			if (v instanceof com.google.ads.AdView)
				adView = (com.google.ads.AdView)v;
		}
		
		// When the fee is paid, any existing ad is removed. When it is not paid and an ad is
		// already present, nothing changes.
		if (adremovalPaid())
		{
			// The user has paid the ad removal fee
			if (adView!=null)
				ll.removeView(adView);
		}
		else
		{
			// The user has not paid the ad removal fee
			if (adView==null)
			{
				// Promotion buttons appear only on MainActivity with a database. Each kind is
				// offered at most once per calendar day and, when eligible, with a 1-in-5 chance
				// from nextInt(5)==0.
				if (MainActivity.getDb()!=null && activity instanceof MainActivity)
				{
					// Each button is shown at most once a day
					// Todays date
					String today = android.text.format.DateFormat.getDateFormat(activity).format(new Date());
					// Random number generator
					Random random = new Random(System.currentTimeMillis());
					// Ad removal button click
					{
						// Not shown today yet
						String disableTimeDb = MainActivity.getDb().getConfig("adremoval_last_shown");
						if (!today.equals(disableTimeDb))
						{
							// Do not display ad removal every time, only about 1 every 5 times
							if (random.nextInt(5)==0)
							{
								// The date is stored before the button is shown, so the same
								// promotion is not offered twice in one day, even if it is never
								// clicked.
								MainActivity.getDb().setConfig("adremoval_last_shown",today);
								Button disableAdsButton = new Button(activity);
								disableAdsButton.setTextAppearance(activity,android.R.style.TextAppearance_Medium);
								disableAdsButton.setTextColor(Color.RED);
								disableAdsButton.setGravity(Gravity.CENTER);
								disableAdsButton.setText("Remove ads");
								disableAdsButton.setOnClickListener(new View.OnClickListener() 
								{
									@Override
									public void onClick(View arg0) 
									{
										((MainActivity)activity).onAdremovalClick(null);
									}
								});
								ll.removeView(adView);
								ll.addView(disableAdsButton);
								// Returning here means no ad is created on this call, and the
								// donate button is not tried.
								return;
							}
						}
					}
					// Donate button click
					{
						// Not shown today yet
						String disableTimeDb = MainActivity.getDb().getConfig("donate_last_shown");
						// Reached only when the ad-removal button was not shown, so at most one
						// promotion appears per call.
						if (!today.equals(disableTimeDb))
						{
							// Do not display the donate button every time, only about 1 every 5 times
							if (random.nextInt(5)==0)
							{
								MainActivity.getDb().setConfig("donate_last_shown",today);
								Button disableAdsButton = new Button(activity);
								disableAdsButton.setTextAppearance(activity,android.R.style.TextAppearance_Medium);
								disableAdsButton.setTextColor(Color.RED);
								disableAdsButton.setGravity(Gravity.CENTER);
								disableAdsButton.setText("Please consider donating");
								disableAdsButton.setOnClickListener(new View.OnClickListener() 
								{
									@Override
									public void onClick(View arg0) 
									{
										Intent intent = new Intent(activity,DonateActivity.class);
										activity.startActivity(intent);										
									}
								});
								ll.removeView(adView);
								ll.addView(disableAdsButton);
								return;
							}
						}
					}
				}
				// Create ad view
				adView = new com.google.ads.AdView(activity,AdSize.BANNER,"YOUR_ADMOB_PUBLISHER_ID");
				ll.addView(adView);				
				adView.loadAd(new AdRequest());
			}
		}
	}	    
    
    /**
     * This class is used to calculate an average angle on the fly 
     */
    public static class AverageAngleFilter
    {
    	/**
    	 * Ring buffers of unit-vector components for the last five angles. Unfilled slots stay
    	 * zero and add nothing to the direction.
    	 */
    	private double [] x = new double[VALUE_COUNT];
    	private double [] y = new double[VALUE_COUNT];
    	private static final int VALUE_COUNT = 5;
    	private int valuePosition;
    	
    	/**
    	 * The vectors are averaged instead of the raw degrees, so angles across the wrap average
    	 * correctly: 350 and 10 give 0, not 180. The first call with 90 returns 90, and the result
    	 * lies between -180 and 180.
    	 */
    	public double filter(double angle)
    	{
    		// Fill the array 
    		x[valuePosition] = Math.cos(Math.toRadians(angle));
    		y[valuePosition] = Math.sin(Math.toRadians(angle));
    		valuePosition++;
    		// The modulo wraps the write index back to 0 after slot 4, so the newest value always
    		// overwrites the oldest.
    		valuePosition %= VALUE_COUNT;
    		// Accumulate values
    		double xs = 0;
    		double ys = 0;
		    for (int i=0; i<VALUE_COUNT; i++) 
		    {
		    	xs+=x[i];
		    	ys+=y[i];
		    }       		
		    // Calculate angle and return
		    return Math.toDegrees(Math.atan2(ys,xs));
    	}
    }

    /**
     * This class is used to calculate the average of values in a given time interval
     */
    public static class AverageFilter
    {
    	private double [] values = new double[VALUE_COUNT];
    	private long [] times = new long[VALUE_COUNT];
    	private static final int VALUE_COUNT = 30;
    	private static final long AVGTIME = 500L;
    	private int valuePosition;
    	
    	public double filter(double value)
    	{
    		// Each value is stored with its arrival time in a 30-slot ring. Only slots newer than
    		// 500 ms count toward the average.
    		long ct = System.currentTimeMillis();
    		values[valuePosition] = value;
    		times[valuePosition] = ct;
    		valuePosition++;
    		valuePosition %= VALUE_COUNT;
    		// Take average of values in the last time interval
    		double sum = 0;
    		int count = 0;
    		for (int i=0; i<VALUE_COUNT; i++) 
		    {
		    	// The comparison is strict, and unfilled slots have time 0, so they never count.
		    	// Values exactly 500 ms old are left out.
		    	if (times[i]>ct-AVGTIME)
		    	{
		    		sum += values[i];
		    		count++;
		    	}
		    }       		
    		return (count==0) ? 0.0 : (sum/count);
    	}
    	
    	/**
    	 * Sums the absolute differences of neighbouring slots by index, not by age or time: 29
    	 * pairs divided by 30. For example, all 1s with a single 2 inside give 2/30.
    	 */
    	public double deltaAvg()
    	{
    		double ret = 0;
    		for (int i=1;i<VALUE_COUNT;i++)
    			ret += Math.abs(values[i-1]-values[i]);
    		return ret/VALUE_COUNT;
    	}
    }
    
    /**
     * Returns true when editing could not start, after showing the alert, so callers should stop.
     * False means SyncService accepted the edit.
     */
    public static boolean tryStartEditOrShowError(Context context)
    {
		boolean skip = false;
		if (!com.talsarex.android.majorforms.sync.SyncService.tryStartEdit())
		{
			com.talsarex.android.majorforms.util.Util.showAlert(context,
				context.getString(R.string.please_finish_the_synchronization_process) + "\n" +
				context.getString(R.string.if_problem_persists)
			);
			skip = true;
		}
		return skip;
    }
    
    public static void checkLanguageChange(LocalDatabase db)
    {
    	// Check if the locale (language ID) has been changed since the last
    	// sync. In that case, the struct needs to be out of date, because
    	// localized choices must be retrieved from the server again.
    	try
    	{
	    	// On the first run lastLocale is null, which never equals the current locale, so the
	    	// sync marker is cleared and the locale is recorded.
	    	String lastLocale = db.getConfig("last_locale");
	    	String currentLocale = java.util.Locale.getDefault().toString();
	    	// Check if the last sync locale is different from the current one 
	    	if (!currentLocale.equals(lastLocale))
	    	{
	    		// The marker is deleted before the new locale is saved. If saving fails, the next
	    		// call sees the mismatch again and repeats both steps.
	    		db.delConfig("struct_last_sync");
		    	db.setConfig("last_locale",currentLocale);
	    	}
    	}
    	catch (RuntimeException e)
    	{
    		// Ignore any errors (e.g. db locked etc)
    	}
    }
    
    /**
     * Logs at error level for visibility: first a header of column names, then one line per row,
     * with [NULL] for null cells. The cursor is closed in finally.
     */
    public static void LogTable(String sql,com.talsarex.android.majorforms.db.DbHelper db)
    {
    	Log.e("LogTable",sql+"\n");
    	android.database.Cursor c = db.getReadableDatabase().rawQuery(sql,null);
    	String line = "";
    	for (int i=0;i<c.getColumnCount();i++)
    		line += c.getColumnName(i) + " ";
    	Log.e("LogTable",line+"\n");
    	Log.e("LogTable","--------------------------------------\n");
    	try
    	{
    		if (c.moveToFirst())
    		{
    			do
    			{
    				line = "";
    				for (int i=0;i<c.getColumnCount();i++)
    				{
    					if (c.isNull(i))
    						line += "[NULL] ";
    					else
    						line += c.getString(i) + " ";
    				}
    				Log.e("LogTable",line+"\n");
    			} 
    			while (c.moveToNext());
    		}
    	}
    	finally
    	{
    		c.close();
    	}
    	Log.e("LogTable","--------------------------------------\n");
    }
    
	/**
	 * Called once, and only when OK is pressed, with the two values the pickers hold at that
	 * moment.
	 */
	public static interface OnCalendarRangeCallback
	{
		void onRangeSelected(Calendar minValue,Calendar maxValue);
	}
	
	public static Document XMLfromInputStream(InputStream is) throws Exception
	{
        // Uses the factory defaults, so parsing is not namespace-aware. The stream is not closed
        // here.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
        DocumentBuilder db = dbf.newDocumentBuilder(); 
        return db.parse(is); 
	}
    
    public static void pickCalendarRange(Context context,Calendar minValue,Calendar maxValue,final OnCalendarRangeCallback onCalendarRangeCallback)
    {
    	// A null bound starts the picker at the current date and time.
    	if (minValue==null) minValue = Calendar.getInstance();
    	if (maxValue==null) maxValue = Calendar.getInstance();
    	// Create views for minimum and maximum dates
    	final CalendarPicker minPicker = new CalendarPicker(context,minValue);  
    	final CalendarPicker maxPicker = new CalendarPicker(context,maxValue);  
    	// Create labels for them
    	TextView tvMinDate = new TextView(context);
    	tvMinDate.setText(R.string.mindate);
    	TextView tvMaxDate = new TextView(context);
    	tvMaxDate.setText(R.string.maxdate);
		// Arrange them vertically
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.addView(tvMinDate);
		ll.addView(minPicker,lp);
		ll.addView(tvMaxDate);
		ll.addView(maxPicker,lp);
		// Show a dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(ll);
        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() 
        	{
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	dialog.dismiss();
                	// The dialog is dismissed before the callback runs. Cancel only dismisses, so
                	// the callback never sees a cancelled choice.
                	onCalendarRangeCallback.onRangeSelected(minPicker.getValue(),maxPicker.getValue());
                }
        }); 
        builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() 
        	{
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	dialog.dismiss();
                }
        }); 
        builder.show();
        Log.e("after show","after show");
    }

}
