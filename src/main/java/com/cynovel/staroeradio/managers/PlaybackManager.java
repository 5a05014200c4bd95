/*
 * Serves as the base class for the playback managers and as a static front that sends player
 * events to either the radio or the collection manager. The choice depends on the playback type
 * stored in Prefs, and setCurrentPlaybackType switches which manager is active. Instance methods
 * give defaults (false or no-op) that subclasses override. handleAudioFocusChange implements the
 * shared reaction to audio focus changes on m_player. One static listener and one static seek bar
 * are shared by every manager.
 */
package com.cynovel.staroeradio.managers;

import android.media.AudioManager;

import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.views.SeekBarTime;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.player.BaseStreamPlayer;
import com.cynovel.staroeradio.player.StreamPlayerListener;

public class PlaybackManager implements StreamPlayerListener {

  public interface PlaybackListener {
    public void playbackConnecting();
    public void playbackConnected();
    public void playbackStateChanged();
    public void playbackError();
    public void playbackFinished();
    public void playbackTrackChanged();
  }

  /**
   * INTERRUPTED_PLAYING is set when a transient focus loss pauses a playing player; focus gain
   * resumes only from that state.
   */
  public enum PlaybackState {
    PLAYBACK_STATE_IDDLE,
    PLAYBACK_STATE_CONNECTING,
    PLAYBACK_STATE_PLAYING,
    PLAYBACK_STATE_PAUSED,
    PLAYBACK_STATE_INTERRUPTED_PLAYING,
  }

  /**
   * Codes stored in Prefs as the current playback; audiopedia is served by the collection manager.
   */
  public static final int PLAYBACK_TYPE_RADIO = 1001;
  public static final int PLAYBACK_TYPE_COLLECTION = 1002;
  public static final int PLAYBACK_TYPE_AUDIOPEDIA = 100500;

  public static int currentPlaybackType() {
    return Prefs.getInstance(SRApplication.getContext()).getCurrentPlayback();
  }

  /**
   * Each known code activates exactly one manager; any other code deactivates both.
   */
  public static void setCurrentPlaybackType(int aType) {
    Prefs.getInstance(SRApplication.getContext()).setCurrentPlayback(aType);
    RadioPlaybackManager.sharedManager().setActive(aType == PLAYBACK_TYPE_RADIO);
    CollectionPlaybackManager.sharedManager().setActive(aType == PLAYBACK_TYPE_COLLECTION || aType == PLAYBACK_TYPE_AUDIOPEDIA);
  }

  public static boolean isCurrentPlaybackRadio() {
    return PlaybackManager.currentPlaybackType() == PLAYBACK_TYPE_RADIO;
  }

  /**
   * Returns false for audiopedia even though the collection manager plays it.
   */
  public static boolean isCurrentPlaybackCollection() {
    return PlaybackManager.currentPlaybackType() == PLAYBACK_TYPE_COLLECTION;
  }

  public static boolean isCurrentPlaybackAudiopedia() {
    return PlaybackManager.currentPlaybackType() == PLAYBACK_TYPE_AUDIOPEDIA;
  }

  /**
   * A single listener shared by all managers; setting a new one replaces the previous one.
   */
  protected static PlaybackListener s_sharedPlaybackListener;

  public static void setPlaybackListener(PlaybackListener aListener) {
    s_sharedPlaybackListener = aListener;
  }

  //
  // static
  //

  public static void telephonyManagerCallStateIddle() {

    // Any type other than radio, audiopedia included, goes to the collection manager.
    if (isCurrentPlaybackRadio())
      RadioPlaybackManager.sharedManager().callStateIddle();
    else
      CollectionPlaybackManager.sharedManager().callStateIddle();
  }

  public static void telephonyManagerCallStateRinging() {
  }

  public static void audioFocusChanged(int aFocusChange) {

    if (isCurrentPlaybackRadio())
      RadioPlaybackManager.sharedManager().handleAudioFocusChange(aFocusChange);
    else
      CollectionPlaybackManager.sharedManager().handleAudioFocusChange(aFocusChange);
  }

  public static void bitrateChanged() {

    if (isCurrentPlaybackRadio())
      RadioPlaybackManager.sharedManager().handleBitrateChanged();
    else
      CollectionPlaybackManager.sharedManager().handleBitrateChanged();
  }

  /**
   * Sent to both managers because each owns its own player.
   */
  public static void volumeChanged() {

    RadioPlaybackManager.sharedManager().handleVolumeChanged();
    CollectionPlaybackManager.sharedManager().handleVolumeChanged();
  }

  public static PlaybackState getCurrentState() {

    if (isCurrentPlaybackRadio())
      return RadioPlaybackManager.sharedManager().currentState();
    else
      return CollectionPlaybackManager.sharedManager().currentState();
  }

  public static PlaybackState getRadioPlaybackCurrentState() {
    return RadioPlaybackManager.sharedManager().currentState();
  }

  public static PlaybackState getCollectionPlaybackCurrentState() {
    return CollectionPlaybackManager.sharedManager().currentState();
  }

  /**
   * Radio returns -1, as a live stream has no position or duration.
   */
  public static int getCurrentProgress() {

    if (isCurrentPlaybackRadio()) return -1;
    return CollectionPlaybackManager.sharedManager().getProgress();
  }

  public static int getDurationTime() {

    if (isCurrentPlaybackRadio()) return -1;
    return CollectionPlaybackManager.sharedManager().getDuration();
  }

  public static void seekTo(int aTime) {

    CollectionPlaybackManager.sharedManager().gotoTime(aTime);
  }

  public static void rewind(int aDiff) {

    CollectionPlaybackManager.sharedManager().rewindD(aDiff);
  }

  /**
   * Shows buffering as secondary progress; while unset, setLoadedPercent does nothing.
   */
  protected static SeekBarTime s_seekBar;

  public static void setLoadedPercent(int aPercent) {

    if (s_seekBar != null)
      s_seekBar.setSecondaryProgress(aPercent);
  }

  public static void setSeekBarTime(SeekBarTime aSeekBar) {

    s_seekBar = aSeekBar;
  }

  //
  // public
  //

  protected PlaybackState m_state;
  /**
   * Set by subclasses when deactivated while playing, so reactivation can resume rather than
   * restart.
   */
  protected boolean m_interruptedWhilePlaying;
  protected boolean m_active = false;

  public PlaybackManager() {
    m_state = PlaybackState.PLAYBACK_STATE_IDDLE;
  }

  /**
   * Base defaults; subclasses override these.
   */
  public boolean isActive() {
    return false;
  }

  public void setActive(boolean aActive) {

  }

  public boolean isPlaying() {
    return false;
  }

  public boolean isValidPlaying() {
    return false;
  }


  public void callStateRinging() {
  }

  public void callStateIddle() {
  }

  /**
   * Example: a transient loss while playing pauses and marks INTERRUPTED_PLAYING, and a later gain
   * plays again. The gain also calls updateVolume, which undoes the 0.1 duck volume. State changes
   * here do not call changedState.
   */
  public void handleAudioFocusChange(int aFocusChange) {
    switch (aFocusChange) {
      case AudioManager.AUDIOFOCUS_GAIN: {
        // resume playback
        if (m_player != null) {
          if (isInterruptedState()) {
            m_player.play();
            m_state = PlaybackState.PLAYBACK_STATE_PLAYING;
          }

          m_player.updateVolume();
        }
      }
      break;
      case AudioManager.AUDIOFOCUS_LOSS: {
        // Lost focus for an unbounded amount of time: stop playback and release media player
        stop();
      }
      break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
        // Lost focus for a short time, but we have to stop
        // playback. We don't release the media player because playback
        // is likely to resume
        if (m_player != null) {
          if (m_player.isPlaying()) {
            m_player.pause();
            m_state = PlaybackState.PLAYBACK_STATE_INTERRUPTED_PLAYING;
          }
        }
      }
      break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
        // Lost focus for a short time, but it's ok to keep playing
        // at an attenuated level
        if (m_player != null) {
          if (m_player.isPlaying()) {
            m_player.setVolume(0.1f, 0.1f);
          }
        }
      }
      break;
    }
  }

  public void handleBitrateChanged() {

  }

  public void handleVolumeChanged() {

  }

  public void stop() {

    m_player.stop();
  }

  protected BaseStreamPlayer m_player;

  public BaseStreamPlayer getPlayer() {
    return m_player;
  }

  public PlaybackState currentState() {
    return m_state;
  }

  /**
   * Lets subclasses tell the shared listener that the state changed, if one is set.
   */
  protected void changedState() {

    if (s_sharedPlaybackListener != null)
      s_sharedPlaybackListener.playbackStateChanged();
  }

  protected boolean isInterruptedState() {
    return m_state == PlaybackState.PLAYBACK_STATE_INTERRUPTED_PLAYING;
  }

  protected boolean isPausedState() {
    return m_state == PlaybackState.PLAYBACK_STATE_PAUSED;
  }

  //
  // StreamPlayerListener
  //

  @Override
  public void onPlayerConnecting() {

  }

  /**
   * The base class ignores player callbacks; subclasses override them.
   */
  @Override
  public void onPlayerConnected() {

  }

  @Override
  public void onPlayerError() {

  }

  @Override
  public void onPlayerCompleted() {
  }

  @Override
  public void onPlayerFinished() {

  }
}
