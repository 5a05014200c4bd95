/*
 * Drives the two collection screens, the playlists of the server's collection and its track list,
 * against the local servers and the database that `CollectionTests` prepares. Each test gets a new
 * user playlist in setUp. Every screen is opened with that playlist as "playlistID" together with
 * a collection playlist id, and the test waits for the adapter before reading rows. The checks
 * cover navigation by tap, paging on scroll, adding and removing a track, remote-key focus, search
 * and the offline state.
 */
package com.cynovel.staroeradio.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.Start;
import com.cynovel.staroeradio.collection.activities.CollectionPlaylistsActivity;
import com.cynovel.staroeradio.collection.activities.UserPlaylistAddTracksActivity;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server's collection: its playlists, its tracks a page at a time, search, adding to a user playlist, offline. */
@RunWith(RobolectricTestRunner.class)
public class CollectionBrowseActivityTest {
    /**
     * Id of the user playlist made in setUp; every screen opened here receives it.
     */
    int playlist;

    @Before
    public void setUp() throws Exception {
        CollectionTests.start();
        playlist = CollectionTests.newPlaylist();
    }

    @After
    public void tearDown() {
        // `start()` also destroys the manager before it migrates, so each test works with a
        // database manager of its own.
        DBManager.destroyManager();
    }

    <T extends Activity> T open(Class<T> type, int collectionPlaylist) {
        // `setup()` creates, starts and resumes the activity; -1 as the collection playlist asks
        // for the whole collection, and 12 for the playlist titled "Джаз".
        return Robolectric.buildActivity(type, new Intent().putExtra("playlistID", playlist)
                .putExtra("collectionPlaylistID", collectionPlaylist)).setup().get();
    }

    static String title(ListView list, int position, int id) {
        // Builds the row afresh through the adapter with no view to reuse, so rows that are not on
        // screen can be read too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void playlistsOfTheCollectionOpenTheirTracks() {
        CollectionPlaylistsActivity activity = open(CollectionPlaylistsActivity.class, 0);
        ListView list = activity.findViewById(R.id.collectionPlaylistsListView);
        CollectionTests.waitFor(() -> list.getAdapter() != null);
        assertEquals(6, list.getCount());
        // The last of the six rows is the "all tracks" entry; the named playlists come before it.
        assertEquals("Все композиции", title(list, 5, R.id.titleView));
        assertEquals("Джаз", title(list, 4, R.id.titleView));
        // Tapping row 4 opens the track screen, passing the user playlist on and naming collection
        // playlist 12.
        list.performItemClick(null, 4, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserPlaylistAddTracksActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(playlist, opened.getIntExtra("playlistID", 0));
        assertEquals(12, opened.getIntExtra("collectionPlaylistID", 0));
    }

    @Test
    public void tracksComeAPageAtATimeAreSearchedAndAddedToThePlaylist() {
        UserPlaylistAddTracksActivity activity = open(UserPlaylistAddTracksActivity.class, -1);
        ListView list = activity.findViewById(R.id.tracksListView);
        CollectionTests.waitFor(() -> list.getAdapter() != null);
        // The adapter counts the footer row, so 20 tracks plus 1 footer make 21.
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        // scrolled to the end, the next page is asked for
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // First visible row 12 plus 9 visible rows reaches the total of 21, which is the end of
        // the list. Going idle then requests the next page: 40 tracks plus the footer make 41.
        scroll.onScroll(list, 12, 9, 21);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        CollectionTests.waitFor(() -> list.getAdapter().getCount() == 41);

        // The first tap adds track 0 to the user playlist and shows its in-playlist mark; the
        // second tap below removes it again.
        list.performItemClick(null, 0, 0);
        String first = title(list, 0, R.id.userPlaylistTracksCellTitleView);
        int track = UserPlaylistsManager.sharedManager().getFirstTrackIdentifier(playlist, false);
        assertEquals(first, UserPlaylistsManager.sharedManager().getLocalTrackWithID(track).name());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list)
                .findViewById(R.id.userPlaylistTracksCellExistInPlaylistView).getVisibility());
        list.performItemClick(null, 0, 0);
        assertFalse(UserPlaylistsManager.sharedManager().existTrackInPlaylist(track, playlist));

        // the remote's keys pass the footer by: it is no track
        UserPlaylistAddTracksActivity keys = Robolectric.buildActivity(UserPlaylistAddTracksActivity.class,
                new Intent().putExtra("playlistID", playlist).putExtra("collectionPlaylistID", -1)).setup().windowFocusChanged(true).get();
        ListView keysList = keys.findViewById(R.id.tracksListView);
        CollectionTests.waitFor(() -> keysList.getFooterViewsCount() == 1);
        keysList.requestFocus();
        // Twenty-five presses of down are more than the 20 tracks. Selection must stop at 19, the
        // last track, and the center key must not move it onto the footer.
        for (int i = 0; i < 25; i++) key(keys, KeyEvent.KEYCODE_DPAD_DOWN);
        key(keys, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(19, keysList.getSelectedItemPosition());

        // a search from a playlist of the collection goes over the whole collection
        UserPlaylistAddTracksActivity jazz = open(UserPlaylistAddTracksActivity.class, 12);
        ListView jazzList = jazz.findViewById(R.id.tracksListView);
        CollectionTests.waitFor(() -> jazzList.getAdapter() != null);
        // This playlist holds 6 tracks, fewer than a page, so no footer is added.
        assertEquals(6, jazzList.getCount());
        assertEquals(0, jazzList.getFooterViewsCount());
        EditText search = jazz.findViewById(R.id.searchField);
        // The query is in capitals yet must find "Вальс цветов", searching the whole collection
        // rather than playlist 12 alone.
        search.setText("ВАЛЬС");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        CollectionTests.waitFor(() -> jazzList.getCount() == 3);
        assertEquals("Вальс цветов", title(jazzList, 0, R.id.userPlaylistTracksCellTitleView));
    }

    /**
     * Sends a key down and then up through the view root, as real input arrives, then lets threads
     * and the main looper run.
     */
    static void key(Activity activity, int code) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(action, code));
        CollectionTests.idle();
    }

    @Test
    public void offlineTheScreensSayItAndAskNothing() {
        // With the network off before opening, each screen shows the internet status view inside
        // its background and hides its list.
        Start.network(false);
        Activity playlists = open(CollectionPlaylistsActivity.class, 0);
        assertNotNull(playlists.findViewById(R.id.collectionPlaylistsBackgroundView).findViewById(R.id.internetStatusView));
        assertEquals(View.INVISIBLE, playlists.findViewById(R.id.collectionPlaylistsListView).getVisibility());
        Activity tracks = open(UserPlaylistAddTracksActivity.class, 12);
        assertNotNull(tracks.findViewById(R.id.collectionsAddTracksListViewBackground).findViewById(R.id.internetStatusView));
        assertEquals(View.INVISIBLE, tracks.findViewById(R.id.tracksListView).getVisibility());
    }
}
