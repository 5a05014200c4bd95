/*
 * Drives the main portrait screen with the player service running, using helpers from Playback.
 * start launches the local servers and builds the database, waitFor polls a condition while
 * idling, idle moves the main looper's clock forward, and exo and url read the service's player by
 * reflection. setUp then builds the screen through open, which waits for the bound service and
 * dismisses any dialog shown at start. tap clicks a view found by its content description or text,
 * and tapTop clicks a top-bar button by index. The tests check the service state, the tuner plate,
 * the title, the power lamp and the preferences.
 */
package com.cynovel.staroeradio.service;

import static com.cynovel.staroeradio.service.Playback.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.Start;
import com.cynovel.staroeradio.activity.ActivityPortrait;
import com.cynovel.staroeradio.collection.activities.ProgramParadeActivity;
import com.cynovel.staroeradio.collection.activities.UserPlaylistsActivity;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.service.managers.PlaybackManager;
import com.cynovel.staroeradio.views.PlateImageView;
import com.cynovel.staroeradio.views.TunerView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The player's parts of the main screen, with the service as Android starts and binds it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.HostContext.class, qualifiers = "w360dp-h640dp-normal-port-mdpi")
public class MainScreenPlaybackTest {
    ActivityController<ActivityPortrait> controller;
    ActivityPortrait activity;

    @Before
    public void setUp() throws Exception {
        start();
        // Empties Start's static services map before the screen is built, since a static map would
        // otherwise keep entries across tests.
        ReflectionHelpers.<Map<?, ?>>getStaticField(Start.class, "services").clear();
        open();
    }

    void open() {
        controller = Robolectric.buildActivity(ActivityPortrait.class).setup();
        activity = controller.get();
        // The service binds after setup, so open waits until the activity holds it.
        waitFor(() -> activity.getServiceInstance() != null);
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        // Dismisses whatever dialog showed at start so that it does not cover the screen the tests
        // tap.
        if (whatsNew != null) whatsNew.dismiss();
    }

    void tap(int description) {
        // idle(10) after the click lets the work the click posted run.
        find(activity.getWindow().getDecorView(), activity.getString(description)).performClick();
        idle(10);
    }

    /** The view shown with this content description, or with this text. */
    static View find(View view, String description) {
        // Matches only views that are shown, by content description or, for a TextView, by its
        // text; the search is depth-first, the first match in child order wins, and it returns
        // null if nothing matches.
        if (view.isShown() && (description.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && description.equals(((TextView) view).getText().toString()))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    /** A button of the top bar: 2 audiopedia, 3 collection, 4 radio. */
    void tapTop(int index) {
        // Reads the bar's button array through a private field; index 1 is used as well below,
        // where it starts the program screen or the playlists screen.
        View[] buttons = ReflectionHelpers.getField(activity.findViewById(R.id.ButtonsBar1), "mButtonsArray");
        buttons[index].performClick();
        idle(10);
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.ellipsizingTitleTextView)).getText().toString();
    }

    @Test
    public void aStationPlaysWithItsTrackNameAndPowerOffStopsIt() {
        SRPlayerService service = activity.getServiceInstance();
        tap(R.string.ds_btn_old_radio);
        // The connecting label shows right after the tap, before the stream plays.
        assertNotNull(find(activity.getWindow().getDecorView(), activity.getString(R.string.label_playback_state_connecting)));
        waitFor(() -> service.getState() == SRPlayerService.STREAM_PLAYER_SERVICE_STATE_PLAYING && !title().isEmpty());
        assertEquals("http://stream.radio.example:8000/ices64?fix=1.mp3", url(service));
        // Three more seconds of looper time pass and the station is still playing.
        idle(3000);
        assertEquals(SRPlayerService.STREAM_PLAYER_SERVICE_STATE_PLAYING, service.getState());
        // Power off stops the player, clears the title and resets the saved station to 0.
        tap(R.string.ds_btn_off);
        idle(100);
        assertEquals(SRPlayerService.STREAM_PLAYER_SERVICE_STATE_STOPPED, service.getState());
        assertFalse(service.isPlayerPlaying());
        assertEquals("", title());
        assertEquals(0, Prefs.getInstance(activity).getCurrentStation());
    }

    @Test
    public void theModeButtonsSwitchThePlateAndTypeAndRadioComesBackToItsStation() {
        SRPlayerService service = activity.getServiceInstance();
        TunerView tuner = activity.findViewById(R.id.Tuner);
        tap(R.string.ds_btn_music);
        waitFor(() -> service.getState() == SRPlayerService.STREAM_PLAYER_SERVICE_STATE_PLAYING);
        // With a stream playing, collection (3) sets playback type 1002 and the PLAYLIST plate and
        // stops the player; audiopedia (2) sets type 100500; radio (4) brings back CHANNEL2 and
        // plays the music stream again.
        tapTop(3);
        assertEquals(1002, PlaybackManager.currentPlaybackType());
        assertEquals(PlateImageView.PlateState.PLAYLIST, tuner.getPlateState());
        assertFalse(service.isPlayerPlaying());
        tapTop(2);
        assertEquals(100500, PlaybackManager.currentPlaybackType());
        tapTop(4);
        assertEquals(PlateImageView.PlateState.CHANNEL2, tuner.getPlateState());
        waitFor(() -> service.isPlayerPlaying() && service.getState() == SRPlayerService.STREAM_PLAYER_SERVICE_STATE_PLAYING);
        assertEquals("http://stream.radio.example:8000/music64?fix=1.mp3", url(service));
    }

    @Test
    public void aStreamThatFailsShowsTheErrorOnceAndPowersOff() {
        SRPlayerService service = activity.getServiceInstance();
        // Starts station 4 directly on the service; the error label shows, and three seconds later
        // the service is stopped and the plate is OFF.
        service.playRadioStation(4);
        idle(10);
        assertNotNull(find(activity.getWindow().getDecorView(), activity.getString(R.string.label_playback_state_error)));
        idle(3000);
        assertEquals(SRPlayerService.STREAM_PLAYER_SERVICE_STATE_STOPPED, service.getState());
        assertEquals(PlateImageView.PlateState.OFF, ((TunerView) activity.findViewById(R.id.Tuner)).getPlateState());
    }

    @Test
    public void theTitleDialogAddsAndRemovesAFavouriteAndShares() {
        SRPlayerService service = activity.getServiceInstance();
        tapTop(3);
        // Plays track 105 from playlist 2 at position 0; the title then shows that track's name.
        service.playCollectionTrackFromPlaylist(105, 2, 0);
        waitFor(() -> "Катюша".equals(title()));
        UserPlaylistsManager playlists = UserPlaylistsManager.sharedManager();
        // The loop taps the title twice and picks item 1 each time: the first pick adds 105 to
        // favourites with the add toast, and the second removes it with the remove toast; the
        // final check ties each toast to the membership it leaves.
        for (String toast : new String[] {activity.getString(R.string.add_favorit_treak), activity.getString(R.string.dell_favorit_treak)}) {
            activity.findViewById(R.id.ellipsizingTitleTextView).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(dialog).clickOnItem(1);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            assertEquals(toast.equals(activity.getString(R.string.add_favorit_treak)), playlists.existTrackInFavoritesPlaylist(105));
        }
        activity.findViewById(R.id.ellipsizingTitleTextView).performClick();
        // Item 0 starts a chooser whose wrapped intent carries the title as its text.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Катюша", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    boolean lampOn() {
        ImageView lamp = activity.findViewById(R.id.powerImageView);
        // The lamp counts as on only when its drawable was created from power_on.
        return shadowOf(lamp.getDrawable()).getCreatedFromResId() == R.drawable.power_on;
    }

    @Test
    public void aProgramTrackIsInNoPlaylistAndTheModesResumeItAtItsPosition() {
        SRPlayerService service = activity.getServiceInstance();
        Prefs prefs = Prefs.getInstance(activity);
        // A station's program: a track picked there plays in no playlist
        tap(R.string.ds_btn_old_radio);
        tapTop(1);
        // Builds the program screen from the intent that the activity started, because Robolectric
        // records started activities but does not launch them.
        ListView program = Robolectric.buildActivity(ProgramParadeActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get().getListView();
        waitFor(() -> program.getAdapter() != null);
        program.performItemClick(null, 2, 2);
        waitFor(() -> service.getState() == SRPlayerService.STREAM_PLAYER_SERVICE_STATE_PLAYING);
        // Twelve seconds of playback leave a saved progress above zero.
        idle(12000);
        int saved = prefs.getProgressPlayer();
        assertTrue(saved > 0);
        // Программа then lists the playlists, with no playlist's tracks opened over them
        tapTop(1);
        UserPlaylistsActivity playlists = Robolectric.buildActivity(UserPlaylistsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The playlists screen built from that intent opens no tracks screen of its own.
        assertNull(shadowOf(playlists).getNextStartedActivity());
        // Радио with no station, back to Коллекция: the paused track plays on
        tapTop(4);
        // Radio with no station stops the track from playing, and going back to collection plays
        // it again.
        assertFalse(service.isPlayerPlaying());
        tapTop(3);
        waitFor(service::isPlayerPlaying);
        // A station for 15 s keeps the track's saved position; back to Коллекция the lamp goes out, and play
        // starts the track there
        tapTop(4);
        tap(R.string.ds_btn_old_radio);
        waitFor(() -> service.getState() == SRPlayerService.STREAM_PLAYER_SERVICE_STATE_PLAYING);
        idle(15000);
        // Fifteen seconds on a station leave the track's saved progress unchanged.
        assertEquals(saved, prefs.getProgressPlayer());
        tapTop(3);
        assertFalse(lampOn());
        tap(R.string.ds_btn_play);
        // Waits until the player exists and has reached the saved position; the check below keeps
        // it within 5 seconds of that point, so play resumes there and not at zero.
        waitFor(() -> service.getState() == SRPlayerService.STREAM_PLAYER_SERVICE_STATE_PLAYING
                && exo(service) != null && exo(service).getCurrentPosition() >= saved);
        assertTrue(exo(service).getCurrentPosition() < saved + 5000);
        assertTrue(lampOn());
    }

    /** Leaves the main screen and opens it again; true when the service was stopped, by the screen or itself. */
    boolean leaveAndReopen() {
        SRPlayerService service = activity.getServiceInstance();
        // Runs the screen through pause, stop and destroy, then counts the service as stopped if
        // it stopped itself or the application recorded a stopService call; reopening leaves the
        // caller on a new screen.
        controller.pause().stop().destroy();
        idle(10);
        boolean stopped = shadowOf(service).isStoppedBySelf() || shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null;
        open();
        return stopped;
    }

    @Test
    public void leavingTheMainScreenKeepsPlaybackAndStopsAnIdleService() {
        // Leaving while a track plays keeps the service; leaving after power off stops it, and so
        // does leaving in radio mode with nothing playing.
        tapTop(3);
        activity.getServiceInstance().playCollectionTrackFromPlaylist(105, 2, 0);
        waitFor(activity.getServiceInstance()::isPlayerPlaying);
        assertFalse(leaveAndReopen());
        tap(R.string.ds_btn_off);
        assertTrue(leaveAndReopen());
        tapTop(4);
        assertTrue(leaveAndReopen());
    }
}
