/*
 * Runs the TV screens in a television configuration with a real SRPlayerService bound. It checks
 * the launcher's route to the browse screen, station cards that open the player, the player's
 * visualizer and refresh cycle, the switch-off header, and the titles of two other screens. setUp
 * starts the local servers and network access, sets the UI mode to television, and registers the
 * service's binder so that any bindService for SRPlayerService receives it. The static helpers
 * open activities, find the browse fragment, read header names and click items, and each idles the
 * main looper so that posted work runs before the assertions.
 */
package com.cynovel.staroeradio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.recyclerview.widget.RecyclerView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.Start;
import com.cynovel.staroeradio.activity.ActivityLauncher;
import com.cynovel.staroeradio.misc.Informer;
import com.cynovel.staroeradio.service.SRPlayerService;
import com.cynovel.staroeradio.service.managers.RadioPlaybackManager;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The TV screens on a television, with the player service bound as Android binds it and the local servers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xlarge-land-television-mdpi")
public class TVScreensTest {
    /**
     * One instance per test; since screens that bind SRPlayerService get its binder, checks on it
     * see what the screens did.
     */
    SRPlayerService service;

    @Before
    public void tv() throws Exception {
        stubserver.LocalServers.start();
        Start.network(true);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        service = Robolectric.setupService(SRPlayerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, SRPlayerService.class), service.onBind(null));
    }

    /**
     * Polls up to 300 times, each a 10 ms real sleep followed by a main-looper idle, about 3 s in
     * all; if the condition is still false, the final check fails with "timed out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Takes the activity through its full start-up, then runs whatever that start-up posted to the
     * main looper.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static TVMainFragment browse() {
        // The launcher is expected to start another activity instead of showing its own. That
        // intent is opened as TVMainActivity, and the browse fragment is found by its id.
        Intent tv = shadowOf(Robolectric.setupActivity(ActivityLauncher.class)).getNextStartedActivity();
        return (TVMainFragment) open(TVMainActivity.class, tv).getFragmentManager().findFragmentById(R.id.tv_main_fragment);
    }

    static String header(TVMainFragment browse, int position) {
        // Headers have their own adapter apart from the rows, so the name is read from the headers
        // fragment's adapter at that position.
        return ((ListRow) browse.getHeadersFragment().getAdapter().get(position)).getHeaderItem().getName();
    }

    static void click(RecyclerView list, int position) {
        ((ItemBridgeAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position)).getViewHolder().view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLauncherOpensTheRadioHeaderAndThreeStations() {
        TVMainFragment browse = browse();
        // Exactly one header, and a first row of three station cards.
        assertEquals(1, browse.getHeadersFragment().getAdapter().size());
        assertEquals("Радио", header(browse, 0));
        assertEquals(3, ((ListRow) browse.getAdapter().get(0)).getAdapter().size());
    }

    @Test
    public void aStationCardPlaysItWithItsNowPlayingLine() throws Exception {
        TVMainFragment browse = browse();
        // Clicking the third card, position 2, must start the player with station number 3 in the
        // extra.
        click(((ListRowPresenter.ViewHolder) browse.getRowsFragment().getRowViewHolder(0)).getGridView(), 2);
        Intent intent = shadowOf(browse.getActivity()).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra(TVMainFragment.PLAYER_TARGETRADIONUMBER, 0));

        TVPlayerActivity player = open(TVPlayerActivity.class, intent);
        // The player opens from that intent, so only the extra selects the station; the service
        // must then play channel 3.
        waitFor(service::isPlayerPlaying);
        assertEquals(3, RadioPlaybackManager.sharedManager().getCurrentChannel());
        TextView line = player.findViewById(R.id.textview_currentinfo);
        // The now-playing line fills in after the player opens. It must match Informer's name for
        // station 3, and the media session must report playing.
        waitFor(() -> line.getText().length() > 1);
        assertEquals(Informer.getInstance().getCurrentTrackName(3), line.getText().toString());
        assertEquals("Старое радио", ((TextView) player.findViewById(R.id.textview_station)).getText().toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, MediaSessionHelper.getInstance().getmSession().getController().getPlaybackState().getState());
    }

    @Test
    public void leavingThePlayerReleasesTheVisualizerAndStopsTheRefreshUntilItComesBack() {
        // RECORD_AUDIO is granted so that the player builds its visualizer; that first instance is
        // kept to check that stop released it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<TVPlayerActivity> controller = Robolectric.buildActivity(TVPlayerActivity.class,
                new Intent().putExtra(TVMainFragment.PLAYER_TARGETRADIONUMBER, 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TVPlayerActivity player = controller.get();
        Visualizer visualizer = player.visualiserObject;
        assertTrue(player.mUiHandler.hasCallbacks(player.refreshCurrentInfoRunnable));
        controller.pause().stop();
        // A released Visualizer throws IllegalStateException from getEnabled. After start and
        // resume, a new enabled visualizer and the refresh runnable are expected again.
        assertThrows(IllegalStateException.class, visualizer::getEnabled);
        assertFalse(player.mUiHandler.hasCallbacks(player.refreshCurrentInfoRunnable));
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.visualiserObject.getEnabled());
        assertTrue(player.mUiHandler.hasCallbacks(player.refreshCurrentInfoRunnable));
    }

    @Test
    public void theSwitchOffHeaderStopsTheRadio() throws Exception {
        // With a station playing, a second header appears; clicking it stops playback and removes
        // that header, leaving one.
        service.playRadioStation(1);
        waitFor(service::isPlayerPlaying);
        TVMainFragment browse = browse();
        assertEquals("Выключить", header(browse, 1));
        click(browse.getHeadersFragment().getVerticalGridView(), 1);
        assertFalse(service.isPlayerPlaying());
        assertEquals(1, browse.getHeadersFragment().getAdapter().size());
    }

    @Test
    public void theAudiopediaAndPlaylistsScreensShowTheirLayouts() {
        // For both screens, the first child of the root layout is taken as the title, and each
        // must show its own heading.
        for (Class<? extends Activity> type : new Class[] {TVAudiopediaActivity.class, TVPlaylistsActivity.class}) {
            ViewGroup content = open(type, null).findViewById(android.R.id.content);
            TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            assertEquals(type == TVAudiopediaActivity.class ? "Аудиопедия" : "Плейлисты", title.getText().toString());
        }
    }
}
