/*
 * Drives SRPlayerService through the same entry points that the screens, the foreground
 * notification, the settings screen, audio-focus changes and the autoshutdown alarm use. It then
 * checks what reaches the stream player, the notification and Prefs. setUp runs the shared
 * start-up and creates a fresh service for each test. Tests wait with waitFor and ready() because
 * a stream's URL and duration appear only once the player has taken it up. The RunningService
 * shadow lets the notification's button intents reach the running service through peekService once
 * a test sets its binder.
 */
package com.cynovel.staroeradio.service;

import static com.cynovel.staroeradio.service.Playback.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.widget.SeekBar;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.activity.SettingsActivity;
import com.cynovel.staroeradio.misc.Informer;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.service.managers.AutoshutdownManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/** The player service driven as the app's screens, its notification and its alarm drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackServiceTest.RunningService.class)
public class PlaybackServiceTest {
    /** Android answers peekService with the running service's binder, where Robolectric has none. */
    @Implements(BroadcastReceiver.class)
    public static class RunningService extends ShadowBroadcastReceiver {
        /**
         * Set by a test to the service's onBind result; while it is null, peekService answers
         * null.
         */
        static IBinder binder;

        @Implementation
        protected IBinder peekService(Context context, Intent service) {
            return binder;
        }
    }

    Prefs prefs;
    /**
     * Kept so that a test can destroy this service and check what a newly created one restores.
     */
    ServiceController<SRPlayerService> controller;
    SRPlayerService service;

    @Before
    public void setUp() throws Exception {
        start();
        prefs = Prefs.getInstance(SRApplication.getContext());
        controller = Robolectric.buildService(SRPlayerService.class).create();
        service = controller.get();
    }

    /**
     * A stream counts as ready when a player exists, its URL contains the fragment and its
     * duration is over 1. A player whose stream has not reported a length yet, or that still holds
     * the previous URL, does not pass.
     */
    boolean ready(String url) {
        return service.getmStreamPlayerInstance() != null && url(service).contains(url) && service.getmStreamPlayerInstance().getDuration() > 1;
    }

    @Test
    public void tracksPlayPauseSeekAndMoveOnAtTheirEnd() {
        service.setCurrentPlaybackType(1002);
        service.playCollectionTrackFromPlaylist(102, 2, 0);
        waitFor(() -> ready("get_mp3.php?id=102&br=128"));
        assertEquals("Рио-Рита", service.getCurrentTrackName());
        service.collectionPlaybackNextAction();
        // the notification, told of the new track at once, names it
        assertEquals("Синий платочек", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        waitFor(() -> ready("id=103"));
        // Two presses of play/pause: the first pauses and the second resumes. The idle after each
        // lets the player's state settle before the check.
        service.collectionPlaybackPlayPauseAction();
        idle(1000);
        assertFalse(service.isPlayerPlaying());
        service.collectionPlaybackPlayPauseAction();
        idle(100);
        assertTrue(service.isPlayerPlaying());
        int duration = service.getmStreamPlayerInstance().getDuration();
        // Seeking to 3000 ms before the end and idling past it makes the track end on its own, so
        // the service must move to 104 without a next call.
        service.seekTo(duration - 3000);
        idle(500);
        assertTrue(service.getmStreamPlayerInstance().getCurrentPosition() >= duration - 3000);
        idle(3000);
        waitFor(() -> ready("id=104"));
        assertEquals(104, prefs.getCurrentTrack());
        // the track that follows on its own holds the audio focus
        ShadowAudioManager audio = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
        assertNotSame(audio.getLastAbandonedAudioFocusListener(), audio.getLastAudioFocusRequest().listener);
        // After stopPlayback, play/pause starts the current track, 104, again.
        service.stopPlayback();
        service.collectionPlaybackPlayPauseAction();
        waitFor(() -> ready("id=104") && service.isPlayerPlaying());
    }

    @Test
    public void aNewServiceResumesTheLastTrackWhereItsProgressWasSaved() {
        service.setCurrentPlaybackType(1002);
        // Playing track 103 for 12 s must leave a saved progress above 9000 ms in Prefs.
        service.playCollectionTrackFromPlaylist(103, 2, 0);
        waitFor(() -> ready("id=103"));
        idle(12000);
        int saved = prefs.getProgressPlayer();
        assertTrue(saved > 9000);
        controller.destroy();
        // The new service gets no play call, yet it must reopen 103 at the saved progress or
        // later. service is reassigned so that ready() looks at the new instance.
        SRPlayerService next = Robolectric.buildService(SRPlayerService.class).create().get();
        service = next;
        waitFor(() -> ready("id=103"));
        assertTrue(next.getmStreamPlayerInstance().getCurrentPosition() >= saved);
    }

    @Test
    public void aServiceDestroyedDuringTheNowPlayingFetchSchedulesNoMoreFetches() {
        Informer informer = Informer.getInstance();
        // Informer's private handler and scheduled runnable are read by reflection. The loop idles
        // in 60000 ms steps until no update is pending, and then the service is destroyed while
        // the fetch runs.
        waitFor(() -> ReflectionHelpers.getField(informer, "m_handler") != null);
        Handler handler = ReflectionHelpers.getField(informer, "m_handler");
        Runnable next = ReflectionHelpers.getField(informer, "m_sheduledUpdate");
        Informer.Info before = informer.getCurrentTrackInfo(1);
        while (handler.hasCallbacks(next)) idle(60000);
        controller.destroy();
        // After the fetched info replaces the old object, two short idles let any follow-up
        // scheduling run. The runnable field is read again in case it was replaced.
        waitFor(() -> informer.getCurrentTrackInfo(1) != before);
        idle(10);
        idle(10);
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(informer, "m_sheduledUpdate")));
    }

    @Test
    public void volumeAndBitrateSetInSettingsReachThePlayingStream() {
        // Station 3 is set in Prefs and played. The settings volume bar at 25 must reach the
        // player as 0.25, read from the volume field of exo(service).
        prefs.setCurrentStation(3);
        service.playRadioStation(3);
        waitFor(() -> service.isPlayerPlaying());
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        SeekBar volume = settings.findViewById(R.id.volumeSeekBar);
        volume.setProgress(25);
        settings.onStopTrackingTouch(volume);
        idle(10);
        assertEquals(0.25f, (float) ReflectionHelpers.getField(exo(service), "volume"), 0.001f);
        // Bitrate position 2 is applied through the bar's own listener. The URL changes after a
        // short idle, and the state then returns to playing.
        SeekBar bitrate = settings.findViewById(R.id.bitSeekBar);
        bitrate.setProgress(2);
        shadowOf(bitrate).getOnSeekBarChangeListener().onStopTrackingTouch(bitrate);
        idle(10);
        assertEquals("http://stream.radio.example:8000/ices128?fix=1.mp3", url(service));
        waitFor(() -> service.getState() == SRPlayerService.STREAM_PLAYER_SERVICE_STATE_PLAYING);
    }

    @Test
    public void aStationPausesWhileAnotherAppTakesTheSoundAndPlaysOnWhenItIsBack() {
        service.playRadioStation(2);
        waitFor(() -> service.getState() == SRPlayerService.STREAM_PLAYER_SERVICE_STATE_PLAYING);
        // The listener comes from the service's last focus request: a transient loss pauses the
        // station, and regained focus resumes it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(1000);
        assertFalse(service.isPlayerPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(100);
        assertTrue(service.isPlayerPlaying());
    }

    @Test
    public void theNotificationNamesTheTrackAndItsButtonsControlPlayback() throws Exception {
        service.setCurrentPlaybackType(1002);
        service.playCollectionTrackFromPlaylist(105, 2, 0);
        waitFor(() -> ready("id=105"));
        // Hands the service's binder to the peekService shadow, so the notification's action
        // intents reach this service.
        RunningService.binder = service.onBind(null);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Катюша", notification.extras.getString(Notification.EXTRA_TEXT));
        // Action 1 pauses playback; action 2 moves on to track 106, and the refreshed notification
        // names it.
        notification.actions[1].actionIntent.send();
        idle(100);
        assertFalse(service.isPlayerPlaying());
        notification.actions[2].actionIntent.send();
        waitFor(() -> ready("id=106"));
        assertEquals("Тёмная ночь", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theAutoshutdownStopsPlaybackWhenItFallsDue() throws Exception {
        service.playRadioStation(1);
        waitFor(() -> service.isPlayerPlaying());
        // For one minute, the alarm's trigger time must equal now plus 60000 ms within 1000 ms.
        // Its PendingIntent is then sent directly instead of waiting for it.
        AutoshutdownManager.launchAutoshutdownAfter(1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 1000);
        alarm.operation.send();
        idle(10);
        assertFalse(service.isPlayerPlaying());
        // The shutdown leaves the service stopped, not only paused, and resets the stored time to
        // -1.
        assertEquals(SRPlayerService.STREAM_PLAYER_SERVICE_STATE_STOPPED, service.getState());
        assertEquals(-1, prefs.getAutoshutdownTime());
    }
}
