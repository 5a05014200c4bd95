package com.cynovel.staroeradio.collection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.commands.CommandManager;
import com.cynovel.staroeradio.service.managers.DBMigrationManager;

import java.util.function.BooleanSupplier;

/**
 * What the collection's tests share: the local servers, the database built by the app's own
 * migration from its assets, and a wait that lets the app's threads and main looper run.
 */
final class CollectionTests {

    private CollectionTests() {}

    /** Starts the servers and builds the database as the first start does; returns when it is ready. */
    static void start() throws Exception {
        stubserver.LocalServers.start();
        CommandManager.sharedManager();
        DBManager.destroyManager();
        migrate();
    }

    /** Runs the migration as the app does (create on a first start, else update) and waits for it. */
    static void migrate() {
        final boolean[] done = new boolean[1];
        DBMigrationManager.sharedManager().setListener(new DBMigrationManager.DBMigrationManagerListener() {
            public void prepareSucceded() { done[0] = true; }
            public void prepareFailed() { throw new AssertionError("migration failed"); }
        });
        DBMigrationManager.sharedManager().migrateDatabase();
        waitFor(() -> done[0]);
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
