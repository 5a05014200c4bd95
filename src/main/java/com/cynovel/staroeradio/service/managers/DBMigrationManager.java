/*
 * Brings the app's database file up to the version the code expects by rebuilding it from database
 * parts bundled as assets. migrateDatabase compares the version stored in Prefs with
 * CommonDefs.CURRENT_DB_VERSION and runs CreateBaseTask when none is stored, or UpdateBaseTask
 * otherwise, each as an AsyncTask. The update path reads user playlists out of the old database,
 * builds a temporary database, writes the playlists into it, then swaps that file into the main
 * path. Each task ends on the main thread in prepareSucceded or prepareFailed, which reset the
 * launch flag and notify the one registered listener. setListener must be called before
 * migrateDatabase for the result to be seen.
 */
package com.cynovel.staroeradio.service.managers;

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

public class DBMigrationManager
{
	private static DBMigrationManager s_sharedDBMigrationManager;
	
	private DBMigrationManagerListener m_listener;
	/**
	 * Records which task migrateDatabase chose; nothing in this class reads it back.
	 */
	private DBMigrationManagerPrepareType m_prepareType;
	
	/**
	 * Blocks a second migrateDatabase call while a task is pending; prepareSucceded and
	 * prepareFailed clear it.
	 */
	private boolean m_prepareLaunched = false;
	
	private final String ASSET_DB_FILE_NAME = "staroeradio_db.db";
	
	/**
	 * Volatile because doInBackground writes it on a worker thread while isProcessDbActive may be
	 * read from another thread.
	 */
	private volatile boolean mProcessDbActive = false;
	
	public enum DBMigrationManagerPrepareType
	{
		DBMIGRATION_MANAGER_CREATE,
		DBMIGRATION_MANAGER_UPDATE
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards;
	 * instances made with the public constructor do not share its flags.
	 */
	public static DBMigrationManager sharedManager()
	{
		if(s_sharedDBMigrationManager == null)
		{
			s_sharedDBMigrationManager = new DBMigrationManager();
		}
		
		return s_sharedDBMigrationManager;
	}
	
	public DBMigrationManager()
	{
		
	}
	
	/**
	 * True for any mismatch, including the -1 stored when no base exists; e.g. stored 3 against
	 * current 4 gives true.
	 */
	public boolean needMigration()
	{
		return (Prefs.getInstance(SRApplication.getContext()).getStoredBaseVersion() != CommonDefs.CURRENT_DB_VERSION);
	}
	
	public void migrateDatabase()
	{
		if(m_prepareLaunched) return;
		
		// Set before the task starts so isProcessDbActive reports true at once. It is cleared in
		// prepareFailed or onPostExecute.
		mProcessDbActive = true;
		m_prepareLaunched = true;
		
		int storedVersion = Prefs.getInstance(SRApplication.getContext()).getStoredBaseVersion();
		// Only -1 selects the full create; any other stored value, lower or higher than the
		// current version, takes the update path.
		if(storedVersion == -1)
		{
			m_prepareType = DBMigrationManagerPrepareType.DBMIGRATION_MANAGER_CREATE;
			try {
				// If execute throws, prepareFailed runs right away on the calling thread, so both
				// flags are reset and the listener still hears of the failure.
				new CreateBaseTask().execute();
			} catch(RejectedExecutionException e){
				e.printStackTrace();
				prepareFailed();
			} catch(Exception e){
				e.printStackTrace();
				prepareFailed();
			}
		}
		else
		{
			m_prepareType = DBMigrationManagerPrepareType.DBMIGRATION_MANAGER_UPDATE;
			try {
				new UpdateBaseTask().execute();
			} catch(RejectedExecutionException e){
				e.printStackTrace();
				prepareFailed();
			} catch(Exception e){
				e.printStackTrace();
				prepareFailed();
			}
		}
	}
	
	public void setListener(DBMigrationManagerListener listener)
	{
		this.m_listener = listener;
	}
	
	public interface DBMigrationManagerListener
	{
		public void prepareSucceded();
		public void prepareFailed();
	}
	
	public boolean isProcessDbActive(){
		return mProcessDbActive;
	}
	
	/**
	 * Storing CURRENT_DB_VERSION makes needMigration return false from now on; mProcessDbActive is
	 * not touched here because onPostExecute clears it before calling this.
	 */
	private void prepareSucceded()
	{
		m_prepareLaunched = false;
		Prefs.getInstance(SRApplication.getContext()).setStoredBaseVersion(CommonDefs.CURRENT_DB_VERSION);
		//destroy old manager 
		DBManager.destroyManager();
		if(m_listener != null) m_listener.prepareSucceded();
	}
	
	private void prepareFailed()
	{
		m_prepareLaunched = false;
		mProcessDbActive = false;
		if(m_listener != null) m_listener.prepareFailed();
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
	 * Returns 1L on success and null on any failure; onPostExecute maps that onto prepareSucceded
	 * or prepareFailed.
	 */
	private class CreateBaseTask extends AsyncTask<Void, Void, Long>
	{
		@Override
		protected Long doInBackground(Void... arg0) {
			mProcessDbActive = true;

			Log.d("MIGRATION_MANAGER", "dbPath: " + SRApplication.getContext().getDatabasePath(DBHelper.DATABASE_NAME).getAbsolutePath());

			try { 
				File oldbase = new File(getDatabasePath()); 
				if (oldbase.exists()) {
				    boolean dbRemoved = oldbase.delete();
				    Log.i("DBMigration", "Remove old db before create new: " + dbRemoved);
				    // An old file that cannot be deleted fails the task before anything is
				    // written.
				    if(!dbRemoved) return null;
				}
				AssetManager assets = SRApplication.getContext().getAssets();
				
			    new File(getDatabasesDirectoryPath()).mkdirs();
			    InputStream dbIS;
			    
			    OutputStream out = new FileOutputStream(getDatabasePath());
		        byte[] buff = new byte[1024]; int r = 0;
		        // Parts staroeradio_1.db to staroeradio_N.db are appended in order into one file;
		        // with DB_COUNT_PARTS = 3, parts 1, 2 and 3 follow one another byte for byte, so
		        // the order must not change.
		        for(int i=1;i<=CommonDefs.DB_COUNT_PARTS;i++){
					dbIS = assets.open(String.format("staroeradio_%d.db", i));
			        while ((r = dbIS.read(buff)) != -1) out.write(buff, 0, r);
			        dbIS.close();
		        }
		        out.flush();
		        out.close();
			    
		        // A missing file after the copy is only logged; the task still goes on and can
		        // return 1L.
		        if(DBManager.isExistDatabase(false)){
					DBManager.destroyManager();
				}
		        else {
		        	Log.e("DBMigration", "Serious error. Database not found!");
		        }
		        
				// addFavorite runs only if the manager reports ready; a manager that is not ready
				// still leaves the result at 1L.
				if(DBManager.sharedManager(false).ready()) DBManager.sharedManager().addFavorite();
				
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
		protected void onPostExecute(final Long result)
		{
			mProcessDbActive = false;
			if(result == null)
			{
				prepareFailed();
			}
			else
			{
				prepareSucceded();
			}
		}

	}
	
	private class UpdateBaseTask extends AsyncTask<Void, Void, Long>
	{
		@Override
		protected Long doInBackground(Void... arg0) {
			Log.i("DBMigration", "start update db task!");
			
			mProcessDbActive = true;
			
			List<ExportUserPlaylist> userPlaylists = null;
			
		    if (DBManager.isExistDatabase(false)) {
				// Playlists must be read before the manager is destroyed and the file replaced;
				// with no database the list stays null and the plain copy branch runs.
				userPlaylists = UserPlaylistsManager.sharedManager().getUserPlaylistsForExport();
				DBManager.destroyManager();
			}
	        else {
	        	Log.i("DBMigration", "Serious error. Database not found!");
	        }
			
			
			// With saved playlists the new base is built at the temp path, so the main file stays
			// in place until the final swap.
			if(userPlaylists != null && userPlaylists.size() != 0){
				//Already have user playlists. Need save it!
				//create temp database with user data!
				if(!createBase(true)){
					return null;
				}
				
		        if(!DBManager.sharedManager(true).ready()) return null;
		        
		        Log.i("DBMigration", "Save " + userPlaylists.size() + " user playlists");

		        // lowest playlist id seen (user playlist ids are not positive)
		        int minPlaylistId = 0;
		        
		        // Example of the minimum: identifiers -1, -4 and -2 leave minPlaylistId at -4, so
		        // the index passed at 266 is -5.
		        for(ExportUserPlaylist epl : userPlaylists){
		        	if(epl.identifier() < minPlaylistId){
		        		minPlaylistId = epl.identifier();
		        	}
		        	// Each playlist is inserted before its tracks; any failed insert returns null
		        	// while the main file is still unchanged, and createBase deletes the leftover
		        	// temp file on the next attempt.
		        	if(UserPlaylistsManager.sharedManager().addPlaylist(epl)){
		        		List<Integer> tracks = epl.trackIds();
		        		for(Integer trackId : tracks){
		        			if(!UserPlaylistsManager.sharedManager().insertTrackInPlaylist(trackId, epl.identifier())){
		        				//may be error. bad insert. need remove all created.
		        				DBManager.destroyManager();
		        				return null;
		        			}
		        		}
		        	}
		        	else {
		        		//need remove all created
		        		DBManager.destroyManager();
		        		return null;
		        	}
		        }
				
				//here need update autoincrement index for playlists table!
				DBManager.sharedManager().addFavorite();
				UserPlaylistsManager.sharedManager().updateAutoincrementPlaylistIndex(minPlaylistId-1);
		        // The manager is released before the main file is moved aside and the temporary
		        // file is renamed over it.
		        DBManager.destroyManager();

		        //обновляем основную базу
		         
		        boolean baseRemoved = false;
				String mainDbFilePath = getDatabasePath();
				File oldbaseMain = new File(mainDbFilePath); 
				// kept aside until the temp file takes its place, and put back if that fails
				File oldbaseAside = new File(mainDbFilePath + "_old");
				if (oldbaseMain.exists()) {
					baseRemoved = oldbaseMain.renameTo(oldbaseAside);
					Log.i("DBMigration", "Remove old main db: " + baseRemoved);
					if(baseRemoved == false) return null;
				}
				
				// Existence is checked again after the move. The rename must not target a file that
				// still exists.
				File mainDbFile = new File(mainDbFilePath);
				if (mainDbFile.exists()) {
					Log.i("DBMigration", "Error - old main db not removed!");
					return null;
				}
				//create new main database from temp
				//move temp file to main db
				String tempDbFilePath = getTempDatabasePath();
				File tempDbFile = new File(tempDbFilePath);
				if(tempDbFile.exists()){
					Log.i("DBMigration", "Copy tempDb to mainDb.");
					//rename our temp file to database file
					if(tempDbFile.renameTo(mainDbFile)){
						Log.i("DBMigration", "New mainDb created.");
						oldbaseAside.delete();
						File newMainDbFile = new File(getDatabasePath());
						if(!newMainDbFile.exists()){
							Log.i("DBMigration", "New mainDb not exists!");
							return null;
						}
						return 1L;
					}
				}
				// Reached when there is no temp file or its rename failed; the backup is moved
				// back to the main path and the task fails.
				oldbaseAside.renameTo(mainDbFile);
				return null;
			}
			else {
				Log.i("DBMigration", "User playlists not exists. Start simple copy/paste db!");
				// Without playlists to keep, the assets are copied straight over the main path.
				if(createBase(false))
				{
					if(DBManager.sharedManager(false).ready()) DBManager.sharedManager().addFavorite();
				}
				else return null;
			}
				        
	        return 1L; 
		}
		
		@Override
		protected void onPostExecute(final Long result)
		{
			mProcessDbActive = false;
			if(result == null)
			{
				prepareFailed();
			}
			else
			{
				prepareSucceded();
			}
		}
	}
	
	/**
	 * Writes the asset parts to the temp or the main path, after deleting any file already there.
	 * Returns false if that delete fails or any exception is thrown, and true once the output is
	 * flushed and closed.
	 */
	private boolean createBase(boolean temp){
		try{
	        boolean baseRemoved = false;
	        String dbFilePath = temp ? getTempDatabasePath() : getDatabasePath();
			File oldBase = new File(dbFilePath); 
			if (oldBase.exists()) {
				baseRemoved = oldBase.delete();
				Log.i("DBMigration", "Remove old db before create new: " + baseRemoved);
				if(baseRemoved == false) return baseRemoved;
			}
			
	        AssetManager assets = SRApplication.getContext().getAssets();
			
		    new File(getDatabasesDirectoryPath()).mkdirs();
		    InputStream dbIS;
		    
		    OutputStream out = new FileOutputStream(temp ? getTempDatabasePath(): getDatabasePath());
	        byte[] buff = new byte[1024]; int r = 0;
	        for(int i=1;i<=CommonDefs.DB_COUNT_PARTS;i++){
	        	Log.i("DBMigration", "copy db part " + i);
				dbIS = assets.open(String.format("staroeradio_%d.db", i));
		        while ((r = dbIS.read(buff)) != -1) out.write(buff, 0, r);
		        dbIS.close();
	        }
		    out.flush();
		    out.close();
	    	
	    	return true;
        } catch(Exception ex){
             ex.printStackTrace();
        }
		return false;
	}
	
}
