/*
 * Runs the app's main screen. It fills a sliding menu with actions and lists the collections in a
 * ListView whose first row is an add button, with the newest collection first. Buttons and menu
 * items start other activities, or run a login task and then open a server page in a browser with
 * the session id. The databases, managers and app_id are static fields shared with other code:
 * initGlobals creates them lazily, getDb exposes the local database, and onDestroy closes them and
 * sets them to null. When there is no default profile yet, onCreate starts ConfigLoaderAsyncTask
 * and its success calls init; otherwise onStart calls init, and SyncService notifications rebuild
 * the list while the activity is started.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.db.ProfileDatabase;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.MediaField;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sensor.OrientationManager;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncDatabase;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.sync.SyncService.SyncNotification;
import com.talsarex.android.majorforms.sync.SyncService.SyncNotificationListener;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.LoginAsyncTask;
import com.talsarex.android.majorforms.util.SelectListAlert;
import com.talsarex.android.majorforms.util.Share;
import com.talsarex.android.majorforms.util.Triplet;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity implements SyncNotificationListener {

	private ListView listView;
	private TextView photoText;

	/**
	 * Local database for the default profile, opened by initGlobals and closed and nulled in
	 * onDestroy; clearDb drops it without closing. Most handlers below read it directly, so they
	 * rely on init having run initGlobals first.
	 */
	private static LocalDatabase db;
	/**
	 * Profile database, created in onCreate or initGlobals when null and closed and nulled in
	 * onDestroy, so the next creation opens a fresh one.
	 */
	public static ProfileDatabase pdb;
	
	public static String dataDir;
	public static GPSManager gpsManager;
	public static OrientationManager orientationManager;
	public static ImageManager imageManager;
	public static Typeface font;
	/**
	 * Zero means not loaded yet: onCreate reads it from resources and initGlobals reads it only
	 * while it is still 0. It decides which menu entries appear and what the photo button does.
	 */
	public static int app_id = 0;
	public static String svnRevision;
	private Handler handler;
	private TextView titleTextView;
	/**
	 * Request code for LoginActivity; onActivityResult treats every other request code as an app
	 * field id.
	 */
	private static final int LOGIN_REQUEST = 0;
	/**
	 * Set by updateHasConnection and passed by the config task to SyncStruct.
	 */
	public static boolean hasConnection = false;
	/**
	 * True between onStart and onStop; onSyncNotify rebuilds the list only while it is set.
	 */
	private boolean started;
	private ConfigLoaderAsyncTask configLoaderAsyncTask;
	/**
	 * Handler the UI thread had before the first onCreate; static, so later creations chain to it
	 * rather than to an earlier wrapper.
	 */
	private static UncaughtExceptionHandler defaultCrashHandler;
	/**
	 * Two-thread pool handed to each CollectionView when a row is bound; onStop replaces it with a
	 * new pool.
	 */
	private ExecutorService backgroundExecutor;
	/**
	 * Used only when the app_id resource is 1040: the first init opens ChatActivity and sets this
	 * flag, and any later init finishes the activity.
	 */
	private boolean chatActivityStarted = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// app_id must be read before addSlideMenuItems, which checks it to decide whether the
		// grave search entry is added.
		svnRevision = getString(R.string.app_revision);
		app_id = getResources().getInteger(R.integer.app_id);
		setContentView(R.layout.activity_main_2);
		addSlideMenuItems();
		findViews();
		backgroundExecutor = Executors.newFixedThreadPool(2);
		handler = new Handler();

		// Set crash handler
		if (defaultCrashHandler == null)
			defaultCrashHandler = Thread.currentThread().getUncaughtExceptionHandler();
		final UncaughtExceptionHandler prev = defaultCrashHandler;
		// The handler is set on the thread that runs onCreate, the UI thread. It sends a crash
		// report and then passes the exception to the handler the thread had before the first
		// creation, so a recreated activity replaces its handler instead of chaining another.
		Thread.currentThread().setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				Server.sendCrashreport(ex);
				prev.uncaughtException(thread, ex);
			}
		});

		// Rotate background image in landscape
		ImageManager.setLandscapeRotatedBackground(this);
		// Load profile database
		if (pdb == null) {
			pdb = new ProfileDatabase(this);
		}
		// Load current config
		if (pdb.getDefaultProfileId() == null) {
			configLoaderAsyncTask = new ConfigLoaderAsyncTask();
			configLoaderAsyncTask.execute();
		}
		// Check if there's an SD card
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Util.showAlert(this, getString(R.string.sdcard_not_present_error));
		}
		// Initialize sync notifications
		SyncService.addSyncNotificationListener(this);
		// If this is test, show a note
		if( Local.testServer )
		{
			// Index 0 puts the test server banner above everything else in the root layout.
			LinearLayout ll = (LinearLayout)findViewById(R.id.root);
			TextView textView = new TextView(this);
			textView.setText("Using Test Server");
			textView.setBackgroundColor(Color.RED);
			textView.setTextColor(Color.WHITE);
			textView.setGravity(Gravity.CENTER);
			ll.addView(textView, 0);
		}
	}

	/**
	 * Entries appear in the order of these calls because each addSlideMenuItem appends one row;
	 * the grave search entry is added only when app_id is 1009 or 1010.
	 */
	private void addSlideMenuItems()
	{	
		addSlideMenuItem(
				getString(R.string.donate),
				R.drawable.menu_donate_color,
				new OnClickListener(){
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, DonateActivity.class);
			            startActivity(intent);
					}
				});

		addSlideMenuItem(
				getString(R.string.info),
				R.drawable.menu_info_color,
				new OnClickListener(){
					public void onClick(View v) {
						onInfoClick(null);
					}
				});

		addSlideMenuItem(
				getString(R.string.adremoval),
				R.drawable.menu_adremoval_color,
				new OnClickListener(){
					public void onClick(View v) {						
						onAdremovalClick(null);
					}
				});

		addSlideMenuItem(
				getString(R.string.view_your_personal_website),
				R.drawable.menu_website_color,
				new OnClickListener(){
					public void onClick(View v) {						
						onShareWebsiteClick(null);
					}
				});

		addSlideMenuItem(
				getString(R.string.chat),
				R.drawable.menu_chat_color,
				new OnClickListener(){
					public void onClick(View v) {						
						onChatClick(null);
					}
				});		
		
		if (app_id == 1009 || app_id == 1010) {
			addSlideMenuItem(
					getString(R.string.grave_site_search),
					R.drawable.menu_search_color,
					new OnClickListener(){
						public void onClick(View v) {						
							onGraveClick(null);
						}
					});

		}
		
		addSlideMenuItem(
				getString(R.string.calendar),
				R.drawable.menu_calendar_color,
				new OnClickListener(){
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, CalendarActivity.class);
						startActivity(intent);
					}
				});
		
		addSlideMenuItem(
				getString(R.string.search),
				R.drawable.menu_search_color,
				new OnClickListener(){
					public void onClick(View v) {
						onSearchClick(null);
					}
				});
		
		addSlideMenuItem(
				getString(R.string.login_to_major_forms_edit_your_data),
				R.drawable.menu_edit_color,
				new OnClickListener(){
					public void onClick(View v) {						
						// Logs in with the loaded profile and, on success, opens the server's
						// index page in a browser, passing the session id in the URL.
						new LoginAsyncTask(MainActivity.this, pdb.load()){
							public void onLoggedin(final SyncSession result) {
								String url = Local.getServerBaseUrl() + "index.php?PHPSESSID=" + result.sessionid;
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(i);
							}
						}.execute();
					}
				});

		addSlideMenuItem(
				getString(R.string.create_a_video_or_powerpoint_from_last_collection),
				R.drawable.menu_video_color,
				new OnClickListener(){
					public void onClick(View v) {
						// The last id returned by getCollectionIds is taken as the latest
						// collection, so at least one collection must exist.
						if (db.getCollectionIds().size() == 0) {
							Toast.makeText(
									MainActivity.this, 
									Util.formatCollectionLabel(MainActivity.this, R.string.please_create_first, getDb()), 
									Toast.LENGTH_SHORT).show();
						} else {
							final LocalId lastCollectionId = db.getCollectionIds().get(db.getCollectionIds().size() - 1);
							final Record coll = db.getCachedCollection(lastCollectionId);
							// A positive collection id shows the synchronize-first toast; any
							// other id goes on to log in and open collection.php with that id.
							if (coll.id > 0) {
								Toast.makeText(
										MainActivity.this, 
										Util.formatCollectionLabel(MainActivity.this,R.string.you_need_to_synchronize_first, getDb()), 
										Toast.LENGTH_SHORT).show();
							} else {
								new LoginAsyncTask(MainActivity.this, pdb.load()){
									public void onLoggedin(final SyncSession result) {
										String url = Local.getServerBaseUrl() + "collection.php?id=" + coll.id + "&PHPSESSID="+ result.sessionid;
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										startActivity(i);
									}
								}.execute();
							}
						}
					}
				});
	}
	
	private void addSlideMenuItem(String text, int iconId, OnClickListener onClickListener)
	{
		// The click listener and icon go on the text view rather than on the inflated row, so only
		// taps on the text trigger the action; the icon is drawn at the left with its intrinsic
		// size.
		LinearLayout content = (LinearLayout) findViewById(R.id.sliding_menu_layout);
		final View child = getLayoutInflater().inflate(R.layout.slide_item, null);
		TextView tv = (TextView) child.findViewById(R.id.text);
		tv.setText(text);
		tv.setOnClickListener(onClickListener);
		tv.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		content.addView(child);
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		started = true;
		// init runs on every start once a profile exists, so returning from other activities
		// rebuilds the list and its sample counts.
		if (pdb.getDefaultProfileId() != null) {
			init();
		}
		// Show advertisement
		Util.addAdvertisementToLayout(this, (LinearLayout)
				findViewById(R.id.root));
		// Show stored message once
		final LocalDatabase db = MainActivity.getDb();
		if (db != null) {
			// Shows the stored message at most once: message_shown defaults to 0, and both text
			// and URL must be present.
			final Integer message_shown = db.getIntConfig("message_shown", 0);
			final String message_text = db.getConfig("message_text");
			final String message_url = db.getConfig("message_url");
			if (message_shown != null && message_shown.intValue() == 0
					&& message_text != null && message_url != null) 
			{
				// The flag is set before the dialog is built, so the message does not return even
				// if the dialog is dismissed without pressing a button.
				getDb().setIntConfig("message_shown", 1);
				// Show message
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getText(R.string.app_name));
				// Every APP_NAME placeholder in the stored text is replaced with the app name.
				builder.setMessage(message_text.replace("APP_NAME", getText(R.string.app_name)));
				builder.setPositiveButton("Go to Kickstarter",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final Intent browserIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(message_url));
								startActivity(browserIntent);
							}
						}
				);
				builder.setNegativeButton("Do not show this again", null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;
		// shutdownNow interrupts running image loads and drops queued ones, and a shut-down
		// executor accepts no more tasks, so a new pool is created for the rows bound after the
		// next start.
		backgroundExecutor.shutdownNow();
		backgroundExecutor = Executors.newFixedThreadPool(2);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// imageManager stays null until initGlobals runs, so this can be reached before it exists.
		if (imageManager != null) {
			imageManager.stopLoading();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The config task goes on while the activity is only stopped, so a first start that the
		// user leaves still ends with the structures; it is cancelled once the activity is gone.
		// onCancelled dismisses the dialog.
		if (configLoaderAsyncTask != null) {
			configLoaderAsyncTask.cancel(true);
			configLoaderAsyncTask = null;
		}
		if (pdb != null) {
			pdb.close();
		}
		pdb = null;
		if (db != null) {
			db.close();
		}
		db = null;
		if (gpsManager != null) {
			gpsManager.stopGpsTracking();
		}
		gpsManager = null;
		imageManager = null;
		// Remove temporary and cached httpclient
		Server.clearHttpClient();
		// Release edit lock!
		SyncService.stopEdit(true);
		// Remove notification listeners
		SyncService.removeSyncNotificationListener(this);
		super.onDestroy();
	}
	
	private void findViews() {
		photoText = (TextView) findViewById(R.id.photoText);
		titleTextView = (TextView) findViewById(R.id.title);
		listView = (ListView) findViewById(R.id.listView);
	}

	/**
	 * Static so that any activity can set up the shared state. Each global is created only while
	 * it is null, so repeated calls keep the existing instances; only dataDir is reassigned every
	 * time. pdb must exist before db, because db is opened for pdb's default profile id.
	 */
	public static void initGlobals(Activity activity) {
		dataDir = activity.getApplicationInfo().dataDir;
		if (gpsManager == null) {
			gpsManager = new GPSManager(activity);
		}
		if (imageManager == null) {
			imageManager = new ImageManager(activity, true);
		}
		if (orientationManager == null) {
			orientationManager = new OrientationManager(activity);
		}
		if (font == null) {
			font = Typeface.defaultFromStyle(Typeface.NORMAL);
		}
		if (pdb == null) {
			pdb = new ProfileDatabase(activity);
		}
		if (app_id == 0) {
			app_id = activity.getResources().getInteger(R.integer.app_id);
		}
		if (db == null) {
			db = new LocalDatabase(activity, pdb.getDefaultProfileId(), false);
		}
	}

	public void onSync(View view) {
		startActivity(new Intent(this, SyncActivity.class));
	}

	public void onNewCollection(View view) {
		startActivity(new Intent(this, CollectionActivity.class));
	}

	public void onQuitClick(View view) {
		finish();
	}

	// The add photo button acts by application: app 1012 starts the camera
	// activity, app 1013 opens the strike and dip dialog, others add a photo.
	public void onPhoto(View view) {
		// Every branch works on the last collection, either directly or through onActivityResult,
		// so a collection must exist first.
		if (db.getCollectionIds().size() == 0) {
			Toast.makeText(
					this, 
					Util.formatCollectionLabel(this, R.string.please_create_first, getDb()), 
					Toast.LENGTH_SHORT).show();
		} else {
			if (app_id == 1012) {
				onTheodolite();
			} else if (app_id == 1013) {
				onStrikeAndDip();
			} else {
				onPhoto();
			}
		}
	}

	private void onStrikeAndDip() {
		Intent intent = new Intent(this, SampleActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id",
				db.getCollectionIds().get(db.getCollectionIds().size() - 1));
		intent.putExtra("open_strike_and_dip_dialog", true);
		startActivity(intent);		
	}

	private void onPhoto() {
		// Find the first photo field
		final RecordStruct rs = getDb().
				getSampleRecordStruct(null);
		// The first field matching the photo field ids decides the path; anything that is not a
		// MediaField, null included, goes to startTakePhotoActivity.
		final AppField photoField = rs.
				getFirstField(RecordStruct.PHOTO_FIELD_IDS);
		if( photoField instanceof MediaField ) {
			// Add new photo
			((MediaField)photoField).onAddNewMedia(this);
		} else {
			// Take photo
			MediaField.startTakePhotoActivity(this, photoField);
		}
	}
	
	private void onTheodolite() {
		Intent intent = new Intent(this, 
				CameraActivity.class);
			Util.putLocalIdExtra(intent, 
				"collection_local_id", 
				db.getCollectionIds().get(db.getCollectionIds().size() - 1)
			);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If login did not succeed and the user is still not registered, the activity finishes,
		// because init shows no list to an unregistered user.
		if (requestCode == LOGIN_REQUEST) {
			if (resultCode != RESULT_OK && !pdb.userIsRegistered()) {
				finish();
			}
		} else {
			// On success, SampleActivity opens for the latest collection with set_app_field set
			// and the request code as app_field_id, and the result's data URI is passed on when
			// present.
			if( resultCode == RESULT_OK )
			{
				final Intent intent = new Intent(this,
						SampleActivity.class);
				if( data != null ) {
					intent.setData(data.getData());
				}
				Util.putLocalIdExtra(intent,
						"collection_local_id",
						db.getCollectionIds().get(
								db.getCollectionIds().size() - 1));
				intent.putExtra("set_app_field", true);
				intent.putExtra("app_field_id", requestCode);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The location item is always hidden; chat stays visible only on the test server or when
		// app_id is 1009.
		menu.findItem(R.id.location).setVisible(false);
		if (!Local.testServer && app_id != 1009) {
			menu.findItem(R.id.chat).setVisible(false);
		}
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so the ad removal item is disabled as soon as Util
		// reports the payment.
		menu.findItem(R.id.adremoval).setEnabled(!Util.adremovalPaid());

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every case breaks and then falls through to super, so default handling still runs; unknown
	 * ids only reach super.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edit_profile:
			Intent intentProfile = new Intent(this, ProfileActivity.class);
			startActivity(intentProfile);
			break;
		case R.id.info_panel:
			onInfoClick(null);
			break;
		case R.id.adremoval:
			onAdremovalClick(null);
			break;
		case R.id.website:
			onShareWebsiteClick(null);
			break;
		case R.id.chat:
			onChatClick(null);
			break;			
		case R.id.search:
			onSearchClick(null);
			break;	
		}
		return super.onMenuItemSelected(featureId, item);
	}

	
	private void onSearchClick(Object object) {
		// Without collections only the please-create-first toast appears. An empty query closes
		// the dialog and does nothing; a non-empty query opens SampleListActivity limited to the
		// latest collection.
		if (db.getCollectionIds().size() > 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.search);
			final EditText input = new EditText(this);
			alert.setView(input);
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					String value = input.getText().toString();
					if (value.length() > 0) {
						Intent intent = new Intent(
								MainActivity.this,
								SampleListActivity.class);
						Util.putLocalIdExtra(
								intent,
								"collection_local_id",
								db.getCollectionIds()
								.get(db.getCollectionIds()
										.size() - 1));
						intent.putExtra("search",
								value);
						startActivity(intent);
					}
				}
			});
			alert.setNegativeButton(R.string.cancel, null);
			alert.show();
		} else {
			Toast.makeText(
					this,
					Util.formatCollectionLabel(this, R.string.please_create_first, getDb()), 
					Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onInfoClick(View view) {
		final Intent intentInfoPanel = new Intent(this, InfoPanelActivity.class);
		startActivity(intentInfoPanel);
	}

	public void onAdremovalClick(View view) {
		// Same login-then-browser pattern as the slide menu, here opening the payment settings
		// page.
		new LoginAsyncTask(this, pdb.load()) {
			public void onLoggedin(final SyncSession result) {
				String url = Local.getServerBaseUrl() + "admin/payment_settings.php?PHPSESSID=" + result.sessionid;
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		}.execute();
	}
	
	public void onShareWebsiteClick(View view) {
		Share.startShareWebsite(this);
	}

	public void onChatClick(View view) {
		final Intent chatIntent = new Intent(this, ChatActivity.class);
		startActivity(chatIntent);
	}
	
	public void onGraveClick(View view) {
		final Intent intent = new Intent(this, GraveSearchActivity.class);
		startActivity(intent);
	}

	private void onLongClick(final Record record) {
		// Sharing is carried out only for records with a negative id; for any other id both share
		// entries show the synchronize-first alert, while remove is always offered.
		final boolean shareEnabled = record.id < 0;
		SelectListAlert sla = new SelectListAlert(this);

		sla.addItem(getString(R.string.share_your_website), new OnClickListener() {
			public void onClick(View v) {
				if (shareEnabled) {
					Share.startShareCollection(MainActivity.this, record, false);
				} else {
					Util.showAlert(MainActivity.this, getString(R.string.you_need_to_synchronize_first));
				}
			}
		});
		sla.addItem(getString(R.string.share_on_map), new OnClickListener() {
			public void onClick(View v) {
				if (shareEnabled) {
					Share.startShareCollection(MainActivity.this, record, true);
				} else {
					Util.showAlert(MainActivity.this, getString(R.string.you_need_to_synchronize_first));
				}
			}
		});
		sla.addItem(getString(R.string.remove), new OnClickListener() {
			public void onClick(View v) {
				onDeleteClicked(record);
			}
		});
		// Items must be added before populateItems builds the list shown by the dialog.
		sla.populateItems();
		sla.setNegativeButton(R.string.cancel, null);
		sla.show();
	}

	private void onDeleteClicked(final Record record) {
		// Are you sure?
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(Util.formatCollectionLabel(this, R.string.really_remove, getDb()));
		b.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The delete runs only when tryStartEditOrShowError returns false; the edit lock
				// is then released and init rebuilds the list without the removed collection.
				if (!Util.tryStartEditOrShowError(MainActivity.this)) {
					db.delete(record);
					SyncService.stopEdit( true );
					// Refresh the main activity
					init();
				}
			}
		});
		b.setNegativeButton(getString(R.string.cancel), null);
		b.create().show();
	}
	
	private void init() {
		int top = 0;
		// An unregistered user only gets LoginActivity; the list and the globals are left
		// untouched until a later init.
		if (!pdb.userIsRegistered()) {
			startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST);
		} else {
			initGlobals(this);
			photoText.setText(db.getSampleLabel(getString(R.string.default_sample_label)));
			// getIdentifier returns 0 when no string resource named member_id exists; in that case
			// the title comes from the database instead of app_name.
			int id = this.getResources().getIdentifier("member_id", "string", this.getPackageName());
			if( id != 0 )
			{
				titleTextView.setText(R.string.app_name);
			}
			else {
				titleTextView.setText(db.getAppName());
			}
			// The id list is captured once, so the adapter shows the collections as they were at
			// this call; deletes and sync notifications call init again to pick up changes.
			final List<LocalId> collectionsIds = db.getCollectionIds();
			ArrayAdapter<Record> adapter = new ArrayAdapter<Record>(this, 0) {
				
				public int getCount() {
					// One extra row for the add button at position 0.
					return collectionsIds.size() + 1;
				}
				
				@Override
				public int getViewTypeCount() {
					// Two view types keep the ListView from recycling the add-button view into a
					// collection row or the reverse.
					return 2;
				}
				
				@Override
				public int getItemViewType(int position) {
					return position == 0 ? 0 : 1;
				}

				public View getView(int position, View convertView, ViewGroup parent) {
					if(position == 0) {
						return getAddButtonView();
					} else {
						// Rows built by createView have id 0, so a recycled view with any other id
						// is replaced by a new one.
						if (convertView == null || convertView.getId() != 0) {
							convertView = createView();
						}
						// Rows run in reverse list order: with 3 ids, position 1 shows index 2 and
						// position 3 shows index 0.
						final int collPosition = collectionsIds.size() - 1 - (position - 1);
						final LocalId localId = collectionsIds.get(collPosition);
						final Record record = db.getCachedCollection(localId);
						fillView(record, convertView);
						return convertView;
					}
				}

				private View createView() {
					LinearLayout ll = new LinearLayout(MainActivity.this);
					ll.setOrientation(LinearLayout.VERTICAL);
					TextView textView = new TextView(MainActivity.this);
					textView.setTextColor(getResources().getColor(
							R.color.app_font_color));
					textView.setGravity(Gravity.CENTER);
					// The ids 1 and 2 set here are how fillView finds the text view and the
					// CollectionView in a recycled row.
					textView.setId(1);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							(int) (100f * getResources().getDisplayMetrics().density));
					lp.gravity = Gravity.CENTER;
					final CollectionView collectionView = new CollectionView(
							MainActivity.this);
					collectionView.setId(2);
					ll.addView(textView);
					ll.addView(collectionView, lp);
					ll.setId(0);
					return ll;
				}

				private void fillView(final Record record, View convertView) {
					TextView textView = (TextView) convertView.findViewById(1);
					final CollectionView collectionView = (CollectionView) convertView.findViewById(2);
					// The sample count is shown in parentheses after the label and the record
					// text, for example "label: record (5)".
					long count = getDb().getSampleCount(record.localId, null);
					textView.setText(
							db.getCollectionLabel(getString(R.string.default_collection_label))
							+ ": " + record.toString(MainActivity.this) + " (" + count + ")");
					OnClickListener onClickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									MainActivity.this,
									CollectionTabsActivity.class);
							Util.putLocalIdExtra(
									intent,
									"collection_local_id",
									record.localId);
							startActivity(intent);
						}
					};	
					OnLongClickListener onLongClickListener = new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							MainActivity.this.onLongClick(record);
							return true;
						}
					};
					textView.setOnLongClickListener(onLongClickListener);
					textView.setOnClickListener(onClickListener);
					// The pool is read at bind time, so rows bound after a restart use the new
					// pool that onStop created.
					collectionView.setCollection(record.localId, backgroundExecutor);
					collectionView.setOnLongClickListener(onLongClickListener);
					collectionView.setOnClickListener(onClickListener);
				}
				
				// Built once per adapter and reused, since only position 0 shows it and its label
				// needs the database.
				private View mainAddLayout;
				
				private View getAddButtonView() {
					if( mainAddLayout == null )
					{
						mainAddLayout = getLayoutInflater().inflate(R.layout.main_add_button, null);
						mainAddLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								onNewCollection(v);
							}
						});
						final TextView addButton = (TextView)mainAddLayout.findViewById(R.id.add_button);
						addButton.setText(
								Util.formatCollectionLabel(MainActivity.this, R.string.add_new, getDb()));
					}
					return mainAddLayout;
				}
			};
			// Save the scroll position
			int index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
			// Set adapter
			listView.setAdapter(adapter);
			// Restore the scroll position
			listView.setSelectionFromTop(index, top);
			
			// Reads app_id from resources rather than from the static field.
			if (getResources().getInteger(R.integer.app_id) == 1040) {
				if (chatActivityStarted) {
					finish();
				} else {
					final Intent intent = new Intent(this, ChatActivity.class);
					startActivity(intent);
					chatActivityStarted = true;
				}
			}
		}
	}

	public static void updateHasConnection(Context context) {
		hasConnection = Util.hasConnection(context);
	}

	/**
	 * Returns null before initGlobals runs and after onDestroy or clearDb; onStart checks for
	 * this.
	 */
	public static LocalDatabase getDb() {
		return db;
	}

	/**
	 * Drops the reference without closing it; the next initGlobals opens a new database for the
	 * current default profile.
	 */
	public static void clearDb() {
		db = null;
	}

	public void onSyncNotify(SyncNotification notification) {
		// Notifications with a total of zero are ignored. Otherwise the cached structure is
		// invalidated, and the list is rebuilt only while started; onStart calls init in any case.
		if (notification.numTotal() > 0) {
			handler.post(new Runnable() {
				public void run() {
					if (db != null) {
						db.structChanged();
					}
					if (started ) {
						init();
					}
				}
			});
		}
	}

	/**
	 * Downloads the structures for the default profile on a background thread behind a spinner
	 * dialog; SyncStruct reports progress through showProgress.
	 */
	private class ConfigLoaderAsyncTask 
	extends AsyncTask<Void, Triplet<String, String, Integer>, Exception> 
	implements SyncDatabase.ProgressPublisher 
	{
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle(getString(R.string.updating_structures));
			progressDialog.setMessage(getString(R.string.connecting_to_server));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling the dialog finishes the activity; onDestroy then cancels this task.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			progressDialog.show();
			// Runs on the UI thread before doInBackground, so SyncStruct receives the connection
			// state checked here.
			MainActivity.updateHasConnection(MainActivity.this);
		}

		@Override
		protected Exception doInBackground(Void... params) {
			// Any exception is returned as the result rather than thrown, so onPostExecute can
			// report it on the UI thread.
			Exception e = null;
			try {
				Long profile_id = pdb.getDefaultProfileId();
				SyncDatabase.SyncStruct(profile_id, MainActivity.this, this, hasConnection, false, true, null);
			} catch (Exception exception) {
				e = exception;
			}
			return e;
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Exception e) {
			progressDialog.dismiss();
			// On failure two alerts are shown, and dismissing the second, which carries the
			// exception message, finishes the activity.
			if (e != null) {
				Util.showAlert(MainActivity.this,
						getString(R.string.operation_failed_no_changes));
				AlertDialog alert = Util
						.showAlert(MainActivity.this,
								getString(R.string.could_not_connect_to_majorforms)
								+ "\n" + e.getMessage());
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
			} else {
				// init runs here because onStart skipped it while no default profile existed.
				init();
				Toast.makeText(MainActivity.this,
						getString(R.string.structure_updated),
						Toast.LENGTH_SHORT).show();
			}
		}
		public void showProgress(String title, String message,
				Integer progress, boolean showInNotificationArea) {
			// title, message and progress are packed into one Triplet for publishProgress.
			publishProgress(new Triplet<String, String, Integer>(title,
					message, progress));
		}
	}

}
