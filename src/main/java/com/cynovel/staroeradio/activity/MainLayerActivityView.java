/*
 * Runs the main screen of a MainLayerActivity. It switches that screen between a radio layout
 * (tuner plate and channel buttons) and a playlist layout (seek bar and player buttons), and
 * routes button-bar clicks, tuner drags and player-service state changes to the service and to
 * Prefs. Every view is looked up again in the activity's content view on each use, so the layout
 * must already be set. setUpView must run first: it builds the seek-bar runnable and finds the
 * donation icon that onResume, showRank and startZvanieAnim use. A Handler reposts that runnable
 * every second while playback is not radio, and onResume, onStop and the mode clicks start and
 * cancel this loop.
 */
package com.cynovel.staroeradio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.audiopedia.AudiopediaActivity;
import com.cynovel.staroeradio.collection.activities.ProgramParadeActivity;
import com.cynovel.staroeradio.collection.activities.UserPlaylistsActivity;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;
import com.cynovel.staroeradio.collection.views.SeekBarTime;
import com.cynovel.staroeradio.misc.ButtonsBar;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.service.SRPlayerService;
import com.cynovel.staroeradio.service.managers.CollectionPlaybackManager;
import com.cynovel.staroeradio.service.managers.PlaybackManager;
import com.cynovel.staroeradio.views.EllipsizingTextView;
import com.cynovel.staroeradio.views.PlateImageView;
import com.cynovel.staroeradio.views.StatusView;
import com.cynovel.staroeradio.views.TunerView;
import com.cynovel.util.BugReporter.ErrorReporter;
import com.cynovel.util.BugReporter.Log;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;

public class MainLayerActivityView
{
	/**
	 * Cast to Activity for windows, intents and preferences, and to MainLayerActivity for the
	 * service and data provider, so it must be a MainLayerActivity.
	 */
	private Context context;
	/**
	 * Only stored and returned; the listener interface declares no methods.
	 */
	private MainLayerActivityViewListener listener;
	
	/**
	 * Created lazily by showSeekBar, and only in the pro version. closeSeekBar sets it back to
	 * null, which is why each use here tests for null.
	 */
	private SeekBarTime m_seekBarTime = null;
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs this
	 * object, so the seek-bar updates run on that thread.
	 */
	private Handler m_handler = new Handler();
	/**
	 * Null until setUpView runs. Once posted, it reposts itself every 1000 ms for as long as
	 * playback is not radio.
	 */
	Runnable updateSeekBar;
	/**
	 * The one status overlay currently shown. showStatusMessage replaces it, and
	 * hideStatusMessageAfter clears the field at once while the view hides itself.
	 */
	private StatusView m_statusView;
	/**
	 * Non-null only while a banner sits in bannerLayout. showBanner creates it once, and
	 * closeBanner removes it and clears the field.
	 */
	private AdView m_adView;
	
	private PlateImageView.PlateState m_lastPlateState;
	/**
	 * The layout currently applied. setMainLayerType skips its work unless this changes, and
	 * powerOff, playerShouldPlay and radioShouldPlayChannel branch on it.
	 */
	private MainLayerType m_type;
	/**
	 * Found in setUpView. showRank and startZvanieAnim dereference it, so both need setUpView to
	 * have run.
	 */
	private ImageView mIcoDonat;
	private Animation mAnimZvanie;
	
	private MainLayerActivityView mInstance;
	
	/**
	 * Touches no views; all view wiring is left to setUpView.
	 */
	public MainLayerActivityView(Context context, MainLayerActivityViewListener listener)
	{
		setContext(context);
		setListener(listener);
		// Kept so the clickListener field below can forward each bar click to the public handlers
		// of this object.
		mInstance = this;
	}
	
	public MainLayerActivityView getMainLayerActivityViewInstance()
	{
		return mInstance;
	}
	
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * Picks the layout from the current playback type. For radio it removes the seek bar and
	 * cancels the update loop. Otherwise it shows the bar and starts the loop after one second,
	 * which needs updateSeekBar from setUpView. It then drops any status overlay, refreshes the
	 * rank icon from Prefs and restarts the icon animation.
	 */
	public void onResume()
	{
		if (PlaybackManager.isCurrentPlaybackRadio())
		{
			closeSeekBar();
			if (updateSeekBar != null)
				m_handler.removeCallbacks(updateSeekBar);
			setMainLayerType(MainLayerType.MAINLAYER_RADIO);
		}
		else
		{
			showSeekBar();
			m_handler.postDelayed(updateSeekBar, 1000L);
			setMainLayerType(MainLayerType.MAINLAYER_PLAYLIST);
		}
		
		hideStatusMessageAfter(0);
		showRank(Prefs.getInstance(getContext()).getProVersionType());
		startZvanieAnim();
	}
	
	/**
	 * removeCallbacks drops every pending post of the runnable, so the seek-bar loop ends until
	 * onResume or a mode click starts it again.
	 */
	public void onStop()
	{
		hideStatusMessageAfter(0);
		m_handler.removeCallbacks(updateSeekBar);
	}

	public void setContext(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Returns the window's content frame. Every findViewById below goes through it, so each id
	 * must exist in the layout set on the activity.
	 */
	private View getRootView()
	{
		return ((Activity)getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
	}
	
	/**
	 * Callers such as updateContent, playRadioChannel and onPlayPauseClicked test this result for
	 * null before using it.
	 */
	private SRPlayerService getServiceInstance()
	{
		return ((MainLayerActivity)getContext()).getServiceInstance();
	}
	
	private void startDonat()
	{
		((Activity)getContext()).startActivity(new Intent(getContext(), DonatActivity.class));
	}
	
	/**
	 * Builds a list dialog titled with the current track name. Item 0 shares the name, and item 1
	 * appears only when a track id was found, to add the track to favorites or remove it. Nothing
	 * is shown when the name is null or empty, or when reading it throws.
	 */
	private void startTrackDialog()
	{
		// A one-element array lets the anonymous click listener below read the name from a final
		// local.
		final String trackName[] = new String[1];
		try {
			trackName[0] = getServiceInstance().getCurrentTrackName();
		} catch (Exception e) {
			e.printStackTrace();
			trackName[0] = null;
		}
		
		if (trackName[0] != null && trackName[0].length() > 0)
		{
			final int trackId;
			final boolean deleteTrack;
			// For radio the id comes from the service's current collection track, for a collection
			// from CollectionPlaybackManager; an audiopedia track is in no playlist.
			if (PlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_RADIO)
					trackId = getServiceInstance().getCurrentCollectionTrack().identifier();
			else if (PlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_COLLECTION)
					trackId = CollectionPlaybackManager.sharedManager().getCurrentTrackId();
			else
					trackId = -1;
			String arrayDialog[];
			
			// Example: during audiopedia playback trackId is -1, so the dialog has only the share
			// item and which can never be 1.
			if (trackId > -1)
			{
				deleteTrack = UserPlaylistsManager.sharedManager().existTrackInFavoritesPlaylist(trackId);
				arrayDialog = new String[2];
				arrayDialog[0] = getContext().getString(R.string.share);
				arrayDialog[1] = getContext().getString(deleteTrack ? R.string.remove_from_favorit : R.string.add_to_favorit);
			}
			else
			{
				deleteTrack = false;
				arrayDialog = new String[1];
				arrayDialog[0] = getContext().getString(R.string.share);
			}
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
			dialog.setTitle(trackName[0]);
	        dialog.setItems(arrayDialog, new DialogInterface.OnClickListener() 
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                switch (which) 
	                {
					case 0:
						// Sends the track name as plain text through the system chooser, titled
						// with the share string.
						Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, trackName[0]);
						getContext().startActivity(Intent.createChooser(share, getContext().getString(R.string.share)));
						break;

					case 1:
			        	// Writes go through a fresh UserPlaylistsManager, while the existence
			        	// check above used the shared one.
			        	UserPlaylistsManager userPlaylistsManager = new UserPlaylistsManager();
			        	int favoritePlaylistID = DBManager.sharedManager().getFavoriteId();
			        	// deleteTrack was fixed when the dialog was built; the action taken matches
			        	// the label the user saw.
			        	if (deleteTrack)
			        	{
			        		userPlaylistsManager.deleteTrackFromPlaylist(trackId, favoritePlaylistID);
			                Toast.makeText(getContext(), getContext().getString(R.string.dell_favorit_treak), Toast.LENGTH_SHORT).show();
			        	}
			        	else
			        	{
				        	// insertTrackInPlaylist reports success as a boolean; false shows the
				        	// error toast instead.
				        	if (userPlaylistsManager.insertTrackInPlaylist(trackId, favoritePlaylistID))
				                Toast.makeText(getContext(), getContext().getString(R.string.add_favorit_treak), Toast.LENGTH_SHORT).show();
				        	else
				                Toast.makeText(getContext(), getContext().getString(R.string.error_add_favorit_treak), Toast.LENGTH_SHORT).show();
			        	}
			            break;
					
					default:
						break;
	                }
	            }
	        });
	        dialog.show();
		}
	}
	
	/**
	 * Loads the alpha animation again on each call. The icon is made visible on start and on each
	 * repeat, and set to GONE when the animation ends.
	 */
	public void startZvanieAnim()
	{
		mAnimZvanie = AnimationUtils.loadAnimation(getContext() , R.anim.zvanie_alpha);
		mAnimZvanie.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				if(mIcoDonat!=null)
					mIcoDonat.setVisibility(View.GONE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				mIcoDonat.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationStart(Animation animation) {
				if(mIcoDonat!=null)
					mIcoDonat.setVisibility(View.VISIBLE);
			}
		});

		mIcoDonat.startAnimation(mAnimZvanie);
	}
	
	/**
	 * Must be called once, after the activity's layout is set and before onResume. It builds the
	 * seek-bar runnable, wires the icon, title and tuner callbacks, applies the rank, chooses and
	 * forces the first layout, and attaches the shared click listener to both bars.
	 */
	public void setUpView()
	{	
		updateSeekBar = new Runnable() 
		{
			@Override
			public void run() 
			{
				// With no service or no stream player, the runnable returns without reposting, so
				// the loop stops until onResume or a mode click posts it again.
				if (getServiceInstance() == null)
					return;
				if (getServiceInstance().getmStreamPlayerInstance() == null)
					return;
				int currentPosition = getServiceInstance().getmStreamPlayerInstance().getCurrentPosition(); 
				int duration = getServiceInstance().getmStreamPlayerInstance().getDuration();
				// A position below 1, or at or past the end, resets the saved progress to 0.
				// Example: position 5000 with duration 5000 gives progress 0; position 0 also
				// resets.
				if (currentPosition < 1 || currentPosition >= duration) 
				{
					Prefs.getInstance(SRApplication.getContext()).setProgressPlayer(0);
					currentPosition = 0;
				}
				if (m_seekBarTime != null) 
				{
					// A known duration sets the bar to position/duration; a duration of 0 or less
					// empties the bar to 0/0.
					if (duration > 0 && currentPosition >= 0) 
					{
						m_seekBarTime.setMax(duration);
						m_seekBarTime.setProgress(currentPosition);
					}
					else
					{
						m_seekBarTime.setMax(0);
						m_seekBarTime.setProgress(0);
					}
				}
				
				// Reposts only outside radio playback, so switching to radio ends the loop at its
				// next tick.
				if (!PlaybackManager.isCurrentPlaybackRadio())
					m_handler.postDelayed(updateSeekBar, 1000L);
			}
		};
		
		m_lastPlateState = PlateImageView.PlateState.OFF;
		m_type = MainLayerType.MAINLAYER_RADIO;
		mIcoDonat =(ImageView) getRootView().findViewById(R.id.MainActivityMainLayer_ImageView_donat);
		mIcoDonat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDonat();
			}
		});
		getRootView().findViewById(R.id.ellipsizingTitleTextView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startTrackDialog();
			}
		});
		// Here the rank comes from the data provider, while onResume reads it from Prefs.
		showRank(((MainLayerActivity)getContext()).getDataProvider().getProVersionType());
		getTunerView().setListener(new TunerView.TunerViewListener()
		{
			@Override
			public void tunerViewManualChangedChannel() 
			{
				tunerViewManualChangedState();
			}
		});
		
		// Without the mainlayer_playlist extra, or with it false, the layout follows the current
		// playback type. With it true, the MAINLAYER_RADIO set above is kept.
		if (!((Activity)getContext()).getIntent().getBooleanExtra("mainlayer_playlist", false))
		{
			if (PlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_RADIO)
				m_type = MainLayerType.MAINLAYER_RADIO;
			else
				m_type = MainLayerType.MAINLAYER_PLAYLIST;
		}
		// now=true forces the layout to be applied even though m_type already equals the type.
		setMainLayerType(m_type, true);
		
        // One-shot listener: after the first layout pass it removes itself and asks the bar for
        // another layout.
        getRootView().findViewById(R.id.ButtonsBar1).getViewTreeObserver().
        		addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () 
                {
        	          @Override
        	          public void onGlobalLayout() 
        	          {
        	        	  getRootView().findViewById(R.id.ButtonsBar1).getViewTreeObserver().removeGlobalOnLayoutListener(this);
        	        	  getRootView().findViewById(R.id.ButtonsBar1).requestLayout();
        	        	  
        	          }
        	    });
        
        // The same one-shot re-layout for the bottom bar.
        getRootView().findViewById(R.id.ButtonsBar2).getViewTreeObserver().
		addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () 
        {
  	          @Override
  	          public void onGlobalLayout() 
  	          {
  	        	  getRootView().findViewById(R.id.ButtonsBar2).getViewTreeObserver().removeGlobalOnLayoutListener(this);
  	        	  getRootView().findViewById(R.id.ButtonsBar2).requestLayout();
  	        	  
  	          }
  	    });

        // Both bars share one listener, which forwards each click to the public on...Clicked
        // methods below.
        getTopButtonsBar().setButtonsClickListener(clickListener);
        
        getBottomButtonsBar().setButtonsClickListener(clickListener);
	}
	
	//////////////////////////////////////////
	// UTILS
	//////////////////////////////////////////
	public void setMainLayerType(MainLayerType type)
	{
		// Does nothing when type equals the current m_type.
		setMainLayerType(type, false);
	}
	
	/**
	 * Maps saved station 1, 2 or 3 to its plate. Any other value, including the 0 written when the
	 * radio is switched off, gives OFF.
	 */
	private PlateImageView.PlateState getPlateStateForChannel(int channel)
	{
		PlateImageView.PlateState state = PlateImageView.PlateState.OFF;
		
		switch (channel) 
		{
		case 1:
			state = PlateImageView.PlateState.CHANNEL1;
			break;
		case 2:
			state = PlateImageView.PlateState.CHANNEL2;
			break;
		case 3:
			state = PlateImageView.PlateState.CHANNEL3;
			break;
		default:
			break;
		}
		
		return state;
	}
	
	/**
	 * The playlist layout disables tuner gestures, shows the PLAYLIST plate and sets the bottom
	 * bar to a player type. The radio layout enables gestures and shows the plate for the saved
	 * station. Tablet mode uses the landscape-right bar types.
	 */
	private void setMainLayerType(MainLayerType type, boolean now)
	{
		if (m_type != type || now)
		{
			m_type = type;
			
			ButtonsBar bottomButtonsBar = getBottomButtonsBar();
			ButtonsBar topButtonsBar = getTopButtonsBar();
			TunerView tunerView = getTunerView();
			
			switch (m_type) 
			{
			case MAINLAYER_PLAYLIST:
				
				tunerView.enableGestureRecognizer(false);
				tunerView.setPlateState(PlateImageView.PlateState.PLAYLIST);
				if (isTabMode()) {
					bottomButtonsBar.setType(ButtonsBar.TYPE_LANDSCAPE_RIGHT_PLAYER);
				} else {
					bottomButtonsBar.setType(ButtonsBar.TYPE_PORTRAIT_BOTTOM_PLAYER);
				}
				break;

			case MAINLAYER_RADIO:
				
				tunerView.enableGestureRecognizer(true);
				tunerView.setPlateState(getPlateStateForChannel(Prefs.getInstance(getContext()).getCurrentStation()));
				if (isTabMode())
				{
					bottomButtonsBar.setType(ButtonsBar.TYPE_LANDSCAPE_RIGHT_RADIO);
					// In tablet radio mode the bottom bar's first button is selected and the top
					// bar is cleared, although updateContent below recomputes the selection.
					bottomButtonsBar.setSelectedButtonIndex(0);
					topButtonsBar.setSelectedButtonIndex(-1);
				}
				else
					bottomButtonsBar.setType(ButtonsBar.TYPE_PORTRAIT_BOTTOM_RADIO);
				break;
						
			default:
				break;
			}
			
			// Runs after every real layout change, so selection, power icon and title follow the
			// new layout.
			updateContent();
		}
	}
		
	/**
	 * Returns without changing anything while the service is not available.
	 */
	public void updateContent()
	{
		// Both bars are cleared first, so only the button chosen below stays selected. Types other
		// than radio, collection and audiopedia leave nothing selected.
		if (getServiceInstance() == null)
			return;
		getBottomButtonsBar().setSelectedButtonIndex(-1);
		getTopButtonsBar().setSelectedButtonIndex(-1);
		PlaybackManager.PlaybackState state;
		// For radio, the selected button is bottom index 0 on tablets and top index 4 on phones.
		if (PlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_RADIO)
		{
			state = getServiceInstance().getRadioPlaybackCurrentState();
			if (isTabMode()) {
				getBottomButtonsBar().setSelectedButtonIndex(0);
			} else {
				getTopButtonsBar().setSelectedButtonIndex(4);
			}
		}
		else
		{
			// For collection the top bar index is 3 on both; for audiopedia it is 4 on tablets and
			// 2 on phones.
			state = getServiceInstance().getCollectionPlaybackCurrentState();
			if (isTabMode()) {
				switch (PlaybackManager.currentPlaybackType()) {
					case PlaybackManager.PLAYBACK_TYPE_COLLECTION:
						getTopButtonsBar().setSelectedButtonIndex(3);
						break;
					case PlaybackManager.PLAYBACK_TYPE_AUDIOPEDIA:
						getTopButtonsBar().setSelectedButtonIndex(4);
						break;
				}
			} else {
				switch (PlaybackManager.currentPlaybackType()) {
					case PlaybackManager.PLAYBACK_TYPE_COLLECTION:
						getTopButtonsBar().setSelectedButtonIndex(3);
						break;
					case PlaybackManager.PLAYBACK_TYPE_AUDIOPEDIA:
						getTopButtonsBar().setSelectedButtonIndex(2);
						break;
				}
			}
		}
		
		// The power icon is on for connecting, playing, paused and interrupted-playing states, and
		// off for every other state.
		if (state == PlaybackManager.PlaybackState.PLAYBACK_STATE_CONNECTING 
				|| state == PlaybackManager.PlaybackState.PLAYBACK_STATE_PLAYING 
				|| state == PlaybackManager.PlaybackState.PLAYBACK_STATE_PAUSED
				|| state == PlaybackManager.PlaybackState.PLAYBACK_STATE_INTERRUPTED_PLAYING)
			updatePowerState(true);
		else
			updatePowerState(false);
		updateCurrentTrackName(getServiceInstance().getCurrentTrackName());
	}
	
	/**
	 * A null name is shown as empty text.
	 */
	public void updateCurrentTrackName(String trackName)
	{
		((EllipsizingTextView)getRootView().findViewById(R.id.ellipsizingTitleTextView))
			.setText(trackName == null ? "" : trackName);
	}
	
	private void updatePowerState(boolean on)
	{
		ImageView powerImageView = getPowerImageView();
		if (powerImageView != null)
		{
			if (on)
				powerImageView.setImageResource(R.drawable.power_on);
			else
				powerImageView.setImageResource(R.drawable.power_off);
		}
	}
	
	/**
	 * getTunerView and the three lookups below return null when the id is missing or the view has
	 * another type.
	 */
	private TunerView getTunerView()
	{
		View view = getRootView().findViewById(R.id.Tuner);
		if (view instanceof TunerView)
			return (TunerView)view;
		return null;
	}
	
	private ButtonsBar getTopButtonsBar()
	{
		View view = getRootView().findViewById(R.id.ButtonsBar1);
		if (view instanceof ButtonsBar)
			return (ButtonsBar)view;
		return null;
	}
	
	private ButtonsBar getBottomButtonsBar()
	{
		View view = getRootView().findViewById(R.id.ButtonsBar2);
		if (view instanceof ButtonsBar)
			return (ButtonsBar)view;
		return null;
	}
	
	private ImageView getPowerImageView()
	{
		View view = getRootView().findViewById(R.id.powerImageView);
		if (view instanceof ImageView)
			return (ImageView)view;
		return null;
	}
	
	public MainLayerActivityViewListener getListener() {
		return listener;
	}

	public void setListener(MainLayerActivityViewListener listener) {
		this.listener = listener;
	}
	
	/**
	 * -1 shows the banner_money image and ranks 0 to 6 each get their own icon. Any other value
	 * leaves the current image unchanged.
	 */
	public void showRank(int rank)
	{
		if(rank==-1)
			mIcoDonat.setImageResource(R.drawable.banner_money);
		else 
			switch (rank) {
			case 0:
				mIcoDonat.setImageResource(R.drawable.ic_zvaniya_oktyabrenok);
				break;
			case 1:
				mIcoDonat.setImageResource(R.drawable.ic_zvaniya_pioner);
				break;
			case 2:
				mIcoDonat.setImageResource(R.drawable.ic_zvaniya_komsomolec);
				break;
			case 3:
				mIcoDonat.setImageResource(R.drawable.ic_zvaniya_partinya);
				break;
			case 4:
				mIcoDonat.setImageResource(R.drawable.ic_zvaniya_predsedatel);
				break;
			case 5:
				mIcoDonat.setImageResource(R.drawable.ic_zvaniya_gensek);
				break;
			case 6:
				mIcoDonat.setImageResource(R.drawable.ic_zvaniya_vozhd);
				break;
			}
	}
	
	//tuner view
	private void tunerViewManualChangedState()
	{
		// An OFF plate powers everything down. Any other plate is mapped to a channel, saved, and
		// then played, with the power icon turned on and the bottom bar selecting the channel's
		// index. Example: CHANNEL2 saves station 2, calls playRadioStation(2) and selects bottom
		// index 2; a PLAYLIST plate would give channel -1.
		PlateImageView.PlateState state = getTunerView().getPlateState(); 
		
		if (state == PlateImageView.PlateState.OFF)
		{
			powerOff();
			hideStatusMessageAfter(0);
		}
		else
		{
			int channel = -1;
			
			switch (state) 
			{
			case CHANNEL1:
				channel = 1;
				break;
			case CHANNEL2:
				channel = 2;
				break;
			case CHANNEL3:
				channel = 3;
				break;
			default:
				break;
			}
			
			setShouldPlayRadioChannel(channel);
			powerOn();
			playRadioChannel(channel);
			getBottomButtonsBar().setSelectedButtonIndex(-1);
			getBottomButtonsBar().setSelectedButtonIndex(channel);
		}
	}
	
	/**
	 * Does nothing while the service is not available.
	 */
	private void playRadioChannel(int channel)
	{
		if (getServiceInstance() != null)
			getServiceInstance().playRadioStation(channel);
	}
	
	/**
	 * Clears the saved play flag or the saved station, depending on the layout. It then shows the
	 * off icon, stops playback in the service and hides the seek bar with GONE; the bar stays in
	 * the panel.
	 */
	private void powerOff()
	{
		switch (m_type) 
		{
		case MAINLAYER_PLAYLIST:
			powerOffThePLayer();
			break;

		case MAINLAYER_RADIO:
			powerOffTheRadio();
			break;
					
		default:
			break;
		}
		
		ImageView powerImageView = getPowerImageView();
		if (powerImageView != null)
			powerImageView.setImageResource(R.drawable.power_off);
		getServiceInstance().stopPlayback();
		
		if (m_seekBarTime != null)
			m_seekBarTime.setVisibility(View.GONE);
	}
	
	private void powerOn()
	{
		ImageView powerImageView = getPowerImageView();
		if (powerImageView != null)
			powerImageView.setImageResource(R.drawable.power_on);
	}
	
	private void powerOffThePLayer()
	{
		setPlayerShouldPlay(false);
	}
	
	private void powerOffTheRadio()
	{
		setShouldPlayRadioChannel(0);
	}
	
	/**
	 * Activity.getPreferences is private to this activity's class, and commit writes synchronously
	 * before returning.
	 */
	private void setPlayerShouldPlay(boolean shouldPlay)
	{
		SharedPreferences.Editor e = ((Activity)getContext()).getPreferences(Activity.MODE_PRIVATE).edit();
        e.putBoolean("PlayerShouldPlay", shouldPlay);
        e.commit();
	}
	
	/**
	 * Station 0 marks the radio as off; getPlateStateForChannel maps it to OFF.
	 */
	private void setShouldPlayRadioChannel(int channel)
	{
		Prefs.getInstance(getContext()).setCurrentStation(channel);
	}
		
	/**
	 * Creates, attaches and loads the banner only once; later calls do nothing until closeBanner
	 * clears m_adView. Any exception is printed and swallowed.
	 */
	public void showBanner()
	{
		try {
			if (m_adView == null)
			{
				m_adView = new AdView((Activity)getContext(), AdSize.SMART_BANNER, "ca-app-pub-0000000000000000/0000000000");
				((LinearLayout)getRootView().findViewById(R.id.bannerLayout)).addView(m_adView);
				AdRequest adRequest = new AdRequest();
				m_adView.loadAd(adRequest);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the pro version gets a seek bar. The first call creates it, adds it to the bottom
	 * panel, registers it with PlaybackManager and forwards user seeks to the service. Later calls
	 * only make it visible again.
	 */
	private void showSeekBar()
	{
		if (((MainLayerActivity)getContext()).getDataProvider().isProVersion())
		{
			if (m_seekBarTime == null)
			{
				m_seekBarTime = new SeekBarTime(getContext());
				((FrameLayout)getRootView().findViewById(R.id.activityMainLayer_FrameLayout_bottomBanel)).addView(m_seekBarTime);
				PlaybackManager.setSeekBarTime(m_seekBarTime);
				
				m_seekBarTime.setOnNewProgressListener(new SeekBarTime.OnUpdataProgressListener() 
				{
					@Override
					public void run(SeekBarTime.OnUpdataProgress on)
					{
						getServiceInstance().seekTo(on.getProgressTime());
					}
				});
			}
			else if (m_seekBarTime.getVisibility() != View.VISIBLE)
				m_seekBarTime.setVisibility(View.VISIBLE);
		}
	}
	
	private void closeSeekBar()
	{
		// A bar hidden with GONE by powerOff passes this test too; only one already INVISIBLE is
		// skipped.
		if (m_seekBarTime != null && m_seekBarTime.getVisibility() != View.INVISIBLE)
		{
			m_seekBarTime.setVisibility(View.INVISIBLE);
			((FrameLayout)getRootView().findViewById(R.id.activityMainLayer_FrameLayout_bottomBanel)).removeAllViews();
			m_seekBarTime = null;
		}
	}
	
	public void closeBanner()
	{
		if (m_adView != null)
		{
			LinearLayout ll = (LinearLayout)getRootView().findViewById(R.id.bannerLayout);
			// When the banner layout is not found, the banner is left in place and m_adView stays
			// set.
			if (ll != null)
			{
				ll.removeView(m_adView);
				m_adView.stopLoading();
				m_adView = null;
			}
		}
	}
	
	/**
	 * If an overlay of the same type is already shown it is kept and the new message is dropped.
	 * An overlay of another type is hidden at once and replaced by a centred one on the main
	 * background.
	 */
	public void showStatusMessage(String message, StatusView.StatusViewType type)
	{
		FrameLayout background = (FrameLayout)getRootView().findViewById(R.id.mainActivityBackground);
		
		if (m_statusView != null)
		{
			if (m_statusView.type() == type)
				return;
			m_statusView.hideAfter(0, 1);
			m_statusView = null;
		}
		
		m_statusView = new StatusView(getContext(), 
				StatusView.StatusViewGravity.STATUS_VIEW_GRAVITY_CENTER, 
				type
			);
		
		m_statusView.setText(message);
		background.addView(m_statusView);
		m_statusView.setGravityType(StatusView.StatusViewGravity.STATUS_VIEW_GRAVITY_CENTER);
		m_statusView.show(background);
	}
	
	/**
	 * The field is cleared immediately, so a new message can be shown while the old view is still
	 * hiding.
	 */
	private void hideStatusMessageAfter(int afterSeconds)
	{
		if (m_statusView != null)
		{
			m_statusView.hideAfter(afterSeconds, 1);
			m_statusView = null;
		}
	}
	
	/**
	 * A missing tuner view counts as off.
	 */
	private boolean isTurnedOff()
	{
		TunerView tunerView = getTunerView();
		if (tunerView != null)
			return tunerView.getPlateState() == PlateImageView.PlateState.OFF;
		return true;
	}
	
	private void showSettings()
	{
		Intent intent = new Intent(getContext(), SettingsActivity.class);
		getContext().startActivity(intent);
	}
	
	private void showProgram()
	{	
        Intent programActivity = new Intent(getContext(), ProgramParadeActivity.class);
        getContext().startActivity(programActivity);
	}
	
	/**
	 * When the reporter saw a crash and has crash files, their total size is shown in a
	 * send/cancel dialog. Send calls processReports(1) and cancel calls processReports(0).
	 * Example: files of 1200 and 800 bytes give 2000. Any exception is ignored.
	 */
	public void checkCrash()
	{
		try 
		{
			final ErrorReporter reporter = SRApplication.getErrorReporter();
			if (!reporter.wasCrash()) 
				return;
			
			File[] files = reporter.getCrashFiles();
			if (files == null || files.length == 0) 
				return;
			
			long l = 0;
			for (final File f : files)
				l += f.length();
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	switch (which) {
			                case DialogInterface.BUTTON_POSITIVE:
			                	reporter.processReports(1);
			                	break;
			     
			                case DialogInterface.BUTTON_NEGATIVE:
			                	reporter.processReports(0);
			                	break;
			     
			        	}
			        }
				};
			 
			    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			    builder
			    	.setTitle(getContext().getString(R.string.app_name))
			        .setPositiveButton(getContext().getString(R.string.bug_report_send), listener)
			        .setNegativeButton(getContext().getString(R.string.bug_report_cancel), listener)
			       .setMessage(getContext().getString(R.string.bug_report_text) + 
			    		   " (" +String.valueOf(l) + getContext().getString(R.string.bug_report_bytes) + ")")
			       .show();
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Opens the playlists screen with isNeedShowPlaylistTracks set to true.
	 */
	private void showPlaylists()
	{
		Log.d(this.getClass().getName(), "Show playlist");
        Intent playlistIntent = new Intent(getContext(), UserPlaylistsActivity.class);
        playlistIntent.putExtra("isNeedShowPlaylistTracks", true);
        getContext().startActivity(playlistIntent);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// Actions
	/////////////////////////////////////////////////////////////////////////////////////////

	ButtonsBar.ButtonsBarClickListener clickListener = new ButtonsBar.ButtonsBarClickListener()
	{
		// This field initializer runs before the constructor body, but its methods only call
		// getMainLayerActivityViewInstance at click time, after mInstance is set.
		@Override
		public void onSettingsClicked(View view) 
		{
			getMainLayerActivityViewInstance().onSettingsClicked(view);
		}

		@Override
		public void onProgramClicked(View view) 
		{
			getMainLayerActivityViewInstance().onProgramClicked(view);
		}

		@Override
		public void onAudiopediaClicked(View view) 
		{
			getMainLayerActivityViewInstance().onAudiopediaClicked(view);
		}

		@Override
		public void onCollectionClicked(View view) 
		{
			getMainLayerActivityViewInstance().onCollectionClicked(view);
		}

		@Override
		public void onRadioClicked(View view) 
		{
			getMainLayerActivityViewInstance().onRadioClicked(view);
		}

		@Override
		public void onPowerOffClicked(View view) 
		{
			getMainLayerActivityViewInstance().onPowerOffClicked(view);
		}

		@Override
		public void onPrevClicked(View view) 
		{
			getMainLayerActivityViewInstance().onPrevClicked(view);
		}

		@Override
		public void onPlayPauseClicked(View view) 
		{
			getMainLayerActivityViewInstance().onPlayPauseClicked(view);
		}

		@Override
		public void onNextClicked(View view) 
		{
			getMainLayerActivityViewInstance().onNextClicked(view);
		}

		@Override
		public void onChannel1Clicked(View view) 
		{
			getMainLayerActivityViewInstance().onChannel1Clicked(view);
		}

		@Override
		public void onChannel2Clicked(View view)
		{
			getMainLayerActivityViewInstance().onChannel2Clicked(view);
		}

		@Override
		public void onChannel3Clicked(View view) 
		{
			getMainLayerActivityViewInstance().onChannel3Clicked(view);
		}
		
	};
	
	/**
	 * Clears both bars and stops any tuner drag. The plate is turned OFF only in radio mode, then
	 * playback is stopped and any status overlay is dropped.
	 */
	public void onPowerOffClicked(View view) 
	{
		getTopButtonsBar().setSelectedButtonIndex(-1);
		getBottomButtonsBar().setSelectedButtonIndex(-1);
		getTunerView().cancelPanRecognizer();
		if (m_type == MainLayerType.MAINLAYER_RADIO)
			getTunerView().setPlateState(PlateImageView.PlateState.OFF);
		powerOff();
		hideStatusMessageAfter(0);
	}
	
	/**
	 * Only switches the icon on while the tuner is off; it starts no playback.
	 */
	public void onPowerOn(View view) 
	{
		if (isTurnedOff())
			powerOn();
	}
	
	/**
	 * Cancelling the pan first keeps an ongoing drag from overriding the plate set here. Unlike
	 * the manual tuner path, this sets neither the power icon nor the bar selection; later
	 * updateContent calls do that.
	 */
	public void onChannel1Clicked(View view) 
	{
		getTunerView().cancelPanRecognizer();
		setShouldPlayRadioChannel(1);
		getTunerView().setPlateState(PlateImageView.PlateState.CHANNEL1);
		playRadioChannel(1);
	}
	
	public void onChannel2Clicked(View view) 
	{
		getTunerView().cancelPanRecognizer();
		setShouldPlayRadioChannel(2);
		getTunerView().setPlateState(PlateImageView.PlateState.CHANNEL2);
		playRadioChannel(2);
	}
	
	public void onChannel3Clicked(View view) 
	{
		getTunerView().cancelPanRecognizer();
		setShouldPlayRadioChannel(3);
		getTunerView().setPlateState(PlateImageView.PlateState.CHANNEL3);
		playRadioChannel(3);
	}
	
	public void onPrevClicked(View view) 
	{
		// In collection mode with no track chosen, the button opens the playlists instead;
		// audiopedia always steps, and radio does nothing.
		if (CollectionPlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_COLLECTION)
			if (CollectionPlaybackManager.sharedManager().needSelectTrack())
				showPlaylists();
			else
				getServiceInstance().collectionPlaybackPrevAction();
		
		if (CollectionPlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_AUDIOPEDIA)
			getServiceInstance().collectionPlaybackPrevAction();
	}
	
	/**
	 * Follows the same rules as onPrevClicked, stepping forward instead.
	 */
	public void onNextClicked(View view) 
	{
		if (CollectionPlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_COLLECTION)
			if (CollectionPlaybackManager.sharedManager().needSelectTrack())
				showPlaylists();
			else
				getServiceInstance().collectionPlaybackNextAction();
		
		if (CollectionPlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_AUDIOPEDIA)
			getServiceInstance().collectionPlaybackNextAction();
	}
	
	/**
	 * Always sends the collection play/pause action, whatever the current layout.
	 */
	public void onPlayPauseClicked(View view) 
	{
		if (getServiceInstance() != null)
			getServiceInstance().collectionPlaybackPlayPauseAction();
	}
	
	/**
	 * Shows the seek bar, starts its loop and switches to the playlist layout. The service's
	 * playback type is set last, so the updateContent run by setMainLayerType still sees the
	 * previous type.
	 */
	public void onAudiopediaClicked(View view) 
	{
		showSeekBar();
		m_handler.postDelayed(updateSeekBar, 1000L);
		setMainLayerType(MainLayerType.MAINLAYER_PLAYLIST);
		hideStatusMessageAfter(0);
		if (getServiceInstance() != null)
			getServiceInstance().setCurrentPlaybackType(PlaybackManager.PLAYBACK_TYPE_AUDIOPEDIA);
	}
		
	public void onCollectionClicked(View view) 
	{
		showSeekBar();
		m_handler.postDelayed(updateSeekBar, 1000L);
		setMainLayerType(MainLayerType.MAINLAYER_PLAYLIST);
		hideStatusMessageAfter(0);
		if (getServiceInstance() != null)
			getServiceInstance().setCurrentPlaybackType(PlaybackManager.PLAYBACK_TYPE_COLLECTION);
	}
		
	/**
	 * Switches to the radio layout before the service's playback type becomes radio.
	 */
	public void onRadioClicked(View view) 
	{
		// The seek bar is removed and its loop cancelled before the service switches to radio.
		closeSeekBar();
		setMainLayerType(MainLayerType.MAINLAYER_RADIO);
		if (updateSeekBar != null)
			m_handler.removeCallbacks(updateSeekBar);
		hideStatusMessageAfter(0);
		if (getServiceInstance() != null)
			getServiceInstance().setCurrentPlaybackType(PlaybackManager.PLAYBACK_TYPE_RADIO);
	}
	
	public void onSettingsClicked(View view) 
	{
		showSettings();
	}
	
	/**
	 * Radio opens the program screen, collection opens the playlists, and audiopedia opens
	 * AudiopediaActivity; any other type does nothing.
	 */
	private void showProgrammOnClick() 
	{
		if (PlaybackManager.isCurrentPlaybackRadio())
		{
			showProgram();
		}
		else if (PlaybackManager.isCurrentPlaybackCollection())
		{
			showPlaylists();
		}
		else if (PlaybackManager.isCurrentPlaybackAudiopedia())
		{
			getContext().startActivity(new Intent(getContext(), AudiopediaActivity.class));
		}
	}
	
	public void onProgramClicked(View view) 
	{
		showProgrammOnClick();
	}
	
	/**
	 * Reads the is_table boolean resource through the application context, so it works without an
	 * instance.
	 */
	public static Boolean isTabMode(){
		return (SRApplication.getContext().getResources().getBoolean(R.bool.is_table));
	}
	
	/**
	 * Reacts to each service state, then always calls updateContent so the icon, selection and
	 * title follow the new state.
	 */
	public void streamPlayerServiceChangedState(int state)
	{
		switch (state) 
		{
		case SRPlayerService.STREAM_PLAYER_SERVICE_STATE_NONE:
			// Outside radio, a saved progress above 0 is restored only once a track is chosen.
			// Example: saved progress 0 means no seek.
			if (!PlaybackManager.isCurrentPlaybackRadio())
			{
				int progress = Prefs.getInstance(SRApplication.getContext()).getProgressPlayer();
				if (progress > 0 && !CollectionPlaybackManager.sharedManager().needSelectTrack())
					PlaybackManager.seekTo(progress);
			}
			break;
				
		case SRPlayerService.STREAM_PLAYER_SERVICE_STATE_CONNECTING:
			// While an activity-type overlay is already shown, repeated connecting states keep it
			// rather than stacking new ones.
			showStatusMessage(getContext().getString(R.string.label_playback_state_connecting), StatusView.StatusViewType.STATUS_VIEW_TYPE_ACTIVITY);
			break;
				
		case SRPlayerService.STREAM_PLAYER_SERVICE_STATE_ERROR:
			// On error it shows an error overlay hidden after 2 seconds, turns the plate OFF in
			// radio mode, and then powers everything down.
			getTunerView().cancelPanRecognizer();
			showStatusMessage(getContext().getString(R.string.label_playback_state_error), StatusView.StatusViewType.STATUS_VIEW_TYPE_ERROR);
			hideStatusMessageAfter(2);
			if (m_type == MainLayerType.MAINLAYER_RADIO)
				getTunerView().setPlateState(PlateImageView.PlateState.OFF);
			getBottomButtonsBar().setSelectedButtonIndex(-1);
			powerOff();
			break;
				
		case SRPlayerService.STREAM_PLAYER_SERVICE_STATE_STOPPED:
			getTunerView().cancelPanRecognizer();
			hideStatusMessageAfter(0);
			// The plate goes OFF only when the player has really stopped and the layout is radio.
			// Saved progress is reset outside radio.
			if (!getServiceInstance().isPlayerPlaying())
			{
				if (m_type == MainLayerType.MAINLAYER_RADIO)
					getTunerView().setPlateState(PlateImageView.PlateState.OFF);
			}
			getBottomButtonsBar().setSelectedButtonIndex(-1);
			if (!PlaybackManager.isCurrentPlaybackRadio())
				Prefs.getInstance(SRApplication.getContext()).setProgressPlayer(0);
			break;

		case SRPlayerService.STREAM_PLAYER_SERVICE_STATE_PLAYING:
			
			// Playing removes the connecting overlay after one second.
			hideStatusMessageAfter(1);
			break;
						
		default:
			break;
		}
		
		updateContent();
	}
	
	/**
	 * Reads the saved PlayerShouldPlay flag only in the playlist layout; in the radio layout it
	 * returns false.
	 */
	private boolean playerShouldPlay()
	{
		if (m_type == MainLayerType.MAINLAYER_PLAYLIST)
			return ((Activity)getContext()).getPreferences(Activity.MODE_PRIVATE).getBoolean("PlayerShouldPlay", false);
		return false;
	}
	
	/**
	 * Returns the saved station only in the radio layout, and 0 otherwise.
	 */
	private int radioShouldPlayChannel()
	{
		if (m_type == MainLayerType.MAINLAYER_RADIO)
			return Prefs.getInstance(getContext()).getCurrentStation();
		
		return 0;
	}
	
	/**
	 * The two layouts this view switches between; m_type holds the current one.
	 */
	public enum MainLayerType
	{
		MAINLAYER_RADIO,
		MAINLAYER_PLAYLIST,
	}
	
    /**
     * Declares no methods; it only types the listener field.
     */
    public interface MainLayerActivityViewListener
	{
	}
}
