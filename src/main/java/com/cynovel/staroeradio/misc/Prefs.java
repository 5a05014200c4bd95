/*
 * Reads and writes the app's settings and playback state as typed values in one private
 * SharedPreferences file. Each getter returns a fixed default when its key is absent, and each
 * setter writes through apply. The playback keys come from CommonDefs and the rest are declared
 * here. Because no state lives in the Prefs object itself, any two instances see the same values.
 * Ownership of ranks is kept as one flag per rank, plus the rank most recently set as owned.
 */
package com.cynovel.staroeradio.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynovel.staroeradio.service.managers.PlaybackManager;

/**
 * The app's settings and playback state, kept in one SharedPreferences file.
 */
public class Prefs {

	/**
	 * Element names of the now-playing XML; the index is the radio channel (0 is off and matches
	 * nothing).
	 */
	public static final String[] STATIONS_IDS = { "", "detskoeradio", "muzyka", "staroeradio" };

	/**
	 * Every Prefs instance opens the file under this one name, so a value written through one
	 * instance is read by all the others.
	 */
	private static final String PREFS_NAME = "sr_prefs";

	/**
	 * Renaming any of these keys leaves the stored value unreachable, and its getter then falls
	 * back to its default.
	 */
	private static final String SHUFFLE_MODE_KEY = "shuffle_mode";
	private static final String BITRATE_KEY = "bitrate";
	private static final String VOLUME_KEY = "volume";
	private static final String AUTOSHUTDOWN_TIME_KEY = "autoshutdown_time";
	private static final String BASE_VERSION_KEY = "base_version";
	private static final String APP_VERSION_KEY = "app_version";
	private static final String PRO_VERSION_KEY = "pro_version";
	private static final String PRO_VERSION_TYPE_KEY = "pro_version_type";
	/**
	 * This is a prefix: setTitle and getTytle append the rank to it, so rank 3 is stored under
	 * title_3.
	 */
	private static final String TITLE_KEY = "title_";

	/**
	 * Every read and write goes through this handle.
	 */
	private final SharedPreferences m_prefs;

	private Prefs(Context context) {
		// MODE_PRIVATE limits the file to this app.
		m_prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns a fresh wrapper on each call. Callers may keep it or drop it, because the values
	 * live in the preferences file.
	 */
	public static Prefs getInstance(Context context) {
		return new Prefs(context);
	}

	private void putInt(String key, int value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// get right after a set sees the new value. It reports no disk failure.
		m_prefs.edit().putInt(key, value).apply();
	}

	public int getCurrentPlayback() {
		// With nothing stored, playback starts as radio.
		return m_prefs.getInt(CommonDefs.PLAYBACK_TYPE_KEY, PlaybackManager.PLAYBACK_TYPE_RADIO);
	}

	public void setCurrentPlayback(int type) {
		putInt(CommonDefs.PLAYBACK_TYPE_KEY, type);
	}

	public int getCurrentStation() {
		// With nothing stored, the station is 0, which selects the empty first entry of
		// STATIONS_IDS.
		return m_prefs.getInt(CommonDefs.PLAYBACK_RADIO_STATION_KEY, 0);
	}

	public void setCurrentStation(int station) {
		putInt(CommonDefs.PLAYBACK_RADIO_STATION_KEY, station);
	}

	public int getCurrentTrack() {
		// -1 means no collection track has been stored yet.
		return m_prefs.getInt(CommonDefs.PLAYBACK_COLLECTION_TRACK_KEY, -1);
	}

	public void setCurrentTrack(int track) {
		putInt(CommonDefs.PLAYBACK_COLLECTION_TRACK_KEY, track);
	}

	public int getCurrentPlaylist() {
		return m_prefs.getInt(CommonDefs.PLAYBACK_COLLECTION_PLAYLIST_KEY, 999);
	}

	public void setCurrentPlaylist(int playlist) {
		putInt(CommonDefs.PLAYBACK_COLLECTION_PLAYLIST_KEY, playlist);
	}

	public long getCurrentAudiopediaTrackModelId() {
		// This value is stored as a long, unlike the int keys around it. Reading it with getInt
		// would throw ClassCastException.
		return m_prefs.getLong(CommonDefs.PLAYBACK_COLLECTION_AUDIOPEDIA_TRACKID, -1);
	}

	public void setCurrentAudiopediaTrackModelId(long trackModelId) {
		m_prefs.edit().putLong(CommonDefs.PLAYBACK_COLLECTION_AUDIOPEDIA_TRACKID, trackModelId).apply();
	}

	public int getCurrentAudiopediaProject() {
		return m_prefs.getInt(CommonDefs.PLAYBACK_COLLECTION_AUDIOPEDIA_PROJECTID, 0);
	}

	public void setCurrentAudiopediaProject(int project) {
		putInt(CommonDefs.PLAYBACK_COLLECTION_AUDIOPEDIA_PROJECTID, project);
	}

	public int getCurrentAudiopediaRubrikModelId() {
		return m_prefs.getInt(CommonDefs.PLAYBACK_COLLECTION_AUDIOPEDIA_RUBRIK_MODELID, 0);
	}

	public void setCurrentAudiopediaRubrikModelId(int rubrikModelId) {
		putInt(CommonDefs.PLAYBACK_COLLECTION_AUDIOPEDIA_RUBRIK_MODELID, rubrikModelId);
	}

	/** Milliseconds into the current collection track. */
	public int getProgressPlayer() {
		// 0 means the start of the track.
		return m_prefs.getInt(CommonDefs.PLAYBACK_COLLECTION_PROGRESS, 0);
	}

	public void setProgressPlayer(int progress) {
		putInt(CommonDefs.PLAYBACK_COLLECTION_PROGRESS, progress);
	}

	public boolean getShuffleModeEnabled() {
		return m_prefs.getBoolean(SHUFFLE_MODE_KEY, false);
	}

	public void setShuffleModeEnabled(boolean enabled) {
		m_prefs.edit().putBoolean(SHUFFLE_MODE_KEY, enabled).apply();
	}

	/** 32, 64 or 128 kbit/s. */
	public int getCurrentBitrate() {
		return m_prefs.getInt(BITRATE_KEY, 64);
	}

	public void setCurrentBitrate(int bitrate) {
		putInt(BITRATE_KEY, bitrate);
	}

	/** 0..1. */
	public float getCurrentVolume() {
		// Full volume until a value is set.
		return m_prefs.getFloat(VOLUME_KEY, 1.0f);
	}

	public void setCurrentVolume(float volume) {
		m_prefs.edit().putFloat(VOLUME_KEY, volume).apply();
	}

	/** Epoch milliseconds of the planned shutdown; -1 when none is set. */
	public long getAutoshutdownTime() {
		return m_prefs.getLong(AUTOSHUTDOWN_TIME_KEY, -1);
	}

	public void setAutoshutdownTime(long time) {
		m_prefs.edit().putLong(AUTOSHUTDOWN_TIME_KEY, time).apply();
	}

	/** -1 until a database has been created. */
	public int getStoredBaseVersion() {
		return m_prefs.getInt(BASE_VERSION_KEY, -1);
	}

	public void setStoredBaseVersion(int version) {
		putInt(BASE_VERSION_KEY, version);
	}

	/** The versionName whose what's-new was seen; null before the first one. */
	public String getStoredAppVersion() {
		return m_prefs.getString(APP_VERSION_KEY, null);
	}

	public void setStoredAppVersion(String version) {
		m_prefs.edit().putString(APP_VERSION_KEY, version).apply();
	}

	public boolean getIsProVersion() {
		return m_prefs.getBoolean(PRO_VERSION_KEY, false);
	}

	public void setIsProVersion(boolean isPro) {
		m_prefs.edit().putBoolean(PRO_VERSION_KEY, isPro).apply();
	}

	/**
	 * Records whether rank 0..6 is owned; an owned rank (or -1, no rank) also becomes the rank
	 * that getProVersionType shows.
	 */
	public void setTitle(int rank, boolean owned) {
		// Both writes share one editor, so the owned flag and the shown rank are applied together.
		// For example, setTitle(2, true) stores title_2 = true and pro_version_type = 2. A later
		// setTitle(2, false) only clears title_2 and leaves pro_version_type at 2.
		SharedPreferences.Editor e = m_prefs.edit().putBoolean(TITLE_KEY + rank, owned);
		if (owned)
			e.putInt(PRO_VERSION_TYPE_KEY, rank);
		e.apply();
	}

	public boolean getTytle(int rank) {
		// A rank that was never recorded reads as not owned.
		return m_prefs.getBoolean(TITLE_KEY + rank, false);
	}

	/** The rank last set as owned, -1 for none. */
	public int getProVersionType() {
		return m_prefs.getInt(PRO_VERSION_TYPE_KEY, -1);
	}
}
