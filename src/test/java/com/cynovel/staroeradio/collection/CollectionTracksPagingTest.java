/*
 * Calls the shared `CollectionTracksManager` directly against the local servers and counts its
 * success and failure callbacks. The manager appends pages of 20 tracks until a shorter page
 * arrives. An offset of 0 starts the list over.
 */
package com.cynovel.staroeradio.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynovel.staroeradio.collection.managers.CollectionTracksManager;
import com.cynovel.staroeradio.collection.managers.listeners.CollectionTracksManagerListener;
import com.cynovel.staroeradio.commands.CommandManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's collection is asked for 20 tracks a page; a short page is the last. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTracksPagingTest {
    /**
     * A shared instance, so the listener is added in setUp and removed in tearDown, and none
     * outlives its test.
     */
    CollectionTracksManager m = CollectionTracksManager.sharedManager();
    /**
     * Index 0 counts successes and index 1 counts failures.
     */
    int[] answers = new int[2];
    CollectionTracksManagerListener listener = new CollectionTracksManagerListener() {
        public void updateSucceded() { answers[0]++; }
        public void updateFailed() { answers[1]++; }
    };

    @Before
    public void setUp() throws Exception {
        stubserver.LocalServers.start();
        CommandManager.sharedManager();
        m.addListener(listener);
    }

    @After
    public void tearDown() {
        m.removeListener(listener);
    }

    /**
     * Records the success count first and waits for it to rise, so the call returns only after
     * this request has succeeded; a failure ends in the wait's timeout.
     */
    void update(int offset, String search, int playlist) {
        int before = answers[0];
        m.update(offset, search, playlist);
        CollectionTests.waitFor(() -> answers[0] > before);
    }

    @Test
    public void pagesOfTwentyAreAppendedUntilAShortOne() {
        update(0, null, -1);
        assertEquals(20, m.receivedTracks().size());
        assertTrue(m.canLoadMoreTracks());
        update(20, null, -1);
        assertEquals(40, m.receivedTracks().size());
        update(40, null, -1);
        // 40 plus a short page of 5 gives 45, and a page under 20 ends loading.
        assertEquals(45, m.receivedTracks().size());
        assertFalse(m.canLoadMoreTracks());
        // a new first page starts the list again
        update(0, null, 12);
        // Playlist 12 replaces the 45 tracks with its own 6.
        assertEquals(6, m.receivedTracks().size());
        assertFalse(m.canLoadMoreTracks());
        // a reload of 50 shown tracks that brings back fewer is the end
        int before = answers[0];
        // Asking again for the 50 tracks on show gets back only 45, which marks the end.
        m.update(0, 50, null, -1);
        CollectionTests.waitFor(() -> answers[0] > before);
        assertEquals(45, m.receivedTracks().size());
        assertFalse(m.canLoadMoreTracks());
    }
}
