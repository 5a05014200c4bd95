/*
 * Base class and static dispatch point for the two playback modes: radio, served by
 * RadioPlaybackManager, and collection or audiopedia, both served by CollectionPlaybackManager.
 * The chosen mode is stored in Prefs and read again on each static call, such as bitrateChanged or
 * getCurrentState, to pick the matching singleton. Subclasses get the StreamPlayerListener
 * callbacks, update m_state and forward events to the single static PlaybackListener. Stream
 * requests go out through each instance's PlaybackManagerListener, which also supplies the shared
 * player.
 */
package com.cynovel.staroeradio.service.managers;

import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.views.SeekBarTime;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.player.BaseStreamPlayer;
import com.cynovel.staroeradio.player.StreamPlayerListener;

public class PlaybackManager implements StreamPlayerListener
{
	
	/**
	 * These values are stored in Prefs; the static dispatchers send anything that is not
	 * PLAYBACK_TYPE_RADIO to the collection manager.
	 */
	public static final int PLAYBACK_TYPE_RADIO = 1001;
	public static final int PLAYBACK_TYPE_COLLECTION = 1002;
	public static final int PLAYBACK_TYPE_AUDIOPEDIA = 100500;
	
	public static int currentPlaybackType()
	{
		return Prefs.getInstance(SRApplication.getContext()).getCurrentPlayback();
	}
	
	public static void setCurrentPlaybackType(int playbackType)
	{
		Prefs.getInstance(SRApplication.getContext()).setCurrentPlayback(playbackType);
		
		//set active state for needed manager: the one left first, so that the one taken up finds
		//the service's one player free; the collection manager serves collection and audiopedia
		if (playbackType != PLAYBACK_TYPE_RADIO) RadioPlaybackManager.sharedManager().setActive(false);
		CollectionPlaybackManager.sharedManager().setActive(playbackType == PLAYBACK_TYPE_COLLECTION || playbackType == PLAYBACK_TYPE_AUDIOPEDIA);
		// When switching to collection, the radio manager gets false twice; the second call
		// changes nothing because its setActive returns early on an unchanged flag.
		RadioPlaybackManager.sharedManager().setActive(playbackType == PLAYBACK_TYPE_RADIO);
	}

	
	public static boolean isCurrentPlaybackRadio()
	{
		return currentPlaybackType() == PLAYBACK_TYPE_RADIO;
	}
	
	public static boolean isCurrentPlaybackCollection()
	{
		return currentPlaybackType() == PLAYBACK_TYPE_COLLECTION;
	}
	
	public static boolean isCurrentPlaybackAudiopedia()
	{
		return currentPlaybackType() == PLAYBACK_TYPE_AUDIOPEDIA;
	}
	
	//interface listener
	public interface PlaybackListener
	{
		public void playbackConnecting();
		public void playbackConnected();
		public void playbackError();
		public void playbackFinished();
		public void playbackStateChanged();
		public void playbackTrackChanged();
	}
	
	public interface PlaybackManagerListener
	{
		public void onPlayerStop(PlaybackManager manager);
		public void onStreamUrlRecieved(PlaybackManager manager, String streamUrl);
		public void onStreamUrlRecieved(PlaybackManager manager, String streamUrl, int startPosition);
		public BaseStreamPlayer getmStreamPlayerInstance();
	}
	
	/**
	 * Shared by every manager instance and checked for null before each callback, so events are
	 * dropped while no listener is set.
	 */
	protected static PlaybackListener s_sharedPlaybackListener;
	/**
	 * Must be set before getPlayer or a subclass's playStation or stop is called, since those
	 * dereference it directly.
	 */
	private PlaybackManagerListener listener;
	
	public enum PlaybackState
	{
		PLAYBACK_STATE_IDDLE,
		PLAYBACK_STATE_CONNECTING,
		PLAYBACK_STATE_PLAYING,
		PLAYBACK_STATE_PAUSED,
		PLAYBACK_STATE_INTERRUPTED_PLAYING
	}
	
	protected boolean m_interruptedWhilePlaying;
	
	protected boolean m_active = false;
	protected PlaybackState m_state = PlaybackState.PLAYBACK_STATE_IDDLE; 
		
	/**
	 * setLoadedPercent ignores calls while no seek bar has been given.
	 */
	protected static SeekBarTime s_seekBar;
	
	public static void setPlaybackListener(PlaybackListener listener)
	{
		s_sharedPlaybackListener = listener;
	}
	
	/**
	 * Any mode other than radio is routed to the collection manager; the radio manager's handler
	 * does nothing.
	 */
	public static void telephonyManagerCallStateIddle()
	{
		if(isCurrentPlaybackRadio())
		{
			RadioPlaybackManager.sharedManager().callStateIddle();
		}
		else
		{
			CollectionPlaybackManager.sharedManager().callStateIddle();
		}
	}
	
	public static void telephonyManagerCallStateRinging()
	{
	}
	
	public static void bitrateChanged()
	{
		if(isCurrentPlaybackRadio())
		{
			RadioPlaybackManager.sharedManager().handleBitrateChanged();
		}
		else
		{
			CollectionPlaybackManager.sharedManager().handleBitrateChanged();
		}
	}
	
	/**
	 * Sent to both managers whatever the current mode is.
	 */
	public static void volumeChanged() {
		RadioPlaybackManager.sharedManager().handleVolumeChanged();
		CollectionPlaybackManager.sharedManager().handleVolumeChanged();
	}
	
	public static PlaybackState getCurrentState()
	{
		if(isCurrentPlaybackRadio())
		{
			return RadioPlaybackManager.sharedManager().currentState();
		}
		
		return CollectionPlaybackManager.sharedManager().currentState();
	}
	
	public static PlaybackState getRadioPlaybackCurrentState()
	{
		return RadioPlaybackManager.sharedManager().currentState();
	}
	
	public static PlaybackState getCollectionPlaybackCurrentState()
	{
		return CollectionPlaybackManager.sharedManager().currentState();
	}
	
	/**
	 * Seeking and rewinding always go to the collection manager, even when radio is the current
	 * type.
	 */
	public static void seekTo(int progress)
	{
		CollectionPlaybackManager.sharedManager().gotoTime(progress);
	}
	
	public static void rewind(int msec)
	{
		CollectionPlaybackManager.sharedManager().rewindD(msec);
	}
	
	public static void setLoadedPercent(int percent)
	{
		if(s_seekBar != null)
		{
			s_seekBar.setSecondaryProgress(percent);
		}
	}
	
	public static void setSeekBarTime(SeekBarTime seekBar)
	{
		s_seekBar = seekBar;
	}
	
	public PlaybackManager()
	{
		m_state = PlaybackState.PLAYBACK_STATE_IDDLE;
	}
	
	public PlaybackState currentState()
	{
		return m_state;
	}
	
	/**
	 * Notifies the shared listener only when one is set.
	 */
	protected void changedState()
	{
		if(s_sharedPlaybackListener != null)
		{
			s_sharedPlaybackListener.playbackStateChanged();
		}
	}
	
	protected boolean isInterruptedState()
	{
		return m_state == PlaybackState.PLAYBACK_STATE_INTERRUPTED_PLAYING;
	}
	
	protected boolean isPausedState()
	{
		return m_state == PlaybackState.PLAYBACK_STATE_PAUSED;
	}

	/**
	 * The handlers below are no-ops here; subclasses override the ones they need.
	 */
	public void callStateIddle()
	{
		
	}
	
	public void callStateRinging()
	{
		
	}
	
	public void handleBitrateChanged()
	{
		
	}
	
	public void handleVolumeChanged() {}

	@Override
	public void onPlayerConnecting() {
	}

	@Override
	public void onPlayerConnected() {
		
	}

	@Override
	public void onPlayerError() {

	}

	@Override
	public void onPlayerFinished() {

	}

	@Override
	public void onPlayerCompleted() {

	}

	/**
	 * @return the listener
	 */
	public PlaybackManagerListener getListener() {
		return listener;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(PlaybackManagerListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener's one player, which every manager drives; null before the first stream.
	 */
	public BaseStreamPlayer getPlayer() {
		return listener.getmStreamPlayerInstance();
	}

	/**
	 * NEED OVERRIDE IN INHERITED MANAGERS
	 */
	public void setActive(boolean active) {

	}

	/**
	 * NEED OVERRIDE IN INHERITED MANAGERS
	 */
	public boolean isActive() {
		return false;
	}

	/**
	 * NEED OVERRIDE IN INHERITED MANAGERS
	 */
	public boolean isPlaying() {
		return false;
	}
	
	/**
	 * NEED OVERRIDE IN INHERITED MANAGERS
	 */
	public boolean isValidPlaying()
	{
		return false;
	}
	
	/**
	 * NEED OVERRIDE IN INHERITED MANAGERS
	 */
	public void stop() {
		
	}
}
