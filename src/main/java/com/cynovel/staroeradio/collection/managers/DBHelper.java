/*
 * Defines the local SQLite schema for playlists, tracks and the table linking them, and creates
 * those tables through SQLiteOpenHelper. Table names stay package-private, while column names are
 * public so that other code can read cursors by column. onCreate runs the three create statements
 * when the database is first created.
 */
package com.cynovel.staroeradio.collection.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	// LOG //////////////////////////////////////
	private static final String LOG_TAG = "DBHelper";

	public static final String DATABASE_NAME = "staroeradio.db";
	/**
	 * Existing databases get schema changes only through onUpgrade, which SQLiteOpenHelper calls
	 * once this number is raised; editing the create statements alone affects only newly created
	 * databases.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * _id is the column name that Android's CursorAdapter requires; it autoincrements separately
	 * from the identifier column.
	 */
	static final String
		PLAYLIST_TABLE = "playlist",
		PLAYLIST_UID = "_id";
	
	/**
	 * SQLite stores these boolean columns as integers, and isFavorite is 0 when an insert omits
	 * it.
	 */
	public static final String 
		PLAYLIST_ATTRIBUTE_IDENTIFIER = "identifier",
		PLAYLIST_ATTRIBUTE_NAME = "name",
		PLAYLIST_ATTRIBUTE_IS_SYSTEM = "isSystem",
		PLAYLIST_ATTRIBUTE_NAME_LOW = "nameLow",
		PLAYLIST_ATTRIBUTE_IS_FAVORITE = "isFavorite";
	
	static final String
		METAINFO_TABLE = "metainfo",
		METAINFO_TABLE_ATTRIBUTE_PLAYLIST_ID = "playlist_id";
	
	static final String 
		TRACK_TABLE = "track",
		TRACK_UID = "_id";
	
	public static final String
		TRACK_ATTRIBUTE_IDENTIFIER = "identifier",
		TRACK_ATTRIBUTE_NAME = "name",
		TRACK_ATTRIBUTE_DURATION = "duration",
		TRACK_ATTRIBUTE_METAINFO_EXIST = "isExistMetainfo",
		TRACK_ATTRIBUTE_NAME_LOW = "nameLow";
	
	// CREATE DATABASE QUERIES //////////////////
	static final String 
		DB_CREATE_PLAYLIST_TABLE =
			"create table " + PLAYLIST_TABLE + 
			"(" + PLAYLIST_UID + " integer primary key autoincrement, " +
			PLAYLIST_ATTRIBUTE_IDENTIFIER + " integer, " +
			PLAYLIST_ATTRIBUTE_NAME + " text, " +
			PLAYLIST_ATTRIBUTE_IS_SYSTEM + " boolean, " +
			PLAYLIST_ATTRIBUTE_IS_FAVORITE + " boolean DEFAULT 0, " +
			PLAYLIST_ATTRIBUTE_NAME_LOW + " text);",
		
		DB_CREATE_TRACK_TABLE =
			"create table " + TRACK_TABLE + 
			"(" + TRACK_UID + " integer primary key autoincrement, " +
			TRACK_ATTRIBUTE_IDENTIFIER + " integer, " +
			TRACK_ATTRIBUTE_NAME + " text, " +
			TRACK_ATTRIBUTE_METAINFO_EXIST + " boolean, " +
			TRACK_ATTRIBUTE_DURATION + " integer, " +
			TRACK_ATTRIBUTE_NAME_LOW + " text);";
			
	static final String
		PLAYLIST_TRACK_TABLE = "playlist_track",
		PLAYLIST_TRACK_PRIMARY_KEY = "_id",
		PLAYLIST_TRACK_ATTRIBUTE_PLAYLIST_ID = "playlist_id",
		PLAYLIST_TRACK_ATTRIBUTE_TRACK_INDEX = "track_index";
	
	public static final String PLAYLIST_TRACK_ATTRIBUTE_TRACK_ID = "track_id";
		
	/**
	 * Each row pairs a playlist_id with a track_id and carries an integer track_index; the table
	 * has no uniqueness or foreign key constraint.
	 */
	static final String
		DB_CREATE_PLAYLIST_TRACK_TABLE =
		"create table " + PLAYLIST_TRACK_TABLE + 
		"(" + PLAYLIST_TRACK_PRIMARY_KEY + " integer primary key autoincrement, " +
		PLAYLIST_TRACK_ATTRIBUTE_PLAYLIST_ID + " integer, " +
		PLAYLIST_TRACK_ATTRIBUTE_TRACK_ID + " integer, " +
		PLAYLIST_TRACK_ATTRIBUTE_TRACK_INDEX + " integer);";
	
	/**
	 * This resolves to staroeradio.db_tmp.
	 */
	public static final String TEMP_DATABASE_NAME = DATABASE_NAME + "_tmp";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// creating tables
		db.execSQL(DB_CREATE_PLAYLIST_TABLE);
		// The order of these statements does not matter, because no table references another by
		// constraint.
		db.execSQL(DB_CREATE_TRACK_TABLE);
		db.execSQL(DB_CREATE_PLAYLIST_TRACK_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
