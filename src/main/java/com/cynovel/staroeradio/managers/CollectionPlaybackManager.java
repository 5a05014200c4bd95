/*
 * Plays tracks from user playlists and from an audiopedia catalogue through one StreamPlayer held
 * in m_player. The current track, playlist, project and rubric ids are kept in Prefs, and every
 * method reads them back from there. A collection track starts by sending a
 * GetTrackStreamURLCommand; its success callback stores the URL and calls streamURLReceived, which
 * builds and starts the player. An audiopedia track builds its URL locally and starts the player
 * at once. Player callbacks update m_state and forward to the shared playback listener, and track
 * changes reach both that listener and a broadcast intent.
 */
package com.cynovel.staroeradio.managers;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.audiopedia.AudiopediaCollectionManager;
import com.cynovel.staroeradio.audiopedia.models.AudiopediaTrackModel;
import com.cynovel.staroeradio.collection.commands.GetTrackStreamURLCommand;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;
import com.cynovel.staroeradio.collection.objects.UserTrack;
import com.cynovel.staroeradio.commands.CommandBase;
import com.cynovel.staroeradio.commands.CommandCallback;
import com.cynovel.staroeradio.commands.CommandManager;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.player.StreamPlayer;
import com.cynovel.staroeradio.service.SRPlayerService;

public class CollectionPlaybackManager extends PlaybackManager
{
    private static final String LOG_TAG = "COLLECTION_PLAYBACK";
    /**
     * Action of the broadcast that changedTrack sends each time the current track is set or
     * cleared.
     */
    public static final String COLLECTION_PLAYBACK_CHANGED_TRACK_ACTION = "com.cynovel.staroeradio.collection_playback.COLLECTION_PLAYBACK_CHANGED_TRACK_ACTION";

    private static CollectionPlaybackManager s_sharedCollectionPlaybackManager;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static CollectionPlaybackManager sharedManager()
    {
        if (s_sharedCollectionPlaybackManager == null)
        {
            s_sharedCollectionPlaybackManager = new CollectionPlaybackManager();
        }
        return s_sharedCollectionPlaybackManager;
    }

    private static final boolean CYCLE_MODE_ENABLED = true;

    private static final String PROGRESS_PLAER = "progressPlaer";
    /**
     * Delay in milliseconds (10 000, i.e. 10 seconds) between two runs of m_saveProgress.
     */
    private static final int RETENTION_INTERVAL_PROGRESS = 10 * 1000;

    /**
     * The URL request in flight. It is kept so that a newer request or stop can cancel it and
     * detach its callback, which stops a late reply from starting a track that is no longer
     * current.
     */
    private GetTrackStreamURLCommand m_getStreamURLCommand;
    private CommandCallback m_getStreamURLCommandCallback;

    /**
     * Written by the command callback or by getAudiopediaStreamURL, and read by streamURLReceived
     * when the player is started.
     */
    private String m_streamURL;
    /**
     * Start offset handed to the player's start call. stop sets it back to 0, but only when a
     * player existed.
     */
    private int m_continuePosition;
    /**
     * Last position written to Prefs. m_saveProgress compares against it so that an unchanged
     * position is not written again.
     */
    private int m_progressPlayer = 0;
    /**
     * Created in a field initializer, so it posts to the Looper of the thread that first calls
     * sharedManager.
     */
    private Handler m_handler = new Handler();

    /**
     * Cached audiopedia title. playTrackFromAudiopediaPlaylist sets it to null before its lookup
     * and sets the found name if the model exists.
     */
    String audiopediaTrackName = "";

    /**
     * Refreshes the title from the model id stored in Prefs on each call. When that id equals 999,
     * or no model is found, the cached value is returned, which is null after a failed lookup in
     * playTrackFromAudiopediaPlaylist.
     */
    public String getAudiopediaTrackName()
    {
        if (audiopediaTrackName != null && audiopediaTrackName.equals(""))
        {
            audiopediaTrackName = "";
        }

        long trackModelId = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaTrackModelId();

        if (trackModelId != 999)
        {
            AudiopediaTrackModel audiopediaTrackModel =
                    AudiopediaCollectionManager.getInstance().getTrackRealmModel(trackModelId);

            if (audiopediaTrackModel != null)
            {
                audiopediaTrackName = audiopediaTrackModel.getName();
            }
        }

        return audiopediaTrackName;
    }


    /**
     * Returns null when the stored track id is -1 or when UserPlaylistsManager has no local track
     * with that id.
     */
    public String getCurrentTrackName()
    {
        int currentTrackId = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
        if (currentTrackId != -1)
        {
            UserTrack trackModel = UserPlaylistsManager.sharedManager().getLocalTrackWithID(currentTrackId);
            if (trackModel != null)
            {
                return trackModel.name();
            }
        }
        return null;
    }

    public int getCurrentTrackId()
    {
        return Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
    }

    /**
     * True when no track is stored (-1) or the stored playlist id is 0. After
     * removedPlayedPlaylist it is true because the track is reset to -1, even though the playlist
     * is set to 999 rather than 0.
     */
    public boolean needSelectTrack()
    {
        int currentTrackId = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
        int currentPlaylistId = Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist();
        return (currentTrackId == -1 || currentPlaylistId == 0);
    }

    /**
     * A track id of -1 is rejected before anything is written. Project, track and rubric are then
     * stored in Prefs so that prev, next and playOrPause can rebuild the call later. Unlike
     * playTrackFromPlaylist, this method does not call stop; streamURLReceived releases any
     * earlier player itself.
     */
    public void playTrackFromAudiopediaPlaylist(int projectId, long trackId, int rubrikModelId, int position)
    {
        Log.d(getClass().getName(), "!!!!!!!!!!!!!playTrackFromAudiopediaPlaylist!!!!!!!!!!");
        Log.d(getClass().getName(), "===================================================");

        Log.d(getClass().getName(), "projectId ===> " + String.valueOf(projectId));
        Log.d(getClass().getName(), "trackId ===> " + String.valueOf(trackId));
        Log.d(getClass().getName(), "position ===> " + String.valueOf(position));
        Log.d(getClass().getName(), "rubrikModelId ===> " + String.valueOf(rubrikModelId));

        Log.d(getClass().getName(), "===================================================");

        if (trackId == -1)
        {
            com.cynovel.util.BugReporter.Log.e(LOG_TAG, "Trying play undefined track!");
            return;
        }
        Prefs.getInstance(SRApplication.getContext()).setCurrentAudiopediaTrackModelId(trackId);
        Prefs.getInstance(SRApplication.getContext()).setCurrentAudiopediaProject(projectId);
        Prefs.getInstance(SRApplication.getContext()).setCurrentAudiopediaRubrikModelId(rubrikModelId);

        audiopediaTrackName = null;

        AudiopediaTrackModel audiopediaTrackModel =
                AudiopediaCollectionManager.getInstance().getTrackRealmModel(trackId);
        if (audiopediaTrackModel != null)
        {
            // The remote id is held as a string and must parse as an int. Otherwise a
            // NumberFormatException leaves the method after Prefs were already updated, and
            // nothing starts.
            int trackRemoteId = Integer.parseInt(audiopediaTrackModel.getTrackRemoteId());
            audiopediaTrackName = audiopediaTrackModel.getName();

            m_continuePosition = position;

            // The URL is built synchronously, so the player can be started right away without any
            // command round trip.
            getAudiopediaStreamURL(projectId, trackRemoteId);
            streamURLReceived();

            // Reached only when the model was found. For an unknown id, Prefs still hold the new
            // ids, but nothing plays and no change is announced.
            changedTrack();
        }
    }

    /**
     * Calls stop before assigning m_continuePosition, because stop resets it to 0 when a player
     * existed. The state becomes CONNECTING before the URL reply arrives, and the stored offset is
     * used once streamURLReceived runs.
     */
    public void playTrackFromPlaylist(int trackId, int playlistId, int position)
    {
        stop();
        if (trackId == -1)
        {
            com.cynovel.util.BugReporter.Log.e(LOG_TAG, "Trying play undefined track!");
            return;
        }

        Prefs.getInstance(SRApplication.getContext()).setCurrentPlaylist(playlistId);
        Prefs.getInstance(SRApplication.getContext()).setCurrentTrack(trackId);

        m_continuePosition = position;
        getStreamURL(trackId);

        super.m_state = PlaybackState.PLAYBACK_STATE_CONNECTING;

        changedTrack();
    }

    /**
     * Returns early when the same track of the same playlist is already loaded in a player, so
     * selecting the current track does not restart it. No stop is called, and whatever
     * m_continuePosition holds is reused; prev and next call stop first, which clears that offset
     * when a player existed.
     */
    public void playTrackFromPlaylist(int trackId, int playlistId)
    {
        if (trackId == -1)
        {
            com.cynovel.util.BugReporter.Log.e(LOG_TAG, "Trying play undefined track!");
            return;
        }

        int prevPlayedTrackId = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
        int prevPlayedPlaylistId = Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist();

        if (prevPlayedPlaylistId == playlistId && prevPlayedTrackId == trackId && super.m_player != null)
        {
            return;
        }

        Prefs.getInstance(SRApplication.getContext()).setCurrentPlaylist(playlistId);
        Prefs.getInstance(SRApplication.getContext()).setCurrentTrack(trackId);

        getStreamURL(trackId);

        super.m_state = PlaybackState.PLAYBACK_STATE_CONNECTING;

        changedTrack();

    }

    /**
     * Like the two-argument overload, but without the same-track check, so it always issues a new
     * URL request. The old player is released only when the reply reaches streamURLReceived.
     */
    public void playTrackFromPlaylistDelayed(int trackId, int playlistId, int position)
    {
        if (trackId == -1)
        {
            com.cynovel.util.BugReporter.Log.e(LOG_TAG, "Trying play undefined track!");
            return;
        }
        Prefs.getInstance(SRApplication.getContext()).setCurrentPlaylist(playlistId);
        Prefs.getInstance(SRApplication.getContext()).setCurrentTrack(trackId);
        getStreamURL(trackId);

        super.m_state = PlaybackState.PLAYBACK_STATE_CONNECTING;

        changedTrack();
    }

    /**
     * For collection playback, asks UserPlaylistsManager for the previous id, honouring shuffle. A
     * null result means the current track is first, so playback wraps to the last track. For
     * example, when the first of five tracks is current, getPrevTrackIdentifier gives null and the
     * fifth plays. For audiopedia playback, the catalogue supplies the previous id, which plays
     * from 0.
     */
    public void prev()
    {
        stop();
        if (currentPlaybackType() == PLAYBACK_TYPE_COLLECTION)
        {
            if (m_player != null)
            {
                m_player.playerConnecting();
            }

            int currentTrackId = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
            int currentPlaylistId = Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist();
            boolean shuffleModeEnabled = Prefs.getInstance(SRApplication.getContext()).getShuffleModeEnabled();
            Integer prevTrackId = UserPlaylistsManager.sharedManager().getPrevTrackIdentifier(currentTrackId, currentPlaylistId, shuffleModeEnabled);

            if (prevTrackId != null)
            {
                playTrackFromPlaylist(prevTrackId.intValue(), currentPlaylistId);
            }
            else
            {
                Integer lastTrackId = UserPlaylistsManager.sharedManager().getLastTrackIdentifier(currentPlaylistId, shuffleModeEnabled);
                if (lastTrackId != null)
                {
                    playTrackFromPlaylist(lastTrackId.intValue(), currentPlaylistId);
                }
            }
        }

        if (currentPlaybackType() == PLAYBACK_TYPE_AUDIOPEDIA)
        {
            if (m_player != null)
            {
                m_player.playerConnecting();
            }

            long trackId = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaTrackModelId();
            int proj = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaProject();
            int rubrikId = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaRubrikModelId();

            long prevId = getAudiopediaPreviousTrackId(proj, trackId, rubrikId);
            playTrackFromAudiopediaPlaylist(proj, prevId, rubrikId, 0);
        }
    }

    /**
     * Mirrors prev. In collection playback, a null next id wraps to the first track of the
     * playlist.
     */
    public void next()
    {
        stop();
        if (currentPlaybackType() == PLAYBACK_TYPE_COLLECTION)
        {
            if (m_player != null)
            {
                m_player.playerConnecting();
            }

            int currentTrackId = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
            int currentPlaylistId = Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist();
            boolean shuffleModeEnabled = Prefs.getInstance(SRApplication.getContext()).getShuffleModeEnabled();

            Integer nextTrackId = UserPlaylistsManager.sharedManager().getNextTrackIdentifier(currentTrackId, currentPlaylistId, shuffleModeEnabled);
            if (nextTrackId != null)
            {
                playTrackFromPlaylist(nextTrackId.intValue(), currentPlaylistId);
            }
            else
            {
                Integer firstTrackId = UserPlaylistsManager.sharedManager().getFirstTrackIdentifier(currentPlaylistId, shuffleModeEnabled);
                if (firstTrackId != null)
                {
                    playTrackFromPlaylist(firstTrackId.intValue(), currentPlaylistId);
                }
            }
        }

        if (currentPlaybackType() == PLAYBACK_TYPE_AUDIOPEDIA)
        {
            if (m_player != null)
            {
                m_player.playerConnecting();
            }

            long trackId = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaTrackModelId();
            int proj = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaProject();
            int rubrikId = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaRubrikModelId();

            long nextId = getAudiopediaNextTrackId(proj, trackId, rubrikId);

            // When the catalogue returns the current id again as the next one, playback stops
            // instead of replaying the same track.
            if (trackId == nextId)
            {
                stop();
            }
            else
            {
                playTrackFromAudiopediaPlaylist(proj, nextId, rubrikId, 0);
            }
        }
    }


    /**
     * The rubric id is passed to the catalogue as a string; this helper and the next one only
     * convert it.
     */
    private long getAudiopediaPreviousTrackId(int proj, long currentId, int rubrikId)
    {
        return AudiopediaCollectionManager.getInstance().getPreviousTrackModelId(proj, currentId, String.valueOf(rubrikId));
    }

    private long getAudiopediaNextTrackId(int proj, long currentId, int rubrikId)
    {
        return AudiopediaCollectionManager.getInstance().getNextTrackModelId(proj, currentId, String.valueOf(rubrikId));
    }

    /**
     * With a player present, toggles between pause and play. Without one, restarts the stored
     * track for the current playback type; an audiopedia track then starts from 0.
     */
    public void playOrPause()
    {
        if (m_player != null)
        {
            if (isPlaying())
            {
                pause();
                super.m_state = PlaybackState.PLAYBACK_STATE_PAUSED;
            }
            else
            {
                // Set before resume, so listeners see CONNECTING until onPlayerConnected sets
                // PLAYING.
                super.m_state = PlaybackState.PLAYBACK_STATE_CONNECTING;
                resume();
            }
            changedState();
        }
        else
        {
            if (PlaybackManager.currentPlaybackType() == PLAYBACK_TYPE_COLLECTION)
            {
                playTrackFromPlaylist(Prefs.getInstance(SRApplication.getContext()).getCurrentTrack(),
                        Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist());
            }

            if (PlaybackManager.currentPlaybackType() == PLAYBACK_TYPE_AUDIOPEDIA)
            {

                long trackId = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaTrackModelId();
                playTrackFromAudiopediaPlaylist(Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaProject(),
                        trackId,
                        Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaRubrikModelId(),
                        0);
            }
            PlaybackManager.currentPlaybackType();
        }
    }

    /**
     * Clearing the stored track to -1 makes needSelectTrack true and getCurrentTrackName return
     * null.
     */
    public void removedPlayedTrack()
    {
        stop();
        Prefs.getInstance(SRApplication.getContext()).setCurrentTrack(-1);
        changedTrack();
    }

    /**
     * Clears the stored track to -1 and stores 999 as the playlist id.
     */
    public void removedPlayedPlaylist()
    {
        stop();
        Prefs.getInstance(SRApplication.getContext()).setCurrentTrack(-1);
        Prefs.getInstance(SRApplication.getContext()).setCurrentPlaylist(999);
        changedTrack();
    }


    /**
     * Returns -1 when no player exists; getDuration does the same. m_saveProgress turns that -1
     * into 0.
     */
    public int getProgress()
    {
        if (m_player != null)
        {
            return m_player.getCurrentPosition();
        }
        return -1;
    }

    public int getDuration()
    {
        if (m_player != null)
        {
            return m_player.getDuration();
        }
        return -1;
    }

    /**
     * Without a player, reloads the stored collection track starting at position instead of
     * seeking.
     */
    public void gotoTime(int position)
    {
        if (m_player != null)
        {
            m_player.seekTo(position);
        }
        else
        {
            playTrackFromPlaylist(Prefs.getInstance(SRApplication.getContext()).getCurrentTrack(),
                    Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist(),
                    position);
        }
    }

    public void rewindD(int msec)
    {
        if (m_player != null)
        {
            m_player.rewind(msec);
        }
    }

    /**
     * Removing the callback before posting keeps at most one pending save, so calling this twice
     * does not double the rate of saves.
     */
    public void startSaveProgress()
    {
        m_handler.removeCallbacks(m_saveProgress);
        com.cynovel.util.BugReporter.Log.i(LOG_TAG, "m_state > " + this.m_state);
        m_handler.postDelayed(m_saveProgress, RETENTION_INTERVAL_PROGRESS);
    }

    public void stopSaveProgress()
    {
        m_handler.removeCallbacks(m_saveProgress);
        com.cynovel.util.BugReporter.Log.i(LOG_TAG, "Stop saving cycle progression player");
    }


    // Saves the player position periodically while it keeps changing
    Runnable m_saveProgress = new Runnable()
    {
        @Override
        public void run()
        {
            // The callback removes itself first, so a save posted from elsewhere cannot run
            // alongside this one.
            m_handler.removeCallbacks(m_saveProgress);
            int progress = getProgress();
            // A position below 1 or at or past the duration is saved as 0, so an unstarted or
            // finished track resumes from the beginning. For example, no player gives -1, which
            // becomes 0.
            if (progress < 1 || progress >= getDuration())
            {
                progress = 0;
            }

            // Reschedules only when the position changed. A paused player reports the same value
            // each time, so the loop ends on its own and startSaveProgress must be called to start
            // it again.
            if (m_progressPlayer != progress)
            {
                m_progressPlayer = progress;
                Prefs.getInstance(SRApplication.getContext()).setProgressPlayer(m_progressPlayer);

                m_handler.postDelayed(m_saveProgress, RETENTION_INTERVAL_PROGRESS);
            }
        }
    };

    /**
     * Builds a new StreamPlayer for the collection track id stored in Prefs and registers this
     * manager as its listener before start, so that early callbacks arrive here. The player then
     * opens m_streamURL at m_continuePosition.
     */
    private void streamURLReceived()
    {
        try
        {
            // A player still held from an earlier start is released, as stop() does.
            if (m_player != null)
            {
                m_player.setPlayerListener(null);
                ((StreamPlayer) m_player).releasePlayer();
            }
            m_player = null;
            int trackId = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
            m_player = new StreamPlayer(trackId);
            m_player.setPlayerListener(this);
            com.cynovel.util.BugReporter.Log.d(getClass().getName(), "url ================>>>>>>>>>>>> " + m_streamURL);
            m_player.start(m_streamURL, m_continuePosition, false);
            // If building or starting the player throws, it is reported as a player error.
            super.m_state = PlaybackState.PLAYBACK_STATE_CONNECTING;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            onPlayerError();
        }

    }

    private void pause()
    {
        if (m_player != null)
        {
            m_player.pause();
        }
    }

    private void resume()
    {
        if (m_player != null)
        {
            m_player.play();
        }
    }

    /**
     * Notifies the in-process listener directly and other receivers through an application-wide
     * broadcast.
     */
    private void changedTrack()
    {
        if (s_sharedPlaybackListener != null)
        {
            s_sharedPlaybackListener.playbackTrackChanged();
        }

        Intent iTrackChanged = new Intent(COLLECTION_PLAYBACK_CHANGED_TRACK_ACTION);
        SRApplication.getContext().sendBroadcast(iTrackChanged);
    }

    // PLAYER INTERFACE
    @Override
    public void callStateIddle()
    {
    }

    /**
     * An incoming call goes through setActive(false), which pauses a playing track and marks the
     * state as interrupted.
     */
    @Override
    public void callStateRinging()
    {
        if (m_player != null)
        {
            setActive(false);
        }
    }


    /**
     * Restarts the stored collection track at the current position. The position overload calls
     * stop, then requests a new URL using the bitrate now stored in Prefs.
     */
    @Override
    public void handleBitrateChanged()
    {
        if (m_player != null)
        {
            int pos = m_player.getCurrentPosition();
            playTrackFromPlaylist(
                    Prefs.getInstance(SRApplication.getContext()).getCurrentTrack(),
                    Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist(), pos);
        }
    }

    @Override
    public void handleVolumeChanged()
    {
        if (m_player != null)
        {
            m_player.updateVolume();
        }
    }

    /**
     * Maps project numbers 1 to 4 to a site parameter; any other number leaves that parameter
     * empty. The result goes only into m_streamURL; no network call is made here.
     */
    private void getAudiopediaStreamURL(int project, int trackRemoteId)
    {

        String site = "";
        switch (project)
        {
            case 1:
                site = "lektorium";
                break;
            case 2:
                site = "reportage";
                break;
            case 3:
                site = "svidetel";
                break;
            case 4:
                site = "theatrologia";
                break;
            default:
                break;
        }

        m_streamURL = "http://server.audiopedia.su:8888/get_mp3_project_1.php?site=" + site + "&id=" + String.valueOf(trackRemoteId);
        Log.d(getClass().getName(), "getAudiopediaStreamURL ===========>>>>>>>>>>" + m_streamURL);

    }

    /**
     * The callback is created once and reused. Any pending command is cancelled and detached
     * before a new one is sent, so only the latest request can reach streamURLReceived.
     */
    private void getStreamURL(int trackId)
    {
        if (m_getStreamURLCommandCallback == null)
        {
            m_getStreamURLCommandCallback = new CommandCallback()
            {
                public void commandSucceded(CommandBase command)
                {
                    GetTrackStreamURLCommand task = (GetTrackStreamURLCommand) command;
                    m_streamURL = task.streamURL();
                    m_streamURL = m_streamURL + "&fix=1.mp3";
                    streamURLReceived();
                }

                public void commandFailed(CommandBase command)
                {
                    // A failed lookup is reported as a player error, which sets the state to IDDLE
                    // and notifies the listener.
                    onPlayerError();
                }

                public void commandCancelled(CommandBase command)
                {
                }
            };
        }

        if (m_getStreamURLCommand != null)
        {
            CommandManager.sharedManager().cancelCommand(m_getStreamURLCommand);
            m_getStreamURLCommand.setCallback(null);
            m_getStreamURLCommand = null;
        }

        int bitrate = Prefs.getInstance(SRApplication.getContext()).getCurrentBitrate();
        m_getStreamURLCommand = new GetTrackStreamURLCommand(trackId, bitrate);
        m_getStreamURLCommand.setCallback(m_getStreamURLCommandCallback);
        CommandManager.sharedManager().sendCommand(m_getStreamURLCommand, true);
    }

    @Override
    public void onPlayerConnecting()
    {
        if (s_sharedPlaybackListener != null)
        {
            s_sharedPlaybackListener.playbackConnecting();
        }
    }

    @Override
    public void onPlayerConnected()
    {
        // Only this callback sets PLAYING; the start paths set CONNECTING and leave the change to
        // the player.
        m_state = PlaybackState.PLAYBACK_STATE_PLAYING;
        if (s_sharedPlaybackListener != null)
        {
            s_sharedPlaybackListener.playbackConnected();
        }
    }

    @Override
    public void onPlayerError()
    {
        // Sets the state to IDDLE and notifies the listener. Failures of the URL command and
        // exceptions in streamURLReceived also arrive here.
        m_state = PlaybackState.PLAYBACK_STATE_IDDLE;
        if (s_sharedPlaybackListener != null)
        {
            s_sharedPlaybackListener.playbackError();
        }
    }

    @Override
    public void onPlayerFinished()
    {
        if (s_sharedPlaybackListener != null)
        {
            s_sharedPlaybackListener.playbackFinished();
        }
    }

    @Override
    public void onPlayerCompleted()
    {
        // Completion moves on through SRPlayerService rather than by calling next directly.
        SRPlayerService.PlaybackCollectionNext(SRApplication.getContext());
    }

    /**
     * Cancels any pending URL request, so that a late reply cannot start a player after stopping.
     * It then detaches the listener and releases the player. The state and the continue offset are
     * reset only when a player existed.
     */
    @Override
    public void stop()
    {
        if (this.m_player != null)
        {
            this.m_player.playerConnected();
        }
        Log.i(LOG_TAG, "stop");

        if (m_getStreamURLCommand != null)
        {
            CommandManager.sharedManager().cancelCommand(m_getStreamURLCommand);
            m_getStreamURLCommand.setCallback(null);
            m_getStreamURLCommand = null;
        }

        if (m_player != null)
        {
            m_player.setPlayerListener(null);
            ((StreamPlayer) m_player).releasePlayer();
            m_player = null;
            super.m_state = PlaybackState.PLAYBACK_STATE_IDDLE;
            m_continuePosition = 0;
        }
    }

    /**
     * Acts only when the flag actually changes. Becoming active resumes only a player in the
     * interrupted state. Becoming inactive pauses a playing track and marks it interrupted;
     * otherwise it stops playback unless it is paused.
     */
    @Override
    public void setActive(boolean active)
    {
        if (active == true)
        {
            if (this.m_active != active)
            {
                this.m_active = active;

                if (isInterruptedState())
                {
                    resume();
                }
            }
        }
        else
        {
            if (this.m_active != active)
            {
                this.m_active = active;

                if (isPlaying())
                {
                    pause();
                    super.m_state = PlaybackState.PLAYBACK_STATE_INTERRUPTED_PLAYING;
                }
                else if (!isPausedState())
                { // never stops paused playback on active == false
                    stop();
                    super.m_state = PlaybackState.PLAYBACK_STATE_IDDLE;
                }

                changedState();
            }
        }
    }

    @Override
    public boolean isActive()
    {
        return this.m_active;
    }

    @Override
    public boolean isPlaying()
    {
        if (m_player != null)
        {
            return m_player.isPlaying();
        }
        return false;
    }

    /**
     * Delegates to the player's own validity check; with no player it is false.
     */
    @Override
    public boolean isValidPlaying()
    {
        if (m_player != null)
        {
            return m_player.isPlayingValid();
        }
        return false;
    }

}
