/*
 * Wraps an ExoPlayer SimpleExoPlayer that plays the single URL held in mStreamURL. The caller sets
 * the URL and the listener and then calls create. create builds the player, prepares it and asks
 * it to play. ExoPlayer's state and error events are turned into MediaPlayerWrapperListener calls:
 * BUFFERING becomes connecting, READY becomes connected, ENDED becomes completed. A pending start
 * offset is applied at the first READY. releaseMediaPlayer tears the player down and sets it to
 * null, after which every control method returns without acting.
 */
package com.cynovel.staroeradio.player;

import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cynovel.staroeradio.SRApplication;
import com.cynovel.util.Reachibility;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class MediaPlayerWrapper {

    boolean isRadio = false;
    /**
     * Changed only by releaseMediaPlayer (to STOPPED) and by the setter. ExoPlayer events never
     * update it.
     */
    private BaseStreamPlayer.StreamPlayerState m_state;
    private String mStreamURL = "";
    /**
     * Start offset in milliseconds. It is used at the first READY and then reset to 0.
     */
    int mStartPosition;
    SimpleExoPlayer player;
    private MediaPlayerWrapperListener listener;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construction needs a thread that has a Looper.
     */
    Handler mUiHandler = new Handler();
    /**
     * Removed from mUiHandler only when it is non-null.
     */
    Runnable controlProgressRunnable = null;

    public interface MediaPlayerWrapperListener {
        void playerConnecting();
        void playerConnected();
        void playerError();
        void playerCompleted();
    }

    /**
     * A startPos of 0 plays from the beginning. Any other value is sought to once the stream is
     * first ready.
     */
    public MediaPlayerWrapper(int startPos) {
        setmStartPosition(startPos);
    }

    /**
     * After this call player is null, so the getters return -1 and the controls do nothing until
     * create runs again.
     */
    public void releaseMediaPlayer() {

        // The player is stopped and released in any state. Exceptions are logged and swallowed.
        try {
            if (player != null) {
                stopProgressControlListener();
                this.m_state = BaseStreamPlayer.StreamPlayerState.STREAM_PLAYER_STATE_STOPPED;
                // stop(true) also resets the player's position and media source before release
                // frees it.
                player.stop(true);
                player.release();
                player = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public int getmStartPosition() {
        return mStartPosition;
    }

    public void setmStartPosition(int mStartPosition) {
        this.mStartPosition = mStartPosition;
    }

    public boolean isPlaying() {
        // Buffering or a paused player gives false, even if playback was requested.
        return player != null && player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
    }

    /**
     * True whenever a player exists, whatever state it is in.
     */
    public boolean isPlayingValid() {
        return player != null;

    }

    public void setVolume(float left, float right) {
        if (player == null) {
            return;

        }
        try {
            // SimpleExoPlayer has a single volume, so only the left value is applied and right is
            // ignored.
            player.setVolume(left);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when there is no player. Otherwise it returns ExoPlayer's position in
     * milliseconds.
     */
    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();}
        return -1;
    }

    /**
     * Returns -1 when there is no player. Otherwise ExoPlayer's value is passed through as is,
     * including its marker for an unknown duration.
     */
    public long getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return -1;
    }

    /**
     * mStreamURL must already be set, because it is parsed here into the media source. Each call
     * builds a new player and stores it in player.
     */
    public void create(boolean isRadio) {
        this.isRadio = isRadio;
        Log.i("STREAM_PLAYER","Check internet connection before _create(): " + Reachibility.isInternetConnectionAvailable());

        // The same meter feeds both the adaptive track selection and the data source factory, so
        // the measured transfer rates inform track choice.
        DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);

        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(SRApplication.getContext(),
                Util.getUserAgent(SRApplication.getContext(), "exoPlayer"), BANDWIDTH_METER);

        // this is the MediaSource representing the media to be played
        MediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).
                createMediaSource(Uri.parse(mStreamURL));
        // The player is prepared first and the listeners are attached before playback is
        // requested.
        player = ExoPlayerFactory.newSimpleInstance(SRApplication.getContext(), trackSelector);
        player.prepare(videoSource);
        attachPlayerListeners();
        // Playback starts on its own once the player reaches READY.
        player.setPlayWhenReady(true);
    }

    private void attachPlayerListeners() {
      player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
                Log.d(getClass().getName(), "onTimelineChanged()");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // STATE_IDLE is only logged and reaches no listener callback.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:{
                        Log.d(getClass().getName(), "Player.STATE_BUFFERING");
                        if (getListener() != null)
                            getListener().playerConnecting();
                        break;
                    }
                    case Player.STATE_ENDED:{
                        Log.d(getClass().getName(), "Player.STATE_ENDED");
                        if (getListener() != null)
                            getListener().playerCompleted();
                        break;
                    }
                    // Example: with a start position of 30000, the first READY seeks to 30000 ms
                    // and stores 0. A later READY, such as the one after the seek, sees 0 and does
                    // not seek again.
                    case Player.STATE_READY:{
                        Log.d(getClass().getName(), "Player.STATE_READY");
                        // The start position is sought to once, on the first READY.
                        if (getmStartPosition() != 0 ) player.seekTo(getmStartPosition());
                        setmStartPosition(0);
                        if (getListener() != null)
                            getListener().playerConnected();
                        break;
                    }
                    case Player.STATE_IDLE:{
                        Log.d(getClass().getName(), "Player.STATE_IDLE");
                        break;
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                // The player is not released here. The listener decides whether to call
                // releaseMediaPlayer.
                Log.d(getClass().getName(), "Player onPlayerError");
                if (getListener() != null)
                    getListener().playerError();
                e.printStackTrace();
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

    }

    public void play() {
        if (player == null) {
            return;
        }
        try {
            // If the player is still buffering, this takes effect once it becomes READY.
            player.setPlayWhenReady(true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pause also cancels the progress runnable, and play does not repost it.
     */
    public void pause() {
        if (player == null) {
            return;
        }
        Log.d(getClass().getName(), "pause();");
        player.setPlayWhenReady(false);

        stopProgressControlListener();
    }

    public void seekTo(long msec) {
        if (player == null) {
            return;
        }
        player.seekTo((int) msec);

    }

    /**
     * Removes any pending posts of the runnable. A runnable that is already running is not
     * interrupted.
     */
    private void stopProgressControlListener() {
        if (controlProgressRunnable != null) {
            mUiHandler.removeCallbacks(controlProgressRunnable);
        }

    }


    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * Replaces the reference without releasing the previous player.
     */
    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public MediaPlayerWrapperListener getListener() {
        return listener;
    }

    public void setListener(MediaPlayerWrapperListener listener) {
        this.listener = listener;
    }

    public String getmStreamURL() {
        return mStreamURL;
    }

    /**
     * Only create reads the URL, so a change affects the next create and not a player that is
     * already running.
     */
    public void setmStreamURL(String mStreamURL) {
        this.mStreamURL = mStreamURL;
    }

    public BaseStreamPlayer.StreamPlayerState getM_state() {
        return m_state;
    }

    public void setM_state(BaseStreamPlayer.StreamPlayerState m_state) {
        this.m_state = m_state;
    }
}
