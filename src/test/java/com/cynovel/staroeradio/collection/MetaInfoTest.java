/*
 * Checks the meta-info panel that opens inside a track row of the add-tracks screen, and the
 * full-screen meta-info activity. Both load their text and images from the local servers once
 * `CollectionTests.start()` has run. The tests alternate between the main looper's clock and real
 * sleeps, so that background replies can be queued or delivered at chosen moments.
 */
package com.cynovel.staroeradio.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.Start;
import com.cynovel.staroeradio.collection.activities.TrackMetainfoActivity;
import com.cynovel.staroeradio.collection.activities.UserPlaylistAddTracksActivity;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.collection.views.MetaInfoView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A track's meta info: the panel that opens in its row, and the full screen. */
@RunWith(RobolectricTestRunner.class)
public class MetaInfoTest {

    @Before
    public void setUp() throws Exception {
        CollectionTests.start();
    }

    @After
    public void tearDown() {
        DBManager.destroyManager();
    }

    @Test
    public void theInfoButtonOpensAndClosesThePanelInTheRow() {
        UserPlaylistAddTracksActivity activity = Robolectric.buildActivity(UserPlaylistAddTracksActivity.class,
                new Intent().putExtra("playlistID", -2).putExtra("collectionPlaylistID", 3)).setup().visible().get();
        ListView list = activity.findViewById(R.id.tracksListView);
        CollectionTests.waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        View panel = row.findViewById(R.id.userPlaylistTracksCellMetainfoViewBackground);
        View info = row.findViewById(R.id.userPlaylistTracksCellButtonMetainfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        // Moves the main looper's clock on 600 ms, so delayed work posted by the click runs before
        // the panel is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        CollectionTests.waitFor(() -> ((TextView) row.findViewById(R.id.metainfoTextView)).length() > 0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Из балета Петра Чайковского «Щелкунчик».",
                ((TextView) row.findViewById(R.id.metainfoTextView)).getText().toString());
        // This track has three images; the page indicator is shown alongside them.
        assertEquals(3, ((ViewPager) row.findViewById(R.id.metainfoImagesPager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, row.findViewById(R.id.metainfoPageIndicator).getVisibility());

        info.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());
        // When closed, the panel's bottom margin equals minus its height, so it sits fully above
        // its place.
        assertEquals(-panel.getHeight(), ((LinearLayout.LayoutParams) panel.getLayoutParams()).bottomMargin);

        // the row goes to another track (offline) before the first one's reply is handled: that reply is
        // not taken for the new track, whose own comes once online
        MetaInfoView view = row.findViewById(R.id.userPlaylistTracksCellMetainfoView);
        TextView text = row.findViewById(R.id.metainfoTextView);
        // After the request for 101, the real sleep lets its reply arrive without the main looper
        // running. The row is then switched to 105 while offline, and going idle handles 101's
        // late reply. The text must not take that reply, and it fills with 105's text only after
        // going online.
        view.setTrackId(101);
        sleep(2000);
        Start.network(false);
        view.setTrackId(105);
        CollectionTests.idle();
        Start.network(true);
        view.setTrackId(105);
        CollectionTests.waitFor(() -> text.getText().toString().startsWith("Песня Матвея Блантера"));
    }

    /**
     * Sleeps in real time, not on the looper's clock, so background threads can progress.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void theFullScreenShowsTheTextAndImagesOrARetry() {
        TrackMetainfoActivity activity = Robolectric.buildActivity(TrackMetainfoActivity.class,
                new Intent().putExtra("trackID", 101)).setup().get();
        TextView text = activity.findViewById(R.id.metaTextView);
        CollectionTests.waitFor(() -> text.length() > 0);
        // Track 101 gives this text and two images.
        assertEquals("Танго Ежи Петерсбурского, 1937 год.", text.getText().toString());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.metainfoImagesPager)).getAdapter().getCount());

        TrackMetainfoActivity missing = Robolectric.buildActivity(TrackMetainfoActivity.class,
                new Intent().putExtra("trackID", 999)).setup().get();
        CollectionTests.waitFor(() -> missing.findViewById(R.id.internetRequestErrorView) != null);
        assertEquals("Не удалось получить информацию о композиции", ShadowToast.getTextOfLatestToast());
        assertNotNull(missing.findViewById(R.id.internetRequestErrorButton));
    }

    @Test
    public void theFullScreenLeftAndResumedBeforeItsReplyKeepsNoDialogUp() {
        // Pausing and resuming before the reply comes exercises the dialog shown while loading.
        ActivityController<TrackMetainfoActivity> left = Robolectric.buildActivity(TrackMetainfoActivity.class,
                new Intent().putExtra("trackID", 105)).create().start().resume();
        left.pause().resume();
        TextView text = left.get().findViewById(R.id.metaTextView);
        CollectionTests.waitFor(() -> text.length() > 0);
        // The extra second and idle let any late dialog appear; any dialog still showing fails the
        // test.
        sleep(1000);
        CollectionTests.idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }
}
