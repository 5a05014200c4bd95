/*
 * Runs the app's background audio playback as an Android service that hosts one stream player,
 * which the radio and the collection/audiopedia playback managers drive through listener
 * callbacks. On creation it registers with the managers, starts the informer and a broadcast
 * receiver, then resumes whichever playback type, item and position are stored in preferences. The
 * managers hand back stream URLs through onStreamUrlRecieved, which replaces the player, and
 * report connecting, errors, finished tracks and track changes. The service turns these into its
 * own state value, wake and Wi-Fi locks, tray notification updates and app broadcasts. Each play
 * method stops current playback and requests audio focus again before delegating to a manager,
 * while focus loss pauses the player and remembers whether it was playing so that focus gain can
 * resume it.
 */
package com.cynovel.staroeradio.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.collection.objects.CollectionTrack;
import com.cynovel.staroeradio.misc.Informer;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.player.BaseStreamPlayer;
import com.cynovel.staroeradio.player.StreamPlayer;
import com.cynovel.staroeradio.player.StreamPlayerListener;
import com.cynovel.staroeradio.service.managers.AutoshutdownManager;
import com.cynovel.staroeradio.service.managers.CollectionPlaybackManager;
import com.cynovel.staroeradio.service.managers.DBMigrationManager;
import com.cynovel.staroeradio.service.managers.PlaybackManager;
import com.cynovel.staroeradio.service.managers.RadioPlaybackManager;
import com.cynovel.util.BugReporter.Log;
import com.cynovel.util.NotificationsHelper;

import java.util.Timer;
import java.util.Vector;

public class SRPlayerService extends Service implements PlaybackManager.PlaybackListener, PlaybackManager.PlaybackManagerListener {
    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    final String LOG_TAG = getClass().getName();

    public static final String ACTION_SET_PLAYBACK_TYPE = "com.cynovel.staroeradio.ACTION_SET_PLAYBACK_TYPE";

    /**
     * Of the action strings here, only the volume and bitrate actions are handled by this class,
     * through Receiver, which forwards them to PlaybackManager.
     */
    public static final String ACTION_PLAYBACK_VOLUME_CHANGED = "com.cynovel.staroeradio.ACTION_PLAYBACK_VOLUME_CHANGED";
    public static final String ACTION_PLAYBACK_BITRATE_CHANGED = "com.cynovel.staroeradio.ACTION_PLAYBACK_BITRATE_CHANGED";
    public static final String ACTION_PLAYBACK_STOP = "com.cynovel.staroeradio.ACTION_PLAYBACK_STOP";
    public static final String ACTION_PLAYBACK_RADIO_PLAY = "com.cynovel.staroeradio.ACTION_PLAYBACK_RADIO_PLAY";
    public static final String ACTION_PLAYBACK_COLLECTION_PLAY = "com.cynovel.staroeradio.ACTION_PLAYBACK_COLLECTION_PLAY";
    public static final String ACTION_PLAYBACK_COLLECTION_PLAY_PAUSE = "com.cynovel.staroeradio.ACTION_PLAYBACK_COLLECTION_PLAY_PAUSE";
    public static final String ACTION_PLAYBACK_COLLECTION_NEXT = "com.cynovel.staroeradio.ACTION_PLAYBACK_COLLECTION_NEXT";
    public static final String ACTION_PLAYBACK_COLLECTION_PREVIOUS = "com.cynovel.staroeradio.ACTION_PLAYBACK_COLLECTION_PREVIOUS";
    public static final String ACTION_PLAYBACK_AUDIOPEDIA_PLAY = "com.cynovel.staroeradio.ACTION_PLAYBACK_AUDIOPEDIA_PLAY";

    private static final String SRPLAYER_SERVICE_LAUNCH_WITH_TIMER = "needLaunchWithTimer";
    /**
     * Sent by changedStatus with the integer m_state under SRPLAYER_SERVICE_ATTRIBUTE_STATE.
     */
    public static final String SRPLAYER_SERVICE_STATUS_CHANGED_ACTION = "com.cynovel.staroeradio.srplayerservice.STATE_CHANGED";
    /**
     * Sent by changedPlaybackState with no extras, so receivers must ask the service for the state
     * itself.
     */
    public static final String SRPLAYER_SERVICE_PLAYBACK_STATUS_CHANGED_ACTION = "com.cynovel.staroeradio.srplayerservice.PLAYBACK_STATE_CHANGED";
    /**
     * Sent by changedCurrentTrack, limited to this app's package, with the track name, which may
     * be null, under SRPLAYER_SERVICE_ATTRIBUTE_CURRENT_TRACK.
     */
    public static final String SRPLAYER_SERVICE_INFORMER_CHANGED_ACTION = "com.cynovel.staroeradio.srplayerservice.INFORMER_STATE_CHANGED";

    public static final String SRPLAYER_SERVICE_ATTRIBUTE_STATE = "status";
    public static final String SRPLAYER_SERVICE_ATTRIBUTE_CURRENT_TRACK = "track_name";

    private SRPLayerServiceBinder m_binder = new SRPLayerServiceBinder();
    private Receiver m_broadcastReceiver = new Receiver();

    protected Vector m_ListEvent = new Vector();
    /**
     * The single active player: onStreamUrlRecieved replaces it, onPlayerStop stops it but keeps
     * it, and onDestroy stops and clears it.
     */
    protected BaseStreamPlayer mStreamPlayerInstance;

    /**
     * Both locks are acquired together in acquireAudioSessionWakelock when playback starts
     * connecting, and released together by stopPlayback and onDestroy.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private WifiManager.WifiLock mWifiLock = null;
    /**
     * Set by requestAudioFocus, which builds a new listener on each call, so releaseAudioFocus can
     * only abandon the most recently requested focus.
     */
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private PhoneStateListener m_phoneStateListener;
    private Timer m_serviceStartedCheckTimer;
    /**
     * Snapshot of isPlayerPlaying taken on focus loss; focus gain resumes only if it is true.
     */
    private boolean serviceWasPlaying = false;

    /**
     * getService returns the enclosing service directly, and serviceInstance holds the same object
     * once onBind has run.
     */
    public class SRPLayerServiceBinder extends Binder {
        private SRPlayerService serviceInstance;

        public SRPlayerService getService() {
            return SRPlayerService.this;
        }

        public SRPlayerService getServiceInstance() {
            return serviceInstance;
        }

        public void setServiceInstance(SRPlayerService serviceInstance) {
            this.serviceInstance = serviceInstance;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Done on every bind, so getServiceInstance is non-null for any client that received this
        // binder.
        m_binder.setServiceInstance(SRPlayerService.this);

        return m_binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs; playback is not stopped when the task is swiped away.
        Log.i(LOG_TAG, "SRPlayerService: onTaskRemoved");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "SRPlayerService: create");

        // Registration happens before the migration check, so the managers keep a reference to
        // this service even when it stops itself right below.
        RadioPlaybackManager.sharedManager().setListener(this);
        CollectionPlaybackManager.sharedManager().setListener(this);

        // While a database migration runs the service stops itself at once, without receiver,
        // informer or playback listener; onDestroy then meets mostly null fields, and the catch in
        // unregisterBroadcastReceiver absorbs the error from unregistering a receiver that was
        // never registered.
        if(DBMigrationManager.sharedManager().isProcessDbActive()) {
            Log.i(LOG_TAG, "SRPlayerService: create(DBMigrationManager worked!)");
            stopSelf();
            return;
        }

        PlaybackManager.setPlaybackListener(this);

        // The state stays NONE until a playback callback or stopPlayback changes it.
        m_state = STREAM_PLAYER_SERVICE_STATE_NONE;
        attachPhoneStateListener();
        startInformer();
        registerBroadcastReceiver();

        // Without a database the service stays up with informer and receiver running but resumes
        // nothing.
        if (!DBManager.isExistDatabase(false))
            return;

        int playbackType = PlaybackManager.currentPlaybackType();
        // This also runs playbackTrackChanged, so the notification and the track broadcast reflect
        // the restored type before any stream starts.
        setCurrentPlaybackType(playbackType);

        // Playback types: 1001 - radio, 1002 - collection, 100500 - audiopedia
        switch (playbackType) {
            case PlaybackManager.PLAYBACK_TYPE_RADIO: {
                int channel = Prefs.getInstance(SRApplication.getContext()).getCurrentStation();

                // 0 means no station selected
                if (channel != 0) {
                    playRadioStation(channel);
                }
                break;
            }

            case PlaybackManager.PLAYBACK_TYPE_COLLECTION: {
                int playlist = Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist();
                int trackID = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
                // The saved progress is passed on so a collection track resumes where it was left.
                int progress = Prefs.getInstance(SRApplication.getContext()).getProgressPlayer();

                playCollectionTrackFromPlaylist(trackID, playlist, progress);
                break;
            }

            case PlaybackManager.PLAYBACK_TYPE_AUDIOPEDIA: {
                // The id is stored as a long and narrowed to int below, which keeps only its low
                // 32 bits; progress is fixed at 0, so audiopedia tracks restart from the
                // beginning.
                long trackModelID = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaTrackModelId();
                int playlist = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaProject();
                int progress = 0;
                int rubrikModelID = Prefs.getInstance(SRApplication.getContext()).getCurrentAudiopediaRubrikModelId();

                playTrackFromAudiopediaPlaylist(playlist, (int) trackModelID, progress, rubrikModelID);
                break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "SRPlayerService: start command");

        if(DBMigrationManager.sharedManager().isProcessDbActive()) {
            Log.i(LOG_TAG, "SRPlayerService: start command(DBMigrationManager worked!)");
            stopSelf();

            return Service.START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "SRPlayerService: destroy");

        releaseAudioSessionWakelock();
        deattachPhoneStateListener();
        releaseAudioFocus();
        unregisterBroadcastReceiver();
        if (mStreamPlayerInstance != null) {

            mStreamPlayerInstance.stop();
            mStreamPlayerInstance = null;
        }
        destroyInformer();
        PlaybackManager.setPlaybackListener(null);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(LOG_TAG, "SRPlayerService: onUnbind");
        return true;
    }

    // Deliberately throws to test crash reporting
    private void checkBugReporter() {
        ((String) null).equals("bug");
    }

    /* Service playback states */
    public static final int STREAM_PLAYER_SERVICE_STATE_NONE = 1;
    public static final int STREAM_PLAYER_SERVICE_STATE_CONNECTING = 2;
    public static final int STREAM_PLAYER_SERVICE_STATE_PLAYING = 3;
    public static final int STREAM_PLAYER_SERVICE_STATE_PAUSED = 4;
    public static final int STREAM_PLAYER_SERVICE_STATE_STOPPED = 5;
    public static final int STREAM_PLAYER_SERVICE_STATE_ERROR = 6;
    private int m_state;

    public int getState() {
    	return m_state;
    }

    public static String INTENT_ATTRIBUTE_STREAM_URL = "streamURL";

    private StreamPlayerListener m_streamPlayerListener;

    private Informer m_informer;
    private Informer.InformerListener m_informerListener;

    /**
     * Radio names come from the informer for the selected channel, collection and audiopedia names
     * from CollectionPlaybackManager, and any other type gives null.
     */
    public String getCurrentTrackName() {
        int playbackType = PlaybackManager.currentPlaybackType();

        if (playbackType == PlaybackManager.PLAYBACK_TYPE_RADIO) {
            int channel = Prefs.getInstance(this).getCurrentStation();

            // Channel 0 means no station is selected, and without an informer there is no track
            // data, so both give null.
            if (channel == 0 || m_informer == null)
                return null;

            String currentTrackName = null;

            // Channels: 1 - children, 2 - music, 3 - old radio
            switch (channel) {
                case 1: {
                    currentTrackName = getString(R.string.ds_btn_children) + "\n";
                    currentTrackName = m_informer.getCurrentTrackName(channel);
                    break;
                }
                case 2: {
                    currentTrackName = getString(R.string.ds_btn_music);
                    break;
                }
                case 3: {
                    currentTrackName = getString(R.string.ds_btn_old_radio) + "\n";
                    currentTrackName = m_informer.getCurrentTrackName(channel);
                    break;
                }
            }

            return currentTrackName;
        }
        else if (playbackType == PlaybackManager.PLAYBACK_TYPE_COLLECTION) {
            return CollectionPlaybackManager.sharedManager().getCurrentTrackName();
        }
        else if (playbackType == PlaybackManager.PLAYBACK_TYPE_AUDIOPEDIA) {
            return CollectionPlaybackManager.sharedManager().getAudiopediaTrackName();
        }

        return null;
    }

    /**
     * Returns -1 when no radio station is selected or there is no informer; every non-radio type,
     * audiopedia included, is answered by the collection manager.
     */
    public long getCurrentTrackIdentifier() {
        if (PlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_RADIO) {
            int channel = Prefs.getInstance(this).getCurrentStation();

            if (channel == 0 || m_informer == null)
                return -1;

             return m_informer.getCurrentTrackInfo(channel).getIdentifier();
        } else {
            return CollectionPlaybackManager.sharedManager().getCurrentTrackId();
        }
    }

    /**
     * Wraps the informer's current radio track as a CollectionTrack, narrowing its identifier and
     * duration to int; non-radio types and a missing station or informer give null.
     */
    public CollectionTrack getCurrentCollectionTrack() {
        if (PlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_RADIO) {
            int channel = Prefs.getInstance(this).getCurrentStation();

            if (channel == 0 || m_informer == null)
                return null;

            Informer.Info info = m_informer.getCurrentTrackInfo(channel);

            return new CollectionTrack((int) info.getIdentifier(), (int) info.getDuration(),
                    info.getName(), false);
        } else {
            return null;
        }
    }

    /**
     * Every type other than radio is checked by the collection manager.
     */
    public boolean isValidPlaying() {
        if (PlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_RADIO) {
            return RadioPlaybackManager.sharedManager().isValidPlaying();
        } else {
            return CollectionPlaybackManager.sharedManager().isValidPlaying();
        }
    }

    public PlaybackManager.PlaybackState getCurrentPlaybackState() {
        return PlaybackManager.getCurrentState();
    }

    public PlaybackManager.PlaybackState getRadioPlaybackCurrentState() {
        return PlaybackManager.getRadioPlaybackCurrentState();
    }

    public PlaybackManager.PlaybackState getCollectionPlaybackCurrentState() {
        return PlaybackManager.getCollectionPlaybackCurrentState();
    }

    /**
     * Creates the informer and its forwarding listener only once, then asks for a refresh on every
     * call, so calling it again merely updates.
     */
    private void startInformer() {
        if (m_informer == null) {
            m_informer = new Informer(this);

            if (m_informerListener == null) {
                m_informerListener = new Informer.InformerListener() {
                    @Override
                    public void updateSucceded() {
                        informerUpdateSucceded();
                    }

                    @Override
                    public void updateFailed() {
                        informerUpdateFailed();
                    }
                };
            }

            m_informer.setListener(m_informerListener);
            m_informer.init(null);
        }
        m_informer.updateIfNeeded();
    }

    /**
     * Ends with a failed update so that, during radio, the notification refreshes and a null track
     * name is broadcast after the informer is gone.
     */
    private void destroyInformer() {
        if (m_informer != null) {
            m_informer.setListener(null);
            m_informer.destroy();
            m_informer = null;
        }
        informerUpdateFailed();
    }

    /**
     * Keeps the informer but detaches its listener so its updates stop reaching the service;
     * updateInformer attaches it again when playback connects.
     */
    private void stopInformer() {
        if (m_informer != null) {
            m_informer.setListener(null);
        }
        informerUpdateFailed();
    }

    /**
     * Called from playbackConnected, after stopPlayback has detached the listener.
     */
    private void updateInformer() {
        if (m_informer == null) {
            startInformer();
        } else {
            m_informer.setListener(m_informerListener);
            m_informer.updateIfNeeded();
        }
    }

    /**
     * Reads the name through getCurrentTrackName, then refreshes the notification and broadcasts
     * the name.
     */
    private void informerUpdateSucceded() {
        if (PlaybackManager.isCurrentPlaybackRadio()) {
            String currentTrackName = getCurrentTrackName();
            updateNotification(currentTrackName);
            changedCurrentTrack(currentTrackName);
        } else {
            String currentTrackName = getCurrentTrackName();
            updateNotification(currentTrackName);
            changedCurrentTrack(currentTrackName);
        }
    }

    /**
     * Only radio depends on the informer, so only radio playback has its track name cleared on
     * failure.
     */
    private void informerUpdateFailed() {
        if (PlaybackManager.isCurrentPlaybackRadio()) {
            updateNotification(null);
            changedCurrentTrack(null);
        }
    }

    private void changedCurrentTrack(String trackName) {
        Intent intent = new Intent(SRPLAYER_SERVICE_INFORMER_CHANGED_ACTION);
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra(SRPLAYER_SERVICE_ATTRIBUTE_CURRENT_TRACK, trackName);

        sendBroadcast(intent);
    }

    /**
     * During radio the notification is always shown; for the other types only a non-null,
     * non-empty name shows it.
     */
    private void updateNotification(String trackName) {
        if (PlaybackManager.isCurrentPlaybackRadio()) {
            RadioPlaybackManager.sharedManager().getCurrentChannelName();

            NotificationsHelper.getInstance().showTrayNotification(this);
        } else if (trackName != null) {

            if (trackName.equals("")) return;

            NotificationsHelper.getInstance().showTrayNotification(this);
        }
    }

    /**
     * Appends the bitrate as decimal digits to a fixed per-channel stream path; for example
     * channel 2 with bitrate 128 ends in music128, and a channel other than 1 to 3 gives null.
     */
    private String getURLForRadioChannel(int channel, int bitrate) {
        String requestAddr = null;
        Log.i(LOG_TAG, "SRPlayerService: Generating url for channel " + channel);

        switch (channel) {
            case 1: {
                requestAddr = "http://stream.example:8000/detskoe" + bitrate;
                break;
            }
            case 2: {
                requestAddr = "http://stream.example:8000/music" + bitrate;
                break;
            }
            case 3: {
                requestAddr = "http://stream.example:8000/ices" + bitrate;
                break;
            }
        }

        return requestAddr;
    }
    
    private void attachPhoneStateListener() {
	}

    /**
     * Unsubscribes with LISTEN_NONE only when a listener is stored.
     */
    private void deattachPhoneStateListener() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (m_phoneStateListener != null) {
            telManager.listen(m_phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Not limited to a package, unlike changedCurrentTrack.
     */
    private void changedStatus() {
        Intent intent = new Intent(SRPLAYER_SERVICE_STATUS_CHANGED_ACTION);
        intent.putExtra(SRPLAYER_SERVICE_ATTRIBUTE_STATE, m_state);

        sendBroadcast(intent);
    }

    private void changedPlaybackState() {
        Intent intent = new Intent(SRPLAYER_SERVICE_PLAYBACK_STATUS_CHANGED_ACTION);

        sendBroadcast(intent);
    }

    /**
     * Stores the type in PlaybackManager, then refreshes notification and track broadcast for it.
     */
    public void setCurrentPlaybackType(int playbackType) {
        PlaybackManager.setCurrentPlaybackType(playbackType);
        playbackTrackChanged();
    }

    /**
     * Stopping first releases the locks and idles both managers; focus is released before it is
     * requested so the old listener is abandoned before a new one replaces it.
     */
    public void playRadioStation(int channel) {
        stopPlayback();
        releaseAudioFocus();
        requestAudioFocus();

        RadioPlaybackManager.sharedManager().playStation(channel);
        // Pushes the new station's name to the notification and listeners right after the manager
        // starts it.
        playbackTrackChanged();
    }

    public void playTrackFromAudiopediaPlaylist(int projectId, int trackModelId, int progress, int rubrikId) {
        stopPlayback();
        releaseAudioFocus();
        requestAudioFocus();

        // The manager takes the rubrik id before the progress, so the arguments are reordered
        // here.
        CollectionPlaybackManager.sharedManager().playTrackFromAudiopediaPlaylist(projectId, trackModelId, rubrikId, progress);
    }

    public void playCollectionTrackFromPlaylist(int track, int playlist, int progress) {
        stopPlayback();
        releaseAudioFocus();
        requestAudioFocus();
        CollectionPlaybackManager.sharedManager().playTrackFromPlaylist(track, playlist, progress);
    }

    /**
     * Releases the locks and stops the player, through the managers so they go idle, but keeps
     * the instance. It broadcasts the stopped state, detaches the informer, and removes foreground
     * status together with its notification. Audio focus is not released here; the play methods
     * do that themselves.
     */
    public void stopPlayback() {
        releaseAudioSessionWakelock();

        RadioPlaybackManager.sharedManager().stop();
        CollectionPlaybackManager.sharedManager().stop();

        m_state = STREAM_PLAYER_SERVICE_STATE_STOPPED;
        changedStatus();
        stopInformer();
        stopForeground(true);
    }

    /**
     * Delegates to the collection manager, which serves both collection and audiopedia playback.
     */
    public void collectionPlaybackPrevAction() {
        CollectionPlaybackManager.sharedManager().prev();
    }

    public void collectionPlaybackNextAction() {
        CollectionPlaybackManager.sharedManager().next();
    }

    /**
     * Toggles the player, or starts the stored track again when the player holds no stream.
     */
    public void collectionPlaybackPlayPauseAction() {
        CollectionPlaybackManager.sharedManager().playOrPause();
    }

    /** Moves the collection or audiopedia playback on to the next track. */
    public static void PlaybackCollectionNext(Context context) {
        CollectionPlaybackManager.sharedManager().next();
    }

    /**
     * Dispatches on the action: autoshutdown stops playback, bitrate and volume changes go to
     * PlaybackManager.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.i(LOG_TAG, "onReceive >> " + action);

            if (AutoshutdownManager.ACTION_AUTOSHUTDOWN.equals(action)) {
                autoshutdownAction();
            } else if (ACTION_PLAYBACK_BITRATE_CHANGED.equals(action)) {
                PlaybackManager.bitrateChanged();
            } else if (ACTION_PLAYBACK_VOLUME_CHANGED.equals(action)) {
                PlaybackManager.volumeChanged();
            }
        }
    }

    /**
     * Registers for exactly the three actions Receiver handles; onDestroy unregisters it.
     */
    private void registerBroadcastReceiver() {
        if (m_broadcastReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AutoshutdownManager.ACTION_AUTOSHUTDOWN);
            filter.addAction(ACTION_PLAYBACK_BITRATE_CHANGED);
            filter.addAction(ACTION_PLAYBACK_VOLUME_CHANGED);

            registerReceiver(m_broadcastReceiver, filter);
        }
    }

    /**
     * Exceptions are ignored so onDestroy goes on even when the receiver was never registered.
     */
    private void unregisterBroadcastReceiver() {
        if (m_broadcastReceiver != null) {
            try {
                unregisterReceiver(m_broadcastReceiver);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Stops playback first, then clears the pending autoshutdown through AutoshutdownManager.
     */
    private void autoshutdownAction() {
        Log.i(LOG_TAG, "SRPlayerService>>> apply autoshutdown action");
        this.stopPlayback();

        AutoshutdownManager.cancelAutoshutdown();
    }

    public void checkValidPlaying() {

    }

    /**
     * The isHeld checks let this run before any acquire and run repeatedly without error.
     */
    private void releaseAudioSessionWakelock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (this.mWifiLock != null && this.mWifiLock.isHeld()) {
            this.mWifiLock.release();
        }

    }

    /**
     * Releasing first means a repeat call swaps in fresh locks instead of holding two sets; the
     * Wi-Fi lock keeps the network up and the partial wake lock keeps the CPU running while the
     * screen is off.
     */
    private void acquireAudioSessionWakelock() {
        releaseAudioSessionWakelock();

        this.mWifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "WiFi for Audio Session");


        this.mWifiLock.acquire();

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "For Audio Session");

        this.mWakeLock.acquire();
    }

    public boolean isServiceWasPlaying() {
        return serviceWasPlaying;
    }

    public void setServiceWasPlaying(boolean serviceWasPlaying) {
        this.serviceWasPlaying = serviceWasPlaying;
    }

    /**
     * Does nothing when no player exists.
     */
    private void pausePlaybackOnFocusLoss() {
        if (this.getmStreamPlayerInstance() != null)
            this.getmStreamPlayerInstance().pause();
    }

    /**
     * Needs a player to be present; it is only called on focus gain when serviceWasPlaying is
     * true.
     */
    private void resumePlaybackOnFocusGain() {
        this.getmStreamPlayerInstance().play();
    }

    /**
     * Locks are taken only when the wake lock is missing or not held, so a reconnect during
     * playback does not acquire them again.
     */
    @Override
    public void playbackConnecting() {
        if (mWakeLock == null || !mWakeLock.isHeld()) {
            acquireAudioSessionWakelock();
        }

        Log.w(LOG_TAG, "Playback>>> connecting");
        m_state = STREAM_PLAYER_SERVICE_STATE_CONNECTING;
        changedStatus();
    }

    @Override
    public void playbackConnected() {
        Log.w(LOG_TAG, "Playback>>> connected");
        m_state = STREAM_PLAYER_SERVICE_STATE_PLAYING;
        changedStatus();
        updateInformer();
    }

    /**
     * Clears the radio track name in the notification and broadcasts, since the stream failed.
     */
    @Override
    public void playbackError() {
        Log.w(LOG_TAG, "Playback>>> error");
        m_state = STREAM_PLAYER_SERVICE_STATE_ERROR;
        changedStatus();
        informerUpdateFailed();
    }

    @Override
    public void playbackFinished() {
        Log.w(LOG_TAG, "Playback>>> stopped");
        m_state = STREAM_PLAYER_SERVICE_STATE_STOPPED;
        changedStatus();
        // Focus is released before moving on. For collection and audiopedia, a finished track
        // advances to the next one, which takes the focus again. A finished radio stream stays
        // stopped.
        releaseAudioFocus();

        if (PlaybackManager.currentPlaybackType() != PlaybackManager.PLAYBACK_TYPE_RADIO) {
            requestAudioFocus();
            collectionPlaybackNextAction();
        }
    }

    /**
     * Called by the managers and by setCurrentPlaybackType and playRadioStation, so the name shown
     * always comes from getCurrentTrackName.
     */
    @Override
    public void playbackTrackChanged() {
        Log.w(LOG_TAG, "Playback>>> changed current track");
        String currentTrackName = getCurrentTrackName();
        updateNotification(currentTrackName);
        changedCurrentTrack(currentTrackName);
    }

    /**
     * Broadcasts the state change, then refreshes the notification with the current name.
     */
    @Override
    public void playbackStateChanged() {
        changedPlaybackState();

        updateNotification(getCurrentTrackName());
    }

    /**
     * False when no player exists yet.
     */
    public boolean isPlayerPlaying() {
        if (mStreamPlayerInstance != null) {
            return mStreamPlayerInstance.isPlaying();
        }
        else {
            return false;
        }
    }

    /**
     * Asks for full, lasting focus on the music stream; a failed request is only logged and
     * playback goes on regardless.
     */
    private void requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

                // For example, a call brings LOSS_TRANSIENT while playing: serviceWasPlaying
                // becomes true and the player pauses, and the later GAIN resumes it; had it been
                // paused already, the flag is false and it stays paused.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN: {
                        Log.i(LOG_TAG, "SRPlayerService>>> focusChanged - AUDIOFOCUS_GAIN");
                        if (isServiceWasPlaying()) {

                            resumePlaybackOnFocusGain();

                        }
                        break;
                    }

                    // Ducking is ignored, so playback keeps going unchanged.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                        Log.i(LOG_TAG, "SRPlayerService>>> focusChanged - AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        break;
                    }

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                        Log.i(LOG_TAG, "SRPlayerService>>> focusChanged - AUDIOFOCUS_LOSS_TRANSIENT");
                        setServiceWasPlaying(isPlayerPlaying());

                        pausePlaybackOnFocusLoss();


                        break;
                    }

                    case AudioManager.AUDIOFOCUS_LOSS: {
                        Log.i(LOG_TAG, "SRPlayerService>>> focusChanged - AUDIOFOCUS_LOSS");
                        setServiceWasPlaying(isPlayerPlaying());

                        pausePlaybackOnFocusLoss();

                        break;
                    }
                }
            }
        };

        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.d(this.getClass().getName(), "AUDIOFOCUS_REQUEST_FAILED");
        }
    }

    /**
     * Does nothing before the first request, since both fields are still null.
     */
    private void releaseAudioFocus() {
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    public BaseStreamPlayer getmStreamPlayerInstance() {
        return mStreamPlayerInstance;
    }

    /**
     * Position in milliseconds on the current player, which must exist.
     */
    public void seekTo(int msec) {
        this.getmStreamPlayerInstance().seekTo(msec);
    }

    public void setmStreamPlayerInstance(BaseStreamPlayer mStreamPlayerInstance) {
        this.mStreamPlayerInstance = mStreamPlayerInstance;
    }

    /**
     * Replaces any running player with a new StreamPlayer that reports to the requesting manager
     * rather than to the service, then starts it at startPosition.
     */
    @Override
    public void onStreamUrlRecieved(PlaybackManager manager, String urlToPlay, int startPosition) {
        Log.d(this.getClass().getName(),"onStreamUrlRecieved " + urlToPlay);

        if (this.mStreamPlayerInstance != null) {
            mStreamPlayerInstance.stop();
            mStreamPlayerInstance = null;
        }

        this.mStreamPlayerInstance = new StreamPlayer();
        mStreamPlayerInstance.setPlayerListener(manager);
        mStreamPlayerInstance.start(urlToPlay, startPosition, false);
    }

    /**
     * Same replacement as above, but started without a position, through the two-argument start.
     */
    @Override
    public void onStreamUrlRecieved(PlaybackManager manager, String urlToPlay) {
        Log.d(this.getClass().getName(),"onStreamUrlRecieved "  + urlToPlay) ;

        if (this.mStreamPlayerInstance != null)
        {
            mStreamPlayerInstance.stop();
            mStreamPlayerInstance = null;
        }

        this.mStreamPlayerInstance = new StreamPlayer();
        mStreamPlayerInstance.setPlayerListener(manager);
        mStreamPlayerInstance.start(urlToPlay, true);
    }

    /**
     * Stops the player but keeps the instance, so isPlayerPlaying and the getter still see it; it
     * does nothing when there is no player.
     */
    @Override
    public void onPlayerStop(PlaybackManager playbackManager) {
        if (this.getmStreamPlayerInstance() == null) return;

        mStreamPlayerInstance.stop();
    }

}
