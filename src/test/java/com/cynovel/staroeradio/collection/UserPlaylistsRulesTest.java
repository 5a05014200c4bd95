/*
 * Checks the playlist rules on the database prepared before each test: the order and ids of
 * playlists, the order of tracks with and without shuffle, favourites, renaming, what survives a
 * migration from an older stored base version, and that a database file which cannot be opened is
 * reported as not ready. The helper favourite returns the favourites id, and column reads one
 * integer column from a cursor and closes it. Each test works through the one shared
 * UserPlaylistsManager, and tearDown destroys the database manager afterwards.
 */
package com.cynovel.staroeradio.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;
import com.cynovel.staroeradio.collection.objects.CollectionTrack;
import com.cynovel.staroeradio.collection.objects.UserPlaylist;
import com.cynovel.staroeradio.misc.Prefs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the local playlists, on the database that the migration builds from the assets. */
@RunWith(RobolectricTestRunner.class)
public class UserPlaylistsRulesTest {
    UserPlaylistsManager m = UserPlaylistsManager.sharedManager();

    @Before
    public void setUp() throws Exception {
        CollectionTests.start();
    }

    @After
    public void tearDown() {
        DBManager.destroyManager();
    }

    /**
     * Checks that the database is ready first, so a test fails here rather than later on a wrong
     * id.
     */
    static int favourite() {
        assertTrue(DBManager.sharedManager().ready());
        return DBManager.sharedManager().getFavoriteId();
    }

    /**
     * Reads the cursor from its current position to the end and closes it, so a cursor can be read
     * only once; a test that needs two columns queries twice.
     */
    List<Integer> column(Cursor c, int index) {
        List<Integer> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getInt(index));
        c.close();
        return values;
    }

    @Test
    public void systemAndFavouritesComeFirstThenNewPlaylistsEachWithItsOwnIdentifier() {
        int favourite = favourite();
        // New playlists get negative ids below -1 that differ from each other and from the
        // favourites id.
        int first = CollectionTests.newPlaylist(101, 102);
        int second = CollectionTests.newPlaylist();
        assertNotEquals(first, second);
        assertTrue(first < -1 && second < -1 && first != favourite && second != favourite);
        UserPlaylist playlist = m.userPlaylistWithID(second);
        assertEquals("Новый плейлист", playlist.name());
        assertFalse(playlist.isSystem() || playlist.isFavorite());

        // Column 0 holds the ids: the system playlists 2, 3, 4, 11 and 12, then favourites, then
        // new playlists in the order they were made. Column 1 holds the track counts, for example
        // 2 for first with tracks 101 and 102, and 0 for the empty second.
        Cursor c = m.userPlaylistsCursorWithCountTracks(null);
        assertEquals(Arrays.asList(2, 3, 4, 11, 12, favourite, first, second), column(c, 0));
        c = m.userPlaylistsCursorWithCountTracks(null);
        assertEquals(Arrays.asList(11, 8, 10, 6, 6, 0, 2, 0), column(c, 1));
    }

    @Test
    public void nextAndPreviousFollowInsertionOrderOrTheShuffledOrder() {
        // Without shuffle, moving through the playlist follows the order 105, 101, 131, 162: the
        // next track after 162 and the previous one before 105 are null, and 131 sits at index 2,
        // counting from zero.
        int p = CollectionTests.newPlaylist(105, 101, 131, 162);
        assertEquals(105, m.getFirstTrackIdentifier(p, false));
        assertEquals(131, (int) m.getNextTrackIdentifier(101, p, false));
        assertEquals(101, (int) m.getPrevTrackIdentifier(131, p, false));
        assertNull(m.getNextTrackIdentifier(162, p, false));
        assertNull(m.getPrevTrackIdentifier(105, p, false));
        assertEquals(162, m.getLastTrackIdentifier(p, false));
        assertEquals(2, m.getIndexForPlayedTrack(p, 131));

        List<Integer> added = Arrays.asList(105, 101, 131, 162);
        List<Integer> order = added;
        // Shuffles up to 20 times until the order differs from the order of adding, since a
        // shuffle of four tracks can come out unchanged.
        for (int i = 0; i < 20 && order.equals(added); i++) {
            m.shuffleTracksForPlaylist(p);
            order = new ArrayList<>();
            // Builds the shuffled order by starting at the first track and calling next until it
            // returns null.
            for (Integer t = m.getFirstTrackIdentifier(p, true); t != null; t = m.getNextTrackIdentifier(t, p, true))
                order.add(t);
        }
        assertNotEquals(added, order);
        List<Integer> back = new ArrayList<>();
        // Walks back from the last track with previous, adding each at the front; it must rebuild
        // the same order, so next and previous agree.
        for (Integer t = m.getLastTrackIdentifier(p, true); t != null; t = m.getPrevTrackIdentifier(t, p, true))
            back.add(0, t);
        assertEquals(order, back);
        // The shuffled order holds each of the four tracks exactly once.
        assertEquals(Arrays.asList(101, 105, 131, 162), sorted(order));
        // the list itself keeps the order in which the tracks were added
        assertEquals(added, column(m.tracksFromPlaylistCursor(p, null), 0));
        // a track added after a shuffle is played last
        m.insertTrackInPlaylist(new CollectionTrack(141, 60, "t", false), p);
        assertEquals(141, m.getLastTrackIdentifier(p, true));
    }

    /**
     * Sorts a copy so the caller's list keeps its order; sort(null) uses the natural order of
     * Integer.
     */
    static List<Integer> sorted(List<Integer> list) {
        List<Integer> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }

    @Test
    public void favouritesHoldTracksAddedFromTheMainScreen() {
        int favourite = favourite();
        assertTrue(m.userPlaylistWithID(favourite).isFavorite());
        assertFalse(m.existTrackInFavoritesPlaylist(103));
        // Adding and removing a track each return true here, and the membership check follows each
        // change.
        assertTrue(m.insertTrackInPlaylist(103, favourite));
        assertTrue(m.existTrackInFavoritesPlaylist(103));
        assertTrue(m.deleteTrackFromPlaylist(103, favourite));
        assertFalse(m.existTrackInFavoritesPlaylist(103));
    }

    @Test
    public void userPlaylistsAndFavouritesOutliveADatabaseUpdate() {
        int favourite = favourite();
        // Data stored before the update: track 151 in favourites, and a playlist of three tracks
        // renamed to "Вечер".
        m.insertTrackInPlaylist(151, favourite);
        int p = CollectionTests.newPlaylist(124, 102, 141);
        m.renameUserPlaylistWithID(p, "Вечер");

        // Stores an older base version, 6, before migrating again.
        Prefs.getInstance(SRApplication.getContext()).setStoredBaseVersion(6);
        CollectionTests.migrate();

        // After the migration the name, the track order, the favourites id and its track are all
        // unchanged, and a new playlist's id is still below both older ids.
        assertEquals("Вечер", m.userPlaylistWithID(p).name());
        assertEquals(Arrays.asList(124, 102, 141), column(m.tracksFromPlaylistCursor(p, null), 0));
        assertEquals(favourite, favourite());
        assertTrue(m.existTrackInFavoritesPlaylist(151));
        int next = CollectionTests.newPlaylist();
        assertTrue(next < p && next < favourite);
    }

    @Test
    public void aRenamedPlaylistIsFoundByItsNewName() {
        int p = CollectionTests.newPlaylist();
        assertTrue(m.renameUserPlaylist(m.userPlaylistWithID(p), "Вечер"));
        // The query is in capitals and finds the playlist by its new name.
        assertEquals(Arrays.asList(p), column(m.userPlaylistsCursorWithCountTracks("ВЕЧ"), 0));
    }

    @Test
    public void aDatabaseFileThatCannotBeOpenedIsNotReady() throws Exception {
        // Destroys the manager first, so that the next sharedManager call meets the file written
        // on the next line.
        DBManager.destroyManager();
        // Fills the database path with 300 lines of plain text.
        Files.write(new File(DBManager.getDatabasePath()).toPath(), "not a database\n".repeat(300).getBytes());
        // Calls ready on a separate thread with a 10-second limit, so if the call hangs the test
        // fails on a timeout instead of blocking.
        FutureTask<Boolean> ready = new FutureTask<>(() -> DBManager.sharedManager().ready());
        new Thread(ready).start();
        assertFalse(ready.get(10, TimeUnit.SECONDS));
    }
}
