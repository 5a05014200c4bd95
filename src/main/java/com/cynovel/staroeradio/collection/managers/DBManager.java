/*
 * Gives the app one shared, lazily created connection to an existing SQLite file, either
 * staroeradio.db or staroeradio.db_tmp, opened on a background thread. The constructor starts
 * DatabaseInitThread, which runs init() and then counts down mInitLatcher. ready() blocks on that
 * latch, so callers check it before anything else. query(), rawQuery() and the simple transactions
 * each take every permit of mTransactionsLocker, so a read waits for an open transaction to end,
 * and a transaction waits for a running read. insert, update and delete are serialized on the
 * instance monitor instead.
 */
package com.cynovel.staroeradio.collection.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cynovel.staroeradio.SRApplication;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

public class DBManager
{
	/**
	 * Every locked operation acquires this full count, so the semaphore admits one holder at a
	 * time.
	 */
	public static final int MAX_TRANS_PERMITS = 2;
	
	/**
	 * Returned by sharedManager until destroyManager clears it.
	 */
	static DBManager s_sharedDatabaseManager;
	
	private DBHelper mOpenHelper = null;
	private SQLiteDatabase mDatabase = null;

	private Semaphore mTransactionsLocker = null;
	/**
	 * Counted down once by DatabaseInitThread after init() returns or throws; ready() waits on it.
	 */
	private CountDownLatch mInitLatcher = null;
	private boolean m_isTemp = false;
	/**
	 * Set by init() when the chosen file is absent; ready() then answers false without waiting.
	 */
	private boolean mIsDatabaseFileNotExist = false;
	
	private DBManager() 
	{
		mTransactionsLocker = new Semaphore(MAX_TRANS_PERMITS);
		mInitLatcher = new CountDownLatch(1);
		new DatabaseInitThread().start();
	}
	
	/**
	 * Each instance starts its own init thread, so the file is opened off the caller's thread.
	 */
	private DBManager(boolean isTemp) 
	{
		m_isTemp = isTemp;
		mTransactionsLocker = new Semaphore(MAX_TRANS_PERMITS);
		mInitLatcher = new CountDownLatch(1);
		new DatabaseInitThread().start();
	}
	
	public static DBManager sharedManager()
	{
		if(s_sharedDatabaseManager == null)
			s_sharedDatabaseManager = new DBManager();
		
		return s_sharedDatabaseManager;
	}
	
	public static DBManager sharedManager(boolean isTemp)
	{
		// isTemp matters only when no instance exists yet; an existing instance is returned
		// unchanged, whichever file it opened.
		if(s_sharedDatabaseManager == null)
			s_sharedDatabaseManager = new DBManager(isTemp);
		
		return s_sharedDatabaseManager;
	}
	
	public static void destroyManager()
	{
		// After this, the next sharedManager call builds a new instance, which reopens the file on
		// a fresh init thread.
		if(s_sharedDatabaseManager != null)
		{
			s_sharedDatabaseManager.destroy();
			s_sharedDatabaseManager = null;
		}
	}

	public static boolean isExistDatabase(boolean isTemp)
	{
		// Checks the file on disk directly, so no instance or open connection is needed.
		String dbPath = (isTemp == true ? getTempDatabasePath() : getDatabasePath());
		File fileDB = new File(dbPath);
		if(fileDB != null && fileDB.exists())
			return true;
		
		return false;
	}
	
	public static String getDatabasePath()
	{
		return SRApplication.getContext().getDatabasePath("staroeradio.db").getAbsolutePath();
	}
	public static String getTempDatabasePath()
	{
		return SRApplication.getContext().getDatabasePath("staroeradio.db_tmp").getAbsolutePath();
	}
	
	public static String getDatabasesDirectoryPath()
	{
		String dbPath = SRApplication.getContext().getDatabasePath("staroeradio.db").getAbsolutePath();
		// Cuts the path at the file name and keeps the trailing separator: d/staroeradio.db gives
		// d/.
		return dbPath.substring(0, dbPath.indexOf("staroeradio.db"));
	}
	
	private void init()
	{
		File fileDatabase = null;
		if(m_isTemp == true)
			fileDatabase = SRApplication.getContext().getDatabasePath("staroeradio.db_tmp"); 
		else
			fileDatabase = SRApplication.getContext().getDatabasePath("staroeradio.db"); 

		// openDatabase below is not given CREATE_IF_NECESSARY, so a missing file is caught here
		// instead of being created, and mDatabase stays null.
		if(fileDatabase.exists() == false){
			Log.e("DBManager", "db file not exist!");
			mIsDatabaseFileNotExist = true; 
			return;
		}
		Log.i("DBManager", "open db connection!");
		// OPEN_READWRITE is zero, so these flags open the file read-write and skip locale collator
		// setup.
		mDatabase = SQLiteDatabase.openDatabase(fileDatabase.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		mIsDatabaseFileNotExist = false; 
	}
	
	public void destroy()
	{
		closeDatabase();
	}
	
	/*
	 * UPDATE & INSERT TRANSACTION METHODS
	 */	
	
	public boolean beginSimpleTransaction()
	{
		// Blocks until no query or other transaction holds the lock. A false result means the wait
		// was interrupted, no transaction was begun, and endSimpleTransaction must not follow.
		return beginTransaction(MAX_TRANS_PERMITS);
	}
	
	public void endSimpleTransaction()
	{
		// Commits only if setTransactionSuccessful ran after the begin, otherwise rolls back, and
		// then returns the permits.
		endTransaction(MAX_TRANS_PERMITS);
	}
	
	public void setTransactionSuccessful()
	{
		mDatabase.setTransactionSuccessful();
	}
	
	
	/*
	 * COMMON METHODS
	 */
	
	public boolean ready()
	{
		try {
			// Answers false at once if init already found no file. Otherwise it waits for the init
			// thread and reports whether a connection opened. An interrupt also yields false.
			if(mIsDatabaseFileNotExist == true)
				return false;
			mInitLatcher.await();
			return (mDatabase != null);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Writes lock the instance monitor, not mTransactionsLocker, so they do not wait for a read or
	 * transaction that holds the permits.
	 */
	public synchronized int delete(String table, String whereClause, String[] whereArgs)
	{
		return mDatabase.delete(table, whereClause, whereArgs);
	}
	
	public synchronized long insert(String table, ContentValues values)
	{
		return mDatabase.insert(table, null, values);
	}
	
	public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
		return mDatabase.update(table, values, whereClause, whereArgs);
	}
	
	public Cursor query(String table, String[] tableColumns, String selection, String[] selectionArgs, String orderBy)
	{
		return query(table, tableColumns, selection, selectionArgs, orderBy, null);
	}
	
	public Cursor query(String table, String[] tableColumns, String selection, String[] selectionArgs, String orderBy, String limit)
	{
		// Every permit is held only while the query call runs and is released in finally, even if
		// the call throws. Returns null if interrupted while waiting.
		if(lockerAcquire(MAX_TRANS_PERMITS) == true){
			try{
				return mDatabase.query(table, tableColumns, selection, selectionArgs, null, null, orderBy, limit);
			}
			finally{
				lockerRelease(MAX_TRANS_PERMITS);
			}
		}
		
		return null;
	}
	
	public Cursor rawQuery(String sqlRequest, String[] selectionArgs)
	{
		// Same locking as query, with null when the wait is interrupted.
		if(lockerAcquire(MAX_TRANS_PERMITS) == false)
			return null;

		try
		{
			return mDatabase.rawQuery(sqlRequest, selectionArgs);
		}
		finally
		{
			lockerRelease(MAX_TRANS_PERMITS);
		}
	}
	
	public void execSQL(String sql)
	{
		mDatabase.execSQL(sql);
	}

	/*
	 * Favorites
	 */
	public void addFavorite()
	{
		// Inserts only when no favorite row exists, so repeated calls keep a single one. The
		// identifier comes from metainfo.playlist_id through a subquery, with isSystem 0,
		// isFavorite 1 and nameLow set to the lowercased name.
		if(getFavoriteId() == null){
			execSQL("INSERT INTO playlist(identifier,name,isSystem,isFavorite,nameLow) " +
				"VALUES((SELECT playlist_id FROM metainfo)," +
				"'\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435',0,1,'"+"\u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435".toLowerCase()+"')");
		}
	}
	
	public Integer getFavoriteId()
	{
		Integer favId = null;
		Cursor c = query("playlist", new String[]{"identifier"}, "isFavorite = 1", null, null);
		// If several rows have isFavorite = 1, the last one read wins; with no rows the result
		// stays null.
		while(c.moveToNext()){
			favId = c.getInt(c.getColumnIndex("identifier"));
		}
		c.close();
		
		return favId;
	}
	
	
	/*
	 * PRIVATE METHODS
	 */
	
	private class DatabaseInitThread extends Thread
	{
		public void run()
		{
			Thread.currentThread().setName(this.getClass().getSimpleName());
			// Returns early if the latch was already released.
			if(mInitLatcher.getCount() == 0)
				return;
			
			// A file that cannot be opened leaves mDatabase null, and ready() then reports false.
			try {
				init();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached whether init() succeeded or threw, so ready() does not stay blocked after a
			// failed open.
			mInitLatcher.countDown();
		}
	}
	
	private void closeDatabase()
	{
		// Clearing the field makes a second call do nothing.
		if(mDatabase != null && mDatabase.isOpen()){
			mDatabase.close();
			mDatabase = null;
		}
	}

	private boolean lockerAcquire(int permitsCount)
	{
		try {
			// On interrupt, returns false without holding any permit.
			mTransactionsLocker.acquire(permitsCount);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private void lockerRelease(int permitsCount)
	{
		mTransactionsLocker.release(permitsCount);
	}
	
	private boolean beginTransaction(int permitsCount)
	{
		// semaphore acquire
		if(lockerAcquire(permitsCount) == false)
			return false;

		mDatabase.beginTransaction();
		
		return true;
	}
	
	private void endTransaction(int permitsCount)
	{
		mDatabase.endTransaction();
		// semaphore release
		lockerRelease(permitsCount);
	}
}
