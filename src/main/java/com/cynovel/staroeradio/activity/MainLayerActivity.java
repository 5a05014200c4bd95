/*
 * Main screen activity that connects a view controller and a data provider to the player service
 * and to broadcast events. onCreate builds both controllers, checks database content and billing
 * setup, and may start the service early when migration is pending. onResume starts and binds the
 * service and onPause unbinds it, while onStart and onStop register and unregister the receivers.
 * Once the binding connects, the service instance is stored and the view refreshed. After that,
 * service broadcasts update stream state, track name and content, and preference broadcasts
 * forward bitrate and volume changes to PlaybackManager. onDestroy decides whether the service
 * keeps running after the activity is gone.
 */
package com.cynovel.staroeradio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.commands.CommandManager;
import com.cynovel.staroeradio.misc.CommonDefs;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.service.SRPlayerService;
import com.cynovel.staroeradio.service.managers.CollectionPlaybackManager;
import com.cynovel.staroeradio.service.managers.DBMigrationManager;
import com.cynovel.staroeradio.service.managers.PlaybackManager;
import com.cynovel.util.BugReporter.Log;
import com.cynovel.util.IABManager;
import com.flurry.android.FlurryAgent;

public class MainLayerActivity extends Activity	implements MainLayerActivityProvider.MainLayerActivityProviderListener, MainLayerActivityView.MainLayerActivityViewListener {
	
	public enum MainLayerType {
		MAINLAYER_RADIO,
		MAINLAYER_PLAYLIST
	}
	
	
	/**
	 * Set from the binder in onServiceConnected and null until the first connection; it can also
	 * be replaced from outside through setPlayerServiceInstance.
	 */
	private SRPlayerService   		playerServiceInstance;

	
	/**
	 * Set true on connect and false on disconnect or in onStop; onStop reads it to decide whether
	 * to stop the view controller's observers.
	 */
	private boolean                 m_streamPlayerServiceConnected;
	/**
	 * A single connection object is reused for every bind and unbind, because unbindService must
	 * be given the same connection that was passed to bindService.
	 */
	private SRPlayerServiceConnection m_streamPlayerServiceConnection = new SRPlayerServiceConnection();
	private SRPlayerServiceReceiver m_streamPlayerServiceReceiver = new SRPlayerServiceReceiver();
	
	private PrefsReceiver mPrefsReceiver = new PrefsReceiver();
	
	
	String				LOG_TAG = "SR_MAIN_ACTIVITY";
	
// Controllers
	MainLayerActivityView						viewController;
	MainLayerActivityProvider					dataProvider;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setting content view
		setContentView(R.layout.activity_main_layer);
		
		// Init Controllers
		viewController = new MainLayerActivityView(this,this);
		// Both controllers receive this activity as their context and as their listener, and the
		// view controller is built first.
		dataProvider   = new MainLayerActivityProvider(this,this);
		
		dataProvider.checkDatabaseContent();
		
		dataProvider.setUpBillingManager();
		
		// Logcat capture runs only while CommonDefs.READ_LOGCAT is set; onDestroy flushes and
		// stops it under the same flag.
		if (CommonDefs.READ_LOGCAT)
			Log.startLogcatReading();
		
		// Init command manager;
		CommandManager.sharedManager();
		
		// Setup the view
		viewController.setUpView();
		
		// With a pending migration the service is started here already, before onResume starts it
		// again.
		if (DBMigrationManager.sharedManager().needMigration()) {
			startService(new Intent(getApplicationContext(), SRPlayerService.class));
		}
		
		// The crash check runs only when the database exists and the migration manager reports no
		// active database process.
		if (DBManager.isExistDatabase(false) && !DBMigrationManager.sharedManager().isProcessDbActive())
			viewController.checkCrash();
		
	
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Receivers registered here are removed in onStop, so broadcasts reach this activity only
		// between onStart and onStop.
		registerBroadcasts();
		
		// Flurry
		FlurryAgent.onStartSession( this, "FLURRY_API_KEY" );
		
	}

	@Override
	protected void onResume() {
		
		super.onResume(); 
		
		viewController.onResume();
		
		if (DBMigrationManager.sharedManager().needMigration()) {
			DBManager.isExistDatabase(false);
		}
		
		// The service is started before binding so that it survives the unbind in onPause; with
		// flags 0, bindService does not create the service and attaches to the one just started.
		Intent intent = new Intent(this, SRPlayerService.class);					 		 
		startService(intent);
		bindService(intent, m_streamPlayerServiceConnection, 0);
		Log.d(getClass().getName(), " bindService(intent, m_streamPlayerServiceConnection, 0);");
			       
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// This matches the bind in onResume, because every resume binds again.
		unbindService(m_streamPlayerServiceConnection);
		Log.d(getClass().getName(), " unbindService(m_streamPlayerServiceConnection); ");
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		unregisterBroadcasts();
		
		// Flurry
		FlurryAgent.onEndSession( this );
		
		// If the service never connected or has already disconnected, viewController.onStop is
		// skipped.
		if (!m_streamPlayerServiceConnected)
			return;
		
		
		 m_streamPlayerServiceConnected = false;
		 
		// Stop all observers tasks
		viewController.onStop();
	}

	@Override
	protected void onDestroy() {
		
		Log.i(LOG_TAG,"Destroy activity");
		
		if (CommonDefs.READ_LOGCAT) {
			SRApplication.getErrorReporter().flashLogcatData();
			Log.stopLogcatReading();
		}
		
		
		// Destroy BillingManager
		IABManager.destroy();
		
		
		// In radio mode the service is stopped only when the preferences hold station 0; otherwise
		// it keeps running.
		if (PlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_RADIO) {
			
			if (Prefs.getInstance(this).getCurrentStation() == 0)
				stopService(new Intent(getApplicationContext(), SRPlayerService.class));
			
		} else if (playerServiceInstance != null) {
			// In other modes the service stops itself only when the player is not playing and
			// collection playback is idle, so active playback outlives the activity.
			if (playerServiceInstance.isPlayerPlaying() || (CollectionPlaybackManager.sharedManager().currentState() != PlaybackManager.PlaybackState.PLAYBACK_STATE_IDDLE)) {
				
			} else {
				playerServiceInstance.stopSelf();
			}
		}
		
		
		// super.onDestroy runs last, after the decision about the service.
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// For database preparation, RESULT_OK continues startup, RESULT_FAILED shows the failure
		// dialog, and any other result code is ignored.
		if (requestCode == MainLayerActivityProvider.PREPARE_DB_REQUEST_CODE) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					onPrepareDatabaseSuccessFull();
					break;
				case PrepareDBActivity.RESULT_FAILED:
					onPrepareDabaseFailed();
					break;
			}
		}
	}	
	
	
//	Private methods
	
	private void registerBroadcasts()
	{	 	
	 	// PrefsReceiver is registered twice, once with each of two filters; the single
	 	// unregisterReceiver call in unregisterBroadcasts removes both registrations.
	 	if (mPrefsReceiver != null) {
	 		registerReceiver(mPrefsReceiver, new IntentFilter("com.cynovel.staroeradio.BITRATE_CHANGED"));
	 		registerReceiver(mPrefsReceiver, new IntentFilter("com.cynovel.staroeradio.VOLUME_CHANGED"));
	 	}
	 	
	 	
	 	// One receiver takes three actions: stream state, informer state and playback state. Its
	 	// onReceive tells them apart by the action string.
	 	if (m_streamPlayerServiceReceiver != null)
	 	{
	 	 IntentFilter intentFilter = new IntentFilter("com.cynovel.staroeradio.srplayerservice.STATE_CHANGED");
	 	 registerReceiver(m_streamPlayerServiceReceiver, intentFilter);

	 	 intentFilter = new IntentFilter("com.cynovel.staroeradio.srplayerservice.INFORMER_STATE_CHANGED");
	 	 registerReceiver(m_streamPlayerServiceReceiver, intentFilter);
	 	 
	 	 intentFilter = new IntentFilter("com.cynovel.staroeradio.srplayerservice.PLAYBACK_STATE_CHANGED");
	 	 registerReceiver(m_streamPlayerServiceReceiver, intentFilter);

	 	}
	 	
	 }
	 
	 private void unregisterBroadcasts()
	 {
	 	// unregisterReceiver drops every filter registered for that receiver, so one call undoes
	 	// each registration made in registerBroadcasts.
	 	if (mPrefsReceiver != null)
	 		unregisterReceiver(mPrefsReceiver);
	 	
	 	if (m_streamPlayerServiceReceiver != null)
	 		unregisterReceiver(m_streamPlayerServiceReceiver);
	 	
	}
	
	/**
	 * Runs only from onServiceConnected, after playerServiceInstance has been set, so the service
	 * calls here do not see null.
	 */
	private void streamPlayerServiceConnected() {
		Log.i(LOG_TAG, "SRPlayerService: connected");
		playerServiceInstance.checkValidPlaying();
		playerServiceInstance.getCurrentTrackName();
		
		// обновление интерфейса, после повторного открытия активити
		viewController.updateContent();
	}

	// Getters
	
	public SRPlayerService getServiceInstance() {
		return playerServiceInstance;
	}
	
	// Setters
	
	public void setPlayerServiceInstance(SRPlayerService playerServiceInstance) {
		this.playerServiceInstance = playerServiceInstance;
	}
	
//	*******************************************************************************************
//	MainLayerActivityProviderListener
//	*******************************************************************************************
	
	@Override
	public void onMigrationSucceded() {
		// Uses the same start-then-bind order as onResume, and the connection callback then
		// refreshes the view.
		startService(new Intent(this, SRPlayerService.class));
		bindService(new Intent(this, SRPlayerService.class), m_streamPlayerServiceConnection, 0);
	}


	@Override
	public void onStartZvanieAnim() {
		viewController.startZvanieAnim();
		
	}


	@Override
	public void onShowRank(int rank) {
		viewController.showRank(rank);
	}


	@Override
	public void onProVersionSet(boolean flag) {
		// true means the pro version, which closes the banner; false shows the banner.
		if (flag)
			viewController.closeBanner();
		else
			viewController.showBanner();
	}


	@Override
	public void onShowBanner() {
		viewController.showBanner();	
	}
	
//	*******************************************************************************************
//  Prepare Database Callbacks
//	*******************************************************************************************
	
	
	private void onPrepareDabaseFailed() {
		// The dialog has no buttons, and cancelling it finishes the activity through the listener
		// below.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		                                    
		alertDialog.setTitle("Старое Радио");
		alertDialog.setMessage("Произошла ошибка при подготовке приложения.");
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();				
			}
		});
		                                        
		alertDialog.show();
	}
	
	/**
	 * Starts and binds the service as onResume does, then asks the provider to check whether the
	 * app version changed.
	 */
	private void onPrepareDatabaseSuccessFull() {
		startService(new Intent(this, SRPlayerService.class));
		bindService(new Intent(this, SRPlayerService.class), m_streamPlayerServiceConnection, 0);
		dataProvider.checkAppVersionChanged();
	}
	
//	*******************************************************************************************
//  Getters
//	*******************************************************************************************

	public MainLayerActivityProvider getDataProvider() {
		return dataProvider;
	}
	
	
//	*******************************************************************************************
//  Service connection and BroadcastReceivers
//	*******************************************************************************************
	 
	private class SRPlayerServiceConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName className, IBinder boundService)
		{
			// The cast expects the binder type that SRPlayerService returns from its bind.
			playerServiceInstance = 
				((SRPlayerService.SRPLayerServiceBinder)boundService).getService();
			// The flag is set before streamPlayerServiceConnected runs, so a later onStop sees a
			// live connection.
			m_streamPlayerServiceConnected = true;
			streamPlayerServiceConnected();
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; playerServiceInstance keeps the last service reference.
			m_streamPlayerServiceConnected = false;
		}
	};
	 
	private class SRPlayerServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
	    		// Each action reads its own extra: STATE_CHANGED reads the int status,
	    		// INFORMER_STATE_CHANGED reads the string track_name, and PLAYBACK_STATE_CHANGED
	    		// reads none.
	    		if ("com.cynovel.staroeradio.srplayerservice.STATE_CHANGED".equals(intent.getAction()))
	    		{
	    			int streamStatus = intent.getExtras().getInt("status");
	    			viewController.streamPlayerServiceChangedState(streamStatus);
	    		}

	    		if ("com.cynovel.staroeradio.srplayerservice.INFORMER_STATE_CHANGED".equals(intent.getAction()))
	    		{
					String curTrackRDS = intent.getExtras().getString("track_name");
					
					viewController.updateCurrentTrackName(curTrackRDS);
				}
	    		
	    		if ("com.cynovel.staroeradio.srplayerservice.PLAYBACK_STATE_CHANGED".equals(intent.getAction())) {
	    			viewController.updateContent();	
	    		}
		}
	}; 
	
	private class PrefsReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
	    {
			
			String intentAction = intent.getAction();
			// Only the action is used and no extras are read; the static PlaybackManager handlers
			// are called without arguments.
			if ("com.cynovel.staroeradio.BITRATE_CHANGED".equals(intentAction)) {
				PlaybackManager.bitrateChanged();
				
			} else if ("com.cynovel.staroeradio.VOLUME_CHANGED".equals(intentAction)) {
				PlaybackManager.volumeChanged();
			}
	    }
	    
	}
}
