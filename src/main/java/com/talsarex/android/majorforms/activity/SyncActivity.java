/*
 * Shows sync status and lets the user start a structure update or a data sync, open the login or
 * profile screen, or open sync settings. Work goes to SyncService through startService intents
 * that carry an "action" extra. While in the foreground the activity registers as the service's
 * progress and notification listener, and both callbacks post to a Handler made in onCreate before
 * touching views. init derives button states and the last sync's disk figures from the cached
 * profile id and registration flag. It runs at creation, after every progress update and after
 * login or profile returns OK.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.sync.SyncDatabase;
import com.talsarex.android.majorforms.sync.SyncResult;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

public class SyncActivity extends Activity implements SyncDatabase.ProgressPublisher, SyncService.SyncNotificationListener
{
	private View syncLayout;
	private Button profileButton;
	private Button updateButton;
	private Button syncButton;
	private Button autoSyncButton;
	private TextView titleTextView;
	private TextView messageTextView;
	private TextView resultTextView;
	private ProgressBar progressBar;
	/**
	 * Created in onCreate on the activity's thread; the callbacks post through it and do nothing
	 * while it is null.
	 */
	private Handler handler;
	/**
	 * This is a Long because there may be no default profile; null and 0 both disable the sync
	 * button.
	 */
	private Long defaultProfileId;
	private boolean userIsRegistered;
	/**
	 * Decides whether a sync notification closes the screen or shows a hint. It is set by the
	 * launching intent's extra or by pressing sync.
	 */
	private boolean closeOnSyncFinish;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sync);

		handler = new Handler();
		
		MainActivity.initGlobals(this);
		
        Util.checkLanguageChange(MainActivity.getDb());

		findViews();

		if (getIntent() != null && getIntent().getExtras() != null)
			closeOnSyncFinish = getIntent().getExtras().getBoolean("close_on_sync_finish", false);

        defaultProfileId = MainActivity.pdb.getDefaultProfileId();
		userIsRegistered = MainActivity.pdb.userIsRegistered();

		ImageManager.setLandscapeRotatedBackground(this);
		
		init();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Listening only between onResume and onPause means a paused activity gets no callbacks;
		// onPause removes both listeners.
		SyncService.addDataSyncListener(this);
		SyncService.addSyncNotificationListener(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		SyncService.removeSyncNotificationListener(this);
		SyncService.removeDataSyncListener(this);
	}
	
	private void findViews()
	{
		syncLayout = findViewById(R.id.syncLinearLayout);
		profileButton = (Button)findViewById(R.id.profileButton);
		syncButton = (Button)findViewById(R.id.synchronize);
		updateButton = (Button)findViewById(R.id.updateStruct);
		titleTextView = (TextView)findViewById(R.id.syncTitle);
		messageTextView = (TextView)findViewById(R.id.syncText);
		resultTextView = (TextView)findViewById(R.id.syncResult);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		autoSyncButton = (Button)findViewById(R.id.autoSyncButton);
	}
	

	public void onUpdate(View v)
	{
		Intent i = new Intent(SyncActivity.this, SyncService.class);
		// A structure update starts without checking registration, unlike data sync.
		i.putExtra("action", SyncService.SYNC_ACTION_STRUCT);
		startService(i);
	}

	public void onSync(View v)
	{
		// This is set even when redirecting to login, so the sync started from onActivityResult
		// after login also closes the screen.
		closeOnSyncFinish = true;

		if (!userIsRegistered)
			startActivityForResult(new Intent(this, LoginActivity.class), 0); 
		else
		{
			Intent i = new Intent(SyncActivity.this, SyncService.class);
			// Only this button sends the forced action; after login the plain data action is sent.
			i.putExtra("action", SyncService.SYNC_ACTION_DATA_FORCED);
			startService(i);
		}
	}
	
	public void onSyncSettings(View v)
	{
    	startActivity(new Intent(this, SyncSettingsActivity.class));
	}
	
	public void onProfile(View v)
	{
		if (!userIsRegistered)
			startActivityForResult(new Intent(this, LoginActivity.class), 0); 
		else
			startActivityForResult(new Intent(this, ProfileActivity.class), 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled login or profile screen leaves the cached state and the buttons as they
        // were.
        if (resultCode == RESULT_OK)
        {
            // Reloaded because the login or profile screen may have changed them.
            defaultProfileId = MainActivity.pdb.getDefaultProfileId();
            userIsRegistered = MainActivity.pdb.userIsRegistered();

            Intent i = new Intent(SyncActivity.this, SyncService.class);
            i.putExtra("action", SyncService.SYNC_ACTION_DATA);
            startService(i);

			init();
        }
	}

	private void init()
	{
		// The null check comes first so that unboxing in the comparison with 0 cannot throw.
		syncButton.setEnabled(defaultProfileId != null && defaultProfileId != 0);
		
		if (userIsRegistered)
		{
			autoSyncButton.setVisibility(View.VISIBLE);
			syncButton.setVisibility(View.VISIBLE);
			updateButton.setVisibility(View.GONE);
			profileButton.setVisibility(View.GONE);
			// The text is set even though this branch hides the button.
			profileButton.setText(R.string.edit_profile);
		}
		else
		{
			autoSyncButton.setVisibility(View.GONE);
			syncButton.setVisibility(View.GONE);
			
			// While unregistered, the profile button is the way into login; the update and profile
			// visibilities are not changed in this branch.
			profileButton.setText(R.string.synchronize);
		}

		SyncResult syncresult = SyncService.getLastDataSyncResult();

		if (syncresult == null)
			resultTextView.setText("");
		else
		{
			// Show the results of the last sync
			
			String resText = getString(R.string.disk_quota)+": "+Util.sizeToString(syncresult.diskQuota)+"\n"+
					getString(R.string.disk_used)+": "+Util.sizeToString(syncresult.diskUsage)+"\n"+
					getString(R.string.disk_free)+": "+Util.sizeToString(syncresult.diskQuota-syncresult.diskUsage);

			// Free space is quota minus usage: a 100 MB quota with 30 MB used shows 70 MB free.
			resultTextView.setText(resText);
		}
	}

	@Override
	public void showProgress(final String title, final String message, final Integer progress, boolean showInNotificationArea)
	{
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					syncLayout.setVisibility(View.VISIBLE);

					// The bar is hidden when there is no progress value, at the start (0) and at
					// completion (100); a value of 40 shows it filled to 40.
					if (progress == null || progress == 0 || progress == 100)
						progressBar.setVisibility(View.GONE);
					else
						progressBar.setVisibility(View.VISIBLE);

		            titleTextView.setText(title);
		            messageTextView.setText(message);

		            if (progress != null)
		            	progressBar.setProgress(progress);
		            
		            // Rerunning init on each update lets the disk figures from a finished sync
		            // appear without leaving the screen.
		            init();
				}
			});
		}
	}
	
	public boolean isCancelled()
	{
		// Always false, so this screen never asks a running sync to stop.
		return false;
	}

	@Override
	public void onSyncNotify(SyncService.SyncNotification notification)
	{
		// If we got the synchronize notification, and the activity was started for the sole purpose of syncing, then finish the activity
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Every notification reaches this point; its contents are not inspected.
					if (closeOnSyncFinish)
						finish();
					else
						Toast.makeText(SyncActivity.this, R.string.hit_the_back_button_to_go_to_the_main_screen, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
