/*
 * Handles radio mode as a lazily created singleton: it turns a channel number and the bitrate
 * stored in Prefs into a stream URL and passes it to the PlaybackManagerListener, which plays it
 * on the shared player. Player callbacks move m_state between connecting, playing and idle and are
 * forwarded to the static PlaybackListener. The active flag, set through
 * PlaybackManager.setCurrentPlaybackType, starts the stored station on entry and stops playback on
 * exit. A bitrate change replays the stored station so that the new URL is used.
 */
package com.cynovel.staroeradio.service.managers;

import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.util.BugReporter.Log;

public class RadioPlaybackManager extends PlaybackManager
{
	private static final String LOG_TAG = "RADIO_PLAYBACK";
	/**
	 * Stays -1 until playStation runs; that method stores any number it receives, including 0.
	 */
	private int currentChannel = -1;
	
	private boolean m_shouldPlay = false;
	
	private static RadioPlaybackManager s_sharedRadioPlaybackManager;
	
	public static RadioPlaybackManager sharedManager()
	{
		if(s_sharedRadioPlaybackManager == null)
		{
			s_sharedRadioPlaybackManager = new RadioPlaybackManager();
		}
		
		return s_sharedRadioPlaybackManager;
	}
	
	public RadioPlaybackManager()
	{
		super();
	}
	
	/**
	 * @param currentChannel the currentChannel to set
	 */
	public void setCurrentChannel(int currentChannel) {
		this.currentChannel = currentChannel;
	}
	
	/**
	 * @return the currentChannel
	 */
	public int getCurrentChannel() {
		return currentChannel;
	}
	
	/**
	 * Only channels 1 to 3 have names; every other number gives an empty string.
	 */
	public String getCurrentChannelName() {
		String name = "";
		switch (this.getCurrentChannel()) {
		case 1:
			name = "Детское радио";
			break;
		case 2:
			name = "Музыка";
			break;
		case 3:
			name = "Старое радио";
			break;

		default:
			break;
		}
		return name;
	}
	
	public void playStation(int stationNumber){
		
		// The current stream is stopped before anything else, so even the rejected station 0 stops
		// playback and is recorded as the current channel.
		this.getListener().onPlayerStop(this);
		this.setCurrentChannel(stationNumber);
		
		if (stationNumber == 0)
		{
			Log.e(LOG_TAG, "Trying play 0 station");
			return;
		}
		
		// The bitrate is read from Prefs on each call and appended to the channel's path name
		// before the fixed query suffix; e.g. bitrate 128 on channel 2 gives the music path ending
		// in 128.
		String url = this.getStreamURL(stationNumber, Prefs.getInstance(SRApplication.getContext()).getCurrentBitrate());
		getListener().onStreamUrlRecieved(this, url);
	}
	
	/**
	 * Channels outside 1 to 3 give null, which playStation passes to the listener unchanged.
	 */
	private String getStreamURL(int channel, int bitrate) {
		Log.d(LOG_TAG, "Generating url for channel " + channel);
		String result = null;
		if (channel == 1) {
			result = "http://stream.radio.example:8000/detskoe" + bitrate;
			result += "?fix=1.mp3";
			android.util.Log.d(LOG_TAG, result);
			return result;
		}
		if (channel == 2) {
			result = "http://stream.radio.example:8000/music" + bitrate;
			result += "?fix=1.mp3";
		}
		if (channel == 3) {
			result = "http://stream.radio.example:8000/ices" + bitrate;
			result += "?fix=1.mp3";
			android.util.Log.d(LOG_TAG, result);
			return result;
		}
		return result;
	}
	
	@Override
	public void stop() {
		// Sets the state to idle without notifying anyone; setActive calls changedState itself
		// afterwards.
		getListener().onPlayerStop(this);
		m_state = PlaybackState.PLAYBACK_STATE_IDDLE;
	}
	
	@Override
	public void callStateIddle()
	{
	}
	
	@Override
	public void handleBitrateChanged() {
		// Takes the station from Prefs, not from currentChannel; a stored 0 means no station, so
		// nothing is replayed.
		int currentChannel = Prefs.getInstance(SRApplication.getContext()).getCurrentStation();
		if(currentChannel != 0)
		{
			playStation(currentChannel);
		}
	}

	@Override
	public void handleVolumeChanged() {
		if (getPlayer() != null)
			getPlayer().updateVolume();
	}

	/**
	 * Acts only when the flag changes. Leaving radio stops the station and tells the listeners,
	 * since another mode takes the service's one player; coming back plays the stored station
	 * again, when it is not 0.
	 */
	@Override
	public void setActive(boolean active)
	{
		if (m_active == active)
			return;
		m_active = active;
		// Becoming active with station 0 only records the flag; becoming inactive while already
		// idle does the same.
		int currentChannel = Prefs.getInstance(SRApplication.getContext()).getCurrentStation();
		if (active && currentChannel != 0)
			playStation(currentChannel);
		else if (!active && m_state != PlaybackState.PLAYBACK_STATE_IDDLE)
		{
			stop();
			changedState();
		}
	}

	@Override
	public boolean isActive()
	{
		return m_active;
	}
	
	@Override
	public boolean isValidPlaying()
	{
		// Radio mode never reports valid playing.
		return false;
	}
	
	@Override
	public void onPlayerConnecting()
	{
		m_state = PlaybackState.PLAYBACK_STATE_CONNECTING;
		if(s_sharedPlaybackListener != null) s_sharedPlaybackListener.playbackConnecting();
	}
	
	@Override
	public void onPlayerConnected() {
		m_state = PlaybackState.PLAYBACK_STATE_PLAYING;
		if(s_sharedPlaybackListener != null) s_sharedPlaybackListener.playbackConnected();
	}

	@Override
	public void onPlayerError() {
		m_state = PlaybackState.PLAYBACK_STATE_IDDLE;
		if(s_sharedPlaybackListener != null) s_sharedPlaybackListener.playbackError();
	}

	@Override
	public void onPlayerFinished() {
		// Finishing does not change m_state; only connecting, connected and error move it.
		if(s_sharedPlaybackListener != null) s_sharedPlaybackListener.playbackFinished();
	}

	@Override
	public void onPlayerCompleted() {
		super.onPlayerCompleted();	
		if(s_sharedPlaybackListener != null) s_sharedPlaybackListener.playbackFinished();
	}
}
