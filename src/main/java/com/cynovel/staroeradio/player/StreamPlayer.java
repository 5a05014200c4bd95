/*
 * Plays an audio stream or track through ExoPlayer and reports its progress through the base
 * player's callbacks. Each start hands the URL to a single inner wrapper, which releases any
 * earlier ExoPlayer, builds a new one for that URL, and applies the stored volume. It then
 * requests playback. ExoPlayer state changes become connecting, connected, completed or error
 * callbacks. While playing, a handler polls every 400 ms to finish a track with a known length
 * just before its end. The wrapper writes the outer m_state and mStreamURL fields, and create
 * reads mStreamURL, so the URL must be set before create runs.
 */
package com.cynovel.staroeradio.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.service.managers.CollectionPlaybackManager;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.util.Reachibility;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.Timer;

public class StreamPlayer extends BaseStreamPlayer {

    private String LOG_TAG = "STREAM_PLAYER";

    private StreamPlayer mStreamPlayerInstance = this;

    /**
     * One wrapper, built with no URL, identifier 0, start offset 0 and no progress flag, serves
     * every start; a new start reuses it, and create releases the previous ExoPlayer.
     */
    private MediaPlayerWrapper mediaPlayerWrapper = new MediaPlayerWrapper(null, 0, 0, false);

    /**
     * Written only by the wrapper: NONE at construction and STOPPED after a player is released.
     */
    private StreamPlayerState m_state;

    /**
     * The URL that create parses; it is set through the wrapper's setmStreamURL, not from the
     * wrapper's own m_streamURL.
     */
    private String mStreamURL;

    public StreamPlayer() {
        mediaPlayerWrapper.setM_state(StreamPlayerState.STREAM_PLAYER_STATE_NONE);
    }

    /** The forms the old managers/* call; the identifier and progress flag are not used. */
    public StreamPlayer(int identifier) { this(); }

    public StreamPlayer(int identifier, boolean needProgress) { this(); }

    /**
     * Same as stop: the ExoPlayer is released, but the wrapper stays and can be started again.
     */
    public void releasePlayer() { stop(); }

    @Override
    public void start(String streamURL, boolean isRadio) {

        // The URL is set before create because create parses it, and the volume is applied after
        // create so that it reaches the new ExoPlayer instead of only being stored.
        if (mediaPlayerWrapper != null) {
            mediaPlayerWrapper.setmStreamURL(streamURL);
            mediaPlayerWrapper.create(isRadio);
            updateVolume();
            mediaPlayerWrapper.play();
        }
    }

    /**
     * The position is kept as the wrapper's start offset and sought once, at the first READY
     * report, and only if it is above zero.
     */
    @Override
    public void start(String streamURL, int startPosition, boolean isRadio) {

        if (mediaPlayerWrapper != null) {
            mediaPlayerWrapper.setmStartPosition(startPosition);
            mediaPlayerWrapper.setmStreamURL(streamURL);

            mediaPlayerWrapper.setListener(new MediaPlayerWrapper.MediaPlayerWrapperListener() {
                @Override
                public void playerCompleted() {
                    mStreamPlayerInstance.playerCompleted();
                }

                @Override
                public void playerConnecting() {
                    mStreamPlayerInstance.playerConnecting();
                }

                @Override
                public void playerConnected() {
                    mStreamPlayerInstance.playerConnected();
                }

                @Override
                public void playerError() {
                    mStreamPlayerInstance.playerError();
                }
            });

            mediaPlayerWrapper.create(isRadio);
            updateVolume();
            mediaPlayerWrapper.play();
        }
    }

    @Override
    public boolean isPlaying() {

        // True once playback has been requested, including while buffering, because the wrapper
        // reports ExoPlayer's playWhenReady flag.
        return mediaPlayerWrapper != null ? mediaPlayerWrapper.isPlaying() : false;
    }

    @Override
    public void pause() {

        if (mediaPlayerWrapper != null)
            mediaPlayerWrapper.pause();
    }

    @Override
    public void play() {

        if (mediaPlayerWrapper != null)
            mediaPlayerWrapper.play();

    }

    @Override
    public void stop() {

        if (mediaPlayerWrapper != null) {
            mediaPlayerWrapper.releaseMediaPlayer();
        }
    }

    @Override
    public boolean isPlayingValid() {
        return mediaPlayerWrapper != null ? mediaPlayerWrapper.isPlayingValid() : true;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {

        if (mediaPlayerWrapper != null)
            mediaPlayerWrapper.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void updateVolume() {

        if (mediaPlayerWrapper != null) {

            // The saved volume goes to both channels; the wrapper applies only the first value,
            // because ExoPlayer takes a single volume.
            float volume = Prefs.getInstance(SRApplication.getContext()).getCurrentVolume();
            mediaPlayerWrapper.setVolume(volume, volume);
        }
    }

    @Override
    public int getCurrentPosition() {

        // The value is -1 with no wrapper, and the wrapper also returns -1 when it has no player;
        // the long milliseconds are narrowed to int.
        return mediaPlayerWrapper != null ? (int) mediaPlayerWrapper.getCurrentPosition() : -1;
    }

    @Override
    public int getDuration() {

        return mediaPlayerWrapper != null ? (int) mediaPlayerWrapper.getDuration() : -1;

    }

    @Override
    public void seekTo(int msec) {

        if (mediaPlayerWrapper != null)
            mediaPlayerWrapper.seekTo(msec);
    }

    /**
     * The argument is a signed offset from the current position, clamped to 0 and the duration.
     * Example: position 5000 with msec -10000 gives -5000, which is clamped to 0. Position 170000
     * with msec 15000 and duration 180000 gives 185000, which is clamped to 180000.
     */
    @Override
    public void rewind(int msec) {

        if (mediaPlayerWrapper != null) {

            int rewindPos = (int)mediaPlayerWrapper.getCurrentPosition() + msec;
            rewindPos = (rewindPos < 0) ? 0 : rewindPos;
            rewindPos = (rewindPos > mediaPlayerWrapper.getDuration()) ? (int) mediaPlayerWrapper.getDuration() : rewindPos;
            mediaPlayerWrapper.seekTo(rewindPos);

        }

    }

    /*  MedaPlayerWrapper Class  */
    private class MediaPlayerWrapper {

        /**
         * Created on the first call to startProgressControlListener and reused afterwards, so
         * removeCallbacks can cancel the one pending check.
         */
        Runnable controlProgressRunnable;
        /**
         * Set by each create; when true, the first READY starts playback and play skips the
         * collection progress saving.
         */
        boolean isRadio;

        public int __audioSessionId = -100;
        /**
         * Built in a field initializer with the no-argument Handler constructor, so it binds to
         * the Looper of the thread that constructs the StreamPlayer, and polls run on that thread.
         */
        Handler mUiHandler = new Handler();

        private int m_channelIdentifier;
        private String m_streamURL;

        private boolean m_shouldWorkThread;
        private boolean m_stateChanged;
        private boolean m_isReconnectActionLaunched;

        /**
         * Above zero it is a pending seek target in milliseconds, applied and cleared at READY;
         * the constructor replaces the -1 default with its argument.
         */
        private long m_interruptedProgressTime = -1;

        private boolean m_followForProgress;
        private Handler m_localHandler;
        private Handler m_progressHandler;

        private Runnable m_reconnectRunnable;
        private Runnable m_progressRunnable;

        private int m_tryReconnectNumber;

        /**
         * Read right after prepare, before the media has loaded, so it can hold ExoPlayer's value
         * for an unknown duration.
         */
        private long m_duration = -1;
        private float m_volume;

        SimpleExoPlayer player;

        /** Its events already reach this player's callbacks, which the wrapper calls directly. */
        interface MediaPlayerWrapperListener { void playerCompleted(); void playerConnecting(); void playerConnected(); void playerError(); }

        void setListener(MediaPlayerWrapperListener listener) {}

        /**
         * Writes the enclosing player's state field, not a field of the wrapper.
         */
        void setM_state(StreamPlayerState state) { m_state = state; }

        /**
         * Sets the enclosing player's URL, which is the one create reads.
         */
        void setmStreamURL(String streamURL) { mStreamURL = streamURL; }

        /** Sought to once, when the player first reports READY. */
        void setmStartPosition(int startPosition) { m_interruptedProgressTime = startPosition; }

        public MediaPlayerWrapper(String streamURL, int identifier, int interruptedProgressTime, boolean needProgress) {

            this.m_channelIdentifier = identifier;
            this.m_streamURL = streamURL;
            this.m_interruptedProgressTime = interruptedProgressTime;

            m_followForProgress = needProgress;

            m_shouldWorkThread = true;
            m_stateChanged = true;
            m_isReconnectActionLaunched = false;

            m_progressHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                }
            };
        }

        /**
         * Polling stops before the player is released so that a queued check does not query a
         * player that is being torn down. Clearing the reference makes isPlayingValid false and
         * the getters return -1. The state becomes STOPPED only if a player existed. Any exception
         * is printed and swallowed, and the reference is then left as it was.
         */
        public void releaseMediaPlayer() {
            try {
                if (player != null) {
                    stopProgressControlListener();
                    player.stop();
                    player.release();
                    player = null;
                    m_state = StreamPlayerState.STREAM_PLAYER_STATE_STOPPED;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Timer m_reconnectTimer;

        public boolean isPlayerReady() {
            return isReady;
        }

        /**
         * The result is the requested-play flag, not whether audio is currently heard; an
         * IllegalStateException is logged and yields false.
         */
        public boolean isPlaying() {
            boolean result = false;
            if (player != null) {
                try {
                    result = player.getPlayWhenReady();
                } catch (IllegalStateException ex) {
                    Log.e(LOG_TAG, "isPlaying() break!");
                }
            }

            return result;
        }

        public boolean isPlayingValid() {

            return player != null;

        }

        /**
         * The volume is stored even when there is no player yet; only leftVolume is used.
         */
        public void setVolume(float leftVolume, float rightVolume) {

            m_volume = leftVolume;

            if (player != null) try {
                player.setVolume(leftVolume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public long getCurrentPosition() {
            if (player != null) return player.getCurrentPosition();
            else return -1;
        }

        public long getDuration() {
            return player != null ? player.getDuration() : -1;
        }

        boolean isReady = false;

        /**
         * Builds an adaptive track selector, replaces any existing player, and attaches the
         * listener. It then prepares an extractor source for mStreamURL with the app name as user
         * agent. It does not request playback; callers follow it with play. A failure while
         * preparing is reported as a player error and ends the method.
         */
        private void create(boolean isRadio) {

            this.isRadio = isRadio;

            Log.i(LOG_TAG, "Check internet connection before _create(): " + Reachibility.isInternetConnectionAvailable());
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            if (player != null) {
                Log.i(LOG_TAG, "MediaPlayerWrapper>>> _create: WTF player not released " + m_channelIdentifier);
                releaseMediaPlayer();
            }
            // The listener is attached before prepare so that the BUFFERING report caused by
            // prepare reaches the connecting callback.
            player = ExoPlayerFactory.newSimpleInstance(SRApplication.getContext(), trackSelector);

            attachPlayerListeners();

            if (player != null) {
                try {
                    Log.i(LOG_TAG, "MediaPlayerWrapper>>> step 2: " + m_channelIdentifier);
                    if (player == null) {
                        Log.e(LOG_TAG, "MediaPlayerWrapper>>> player not exist before step 2: " + m_channelIdentifier);
                        return;
                    }
                    // Produces DataSource instances through which media data is loaded.
                    Context context = SRApplication.getContext();
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
                            Util.getUserAgent(context, context.getString(R.string.app_name)));
                    // This is the MediaSource representing the media to be played.
                    ExtractorMediaSource videoSource =
                            new ExtractorMediaSource.Factory(dataSourceFactory).
                                    createMediaSource(Uri.parse(mStreamURL));
                    // Prepare the player with the source.
                    player.prepare(videoSource);
                    Log.i(LOG_TAG, "MediaPlayerWrapper>>> step 2(checkpoint after prepare()): " + m_channelIdentifier);
                    try {
                        m_duration = player.getDuration();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "MediaPlayerWrapper>>> getDuration() in step 2: " + m_channelIdentifier);
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, "MediaPlayerWrapper>>> launch reconnect after Prepare exception. id: " + m_channelIdentifier, e);
                    // Calls the enclosing player's error callback, the same route as ExoPlayer's
                    // onPlayerError.
                    playerError();
                    return;
                }
            }
        }

        private void attachPlayerListeners() {
            player.addListener(new Player.EventListener() {

                @Override
                public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // BUFFERING maps to connecting, READY while playing to connected and ENDED to
                    // completed. IDLE is only logged.
                    switch (playbackState) {
                        case Player.STATE_IDLE: {
                            Log.d(getClass().getName(), "Player.STATE_IDLE");

                            break;
                        }
                        case Player.STATE_BUFFERING: {
                            Log.d(getClass().getName(), "Player.STATE_BUFFERING");
                            playerConnecting();
                            break;
                        }
                        case Player.STATE_READY: {

                            // For radio, the first READY report sets playWhenReady to true; a later
                            // pause stays.
                            if (isRadio && !isReady) player.setPlayWhenReady(true);

                            Log.d(getClass().getName(), "Player.STATE_READY");
                            isReady = true;
                            // The offset is cleared after the first READY, so later READY reports
                            // after a seek, pause or resume do not jump back. Example: start with
                            // 90000 seeks to 90000 at the first READY, and the offset becomes 0.
                            if (m_interruptedProgressTime > 0) player.seekTo(m_interruptedProgressTime);
                            m_interruptedProgressTime = 0;

                            // A pause also reports READY; only a READY while playing is a connection.
                            if (playWhenReady) playerConnected();

                            break;
                        }
                        case Player.STATE_ENDED: {

                            Log.d(getClass().getName(), "Player.STATE_ENDED");
                            playerCompleted();
                            break;
                        }
                        default: {

                            break;
                        }
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Log.d(getClass().getName(), "Player onPlayerError");
                    // Forwards every ExoPlayer playback error to the enclosing player's error
                    // callback.
                    playerError();
                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });
        }

        /**
         * Requests playback, tells the collection manager to start saving progress of its own
         * (not a radio) stream, and then starts polling. Polling starts even if the request threw.
         */
        private void play() {
            if (player != null) {
                try {
                    Log.i(LOG_TAG, "MediaPlayerWrapper>>> apply action: pause. id: " + m_channelIdentifier);

                    if (player == null) return;
                    player.setPlayWhenReady(true);
                    if (!isRadio) CollectionPlaybackManager.sharedManager().startSaveProgress();
                } catch (IllegalStateException ex) {
                    Log.e(LOG_TAG, "MediaPlayerWrapper>>> error applying action: pause. id: " + m_channelIdentifier, ex);
                }

                // startProgressControlListener first removes any queued check, so repeated play
                // calls keep a single polling chain.
                startProgressControlListener();
            }
        }

        private boolean m_isSeekTo = false;

        /**
         * Clears playWhenReady and stops the collection progress saving, also for radio, where
         * play never started it. It then cancels the pending poll.
         */
        private void pause() {
            if (player != null) {
                try {
                    Log.i(LOG_TAG, "MediaPlayerWrapper>>> apply action: pause. id: " + m_channelIdentifier);

                    if (player == null) return;
                    player.setPlayWhenReady(false);
                    CollectionPlaybackManager.sharedManager().stopSaveProgress();
                } catch (IllegalStateException ex) {
                    Log.e(LOG_TAG, "MediaPlayerWrapper>>> error applying action: pause. id: " + m_channelIdentifier, ex);
                }
                stopProgressControlListener();
            }
        }

        private int m_seekToTime = 0;

        /**
         * Seeks only when a player exists; rewind supplies an already clamped position.
         */
        private void seekTo(long progress) {

            if (player != null) player.seekTo(progress);
        }

        /**
         * Delay before a reconnect attempt: 1000 ms per attempt up to the fifth attempt, and 10000
         * ms after that. Example: attempt 3 gives 3000 and attempt 7 gives 10000; attempt 0 gives
         * 0.
         */
        private int _msToReconnect() {

            if (m_tryReconnectNumber <= 5) {

                return 1000 * m_tryReconnectNumber;
            }

            return 10000;
        }


        /*Timer check progress*/

        private void startProgressControlListener() {

            // Any pending run is removed before a new one is posted, so calling this again
            // restarts the 400 ms wait instead of adding a second chain.
            if (controlProgressRunnable != null)
                mUiHandler.removeCallbacks(controlProgressRunnable);

            if (controlProgressRunnable == null) {
                controlProgressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        long duration = getDuration();
                        long position = getCurrentPosition();
                        Log.d(getClass().getName(), "duration ===== > " + duration);
                        Log.d(getClass().getName(), "position ===== > " + position);

                        // Fewer than 1000 ms remaining of a known duration counts as the end.
                        // Example: duration 180000 and position 179500 leave 500, so playback
                        // pauses and completes, and polling ends.
                        if (duration > 0 && duration - position < 1000) {
                            pause();
                            playerCompleted();
                        }

                        // Rescheduled only while the duration is positive, so an unknown duration
                        // ends polling after one check; ENDED still completes such a track.
                        else if (duration > 0) mUiHandler.postDelayed(controlProgressRunnable, 400);
                    }
                };
            }

            // The first check runs 400 ms after playback is requested.
            mUiHandler.postDelayed(controlProgressRunnable, 400);
        }

        private void stopProgressControlListener() {

            // Only the queued run is removed; the runnable object is kept and reused by the next
            // start.
            if (controlProgressRunnable != null) {
                mUiHandler.removeCallbacks(controlProgressRunnable);
            }
        }
    }
}
