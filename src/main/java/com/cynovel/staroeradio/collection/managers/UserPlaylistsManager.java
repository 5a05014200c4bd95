/*
 * Keeps user playlists and their track links in the local SQLite database reached through the
 * shared DBManager, and answers playback navigation queries over them. Most write methods follow
 * one shape: check that the database is ready, begin a simple transaction, run one statement, mark
 * the transaction successful, and end it in a finally block. They return false when the database
 * is not ready or the transaction cannot begin. Three tables carry the data: playlist rows, track
 * rows, and playlist_track rows that link them. Each link has a track_index for shuffled order and
 * an _id for insertion order. Read methods either return cursors, which the caller closes, or
 * lists built and closed here.
 */
package com.cynovel.staroeradio.collection.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;
import android.util.Log;

import com.cynovel.staroeradio.collection.managers.listeners.UserPlaylistsManagerListener;
import com.cynovel.staroeradio.collection.objects.CollectionTrack;
import com.cynovel.staroeradio.collection.objects.ExportUserPlaylist;
import com.cynovel.staroeradio.collection.objects.UserPlaylist;
import com.cynovel.staroeradio.collection.objects.UserTrack;
import com.cynovel.staroeradio.misc.CommonDefs;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/**
 * Methods fetch DBManager.sharedManager() on each call instead of holding a database reference, so
 * every call checks ready() again.
 */
public class UserPlaylistsManager{
	/**
	 * Used by the shuffle, cursor and navigation timing logs; several queries are logged under the
	 * tag "SR" instead.
	 */
	private final String LOG_TAG = "USER_PLAYLISTS_MANAGER";
	
	public static final String PLAYLIST_DEFAULT_NAME = "";
	/**
	 * Holds the instance returned by sharedManager; it stays null until the first call.
	 */
	private static UserPlaylistsManager s_sharedUserPlaylistsManager = null;
	/**
	 * Stays null until the first addListener call; updateSucceded and updateFailed walk it by
	 * index in registration order.
	 */
	private List<UserPlaylistsManagerListener> m_listeners;
	
	/**
	 * Public, so instances other than the shared one can be created, each with its own listener
	 * list.
	 */
	public UserPlaylistsManager() {
		// do nothing...
	}
	
	/**
	 * Lazily creates the single shared instance on the first call and returns that same object
	 * afterwards.
	 */
	public static UserPlaylistsManager sharedManager() {
        if (s_sharedUserPlaylistsManager == null) {
        	s_sharedUserPlaylistsManager = new UserPlaylistsManager();
        }
        return s_sharedUserPlaylistsManager;
    }

	/**
	 * Duplicates are not filtered, so a listener added twice receives each notification twice.
	 */
	public void addListener(UserPlaylistsManagerListener listener) {
		if(m_listeners == null){
			m_listeners = new ArrayList<UserPlaylistsManagerListener>();
		}
		m_listeners.add(listener);
	}
	
	/**
	 * List.remove(Object) drops only the first occurrence, so a listener added twice remains
	 * registered once after one call.
	 */
	public void removeListener(UserPlaylistsManagerListener listener) {
		if(m_listeners.contains(listener)){
			m_listeners.remove(listener);
		}
	}
	// playlists and tracks
	public boolean addNewPlaylist(){
		// Inserts one non-system playlist named with the localized default title, with nameLow
		// holding its lower-case form for case-insensitive search. Returns true once the
		// transaction has run, and false when the database is not ready or the transaction cannot
		// begin.
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					final String title = CommonDefs.getStringWithKey("playlist_default_name");
					if(title == null){
						// A missing resource string fails the assertion, which throws
						// AssertionFailedError out of the method; the finally block still ends the
						// transaction, which was never marked successful.
						Assert.assertTrue("UserPlaylistManager>>> Not found string with key: playlist_default_name", false);
					}
					// the new identifier is taken from the autoincrement value stored in metainfo
					dbManager.execSQL("INSERT INTO playlist(identifier,name,isSystem,nameLow)"
							+ " VALUES((SELECT playlist_id FROM metainfo)"
							+ ",'"
							+ title
							+ "',"
							+ 0
							+ ",'"
							+ title.toLowerCase() + "')"
							);
					// Reached only when the insert did not throw, so after any failure
					// endSimpleTransaction sees a transaction that was not marked successful.
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
				}
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Re-creates a playlist from an exported record, keeping its identifier and favorite flag and
	 * always writing isSystem as 0. The name is escaped with sqlEscapeString and stored again
	 * lower-cased in nameLow, so a name like It's becomes 'It''s' and 'it''s'. The default title
	 * is only checked for existence; its value is not written here.
	 */
	public boolean addPlaylist(ExportUserPlaylist exportUserPlaylist){
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					final String title = CommonDefs.getStringWithKey("playlist_default_name");
					if(title == null){
						Assert.assertTrue("UserPlaylistManager>>> Not found string with key: playlist_default_name", false);
					}
					dbManager.execSQL("INSERT INTO playlist(identifier,name,isSystem,isFavorite,nameLow)"
							+ " VALUES("
							+ exportUserPlaylist.identifier()
							+ ","
							+ DatabaseUtils.sqlEscapeString(exportUserPlaylist.name())
							+ ","
							+ 0
							+ ","
							+ (exportUserPlaylist.isFavorite()?1:0)
							+ ","
							+ DatabaseUtils.sqlEscapeString(exportUserPlaylist.name().toLowerCase()) + ")"
							);
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
					Log.d("test", "Ok");
				}
				return true;
			}
		}

		return false;
	}

	
	/**
	 * Writes name and nameLow together, because the filtered searches match on nameLow and would
	 * otherwise miss the new name. An identifier that matches no row updates nothing and still
	 * returns true.
	 */
	public boolean renameUserPlaylistWithID(int identifier, String newName){
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					ContentValues values = new ContentValues();
					values.put("name", newName);
					values.put("nameLow", newName.toLowerCase());
					dbManager.update("playlist", values, "identifier = ?", new String[]{String.valueOf(identifier)});
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Performs the same update as renameUserPlaylistWithID, keyed by the playlist object's
	 * identifier. The object itself is not changed, so its name() keeps returning the old name.
	 */
	public boolean renameUserPlaylist(UserPlaylist userPlaylist, String newName){
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					ContentValues values = new ContentValues();
					values.put("name", newName);
					values.put("nameLow", newName.toLowerCase());
					dbManager.update("playlist", values, "identifier = ?", new String[]{String.valueOf(userPlaylist.identifier())});
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
				}
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Removes the playlist's links through deleteAllTracksFromPlaylist and then the playlist row.
	 * The two steps run in separate transactions, so a false result from the second step leaves
	 * behind a playlist with no tracks.
	 */
	public boolean deleteUserPlaylist(UserPlaylist userPlaylist){
		// delete existing tracks from playlist
		if(!(deleteAllTracksFromPlaylist(userPlaylist.identifier()))){
			Assert.assertTrue("UserPlaylistsManager: error deleting all tracks from playlist!", false);
			return false;
		}
		
		// delete user playlist
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					// Only the playlist row is removed here. Rows in track stay, because
					// insertTrackInPlaylist reuses an existing track row and other playlists may
					// link to it.
					dbManager.delete("playlist", "identifier = ?", new String[]{String.valueOf(userPlaylist.identifier())});
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a cursor holding only playlist identifiers, optionally limited to names that contain
	 * the filter, ignoring case. For example, filter "Rock" becomes nameLow LIKE '%rock%'. A null
	 * filter returns every playlist. The caller must close the cursor; null is returned when the
	 * database is not ready.
	 */
	public Cursor userPlaylistsCursor(String filter) {
		DBManager dbManager = DBManager.sharedManager();
        if (dbManager.ready()) {
        	String selection = null;
        	if(filter != null){
        		selection = "nameLow LIKE " + DatabaseUtils.sqlEscapeString("%" + filter.toLowerCase() + "%");
        	}
        	Cursor query_cursor = dbManager.query("playlist", new String[] {"identifier"}, selection, null, null);
        	// forces the query to be executed
        	query_cursor.getCount();
        	return query_cursor;
        }
        
        return null;
	}
	
	public Cursor userPlaylistsCursorWithCountTracks(String filter) {
		DBManager dbManager = DBManager.sharedManager();
        if (dbManager.ready()) {
			StringBuilder query = new StringBuilder();
			// Selects each playlist's identifier together with a correlated subquery that counts
			// its playlist_track rows as count, so a playlist with no tracks still appears with
			// count 0.
			query.append("SELECT ")
			.append("playlist")
			.append(".")
			.append("identifier")
			.append(", ")
			.append("(")
			.append("SELECT count(*)")
			.append(" FROM ")
			.append("playlist_track")
			.append(" WHERE ")
			.append("playlist_track")
			.append(".")
			.append("playlist_id")
			.append("=")
			.append("playlist")
			.append(".")
			.append("identifier")
			.append(") as count")
			.append(" FROM ")
			.append("playlist"); 
        	if(filter != null){
        		query.append(" WHERE ")
        		.append("playlist")
        		.append(".")
        		.append("nameLow")
        		.append(" LIKE ")
        		.append(DatabaseUtils.sqlEscapeString("%" + filter.toLowerCase() + "%"));
        	}
        	// system and favorite playlists first
        	query.append(" ORDER BY ")
        	.append("CASE WHEN ")
        	.append("isSystem")
        	.append("=1")
        	.append(" OR ")
        	.append("isFavorite")
        	.append("=1")
        	.append(" THEN 1 ELSE 0 END DESC, ");
        	// Within each group rows follow _id ascending. For example, flagged rows with _id 3
        	// and 1 and a plain row with _id 2 come out in the order 1, 3, 2.
        	query.append(BaseColumns._ID);
        	query.append(" ASC");
			
			final String sql = query.toString();
			
        	Cursor query_cursor = dbManager.rawQuery(sql, null);
          	// getCount forces the query to run here. If it throws, the stack trace is printed and
          	// the method falls through to return null instead of the cursor.
          	try
        	{
        		query_cursor.getCount();
        		return query_cursor;
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        }
        
        return null;
	}
	
	/**
	 * Reads every playlist row into a UserPlaylist, without a filter and in the order the query
	 * returns them. Returns null when the database is not ready.
	 */
	public List<UserPlaylist> userPlaylists(){
		DBManager dbManager = DBManager.sharedManager();
        if (dbManager.ready()) {
        	List<UserPlaylist> userPlaylists = new ArrayList<UserPlaylist>();
        	Cursor cursor = dbManager.query("playlist", null, null, null, null);
            while (cursor.moveToNext()) {
            	String user_playlist_name = cursor.getString(cursor.getColumnIndex("name"));
            	// isSystem is read as text and parsed, so the column must hold a number; any value
            	// other than 1 means false.
            	boolean is_user_playlist_system = (Integer.parseInt(cursor.getString(cursor.getColumnIndex("isSystem"))) == 1);
            	boolean isFavorite = false;
            	// getColumnIndex returns -1 for an absent column, so a playlist table without
            	// isFavorite yields false instead of failing. A NULL value, or any text other than
            	// "1", also yields false.
            	int idx = cursor.getColumnIndex("isFavorite");
            	if(idx >= 0)
            	{
            		String res = cursor.getString(idx);
            		if(res != null && res.equals("1")){
            			isFavorite = true;
            		}
            	}
            	
            	int user_playlist_id = cursor.getInt(cursor.getColumnIndex("identifier"));
            	
            	UserPlaylist user_playlist = new UserPlaylist();
            	user_playlist.setIdentifier(user_playlist_id);
            	user_playlist.setName(user_playlist_name);
            	user_playlist.setIsSystem(is_user_playlist_system);
            	user_playlist.setIsFavorite(isFavorite);
            	
            	userPlaylists.add(user_playlist);
            }
            
            // The cursor is closed here, so the returned list does not depend on it.
            cursor.close();
        	return userPlaylists;
        }
        
        return null;
	}
	
	/**
	 * Works like userPlaylists, restricted to names whose lower-case form contains the lower-cased
	 * filter. Unlike userPlaylistsCursor, the filter must not be null, because toLowerCase is
	 * called on it directly.
	 */
	public List<UserPlaylist> findUserPlaylists(String filter) {
		DBManager dbManager = DBManager.sharedManager();
        if (dbManager.ready()) {
        	List<UserPlaylist> userPlaylists = new ArrayList<UserPlaylist>();
        	
        	Cursor cursor = dbManager.query(	"playlist", 
        										new String[] {"identifier", "name", "isSystem", "isFavorite"}, 
        										"nameLow LIKE " + DatabaseUtils.sqlEscapeString("%" + filter.toLowerCase() + "%"), 
        										null, 
        										null);
            while (cursor.moveToNext()) {
            	String user_playlist_name = cursor.getString(cursor.getColumnIndex("name"));
            	boolean is_user_playlist_system = (Integer.parseInt(cursor.getString(cursor.getColumnIndex("isSystem"))) == 1);
            	// Unlike userPlaylists, isFavorite is parsed directly here, so the column must
            	// exist and hold a number.
            	boolean is_favorites = (Integer.parseInt(cursor.getString(cursor.getColumnIndex("isFavorite"))) == 1);
            	int user_playlist_id = cursor.getInt(cursor.getColumnIndex("identifier"));
            	
            	UserPlaylist user_playlist = new UserPlaylist();
            	user_playlist.setIdentifier(user_playlist_id);
            	user_playlist.setName(user_playlist_name);
            	user_playlist.setIsSystem(is_user_playlist_system);
            	user_playlist.setIsFavorite(is_favorites);
            	
            	userPlaylists.add(user_playlist);
            }
            
            cursor.close();
        	return userPlaylists;
        }
        
        return null;
	}

	public UserPlaylist userPlaylistWithID(int identifier) {
		DBManager dbManager = DBManager.sharedManager();
        if (dbManager.ready()) {
        	Cursor cursor = dbManager.query(	"playlist", 
        										new String[] {"identifier", "name", "isSystem", "isFavorite"}, 
        										"identifier = ?", 
        										new String[]{ String.valueOf(identifier) }, 
        										null);
        	
        	// Both zero matches and several matches lead to null. The assertion is thrown and
        	// caught only so that its stack trace gets printed.
        	if(cursor.getCount() == 0 || cursor.getCount() > 1){
        		try {
					Assert.assertTrue("UserPlaylistsManager: found some playlists with one identifier!", false);
				} catch (AssertionFailedError e) {
					e.printStackTrace();
				}
        		cursor.close();
        		return null;
        	}
        	// Exactly one row exists at this point, so moving to the first row always lands on the
        	// match.
        	cursor.moveToFirst();
        	String user_playlist_name = cursor.getString(cursor.getColumnIndex("name"));
        	boolean is_user_playlist_system = (Integer.parseInt(cursor.getString(cursor.getColumnIndex("isSystem"))) == 1);
        	boolean is_favorites = (Integer.parseInt(cursor.getString(cursor.getColumnIndex("isFavorite"))) == 1);
        	int user_playlist_id = cursor.getInt(cursor.getColumnIndex("identifier"));
        	
        	UserPlaylist user_playlist = new UserPlaylist();
        	user_playlist.setIdentifier(user_playlist_id);
        	user_playlist.setName(user_playlist_name);
        	user_playlist.setIsSystem(is_user_playlist_system);
        	user_playlist.setIsFavorite(is_favorites);
        	
            cursor.close();
            return user_playlist;
        }
        
        return null;
	}
	
	/**
	 * Tests for at least one playlist_track row that links the two identifiers. The parameters
	 * come track first, but the selection arguments are bound playlist first to match the order of
	 * the placeholders.
	 */
	public boolean existTrackInPlaylist(int idTrack, int idPlaylist){
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			Cursor cursor = dbManager.query(
					"playlist_track",
					null,
					"playlist_id = ? AND track_id = ?",
					new String[]{
							String.valueOf(idPlaylist),
							String.valueOf(idTrack)
					},
					null);
			
			// A null or already closed cursor counts as not found; the cursor is closed only when
			// it is still open.
			final boolean exists = (cursor != null && !cursor.isClosed() && (cursor.getCount() != 0));
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return exists;
		} else {
			return false;
		}
	}
	
	public boolean existTrackInFavoritesPlaylist(int idTrack){
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			
			// "fid" is the identifier of the favorites playlist selected below
			String selection = "playlist_id" + "=" 
			+ "fid" + " AND " +
			"track_id" + "=" + idTrack;
	
			// The scalar subquery supplies the favorites playlist's identifier as fid. When no
			// playlist has isFavorite=1, fid is NULL and playlist_id=NULL matches no row, so the
			// result is false.
			Cursor cursor = dbManager.query(
					"playlist_track",
					new String[] {
							"(SELECT playlist.identifier FROM playlist WHERE playlist.isFavorite=1) AS fid",
							"playlist_id",
							"track_id" },
					selection,
					null,
					null);
			
			final boolean exists = (cursor != null && !cursor.isClosed() && (cursor.getCount() != 0));
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return exists;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the stored track row as a UserTrack, or null when no row has that identifier.
	 * insertTrackInPlaylist uses the null result to decide whether the track must be stored first.
	 */
	public UserTrack getLocalTrackWithID(int idTrack){
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			UserTrack userTrack = null;
			Cursor cursor = dbManager.query("track", null, "identifier = ?", new String[] { String.valueOf(idTrack) }, null);
			
			// When several rows match, only the first one is read.
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				String trackName = cursor.getString(cursor.getColumnIndex("name"));
				int trackId = cursor.getInt(cursor.getColumnIndex("identifier"));
				int trackDuration = cursor.getInt(cursor.getColumnIndex("duration"));
				// isExistMetainfo is parsed from text, and only 1 counts as true.
				boolean isExistTrackInfo = (Integer.parseInt(cursor.getString(cursor.getColumnIndex("isExistMetainfo"))) == 1);
				userTrack = new UserTrack(trackId, trackDuration, trackName, isExistTrackInfo);
			}
			cursor.close();		
			
			return userTrack;
		} else {
			return null;
		}
	}
	
	/**
	 * Copies the collection track's identifier, metainfo flag, name, duration and lower-cased name
	 * into track. The return value of insert is not checked, so true means only that the
	 * transaction ran.
	 */
	public boolean insertCollectionTrack(CollectionTrack collectionTrack){
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					ContentValues trackValues = new ContentValues();
					trackValues.put("identifier", collectionTrack.identifier());
					trackValues.put("isExistMetainfo", collectionTrack.existMetaInfo());
					trackValues.put("name", collectionTrack.name());
					trackValues.put("duration", collectionTrack.duration());
					trackValues.put("nameLow", collectionTrack.name().toLowerCase());
					dbManager.insert("track", trackValues);
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
				}
				return true;
			}
		}
		return false;
	}
	
	public boolean insertTrackInPlaylist(CollectionTrack collectionTrack, int playlistID){
		// Goes through the shared instance instead of this; the two are the same object when this
		// manager came from sharedManager.
		UserPlaylistsManager userPlaylistsManager = UserPlaylistsManager.sharedManager();
		UserTrack localTrack = userPlaylistsManager.getLocalTrackWithID(collectionTrack.identifier());
		if(localTrack == null){
			// The track row is written in its own transaction before the link transaction below,
			// so a false result later can leave a stored track that is not linked.
			if(!(userPlaylistsManager.insertCollectionTrack(collectionTrack))){
				Assert.assertTrue("UserPlaylistsManager: error inserting new track!", false);
				return false;
			}
		}
		
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					ContentValues trackValues = new ContentValues();
					trackValues.put("playlist_id", playlistID);
					trackValues.put("track_id", collectionTrack.identifier());
					// Long.MAX_VALUE sorts the new link after every shuffled link, because
					// shuffled indexes never exceed 2^62-1. Links added without a shuffle all
					// share this value, so ordering among them falls back to _id wherever the
					// queries use it as a tie-breaker.
					trackValues.put("track_index", Long.MAX_VALUE);
					dbManager.insert("playlist_track", trackValues);
					
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Links only tracks that already exist in track, using the same index rule as the other
	 * overload.
	 */
	public boolean insertTrackInPlaylist(int trackID, int playlistID){
		UserPlaylistsManager userPlaylistsManager = UserPlaylistsManager.sharedManager();
		UserTrack localTrack = userPlaylistsManager.getLocalTrackWithID(trackID);
		// Callers cannot tell this skip apart from a successful link, because both return true.
		if(localTrack == null){
			// the track is not stored locally, nothing is inserted
			return true;
		}
		
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					ContentValues trackValues = new ContentValues();
					trackValues.put("playlist_id", playlistID);
					trackValues.put("track_id", trackID);
					trackValues.put("track_index", Long.MAX_VALUE);
					dbManager.insert("playlist_track", trackValues);
					
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes every link between this track and the playlist, so duplicate links go together. The
	 * track row itself stays in track.
	 */
	public boolean deleteTrackFromPlaylist(UserTrack userTrack, int idPlaylist){
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					dbManager.delete("playlist_track", "playlist_id = ? AND track_id = ?", new String[]{String.valueOf(idPlaylist), String.valueOf(userTrack.identifier())});
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same deletion as the overload above, keyed by a bare track identifier.
	 */
	public boolean deleteTrackFromPlaylist(int idTrack, int idPlaylist){
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					dbManager.delete("playlist_track", "playlist_id = ? AND track_id = ?", new String[]{String.valueOf(idPlaylist), String.valueOf(idTrack)});
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Deletes only link rows. An empty playlist deletes nothing and still returns true.
	 * deleteUserPlaylist calls this before it removes the playlist row.
	 */
	public boolean deleteAllTracksFromPlaylist(int playlistID){
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					dbManager.delete("playlist_track", "playlist_id = ?", new String[]{ String.valueOf(playlistID) });
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the playlist's tracks as UserTrack objects, or null when the database is not ready;
	 * in that case the list created above is discarded.
	 */
	public List<UserTrack> tracksFromPlaylist(int playlistIdentifier, String filter){
		List<UserTrack> userTracks = new ArrayList<UserTrack>();
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			String sql = null;
			// The playlist condition sits in the ON clause of the inner join, so only links of
			// this playlist produce rows. Ordering by track_index gives shuffled order after
			// shuffleTracksForPlaylist; among unshuffled links with equal indexes, the order is
			// left to SQLite.
			if(filter == null){
				sql = "SELECT playlist_track.playlist_id, track.* " +
					"FROM playlist_track INNER JOIN track ON " +
					"playlist_track.playlist_id = " + playlistIdentifier + " AND " +
					"playlist_track.track_id = track.identifier " + 
					"ORDER BY track_index";
			}
			else{
				// Adds a case-insensitive name match. For example, filter "Blue" keeps tracks
				// whose nameLow contains "blue".
				sql = "SELECT playlist_track.playlist_id, track.* " +
						"FROM playlist_track INNER JOIN track ON " +
						"playlist_track.playlist_id = " + playlistIdentifier + " AND " +
						"playlist_track.track_id = track.identifier AND " +
						"track.nameLow LIKE " + DatabaseUtils.sqlEscapeString("%" + filter.toLowerCase() + "%") + " " + 
						"ORDER BY track_index";
			}
			Cursor cursor = null;
			Log.w("SR","sql request: " + sql);
			cursor = dbManager.rawQuery(sql, null);
			
			while (cursor.moveToNext()) {
				String trackName = cursor.getString(cursor.getColumnIndex("name"));
				int trackId = cursor.getInt(cursor.getColumnIndex("identifier"));
				int trackDuration = cursor.getInt(cursor.getColumnIndex("duration"));
				// isExistMetainfo is parsed from text, and only 1 counts as true.
				boolean isExistTrackInfo = (Integer.parseInt(cursor.getString(cursor.getColumnIndex("isExistMetainfo"))) == 1);
				UserTrack userTrack = new UserTrack(trackId, trackDuration, trackName, isExistTrackInfo);
            	
				userTracks.add(userTrack);
			}
			
            cursor.close();
        	return userTracks;
        } else {
        	return null;
        }
	}
	
	/**
	 * Gives every link of the playlist a fresh random track_index in one UPDATE. Shuffled
	 * navigation, and the first and last lookups with usePlaylistIndexes, then follow this order.
	 */
	public void shuffleTracksForPlaylist(int playlistIdentifier){
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					// SQLite's random() returns a signed 64-bit value; shifting right by 1 keeps
					// it between -2^62 and 2^62-1. That stays below the Long.MAX_VALUE given to
					// later links, so tracks added after a shuffle land at the end.
					String sql = "UPDATE playlist_track" 
							+ " SET track_index=random()>>1" 
							+ " WHERE playlist_id=" + playlistIdentifier;
					long startTime = System.currentTimeMillis();
					dbManager.execSQL(sql);
					dbManager.setTransactionSuccessful();
					Log.d(LOG_TAG,"shuffle request time: "+(System.currentTimeMillis() - startTime) + " ms.");
		        } finally {
		            dbManager.endSimpleTransaction();
		        }
			}
		}
	}
	/**
	 * Without a filter the cursor carries only track_id; with a filter it carries every column of
	 * both tables. In both cases the rows come in insertion order by playlist_track._id, ignoring
	 * track_index. The caller closes the cursor, and null is returned when the database is not
	 * ready.
	 */
	public Cursor tracksFromPlaylistCursor(int playlistIdentifier, String filter) {
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			String sql = null;
			
			if (filter == null) {
				sql = "SELECT playlist_track.track_id"
						+ " FROM playlist_track"
						+ " WHERE playlist_track.playlist_id = " + playlistIdentifier
						+ " ORDER BY playlist_track._id";
			} else {
				sql = "SELECT playlist_track.*, track.*"
						+ " FROM playlist_track INNER JOIN track ON"
						+ " playlist_track.playlist_id = " + playlistIdentifier + " AND"
						+ " playlist_track.track_id = track.identifier AND"
						+ " track.nameLow LIKE " + DatabaseUtils.sqlEscapeString("%" + filter.toLowerCase() + "%")
						+ " ORDER BY playlist_track._id";
			}
			
			Log.w(LOG_TAG,"sql request: " + sql);
			long startTime = System.currentTimeMillis();
			Cursor cursor = dbManager.rawQuery(sql, null);
			// getCount forces the query to run, so the logged time includes executing it.
			cursor.getCount();
			Log.d(LOG_TAG,"get tracks cursor request time: " + ( System.currentTimeMillis() - startTime ) + " ms.");
			
			return cursor;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the track_id that comes before trackIdentifier in the playlist, or null at the
	 * start. With isShuffle the order is track_index and then _id: for rows (_id 1, idx 5), (_id
	 * 2, idx 9) and (_id 3, idx 5), the order is 1, 3, 2, so the track before the one at _id 2 is
	 * the one at _id 3.
	 */
	public Integer getPrevTrackIdentifier(int trackIdentifier, int playlistID, boolean isShuffle) {
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			String sql = null;
			if(isShuffle){
				sql = "SELECT playlist_track.track_id"
						+ " FROM playlist_track"
						+ " WHERE playlist_id=" + playlistID
						// (used index) < (index played item) or (used index) == (index played item), but (used ID) < (played ID)
						+ " AND ((track_index < (SELECT playlist_track.track_index FROM playlist_track"
						+ " WHERE (track_id=" + trackIdentifier
						+ " AND playlist_id=" + playlistID + ")))"
						+ " OR ((track_index = (SELECT playlist_track.track_index FROM playlist_track"
						+ " WHERE (track_id=" + trackIdentifier
						+ " AND playlist_id=" + playlistID + ")))"
						+ " AND (playlist_track._id < (SELECT playlist_track._id FROM playlist_track"
						+ " WHERE (track_id=" + trackIdentifier
						+ " AND playlist_id=" + playlistID + ")))))"
						+ " ORDER BY track_index DESC, playlist_track._id DESC"
						+ " limit " + 1;
			}
			else{
				// Without shuffle, the previous track is the link with the largest _id below the
				// current link's _id.
				sql = "SELECT playlist_track.track_id"
						+ " FROM playlist_track"
						+ " WHERE playlist_id=" + playlistID
						+ " AND (playlist_track._id < (SELECT playlist_track._id FROM playlist_track"
						+ " WHERE (track_id=" + trackIdentifier
						+ " AND playlist_id=" + playlistID + ")))"
						+ " ORDER BY playlist_track._id DESC"
						+ " limit " + 1;
			}
				
			Log.w("SR","sql request: " + sql);
			long startTime = System.currentTimeMillis();
			Cursor cursor = dbManager.rawQuery(sql, null);
			Log.d(LOG_TAG,"getPrevTrackId request time: "+(System.currentTimeMillis() - startTime) + " ms.");
			
			Integer prevTrackIdentifier = null;
			// An empty result gives null. This includes a trackIdentifier not linked to the
			// playlist: its subqueries yield NULL, and comparisons with NULL match nothing.
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				prevTrackIdentifier = cursor.getInt(cursor.getColumnIndex("track_id"));
			}
			cursor.close();

			return prevTrackIdentifier;
		} else {
			return null;
		}	
	}
		
	/**
	 * Mirrors getPrevTrackIdentifier in the forward direction. With the same rows, the order is 1,
	 * 3, 2, so the track after the one at _id 1 is the one at _id 3, and nothing follows the one
	 * at _id 2, which gives null.
	 */
	public Integer getNextTrackIdentifier(int trackIdentifier, int playlistID, boolean isShuffle) {
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			String sql = null;
			if(isShuffle){
				sql = "SELECT playlist_track.track_id"
					+ " FROM playlist_track"
					+ " WHERE playlist_id=" + playlistID
					// (used index) > (index played item) or (used index) == (index played item), but (used ID) > (played ID)
					+ " AND ((track_index > (SELECT playlist_track.track_index FROM playlist_track"
					+ " WHERE (track_id=" + trackIdentifier
					+ " AND playlist_id=" + playlistID + ")))"
					+ " OR ((track_index = (SELECT playlist_track.track_index FROM playlist_track"
					+ " WHERE (track_id=" + trackIdentifier
					+ " AND playlist_id=" + playlistID + ")))"
					+ " AND (playlist_track._id > (SELECT playlist_track._id FROM playlist_track"
					+ " WHERE (track_id=" + trackIdentifier
					+ " AND playlist_id=" + playlistID + ")))))"
					+ " ORDER BY track_index ASC, playlist_track._id ASC"
					+ " limit " + 1;
			}
			else{
				// Without shuffle, the next track is the link with the smallest _id above the
				// current link's _id.
				sql = "SELECT playlist_track.track_id"
					+ " FROM playlist_track"
					+ " WHERE playlist_id=" + playlistID
					+ " AND (playlist_track._id > (SELECT playlist_track._id FROM playlist_track"
					+ " WHERE (track_id=" + trackIdentifier
					+ " AND playlist_id=" + playlistID + ")))"
					+ " ORDER BY playlist_track._id ASC"
					+ " limit " + 1;
			}
				
			Log.w("SR","sql request: " + sql);
			long startTime = System.currentTimeMillis();
			Cursor cursor = dbManager.rawQuery(sql, null);
			Log.d(LOG_TAG,"getNextTrackModelId request time: "+(System.currentTimeMillis() - startTime) + " ms.");
			
			Integer nextTrackIdentifier = null;
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				nextTrackIdentifier = cursor.getInt(cursor.getColumnIndex("track_id"));
			}
			cursor.close();

			return nextTrackIdentifier;
		} else {
			return null;
		}
	}
	
	public int getIndexForPlayedTrack(int playlistID, int trackID) {
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			// Counts this playlist's links with a smaller _id than the played track's link, which
			// gives its zero-based position in insertion order regardless of shuffling. For
			// example, with links at _id 4, 7 and 9, the track at _id 9 gives 2.
			String sql = "SELECT count(playlist_track.track_id)"
					+ " FROM playlist_track"
					+ " WHERE playlist_id=" + playlistID
					+ " AND (" 
						+ "playlist_track._id < (SELECT playlist_track._id" 
						+ " FROM playlist_track" 
						+ " WHERE (track_id=" + trackID
						+ " AND playlist_id=" + playlistID + ")))";
			Cursor cursor = null;
			Log.w("SR","sql request: " + sql);
			cursor = dbManager.rawQuery(sql, null);

			int idx = -1;
			// count() always returns one row, so -1 remains only when the database is not ready. A
			// track missing from the playlist counts 0, because the comparison with a NULL
			// subquery matches nothing.
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				idx = cursor.getInt(0);
			}
			cursor.close();

			return idx;
		} else {
			return -1;
		}	
	}
	
	/**
	 * Picks the first link by shuffled order (track_index, then _id) when usePlaylistIndexes is
	 * true, otherwise by insertion order.
	 */
	public int getFirstTrackIdentifier(int playlistID, boolean usePlaylistIndexes) {
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			String sql = null;
			if(usePlaylistIndexes){
				sql = "SELECT playlist_track.track_id"
					+ " FROM playlist_track"
					+ " WHERE playlist_id=" + playlistID
					+ " ORDER BY track_index ASC, playlist_track._id ASC"
					+ " limit " + 1;
			}
			else{
				sql = "SELECT playlist_track.track_id"
					+ " FROM playlist_track"
					+ " WHERE playlist_id=" + playlistID
					+ " ORDER BY playlist_track._id ASC"
					+ " limit " + 1;
			}
			Log.w("SR","sql request: " + sql);
			long startTime = System.currentTimeMillis();
			Cursor cursor = dbManager.rawQuery(sql, null);
			Log.d(LOG_TAG,"getNextTrackModelId request time: "+(System.currentTimeMillis() - startTime) + " ms.");
			
			// 0 is returned for an empty playlist or when the database is not ready, so callers
			// cannot tell that case apart from a track whose identifier is 0.
			int firstTrackIdentifier = 0;
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				firstTrackIdentifier = cursor.getInt(cursor.getColumnIndex("track_id"));
			}
			cursor.close();

			return firstTrackIdentifier;
		} else {
			return 0;
		}
	}
	
	/**
	 * Picks the last link by the same orderings as getFirstTrackIdentifier, sorted descending. An
	 * empty playlist or an unready database gives 0.
	 */
	public int getLastTrackIdentifier(int playlistID, boolean usePlaylistIndexes) {
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			String sql = null;
			if(usePlaylistIndexes){
				sql = "SELECT playlist_track.track_id"
					+ " FROM playlist_track"
					+ " WHERE playlist_id=" + playlistID
					+ " ORDER BY track_index DESC, playlist_track._id DESC"
					+ " limit " + 1;
			}
			else{
				sql = "SELECT playlist_track.track_id"
					+ " FROM playlist_track"
					+ " WHERE playlist_id=" + playlistID
					+ " ORDER BY playlist_track._id DESC"
					+ " limit " + 1;
			}
				
			Log.w("SR","sql request: " + sql);
			long startTime = System.currentTimeMillis();
			Cursor cursor = dbManager.rawQuery(sql, null);
			Log.d(LOG_TAG,"getNextTrackModelId request time: "+(System.currentTimeMillis() - startTime) + " ms.");
			
			int lastTrackIdentifier = 0;
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				lastTrackIdentifier = cursor.getInt(cursor.getColumnIndex("track_id"));
			}
			cursor.close();

			return lastTrackIdentifier;
		} else {
			return 0;
		}	
	}
	
	/**
	 * Collects every non-system playlist together with its track ids in insertion order; exported
	 * items therefore always carry isSystem false.
	 */
	public List<ExportUserPlaylist> getUserPlaylistsForExport(){
		List<UserPlaylist> userPlaylists = userPlaylists();
		List<ExportUserPlaylist> exportUserPlaylists = new ArrayList<ExportUserPlaylist>();
		
		for(UserPlaylist userPlaylist : userPlaylists){
			if(!userPlaylist.isSystem()){
				ExportUserPlaylist exportUserPlaylist = new ExportUserPlaylist();
				
				exportUserPlaylist.setId(userPlaylist.id());
				exportUserPlaylist.setIdentifier(userPlaylist.identifier());
				exportUserPlaylist.setName(userPlaylist.name());
				exportUserPlaylist.setIsSystem(userPlaylist.isSystem());
				exportUserPlaylist.setIsFavorite(userPlaylist.isFavorite());
				
				List<Integer> trackIds = new ArrayList<Integer>();
				// The unfiltered cursor form yields only the track_id column, which is all this
				// loop reads.
				Cursor cursor = tracksFromPlaylistCursor(userPlaylist.identifier(), null);
				// A new cursor starts before the first row, so moveToNext visits every row
				// starting with the first.
				if(cursor.getCount() > 0){
					while(cursor.moveToNext()){
						final int trackId = cursor.getInt(cursor.getColumnIndex("track_id"));
						trackIds.add(trackId);											
					}
				}
				cursor.close();
				
				exportUserPlaylist.setTrackIds(trackIds);
				
				exportUserPlaylists.add(exportUserPlaylist);
			}
		}
		
		return exportUserPlaylists;
	}
	
	/**
	 * Writes currentIndex into playlist_id in every metainfo row. addNewPlaylist takes its new
	 * identifier from this column, so the value set here becomes the identifier of the next new
	 * playlist.
	 */
	public boolean updateAutoincrementPlaylistIndex(int currentIndex) {
		DBManager dbManager = DBManager.sharedManager();
		if (dbManager.ready()) {
			if (dbManager.beginSimpleTransaction()) {
				try {
					ContentValues values = new ContentValues();
					values.put("playlist_id", currentIndex);
					dbManager.update("metainfo", values, null, null);
					dbManager.setTransactionSuccessful();
				} finally {
					dbManager.endSimpleTransaction();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns 0 after logging when the SHA1PRNG algorithm is unavailable.
	 */
	private int uniqueInt() {
        int identifier_int = 0;
                   
        try {
        	identifier_int = generateUniqueInteger();
		} catch (NoSuchAlgorithmException e) {
			Log.w("SR","Error generating unique integer!");
			System.err.println(e);
		} 
        
        return identifier_int;
    }
      
    /**
     * Creates a new SecureRandom on each call and returns one random int, which may be negative.
     * Uniqueness against existing values is not checked.
     */
    private int generateUniqueInteger() throws NoSuchAlgorithmException {
    	SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
    	return sr.nextInt();
    }

	
	  /**
	   * Notifies listeners in registration order; the size is read once before the loop starts.
	   */
	  protected void updateSucceded() {
			int len = m_listeners.size();
			for(int i = 0; i < len; ++i){
				m_listeners.get(i).updateSucceded();
			}
		}
	  
	  /**
	   * Notifies listeners in the same order and manner as updateSucceded.
	   */
	  protected void updateFailed() {
			int len = m_listeners.size();
			for(int i = 0; i < len; ++i){
				m_listeners.get(i).updateFailed();
			}
		}
	  
	  
	};
