/*
 * Drives the screen that lists one playlist's tracks, built by Robolectric from an intent carrying
 * the playlist's id as the playlistID extra. open builds the screen and waits for the list's
 * adapter. row, title, search and touch then read a row, run a search or tap a button, and each
 * waits or idles so the assertions see a settled list. After UI actions the test reads the manager
 * field m and prefs to check that the screen wrote through to the playlist store and the saved
 * preferences. tearDown destroys the shared database manager after each test.
 */
package com.cynovel.staroeradio.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.activities.UserPlaylistTracksActivity;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;
import com.cynovel.staroeradio.misc.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A playlist's tracks: listed, searched, renamed, played, removed, shuffled, closed. */
@RunWith(RobolectricTestRunner.class)
public class UserPlaylistTracksActivityTest {
    /**
     * The field is set when JUnit builds the test object, before setUp runs; the tests read
     * playlist names and track membership through it.
     */
    UserPlaylistsManager m = UserPlaylistsManager.sharedManager();
    Prefs prefs;
    UserPlaylistTracksActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        CollectionTests.start();
        prefs = Prefs.getInstance(SRApplication.getContext());
    }

    @After
    public void tearDown() {
        DBManager.destroyManager();
    }

    /**
     * Without this wait the code below would call getCount on a null adapter, because the adapter
     * is set only after setup returns.
     */
    void open(int playlist) {
        activity = Robolectric.buildActivity(UserPlaylistTracksActivity.class,
                new Intent().putExtra("playlistID", playlist)).setup().get();
        list = activity.findViewById(R.id.tracksListView);
        CollectionTests.waitFor(() -> list.getAdapter() != null);
    }

    /**
     * Asks the adapter for a new row view instead of reading a laid-out child, so it works before
     * the list has been laid out.
     */
    View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(R.id.userPlaylistTracksCellTitleView)).getText().toString();
    }

    /**
     * Fires the search action as the keyboard's search key would, then waits until the adapter
     * holds exactly rows entries; for example, search("СОЛН", 1) waits until only the one matching
     * track is left.
     */
    void search(String text, int rows) {
        EditText field = activity.findViewById(R.id.searchField);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        CollectionTests.waitFor(() -> list.getAdapter().getCount() == rows);
    }

    /**
     * Sends a down event and an up event at the same instant at point (1, 1), so the button gets a
     * tap through its touch handling rather than performClick, then lets the looper run.
     */
    static void touch(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        CollectionTests.idle();
    }

    @Test
    public void listsSearchesRenamesPlaysRemovesShufflesAndCloses() {
        // Adds the three tracks 105, 101 and 131 in that order; the titles checked below show that
        // rows follow the order in which tracks were added.
        int p = CollectionTests.newPlaylist(105, 101, 131);
        open(p);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Катюша", title(0));
        assertEquals("Утомлённое солнце", title(1));

        // The query is in capitals but matches a title in lower case, so the search ignores case.
        search("СОЛН", 1);
        assertEquals("Утомлённое солнце", title(0));
        // a second search before the first is done leaves no spinner up
        EditText field = activity.findViewById(R.id.searchField);
        field.setText("КАТ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty search brings back all three rows.
        search("", 3);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());

        ((EditText) activity.findViewById(R.id.playlistNameTextField)).setText("Вечер");
        // Typing into the name field renames the stored playlist at once, with no confirm step.
        assertEquals("Вечер", m.userPlaylistWithID(p).name());

        // Clicking position 1 plays track 101, the second one added, and makes this playlist
        // current; the playing row then gets the header background.
        list.performItemClick(null, 1, 0);
        assertEquals(101, prefs.getCurrentTrack());
        assertEquals(p, prefs.getCurrentPlaylist());
        assertSame(activity.getDrawable(R.drawable.bg_program_header).getConstantState(),
                row(1).getBackground().getConstantState());

        // Gives the list a size so that getChildAt returns real row views; without a layout there
        // are no children to long-press.
        list.layout(0, 0, 480, 2000);
        list.getChildAt(2).showContextMenu();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The first menu item removes the pressed row's track, here 131 at position 2, from both
        // the list and the store.
        assertEquals("Удалить", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        CollectionTests.waitFor(() -> list.getAdapter().getCount() == 2);
        assertFalse(m.existTrackInPlaylist(131, p));

        // Two taps turn shuffle on and then off again in the preferences.
        touch(activity.findViewById(R.id.userPlaylistTracksBarButtonShuffle));
        assertTrue(prefs.getShuffleModeEnabled());
        touch(activity.findViewById(R.id.userPlaylistTracksBarButtonShuffle));
        assertFalse(prefs.getShuffleModeEnabled());

        // Closing finishes the screen with result code 1001.
        activity.findViewById(R.id.closeCollectionButton).performClick();
        assertEquals(1001, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSystemPlaylistCanBeShuffledButNotEdited() {
        // Playlist 2 is a system playlist with 11 tracks: its edit bar is hidden, only the system
        // shuffle button shows, and its name field cannot take focus.
        open(2);
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.user_playlist_tracks_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userPlaylistTracksSystemBarButtonShuffle).getVisibility());
        assertFalse(activity.findViewById(R.id.playlistNameTextField).isFocusable());
        // Keeps the latest dialog from before the long press; if the same dialog is still latest
        // afterwards, no context menu opened for a row of a system playlist.
        Dialog shown = ShadowDialog.getLatestDialog();
        list.layout(0, 0, 480, 2000);
        list.getChildAt(0).showContextMenu();
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}
