/*
 * Checks three playback rules that work through the shared Prefs instance: stepping through a
 * collection playlist in plain and shuffled order, fetching a collection track again after a
 * bitrate change, and an autoshutdown time that has already passed. Each test changes Prefs or
 * calls CollectionPlaybackManager, PlaybackManager or AutoshutdownManager, then reads the result
 * back from Prefs or from the player service.
 */
package com.cynovel.staroeradio.service;

import static com.cynovel.staroeradio.service.Playback.*;
import static org.junit.Assert.assertEquals;

import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.service.managers.AutoshutdownManager;
import com.cynovel.staroeradio.service.managers.CollectionPlaybackManager;
import com.cynovel.staroeradio.service.managers.PlaybackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    Prefs prefs;

    @Before
    public void setUp() throws Exception {
        // The shared Playback start-up runs before the Prefs singleton is taken from the
        // application context, so every test begins from what that start-up prepared.
        start();
        prefs = Prefs.getInstance(SRApplication.getContext());
    }

    @Test
    public void nextAndPreviousWrapAroundThePlaylistAndFollowTheShuffledOrder() {
        // A service is built and set to playback type 1002 before the collection manager is used;
        // only its setter is called and the instance is not kept.
        Robolectric.buildService(SRPlayerService.class).create().get().setCurrentPlaybackType(1002);
        CollectionPlaybackManager manager = CollectionPlaybackManager.sharedManager();
        // Playlist 2 with track 105 current: next gives 106, then two prev steps give 104.
        prefs.setCurrentPlaylist(2);
        prefs.setCurrentTrack(105);
        manager.next();
        assertEquals(106, prefs.getCurrentTrack());
        manager.prev();
        manager.prev();
        assertEquals(104, prefs.getCurrentTrack());
        // Track 111 is treated as playlist 2's last track, so next wraps to 101 and prev from 101
        // wraps back to 111.
        prefs.setCurrentTrack(111);
        manager.next();
        assertEquals(101, prefs.getCurrentTrack());
        manager.prev();
        assertEquals(111, prefs.getCurrentTrack());

        // With shuffle on, the expected neighbours come from UserPlaylistsManager's shuffled order
        // instead of from adjacent ids, so the test compares against that manager's answers rather
        // than fixed numbers.
        UserPlaylistsManager.sharedManager().shuffleTracksForPlaylist(2);
        prefs.setShuffleModeEnabled(true);
        int first = UserPlaylistsManager.sharedManager().getFirstTrackIdentifier(2, true);
        prefs.setCurrentTrack(first);
        manager.next();
        assertEquals((int) UserPlaylistsManager.sharedManager().getNextTrackIdentifier(first, 2, true), prefs.getCurrentTrack());
        // Prev from the first shuffled track wraps to the last track of the same shuffled order.
        prefs.setCurrentTrack(first);
        manager.prev();
        assertEquals(UserPlaylistsManager.sharedManager().getLastTrackIdentifier(2, true), prefs.getCurrentTrack());

        // a playlist with no tracks after this one (the program parade's -1) has no first track to wrap to
        prefs.setCurrentPlaylist(-1);
        int before = prefs.getCurrentTrack();
        manager.next();
        assertEquals(before, prefs.getCurrentTrack());
    }

    @Test
    public void aCollectionTrackIsFetchedAgainAtTheNewBitrateFromWhereItWas() {
        // Track 102 of playlist 2 starts at 60000 ms at bitrate 32. The wait holds until the URL
        // carries br=32, the player is playing and the position has reached the start offset.
        SRPlayerService service = Robolectric.buildService(SRPlayerService.class).create().get();
        prefs.setCurrentBitrate(32);
        service.setCurrentPlaybackType(1002);
        service.playCollectionTrackFromPlaylist(102, 2, 60000);
        waitFor(() -> service.getmStreamPlayerInstance() != null && url(service).contains("br=32") && service.isPlayerPlaying()
                && service.getmStreamPlayerInstance().getCurrentPosition() >= 60000);
        // After the switch to 128, bitrateChanged must reload the same id with br=128 and keep the
        // position at 60000 ms or later, so the track is not restarted.
        prefs.setCurrentBitrate(128);
        PlaybackManager.bitrateChanged();
        waitFor(() -> url(service).contains("id=102&br=128") && service.getmStreamPlayerInstance().getCurrentPosition() >= 60000);
    }

    @Test
    public void aShutdownTimeAlreadyPastCountsAsNoneAndIsCleared() {
        // For a time one second in the past, the remaining time reads 0 and the stored time is
        // reset to -1.
        prefs.setAutoshutdownTime(System.currentTimeMillis() - 1000);
        assertEquals(0, AutoshutdownManager.getTimeBeforeAutoshutdown());
        assertEquals(-1, prefs.getAutoshutdownTime());
    }
}
