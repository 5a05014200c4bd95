/*
 * Prepares the app's bundled SQLite database before use by copying it out of assets, either fresh
 * or as an upgrade that keeps the user's playlists. prepare() reads the stored base version from
 * Prefs and starts one of two AsyncTasks; each does file work on a background thread and reports
 * back through onPostExecute to prepareSucceded or prepareFailed, which notify the single
 * listener. A successful run stores CURRENT_DB_VERSION, which is what isReady checks. DBManager is
 * destroyed around each file swap so that the next sharedManager call opens the new file rather
 * than a stale connection.
 */
package com.cynovel.staroeradio.managers;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.managers.DBHelper;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;
import com.cynovel.staroeradio.collection.objects.ExportUserPlaylist;
import com.cynovel.staroeradio.misc.CommonDefs;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.util.BugReporter.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class DBMigrationManager {

  /**
   * CREATE is chosen when no base version has ever been stored (-1) and UPDATE otherwise; the
   * choice is kept in m_prepareType.
   */
  public enum DBMigrationManagerPrepareType {
    DBMIGRATION_MANAGER_CREATE,
    DBMIGRATION_MANAGER_UPDATE
  }

  /**
   * Called from onPostExecute on the main thread, or directly from prepare when the task cannot be
   * started.
   */
  public interface DBMigrationManagerListener {
    void prepareSucceded();
    void prepareFailed();
  }

  private final String ASSET_DB_FILE_NAME = "staroeradio_db.db";

  private static DBMigrationManager s_sharedDBMigrationManager;

  /**
   * Created on first call; every caller shares this one instance and with it the listener and the
   * prepare flags.
   */
  public static DBMigrationManager sharedManager() {
    if (s_sharedDBMigrationManager == null) {
      s_sharedDBMigrationManager = new DBMigrationManager();
    }

    return s_sharedDBMigrationManager;
  }

  private DBMigrationManagerListener m_listener;
  private DBMigrationManagerPrepareType m_prepareType;
  /**
   * Stops a second prepare() from starting another task while one is pending; prepareSucceded and
   * prepareFailed clear it again.
   */
  private boolean m_prepareLaunched = false;

  /**
   * Volatile because it is written inside doInBackground on a worker thread and read through
   * isProcessDbActive from other threads.
   */
  private volatile boolean mProcessDbActive = false;
  /**
   * True only after a successful run stored the current version, so raising CURRENT_DB_VERSION
   * makes this false again and the next prepare takes the update path.
   */
  public boolean isReady(){
    return Prefs.getInstance(SRApplication.getContext()).getStoredBaseVersion()
        == CommonDefs.CURRENT_DB_VERSION;
  }

  public void prepare() {
    if (m_prepareLaunched) return;
    mProcessDbActive = true;

    m_prepareLaunched = true;

    int baseVersion = Prefs.getInstance(SRApplication.getContext()).getStoredBaseVersion();

    // -1 means no successful preparation was ever recorded, so the database is copied fresh; any
    // other stored value, even the current one, takes the update path that carries user playlists
    // over.
    if (baseVersion == -1) {
      m_prepareType = DBMigrationManagerPrepareType.DBMIGRATION_MANAGER_CREATE;
      try {
        // execute can throw RejectedExecutionException when the executor refuses the task; failure
        // is then reported synchronously, before prepare returns.
        new CreateBaseTask().execute();
      } catch (RejectedExecutionException e) {
        e.printStackTrace();
        prepareFailed();
      } catch (Exception e) {
        e.printStackTrace();
        prepareFailed();
      }
    } else {
      m_prepareType = DBMigrationManagerPrepareType.DBMIGRATION_MANAGER_UPDATE;
      try {
        new UpdateBaseTask().execute();
      } catch (RejectedExecutionException e) {
        e.printStackTrace();
        prepareFailed();
      } catch (Exception e) {
        e.printStackTrace();
        prepareFailed();
      }
    }
  }

  /**
   * Builds the main database straight from the asset parts when there is no earlier data to keep;
   * returns 1L on success and null on any failure.
   */
  private class CreateBaseTask extends AsyncTask<Void, Void, Long> {
    @Override
    protected Long doInBackground(Void... voids) {
      mProcessDbActive = true;
      Log.d("MIGRATION_MANAGER", "dbPath: " + SRApplication.getContext().getDatabasePath(DBHelper.DATABASE_NAME).getAbsolutePath());
      try {
        File dbFile = new File(getDatabasePath());
        // If an old file exists but cannot be deleted, the task returns null and prepare reports
        // failure.
        if (dbFile.exists()){
          boolean ok = dbFile.delete();
          Log.i("DBMigration", "Remove old db before create new: "+ ok);
          if (!ok){
            return null;
          }
        }
        AssetManager assetManager = SRApplication.getContext().getAssets();
        File dataDir = new File(getDatabasesDirectoryPath());
        // The mkdirs result is not checked; if the directory is missing, the FileOutputStream
        // below throws and the catch returns null.
        dataDir.mkdirs();
        OutputStream myOutput = new FileOutputStream(getDatabasePath());
        int i = 1;
        byte[] buffer = new byte[1024];
        // the database ships split into numbered asset parts
        while(i <= CommonDefs.DB_COUNT_PARTS){
          InputStream inp = assetManager.open(String.format("staroeradio_%d.db", i));
          int length;
          // read returns -1 at the end of a part, which ends the inner loop; parts are appended in
          // order 1..DB_COUNT_PARTS, so with three parts the file holds part 1, then 2, then 3.
          while((length = inp.read(buffer))>0){
            myOutput.write(buffer, 0, length);
          }
          inp.close();
          i++;
        }
        myOutput.flush();
        myOutput.close();

        // Drops any DBManager still bound to the previous file so the sharedManager call below
        // opens the freshly written one.
        if (DBManager.isExistDatabase(false)) {
          DBManager.destroyManager();
        } else {
          Log.e("DBMigration", "Serious error. Database not found!");
        }

        // Favorites are added only if the new database opens; the task still returns success when
        // it does not.
        if (DBManager.sharedManager(false).ready()) {
          DBManager.sharedManager().addFavorite();
        }

      } catch (IOException e) {
        e.printStackTrace();
        return null;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
      return 1L;
    }

    @Override
    protected void onPostExecute(Long aLong) {

      mProcessDbActive = false;

      if (aLong == null) {
        prepareFailed();
      } else {
        prepareSucceded();
      }
    }
  }

  private class UpdateBaseTask extends AsyncTask<Void, Void, Long> {
    @Override
    protected Long doInBackground(Void... voids) {
      Log.i("DBMigration", "start update db task!");
      mProcessDbActive = true;
      boolean hasUserPlaylist = false;
      List<ExportUserPlaylist> aExportPlaylists = null;
      int minIdentifier = 0;

      // User playlists must be read out before the file is replaced, and the manager is destroyed
      // so nothing keeps the old file open.
      if (DBManager.isExistDatabase(false)) {

        aExportPlaylists = UserPlaylistsManager.sharedManager().getUserPlaylistsForExport();

        hasUserPlaylist = aExportPlaylists != null && aExportPlaylists.size() != 0;

        DBManager.destroyManager();

      } else {
        Log.i("DBMigration", "Serious error. Database not found!");
      }

      // With nothing to carry over, the assets are copied directly over the main file; the task
      // succeeds even when the new database does not open, and favorites are then skipped.
      if (!hasUserPlaylist) {
        Log.i("DBMigration", "User playlists not exists. Start simple copy/paste db!");
        if (createBase(false)){

          if (!DBManager.sharedManager(false).ready()) {
            return 1L;
          }

          DBManager.sharedManager().addFavorite();
          return 1L;
        }
        return null;
      }

      // Playlists are re-imported into a temporary copy, so the main file with the user's data
      // stays untouched until the new one is fully filled.
      if (!createBase(true)) {
        return null;
      }

      // sharedManager(true) opens the temporary database, so the UserPlaylistsManager calls below
      // write into it.
      if (!DBManager.sharedManager(true).ready()) {
        return null;
      }

      Log.i("DBMigration", "Save " + aExportPlaylists.size() + " user playlists");
      for (ExportUserPlaylist aExportPlaylist : aExportPlaylists) {

        // minIdentifier starts at 0, so only negative identifiers lower it: for identifiers -3, -1
        // and 5 it ends at -3.
        if (aExportPlaylist.identifier() < minIdentifier)
          minIdentifier = aExportPlaylist.identifier();

        // Any failed insert returns null, leaving the main database in place and the temporary one
        // partly filled.
        if (!UserPlaylistsManager.sharedManager().addPlaylist(aExportPlaylist)){
          return null;
        }

        for (Integer trackIdentifier : aExportPlaylist.trackIds()) {
          if (!UserPlaylistsManager.sharedManager().insertTrackInPlaylist(trackIdentifier, aExportPlaylist.identifier())) {
            return null;
          }
        }
      }

      DBManager.sharedManager().addFavorite();

      // Continuing the example, -3 gives an autoincrement index of -4; with no negative
      // identifiers it is -1.
      UserPlaylistsManager.sharedManager().updateAutoincrementPlaylistIndex(minIdentifier - 1);

      // Closes the temporary database before its file is renamed over the main one.
      DBManager.destroyManager();

      {   //удаление старой
        String oldPath = getDatabasePath();
        File oldDbFile = new File(oldPath);
        if (oldDbFile.exists()){
          boolean ok = oldDbFile.delete();
          Log.i("DBMigration", "Remove old main db: "+ ok);
          if (!ok){
            return null;
          }

        }
        // Checks again that the delete really removed the file before moving the temporary copy
        // onto that path.
        oldDbFile = new File(oldPath);
        if (oldDbFile.exists()){
          Log.i("DBMigration", "Error - old main db not removed!");
          return null;
        }

        String tmpPath = getTempDatabasePath();
        File tmpDbFile = new File(tmpPath);
        if (tmpDbFile.exists()){
          Log.i("DBMigration", "Copy tempDb to mainDb.");
          // renameTo moves the temporary file into the main path; if the rename fails or the
          // temporary file is missing, the block is left and the task returns null.
          boolean ok = tmpDbFile.renameTo(oldDbFile);
          if (ok){
            Log.i("DBMigration", "New mainDb created.");
            File dbFile = new File(getDatabasePath());
            if (dbFile.exists()){
              return 1L;
            } else {
              Log.i("DBMigration", "New mainDb not exists!");
            }
          }
        }

      }

      return null;
    }


    @Override
    protected void onPostExecute(Long aLong) {

      mProcessDbActive = false;

      if (aLong == null) {
        prepareFailed();
      } else {
        prepareSucceded();
      }
    }
  }

  public void setListener(DBMigrationManagerListener listener) {
    m_listener = listener;
  }

  public boolean isProcessDbActive() {
    return mProcessDbActive;
  }

  //
  // private
  //

  private void prepareSucceded() {
    // Cleared before the listener runs, so the listener may call prepare again.
    m_prepareLaunched = false;

    // Storing the version makes isReady true and sends later prepare calls down the update path.
    Prefs.getInstance(SRApplication.getContext()).setStoredBaseVersion(CommonDefs.CURRENT_DB_VERSION);

    // Drops the connection opened during migration, which in the update path belongs to the
    // temporary file, so the next access reopens the final main file.
    DBManager.destroyManager();

    if (m_listener != null) {
      m_listener.prepareSucceded();
    }
  }

  private void prepareFailed() {

    m_prepareLaunched = false;

    if (m_listener != null) {
      m_listener.prepareFailed();
    }
  }

  private String getDatabasePath() {
    return DBManager.getDatabasePath();
  }
  private String getTempDatabasePath() {
    return DBManager.getTempDatabasePath();
  }
  private String getDatabasesDirectoryPath() {
    return DBManager.getDatabasesDirectoryPath();
  }

  /**
   * Copies the asset parts into the temporary path when temp is true, otherwise into the main
   * path; returns false on a failed delete or any exception, true otherwise.
   */
  private boolean createBase(boolean temp){
    try {

      String dbPath = temp? getTempDatabasePath() : getDatabasePath();

        File dbFile = new File(dbPath);
        if (dbFile.exists()){
          boolean ok = dbFile.delete();
          Log.i("DBMigration", "Remove old db before create new: "+ ok);
          if (!ok){
            return false;
          }
        }
        AssetManager assetManager = SRApplication.getContext().getAssets();
        File dataDir = new File(getDatabasesDirectoryPath());
        dataDir.mkdirs();


      dbPath = temp? getTempDatabasePath() : getDatabasePath();

        OutputStream myOutput = new FileOutputStream(dbPath);
        int i = 1;
        byte[] buffer = new byte[1024];
        // The same ordered concatenation of numbered asset parts as in CreateBaseTask.
        while(i <= CommonDefs.DB_COUNT_PARTS){
          Log.i("DBMigration", "copy db part " + i);
          InputStream inp = assetManager.open(String.format("staroeradio_%d.db", i));
          int length;
          while((length = inp.read(buffer))>0){
            myOutput.write(buffer, 0, length);
          }
          inp.close();
          i++;
        }
        myOutput.flush();
        myOutput.close();
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

}
