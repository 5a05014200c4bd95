/*
 * Plays one of the live radio channels through a StreamPlayer and keeps playback state in line
 * with the shared PlaybackListener. playStation always stops the current player and builds a fresh
 * one for the channel and the stored bitrate. setActive pauses or stops the radio when the
 * collection player takes over and resumes or restarts it on return. Player callbacks update
 * m_state and forward to the shared listener.
 */
package com.cynovel.staroeradio.managers;

import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.player.StreamPlayer;
import com.cynovel.util.BugReporter.Log;

public class RadioPlaybackManager extends PlaybackManager {

  private static final String LOG_TAG = "RADIO_PLAYBACK";

  private static RadioPlaybackManager s_sharedRadioPlaybackManager;

  public static RadioPlaybackManager sharedManager() {
    if (s_sharedRadioPlaybackManager == null) {
      s_sharedRadioPlaybackManager = new RadioPlaybackManager();
    }
    return s_sharedRadioPlaybackManager;
  }

  private boolean m_shouldPlay = false;

  public RadioPlaybackManager() {
    super();
  }


  /**
   * -1 until the first playStation call; it is set even for channel 0, which is not played.
   */
  private int currentChannel = -1;
  public int getCurrentChannel(){
    return this.currentChannel;
  }
  /**
   * For channel 0 the method returns after stop, leaving no player and the state IDDLE.
   */
  public void playStation(int channel) {
    currentChannel = channel;
    stop();

    if (channel == 0){
      Log.e(LOG_TAG, "Trying play 0 station");
      return;
    }

    // The bitrate is read at each call, which is why handleBitrateChanged simply replays the
    // station.
    String url = getStreamURL(channel, Prefs.getInstance(SRApplication.getContext()).getCurrentBitrate());

    m_player = new StreamPlayer(channel, false);
    m_player.setPlayerListener(this);
    m_player.start(url, true);
  }

  public void pause() {
    if (m_player != null)
      m_player.pause();
  }
  private void resume() {
    if (m_player != null)
      m_player.play();
  }

  /**
   * For channels 1 to 3 the path is the mount point with the bitrate appended, then "?fix=1.mp3";
   * for example, channel 2 at bitrate 128 gives "music128?fix=1.mp3" after the host.
   */
  private String getStreamURL(int aChannel, int aBitrate){
    String mountPoint;
    String result = null;
    Log.i(LOG_TAG, "Generating url for channel " + aChannel);
    if (aChannel == 1){
      mountPoint = "detskoe";
      result = "http://stream.example:8000/" + mountPoint + aBitrate;
    } else if (aChannel == 2) {
      mountPoint = "music";
      result = "http://stream.example:8000/" + mountPoint + aBitrate;
    } else if (aChannel == 3){
      mountPoint = "ices";
      result = "http://stream.example:8000/" + mountPoint + aBitrate;
    }
    result = result + "?fix=1.mp3";
    android.util.Log.d(LOG_TAG, result);
    return result;
  }


  /**
   * The listener is detached before stopping, so callbacks from the old player cannot change state
   * or reach the UI; this leaves the manager in IDDLE with no player.
   */
  @Override
  public void stop() {
    if (m_player != null) {
      m_player.setPlayerListener(null);
      m_player.stop();
      m_player = null;
      m_state = PlaybackState.PLAYBACK_STATE_IDDLE;
    }
  }

  @Override
  public void setActive(boolean active) {   //перекидывание с плеера на радио и обратно

    int currStation;
    // The m_active checks make repeated calls with the same value do nothing.
    if (active) {
      if (this.m_active != active) {

        this.m_active = active;

        // If the radio was paused by an earlier deactivation, the same player resumes; otherwise
        // the stored station is started, unless it is 0.
        if (m_interruptedWhilePlaying) {
          resume();
          m_interruptedWhilePlaying = false;
        } else {
          currStation = Prefs.getInstance(SRApplication.getContext()).getCurrentStation();
          if (currStation != 0)
            playStation(currStation);
        }
      }
    } else {
      if (this.m_active != active) {
        this.m_active = active;

        // Playback is paused so the same player can resume later; when it is not playing, the
        // player is released.
        m_interruptedWhilePlaying = isPlaying();
        if (m_interruptedWhilePlaying) {
          pause();
        } else {

          m_shouldPlay = m_player != null;
          stop();
        }
      }
    }
  }

  @Override
  public boolean isActive() {
    return m_active;
  }

  @Override
  public boolean isPlaying() {
    if (m_player != null)
      return m_player.isPlaying();
    else
      return false;
  }

  @Override
  public boolean isValidPlaying() {
    if (m_player != null)
      return m_player.isPlayingValid();
    else
      return false;
  }

  //
  // telephony
  //

  @Override
  public void callStateRinging() {
    // A playing stream is paused; an idle or connecting player is stopped.
    if (m_player != null) {
      if (isPlaying())
        m_player.pause();
      else
        stop();
    }
  }

  @Override
  public void callStateIddle() {
  }


  @Override
  public void handleBitrateChanged() {

    // Restarts the stored station so the new bitrate is used in its URL.
    int currStation = Prefs.getInstance(SRApplication.getContext()).getCurrentStation();

    if (currStation != 0)
      playStation(currStation);
  }

  @Override
  public void handleVolumeChanged() {
    if (m_player != null)
      m_player.updateVolume();
  }

  //
  // StreamPlayerListener
  //

  @Override
  public void onPlayerConnecting() {
    // Each callback sets m_state before notifying, so the listener can read the new state through
    // getCurrentState.
    m_state = PlaybackState.PLAYBACK_STATE_CONNECTING;

    if (s_sharedPlaybackListener != null)
      s_sharedPlaybackListener.playbackConnecting();
  }

  @Override
  public void onPlayerConnected() {
    m_state = PlaybackState.PLAYBACK_STATE_PLAYING;

    if (s_sharedPlaybackListener != null)
      s_sharedPlaybackListener.playbackConnected();
  }

  @Override
  public void onPlayerError() {
    m_state = PlaybackState.PLAYBACK_STATE_IDDLE;

    if (s_sharedPlaybackListener != null)
      s_sharedPlaybackListener.playbackError();
  }

  /**
   * m_state is left unchanged here; only the listener is told.
   */
  @Override
  public void onPlayerFinished() {

    if (s_sharedPlaybackListener != null)
      s_sharedPlaybackListener.playbackFinished();
  }
}
