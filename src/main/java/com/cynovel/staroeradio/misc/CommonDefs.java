/*
 * Holds app-wide build flags, database and intent or playback key constants, and a lookup that
 * finds a string resource by its name at runtime. The boolean flags are not final, so other code
 * can change them while the app runs.
 */
package com.cynovel.staroeradio.misc;

import android.content.Context;

import com.cynovel.staroeradio.SRApplication;

public class CommonDefs {



	public static boolean WRITE_FULL_SESSION_LOG = true;

	public static boolean USE_IAB_MANAGER_ARC = true;

	public static boolean ALPHA = false;

	public static boolean RELEASE = true;
	
	/**
	 * Anding with false means this is always false, whatever ALPHA holds.
	 */
	public static boolean READ_LOGCAT = ALPHA & false;
	
	public static final int CURRENT_DB_VERSION = 7;
	public static final int DB_COUNT_PARTS = 17;
	
	public static final int PLAYLIST_ALL_ID = -1;

    public static final String INTENT_EXTRA_PLAYLIST_ID_KEY = "playlistID";
    public static final String INTENT_EXTRA_TRACK_ID_KEY = "trackID";
    public static final String INTENT_EXTRA_COLLECTION_PLAYLIST_ID_KEY = "collectionPlaylistID";

    public static final String PLAYBACK_TYPE_KEY = "playback_type";
    public static final String PLAYBACK_COLLECTION_TRACK_KEY = "playback_collection_track";
    public static final String PLAYBACK_COLLECTION_PLAYLIST_KEY = "playback_collection_playlist";
    public static final String PLAYBACK_COLLECTION_PROGRESS = "PLAYBACK_COLLECTION_PROGRESS";
    public static final String PLAYBACK_COLLECTION_AUDIOPEDIA_PROJECTID = "playback_audiopedia_projectid";
    public static final String PLAYBACK_COLLECTION_AUDIOPEDIA_RUBRIK_MODELID = "playback_audiopedia_rubrikid";
    public static final String PLAYBACK_COLLECTION_AUDIOPEDIA_TRACKID = "playback_audiopedia_trackid";
    public static final String PLAYBACK_RADIO_STATION_KEY = "playback_radio_station";

    public static final String ADMOB_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";


    /**
     * Looks the name up among the app's string resources; for example, "ds_btn_play" returns the
     * text of R.string.ds_btn_play. getIdentifier returns 0 when no string has that name, and the
     * method then returns null, so callers must handle null.
     */
    public static String getStringWithKey(String key) {
        Context cnt = SRApplication.getContext();

       int id = cnt.getResources().getIdentifier(key, "string", cnt.getPackageName());
       if(id == 0)
    	   return null;
       return cnt.getString(id);
     }
}
