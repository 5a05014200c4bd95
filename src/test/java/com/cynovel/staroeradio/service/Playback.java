package com.cynovel.staroeradio.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynovel.staroeradio.Start;
import com.cynovel.staroeradio.collection.CollectionTests;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.commands.CommandManager;
import com.cynovel.staroeradio.player.StreamPlayer;
import com.cynovel.staroeradio.service.managers.CollectionPlaybackManager;
import com.cynovel.staroeradio.service.managers.RadioPlaybackManager;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** What the playback tests share: the local servers, the app's database, waits, and a look into the player. */
final class Playback {

    private Playback() {}

    /** Starts the servers and builds the database as the app's first start does. */
    static void start() throws Exception {
        stubserver.LocalServers.start();
        Start.network(true);
        // The managers are the app's singletons; each test's app gets new ones, as a new process does.
        ReflectionHelpers.setStaticField(RadioPlaybackManager.class, "s_sharedRadioPlaybackManager", null);
        ReflectionHelpers.setStaticField(CollectionPlaybackManager.class, "s_sharedCollectionPlaybackManager", null);
        CommandManager.sharedManager();
        DBManager.destroyManager();
        CollectionTests.migrate();
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) idle(10);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets the player's loader and the main looper run; the looper's clock moves by ms. */
    static void idle(long ms) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The ExoPlayer inside the service's StreamPlayer (null once released). */
    static SimpleExoPlayer exo(SRPlayerService service) {
        Object wrapper = ReflectionHelpers.getField((StreamPlayer) service.getmStreamPlayerInstance(), "mediaPlayerWrapper");
        return ReflectionHelpers.getField(wrapper, "player");
    }

    static String url(SRPlayerService service) {
        return ReflectionHelpers.getField((StreamPlayer) service.getmStreamPlayerInstance(), "mStreamURL");
    }
}
