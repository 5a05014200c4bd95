/*
 * Holds a stream player's current state and tells an optional listener about each state change.
 * Subclasses carry out the playback controls and call the transition methods. Each transition
 * first stores the new state and then notifies the listener.
 */
package com.cynovel.staroeradio.player;

public abstract class BaseStreamPlayer {

    public enum StreamPlayerState {
        STREAM_PLAYER_STATE_NONE,
        STREAM_PLAYER_STATE_CONNECTING,
        STREAM_PLAYER_STATE_PLAYING,
        STREAM_PLAYER_STATE_PAUSED ,
        STREAM_PLAYER_STATE_STOPPED,
        STREAM_PLAYER_STATE_ERROR,
        STREAM_PLAYER_STATE_COMPLETED
    }

    /**
     * Optional. When it is null, the transitions only update m_state.
     */
    private StreamPlayerListener m_playerListener;
    /**
     * Has no initial value, so state() returns null until the first transition. The shown code
     * never assigns STREAM_PLAYER_STATE_NONE or STREAM_PLAYER_STATE_PAUSED.
     */
    private StreamPlayerState m_state;

    public void setPlayerListener(StreamPlayerListener listener) {
        m_playerListener = listener;
    }

    public StreamPlayerState  state() {
        return m_state;
    }

    public void playerConnecting() {
        m_state = StreamPlayerState.STREAM_PLAYER_STATE_CONNECTING;
        if (m_playerListener != null) m_playerListener.onPlayerConnecting();
    }

    /**
     * A successful connection is recorded as PLAYING. There is no separate connected state.
     */
    public void playerConnected() {
        m_state = StreamPlayerState.STREAM_PLAYER_STATE_PLAYING;
        if (m_playerListener != null) m_playerListener.onPlayerConnected();
    }

    protected void playerError() {
        m_state = StreamPlayerState.STREAM_PLAYER_STATE_ERROR;
        if (m_playerListener != null) m_playerListener.onPlayerError();
    }

    /**
     * A finished stream is recorded as STOPPED, while playerCompleted records COMPLETED. Listeners
     * get a separate callback for each.
     */
    protected void playerFinished() {
        m_state = StreamPlayerState.STREAM_PLAYER_STATE_STOPPED;
        if (m_playerListener != null) m_playerListener.onPlayerFinished();
    }

    protected void playerCompleted() {
        m_state = StreamPlayerState.STREAM_PLAYER_STATE_COMPLETED;
        if (m_playerListener != null) m_playerListener.onPlayerCompleted();
    }

    public abstract void start(String stream, boolean autoConnection);

    public abstract void start(String stream, int startPosition, boolean autoConnection);

    public abstract void stop();

    public abstract void pause();

    public abstract void play();

    public abstract void updateVolume();

    public abstract boolean isPlaying();

    public abstract boolean isPlayingValid();

    public abstract void setVolume(float left, float right);

    public abstract void seekTo(int msec);

    public abstract void rewind(int msec);

    public abstract int getCurrentPosition();

    public abstract int getDuration();
}
