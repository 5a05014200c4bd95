/*
 * Drives the screen listing the playlists. open builds it from an intent and finds its list, and
 * row reads one row's title and track count joined by a space. The first test adds, searches,
 * opens and deletes a playlist, checking each step on the list and in UserPlaylistsManager. The
 * second test checks that an intent extra opens the current playlist's tracks only once a current
 * playlist is stored in the preferences. tearDown destroys the database manager after each test.
 */
package com.cynovel.staroeradio.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.activities.UserPlaylistTracksActivity;
import com.cynovel.staroeradio.collection.activities.UserPlaylistsActivity;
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

/** The user's playlists: listed with their counts, created, searched, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class UserPlaylistsActivityTest {
    UserPlaylistsActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        CollectionTests.start();
    }

    @After
    public void tearDown() {
        DBManager.destroyManager();
    }

    /**
     * open does not wait for the adapter, so any caller that reads rows must wait itself, as the
     * first test does.
     */
    void open(Intent intent) {
        activity = Robolectric.buildActivity(UserPlaylistsActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.UserPlaylistsListView);
    }

    /**
     * Gives strings such as "Старое радио 11": the title, a space, then the number of tracks.
     */
    String row(int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.titleView)).getText() + " " + ((TextView) row.findViewById(R.id.countView)).getText();
    }

    @Test
    public void listsCreatesSearchesOpensAndDeletes() {
        open(new Intent());
        CollectionTests.waitFor(() -> list.getAdapter() != null);
        // Six playlists exist before any is added; the system playlists come first and favourites
        // comes last with no tracks.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Старое радио 11", row(0));
        assertEquals("Избранное 0", row(5));

        // Adding a playlist appends a row and also starts the tracks screen for it, passing the
        // new playlist's id in the playlistID extra.
        activity.findViewById(R.id.collectionsUserPlaylistsButtonAdd).performClick();
        // a key on the list before the next frame lays it out with the new count
        list.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Новый плейлист 0", row(6));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserPlaylistTracksActivity.class.getName(), opened.getComponent().getClassName());
        // Falls back to 0 if the extra is missing, so the lookup below would then find no
        // playlist.
        int created = opened.getIntExtra("playlistID", 0);
        assertEquals("Новый плейлист", UserPlaylistsManager.sharedManager().userPlaylistWithID(created).name());

        EditText search = activity.findViewById(R.id.collectionsSearchField);
        search.setText("НОВ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The query "НОВ" is in capitals and leaves only the new playlist, so clicking position 0
        // opens that playlist.
        CollectionTests.waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals(created, shadowOf(activity).getNextStartedActivity().getIntExtra("playlistID", 0));

        // the favourites have no menu; a user playlist is deleted from its menu
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Clearing the search gives seven rows: the six from the start plus the new playlist.
        CollectionTests.waitFor(() -> list.getAdapter().getCount() == 7);
        list.layout(0, 0, 480, 2000);
        Dialog shown = ShadowDialog.getLatestDialog();
        // Row 5 is favourites; the latest dialog stays the same, so no menu opened for it.
        list.getChildAt(5).showContextMenu();
        assertSame(shown, ShadowDialog.getLatestDialog());
        list.getChildAt(6).showContextMenu();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Deleting the user playlist at row 6 brings the count back to 6 and removes the playlist
        // from the manager.
        assertEquals("Удалить плейлист", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        CollectionTests.waitFor(() -> list.getAdapter().getCount() == 6);
        assertNull(UserPlaylistsManager.sharedManager().userPlaylistWithID(created));
    }

    @Test
    public void opensTheCurrentPlaylistWhenAsked() {
        // While the stored current playlist is still at its default of 999, as PrefsTest reads it,
        // nothing opens; once 11 is stored, a new screen opens playlist 11's tracks.
        Intent ask = new Intent().putExtra("isNeedShowPlaylistTracks", true);
        open(ask);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Prefs.getInstance(SRApplication.getContext()).setCurrentPlaylist(11);
        open(ask);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(11, opened.getIntExtra("playlistID", 0));
        // Masks out the one flag, because the intent may carry other flags as well.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
    }
}
