package com.cynovel.staroeradio.collection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.Looper;

import com.cynovel.staroeradio.Start;

import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;
import com.cynovel.staroeradio.collection.objects.CollectionTrack;
import com.cynovel.staroeradio.commands.CommandManager;
import com.cynovel.staroeradio.service.SRPlayerService;
import com.cynovel.staroeradio.service.managers.DBMigrationManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the collection's tests share: the local servers, the database built by the app's own
 * migration from its assets, and a wait that lets the app's threads and main looper run.
 */
public final class CollectionTests {

    private CollectionTests() {}

    /** Starts the servers, builds the database as the first start does and binds the player service. */
    static void start() throws Exception {
        stubserver.LocalServers.start();
        CommandManager.sharedManager();
        Start.network(true);
        DBManager.destroyManager();
        migrate();
        // as Android does, a bind reaches the player service
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SRPlayerService.class),
                Robolectric.setupService(SRPlayerService.class).onBind(null));
    }

    /** Runs the migration as the app does (create on a first start, else update) and waits for it. */
    public static void migrate() {
        final boolean[] done = new boolean[1];
        DBMigrationManager.sharedManager().setListener(new DBMigrationManager.DBMigrationManagerListener() {
            public void prepareSucceded() { done[0] = true; }
            public void prepareFailed() { throw new AssertionError("migration failed"); }
        });
        DBMigrationManager.sharedManager().migrateDatabase();
        waitFor(() -> done[0]);
    }

    /** A new user playlist holding the given tracks of the collection; returns its identifier. */
    static int newPlaylist(int... tracks) {
        UserPlaylistsManager m = UserPlaylistsManager.sharedManager();
        assertTrue(m.addNewPlaylist());
        Cursor c = m.userPlaylistsCursorWithCountTracks(null);
        c.moveToLast();
        int id = c.getInt(0);
        c.close();
        for (int t : tracks) assertTrue(m.insertTrackInPlaylist(new CollectionTrack(t, 60, "t" + t, false), id));
        return id;
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
