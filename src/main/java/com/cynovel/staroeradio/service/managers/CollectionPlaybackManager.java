/*
 * Drives playback of user playlist tracks and audiopedia tracks as a lazily created singleton over
 * PlaybackManager. Each play method stores the current ids in Prefs, resolves a stream URL and
 * hands it, with a start position, to the base class listener through startUrlStreamPlayback.
 * Playlist URLs come back from a GetTrackStreamURLCommand callback, while audiopedia URLs are
 * built on the spot. Player callbacks move m_state and are forwarded to the shared playback
 * listener. Track changes are also broadcast as COLLECTION_PLAYBACK_CHANGED_TRACK_ACTION. Prefs
 * holds the ids and saved position that playOrPause, prev, next and gotoTime read to start again
 * once the player has no stream.
 */
package com.cynovel.staroeradio.service.managers;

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

public class CollectionPlaybackManager extends PlaybackManager {

    private static final String LOG_TAG = "COLLECTION_PLAYBACK";

    /**
     * Lets prev and next wrap to the last or first track of the playlist when the playlist manager
     * returns no neighbour.
     */
    private static final boolean CYCLE_MODE_ENABLED = true;
    private static final int RETENTION_INTERVAL_PROGRESS = 10 * 1000; // every 10 sec
    private static final String PROGRESS_PLAER = "progressPlaer";

    public static final String COLLECTION_PLAYBACK_CHANGED_TRACK_ACTION = "com.cynovel.staroeradio.collection_playback.COLLECTION_PLAYBACK_CHANGED_TRACK_ACTION";
    /**
     * Created on the first sharedManager call and never reset in this class.
     */
    private static CollectionPlaybackManager s_sharedCollectionPlaybackManager;

    /**
     * Last resolved stream URL; each fetch overwrites it and startUrlStreamPlayback reads it.
     */
    private String mStreamURL;
    /**
     * Start position handed to the listener with the next URL, in the same units as getProgress.
     * The play methods set it before the URL is resolved, so a later command result uses the
     * newest value.
     */
    private int m_continuePosition;
    /**
     * Last position written by m_saveProgress; it decides whether to write again and reschedule.
     */
    private int m_progressPlayer = 0;

    /**
     * Built once on first use and shared by every stream URL command.
     */
    private CommandCallback m_getStreamURLCommandCallback;
    /**
     * The command in flight, if any. It is cancelled and detached before a new fetch and on stop,
     * so a late result cannot start an older track.
     */
    private GetTrackStreamURLCommand m_getStreamURLCommand;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the manager; it runs m_saveProgress.
     */
    private Handler m_handler = new Handler();

    /**
     * Returns the single instance, creating it on the first call.
     */
    public static CollectionPlaybackManager sharedManager()
    {
        if (s_sharedCollectionPlaybackManager == null)
        {
            s_sharedCollectionPlaybackManager = new CollectionPlaybackManager();
        }
        return s_sharedCollectionPlaybackManager;
    }

    /**
     * Cached name of the audiopedia track. It is set to null when a new audiopedia track starts
     * and filled again once its model is found.
     */
    String audiopediaTrackName = "";

    public String getAudiopediaTrackName() {
        if (audiopediaTrackName != null) {
            if (audiopediaTrackName.equals("")) {
                audiopediaTrackName = "";
            }
        }

        // Unless the stored id is 999, the name is refreshed from the stored model. If the id is
        // 999 or no model exists, the previous cached value is returned, which may be null.
        long currentAudiopediaTrackModelId = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaTrackModelId();

        if (currentAudiopediaTrackModelId != 999) {
            AudiopediaTrackModel trackRealmModel = AudiopediaCollectionManager.getInstance().getTrackRealmModel(currentAudiopediaTrackModelId);
            if (trackRealmModel != null) {
                audiopediaTrackName = trackRealmModel.getName();
            }
        }

        return audiopediaTrackName;
    }

    public String getCurrentTrackName()
    {
        String trackName = null;

        // Returns null when the stored id is -1 or the track is not found locally.
        int currentTrackId = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
        if (currentTrackId != -1)
        {
            UserTrack track = UserPlaylistsManager.sharedManager().getLocalTrackWithID(currentTrackId);
            if (track != null)
                trackName = track.name();
        }
        return trackName;
    }

    public int getCurrentTrackId()
    {
        return Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
    }

    public boolean needSelectTrack()
    {
        boolean need = false;

        int currentTrackId = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
        int currentPlaylist = Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist();
        // True when either the stored track is -1 or the stored playlist is 0.
        if ((currentTrackId == -1 || currentPlaylist == 0))
            need = true;

        return need;
    }

    /**
     * Unlike playTrackFromPlaylist, this neither calls stop first nor sets m_state to CONNECTING.
     */
    public void playTrackFromAudiopediaPlaylist(int projectId, long trackModelId, int rubrikModelId, int position) {

        Log.d(this.getClass().getName(), "!!!!!!!!!!!!!playTrackFromAudiopediaPlaylist!!!!!!!!!!");
        Log.d(this.getClass().getName(), "===================================================");
        Log.d(this.getClass().getName(), "projectId ===> " + String.valueOf(projectId));
        Log.d(this.getClass().getName(), "trackId ===> " + String.valueOf(trackModelId));
        Log.d(this.getClass().getName(), "position ===> " + String.valueOf(position));
        Log.d(this.getClass().getName(), "rubrikModelId ===> " + String.valueOf(rubrikModelId));
        Log.d(this.getClass().getName(), "===================================================");

        // Only -1 is rejected; the stored audiopedia ids stay unchanged in that case.
        if (trackModelId == -1){
            com.cynovel.util.BugReporter.Log.e(LOG_TAG, "Trying play undefined track!");
            return;
        }

        // Ids are stored before the model lookup, so an unknown model leaves them as the current
        // audiopedia track with nothing played.
        Prefs.getInstance(SRApplication.getContext()).setCurrentAudiopediaTrackModelId(trackModelId);

        Prefs.getInstance(SRApplication.getContext()).setCurrentAudiopediaProject(projectId);
        Prefs.getInstance(SRApplication.getContext()).setCurrentAudiopediaRubrikModelId(rubrikModelId);

        audiopediaTrackName = null;

        AudiopediaTrackModel model = AudiopediaCollectionManager.getInstance().getTrackRealmModel(trackModelId);

        if (model != null) {

            // The remote id is held as a string; a non-numeric value throws NumberFormatException
            // out of this method after the Prefs writes.
            int trackRemoteId = Integer.parseInt(model.getTrackRemoteId());
            audiopediaTrackName = model.getName();

            m_continuePosition = position;

            // Builds the URL and hands it to the listener synchronously, before changedTrack
            // notifies observers.
            getAudiopediaStreamURLPlayback(projectId, trackRemoteId);

            changedTrack();
        }

    }

    /**
     * Always starts over, even for the same track. gotoTime, handleBitrateChanged and playOrPause
     * use it to start again at a given position.
     */
    public void playTrackFromPlaylist(int trackId, int playlistId, int position)
    {
        stop();
        // stop has already run, so an id of -1 leaves playback stopped with the stored ids
        // unchanged.
        if (trackId == -1)
        {
            com.cynovel.util.BugReporter.Log.e(LOG_TAG, "Trying play undefined track!");
            return;
        }
        Prefs.getInstance(SRApplication.getContext()).setCurrentPlaylist(playlistId);
        Prefs.getInstance(SRApplication.getContext()).setCurrentTrack(trackId);

        m_continuePosition = position;

        getTrackStreamURL(trackId);
        // Set after the fetch is sent; the URL comes from the command callback, and
        // onPlayerConnected later moves the state to PLAYING.
        m_state = PlaybackState.PLAYBACK_STATE_CONNECTING;
        changedTrack();
    }

    /**
     * Does not call stop and leaves m_continuePosition as it was last set, so that value goes with
     * the new URL. prev and next call stop before calling this.
     */
    public void playTrackFromPlaylist(int trackId, int playlistId)
    {
        int oldTrackId, oldPlaylistId;
        if (trackId == -1)
        {
            com.cynovel.util.BugReporter.Log.e(LOG_TAG, "Trying play undefined track!");
            return;
        }
        oldTrackId =  Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
        oldPlaylistId = Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist();


        // Example: with track 5 in playlist 2 stored, a call with (5, 2) fetches nothing, while
        // (6, 2) stores 6 and fetches. A cycling one-track playlist that returns the same id
        // therefore stays stopped after next's stop.
        if (!(oldPlaylistId == playlistId && oldTrackId == trackId)) {

            Prefs.getInstance(SRApplication.getContext()).setCurrentPlaylist(playlistId);
            Prefs.getInstance(SRApplication.getContext()).setCurrentTrack(trackId);
            getTrackStreamURL(trackId);
            m_state = PlaybackState.PLAYBACK_STATE_CONNECTING;
            changedTrack();
        }
    }

    /**
     * Toggles the service's player while it holds a stream; otherwise the stored track of the
     * current type starts again, a collection track at its saved progress.
     */
    public void playOrPause()
    {
        if (isValidPlaying())
        {
            if (isPlaying())
            {
                pause();
                m_state = PlaybackState.PLAYBACK_STATE_PAUSED;
            }
            else
            {
                // CONNECTING until onPlayerConnected() moves it to PLAYING.
                m_state = PlaybackState.PLAYBACK_STATE_CONNECTING;
                getPlayer().play();
            }
            changedState();
        }
        else if (currentPlaybackType() == PLAYBACK_TYPE_COLLECTION)
        {
            // Resumes at the position m_saveProgress last stored.
            playTrackFromPlaylist(Prefs.getInstance(SRApplication.getContext()).getCurrentTrack(),
                    Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist(),
                    Prefs.getInstance(SRApplication.getContext()).getProgressPlayer());
        }
        else if (currentPlaybackType() == PLAYBACK_TYPE_AUDIOPEDIA)
        {
            // Audiopedia tracks start again at 0, because no audiopedia position is read here.
            playTrackFromAudiopediaPlaylist(Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaProject(),
                    Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaTrackModelId(),
                    Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaRubrikModelId(), 0);
        }
    }

    /**
     * Stops first, then picks the neighbour for the current playback type.
     */
    public void prev()
    {
        stop();
        if (currentPlaybackType() == PLAYBACK_TYPE_COLLECTION) {
            int currentTrackId = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
            int currentPlaylistId = Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist();
            boolean shuffle = Prefs.getInstance(SRApplication.getContext()).getShuffleModeEnabled();
            Integer trackId = UserPlaylistsManager.sharedManager().getPrevTrackIdentifier(currentTrackId, currentPlaylistId,
                    shuffle);
            if (trackId != null) {
                playTrackFromPlaylist(trackId.intValue(), currentPlaylistId);
            } else if (CYCLE_MODE_ENABLED) {
                Integer lastTrack = UserPlaylistsManager.sharedManager().getLastTrackIdentifier(currentPlaylistId, shuffle);
                // An id of 0 is treated as no track, and playback stays stopped.
                if (lastTrack != 0)
                    playTrackFromPlaylist(lastTrack.intValue(), currentPlaylistId);
            }
        }

        if (currentPlaybackType() == PLAYBACK_TYPE_AUDIOPEDIA) {

            long currentTrackAudiopediaTrackModelId = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaTrackModelId();
            int currentAudiopediaProject = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaProject();
            int currentAudiopediaRubrikModelId = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaRubrikModelId();

            long prevTrackId = getAudiopediaPreviousTrackId(currentAudiopediaProject, currentTrackAudiopediaTrackModelId, currentAudiopediaRubrikModelId);

            // There is no check for an unchanged id, so if the same id comes back the current
            // track starts again at 0.
            playTrackFromAudiopediaPlaylist(currentAudiopediaProject, prevTrackId, currentAudiopediaRubrikModelId, 0);
        }
    }

    public void next()
    {
        stop();
        if (currentPlaybackType() == PLAYBACK_TYPE_COLLECTION) {
            int currentTrackId = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
            int currentPlaylistId =  Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist();
            boolean shuffle = Prefs.getInstance(SRApplication.getContext()).getShuffleModeEnabled();
            Integer trackId = UserPlaylistsManager.sharedManager().getNextTrackIdentifier(currentTrackId, currentPlaylistId,
                    shuffle);
            if (trackId != null) {
                playTrackFromPlaylist(trackId.intValue(), currentPlaylistId);
            } else if (CYCLE_MODE_ENABLED) {
                Integer firstTrack = UserPlaylistsManager.sharedManager().getFirstTrackIdentifier(currentPlaylistId, shuffle);
                if (firstTrack != 0)
                    playTrackFromPlaylist(firstTrack.intValue(), currentPlaylistId);
            }
        }

        if (currentPlaybackType() == PLAYBACK_TYPE_AUDIOPEDIA) {

            long currentTrackAudiopediaTrackModelId = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaTrackModelId();
            int currentAudiopediaProject = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaProject();
            int currentAudiopediaRubrikModelId = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaRubrikModelId();

            long nextTrackId = getAudiopediaNextTrackId(currentAudiopediaProject, currentTrackAudiopediaTrackModelId, currentAudiopediaRubrikModelId);

            // Getting the same id back is taken as the end of the list, and playback stays
            // stopped.
            if (currentTrackAudiopediaTrackModelId == nextTrackId) {
                stop();
            } else {
                playTrackFromAudiopediaPlaylist(currentAudiopediaProject, nextTrackId, currentAudiopediaRubrikModelId, 0);
            }
        }
    }

    /**
     * With no stream in the player, the stored playlist track starts again at that time.
     */
    public void gotoTime(int timePlayback)
    {
        if (isValidPlaying())
            getPlayer().seekTo(timePlayback);
        else
            playTrackFromPlaylist(Prefs.getInstance(SRApplication.getContext()).getCurrentTrack(),
                    Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist(), timePlayback);
    }

    /**
     * Delegates to the player's rewind; nothing happens when there is no player.
     */
    public void rewindD(int msec) {
        if (getPlayer() != null)
            getPlayer().rewind(msec);
    }

    public int getProgress()
    {
        // -1 means there is no player; m_saveProgress stores that as 0.
        return getPlayer() != null ? getPlayer().getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return getPlayer() != null ? getPlayer().getDuration() : -1;
    }

    public void startSaveProgress()
    {
        // Removing first keeps a single pending run, so repeated calls restart the 10 s wait
        // instead of stacking runs.
        m_handler.removeCallbacks(m_saveProgress);
        m_handler.postDelayed(m_saveProgress, RETENTION_INTERVAL_PROGRESS);
    }

    public void stopSaveProgress()
    {
        m_handler.removeCallbacks(m_saveProgress);
    }

    // Saves the player position every 10 s while it keeps changing; a position outside 1 to just
    // under the duration is stored as 0, so the next start begins at the top.
    Runnable m_saveProgress = new Runnable()
    {
        @Override
        public void run()
        {
            int progress = getProgress();
            // Example: with a duration of 200000, a position of 200000 or -1 stores 0, and 45000
            // stores 45000.
            if (progress < 1 || progress >= getDuration())
                progress = 0;
            // An unchanged value, such as while paused, is not rescheduled; the loop ends and only
            // startSaveProgress starts it again.
            if (m_progressPlayer != progress)
            {
                m_progressPlayer = progress;
                Prefs.getInstance(SRApplication.getContext()).setProgressPlayer(m_progressPlayer);
                m_handler.postDelayed(m_saveProgress, RETENTION_INTERVAL_PROGRESS);
            }
        }
    };

    @Override
    public boolean isPlaying()
    {
        return getPlayer() != null && getPlayer().isPlaying();
    }

    @Override
    public boolean isValidPlaying()
    {
        // playOrPause, gotoTime and handleBitrateChanged branch on the player's own validity
        // check.
        return getPlayer() != null && getPlayer().isPlayingValid();
    }

    private long getAudiopediaPreviousTrackId(int projectId, long trackModelId, int rubrikModelId) {

        // The rubric id is passed as a string to the collection manager.
        return AudiopediaCollectionManager.getInstance().getPreviousTrackModelId(projectId, trackModelId, String.valueOf(rubrikModelId));
    }

    private long getAudiopediaNextTrackId(int projectId, long trackModelId, int rubrikModelId) {

        return AudiopediaCollectionManager.getInstance().getNextTrackModelId(projectId, trackModelId, String.valueOf(rubrikModelId));
    }

    public void removedPlayedTrack()
    {
        stop();
        // Clears only the track id; the playlist stays stored, and needSelectTrack turns true
        // through the -1 track.
        Prefs.getInstance(SRApplication.getContext()).setCurrentTrack(-1);
        changedTrack();
    }

    public void removedPlayedPlaylist()
    {
        stop();
        Prefs.getInstance(SRApplication.getContext()).setCurrentTrack(-1);
        // The playlist becomes 999, not 0; needSelectTrack is still true because of the -1 track.
        Prefs.getInstance(SRApplication.getContext()).setCurrentPlaylist(999);
        changedTrack();
    }

    private void startUrlStreamPlayback()
    {

        // Exceptions from the listener are caught and reported as a player error, so they do not
        // reach the command callback or the caller.
        try {

            com.cynovel.util.BugReporter.Log.d(this.getClass().getName(), "url ================>>>>>>>>>>>> " + mStreamURL);

            // The listener receives this manager, the URL and m_continuePosition.
            getListener().onStreamUrlRecieved(this, mStreamURL, m_continuePosition);
        }
        catch (Exception e) {
            e.printStackTrace();
            onPlayerError();
        }
    }

    /**
     * Plays on the player, or starts the stored track again when another mode has since taken it.
     */
    private void resume()
    {
        if (!isPlaying())
            playOrPause();
    }

    private void changedTrack()
    {
        // The shared listener is told first, then the broadcast is sent on the application
        // context.
        if (s_sharedPlaybackListener != null)
            s_sharedPlaybackListener.playbackTrackChanged();
        Intent intent = new Intent(COLLECTION_PLAYBACK_CHANGED_TRACK_ACTION);
        SRApplication.getContext().sendBroadcast(intent);
    }

    private void getAudiopediaStreamURLPlayback(int projectId, int trackRemoteId) {

        String project = "";

        // Project ids 1 to 4 map to site names; any other id leaves the site parameter empty.
        switch (projectId) {
            case 1:
                project = "lektorium";
                break;
            case 2:
                project = "reportage";
                break;
            case 3:
                project = "svidetel";
                break;
            case 4:
                project = "theatrologia";
                break;
        }

        // The URL is built directly from the remote id, so audiopedia playback needs no command.
        mStreamURL = String.format("http://media-server.example:8888/get_mp3_project_1.php?site=%s&id=%s", project, String.valueOf(trackRemoteId));

        Log.d(this.getClass().getName(), "getAudiopediaStreamURLPlayback ===========>>>>>>>>>>" + mStreamURL);

        startUrlStreamPlayback();
    }

    private void getTrackStreamURL(int trackId)
    {
        // A command detached here or in stop no longer reaches this shared callback.
        if (m_getStreamURLCommandCallback == null)
        {
            m_getStreamURLCommandCallback = new CommandCallback() {
                @Override
                public void commandSucceded(CommandBase command) {
                    GetTrackStreamURLCommand streamURLCommand = (GetTrackStreamURLCommand) command;
                    mStreamURL = streamURLCommand.streamURL();
                    // This suffix is appended to every fetched URL before playback.
                    mStreamURL += "&fix=1.mp3";
                    startUrlStreamPlayback();
                }

                @Override
                public void commandCancelled(CommandBase command) {

                }

                @Override
                public void commandFailed(CommandBase command) {
                    // A failed fetch is reported as a player error, which sets m_state to idle.
                    onPlayerError();
                }
            };
        }
        // Cancels and detaches the previous command so that only the newest track's URL is played.
        if (m_getStreamURLCommand != null)
        {
            CommandManager.sharedManager().cancelCommand(m_getStreamURLCommand);
            m_getStreamURLCommand.setCallback(null);
            m_getStreamURLCommand = null;
        }
        // The bitrate is read on each fetch, so handleBitrateChanged gets a URL at the new value.
        int bitrate = Prefs.getInstance(SRApplication.getContext()).getCurrentBitrate();
        m_getStreamURLCommand = new GetTrackStreamURLCommand(trackId, bitrate);

        m_getStreamURLCommand.setCallback(m_getStreamURLCommandCallback);

        CommandManager.sharedManager().sendCommand(m_getStreamURLCommand, true);
    }

    public void audioFocusPause() {

    }

    @Override
    public void callStateRinging()
    {

    }

    @Override
    public void callStateIddle()
    {

    }

    /**
     * Pauses the player only; callers such as playOrPause and setActive set m_state.
     */
    public void pause()
    {
        if (getPlayer() != null)
            getPlayer().pause();
    }

    /**
     * A playing collection track starts again at its position, its stream fetched at the new
     * bitrate.
     */
    @Override
    public void handleBitrateChanged() {
        if (isValidPlaying() && isCurrentPlaybackCollection())
            playTrackFromPlaylist(Prefs.getInstance(SRApplication.getContext()).getCurrentTrack(),
                    Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist(), getProgress());
    }

    @Override
    public void handleVolumeChanged() {
        // Asks the player to apply the current volume; nothing happens when there is no player.
        if (getPlayer() != null)
            getPlayer().updateVolume();
    }


    /**
     * Drops a stream URL still being fetched, so that it starts nothing after the stop, tells the
     * listener and goes idle; the play methods set their own state after.
     */
    @Override
    public void stop()
    {
        if (m_getStreamURLCommand != null)
        {
            CommandManager.sharedManager().cancelCommand(m_getStreamURLCommand);
            m_getStreamURLCommand.setCallback(null);
            m_getStreamURLCommand = null;
        }
        // The listener is told even when nothing is playing.
        getListener().onPlayerStop(this);
        m_state = PlaybackState.PLAYBACK_STATE_IDDLE;
    }

    @Override
    public void setActive(boolean active)
    {
        if (active)
        {
            // Acts only on a change and resumes only when isInterruptedState holds. A paused track
            // stays paused, while one that deactivation turned into INTERRUPTED_PLAYING plays
            // again.
            if (m_active != active)
            {
                m_active = active;
                if (isInterruptedState())
                    resume();
            }
        }
        else if (m_active != active) {

            // Deactivation, on a change only: playing becomes interrupted so activation can
            // resume it, paused is kept, anything else stops and goes idle; then changedState.
            m_active = active;

            if (isPlaying()) {
                pause();
                m_state = PlaybackState.PLAYBACK_STATE_INTERRUPTED_PLAYING;
            } else if (!isPausedState()) {
                stop();
                m_state = PlaybackState.PLAYBACK_STATE_IDDLE;
            }
            changedState();
        }
    }

    @Override
    public boolean isActive() {
        return m_active;
    }

    @Override
    public void onPlayerConnecting()
    {
        // Only forwards the event; m_state stays as the play call set it.
        if (s_sharedPlaybackListener != null)
            s_sharedPlaybackListener.playbackConnecting();
    }

    @Override
    public void onPlayerConnected()
    {
        // The only place in this class that sets m_state to PLAYING.
        m_state = PlaybackState.PLAYBACK_STATE_PLAYING;
        if (s_sharedPlaybackListener != null)
            s_sharedPlaybackListener.playbackConnected();
    }

    @Override
    public void onPlayerError()
    {
        // Both a failed URL fetch and an exception from the listener arrive here.
        m_state = PlaybackState.PLAYBACK_STATE_IDDLE;
        if (s_sharedPlaybackListener != null)
            s_sharedPlaybackListener.playbackError();
    }

    @Override
    public void onPlayerFinished()
    {
        if (s_sharedPlaybackListener != null)
            s_sharedPlaybackListener.playbackFinished();
    }

    @Override
    public void onPlayerCompleted() {
        // Runs the base class handling first, then reports finished, as onPlayerFinished does.
        super.onPlayerCompleted();
        if (s_sharedPlaybackListener != null)
            s_sharedPlaybackListener.playbackFinished();
    }
}
