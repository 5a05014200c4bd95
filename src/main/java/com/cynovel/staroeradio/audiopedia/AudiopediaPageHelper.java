/*
 * Persists the audiopedia browsing state in the app's default SharedPreferences: the page shown
 * last, the selected project and rubric, and the first visible positions of the rubric and track
 * lists. Each setter writes one key with commit(), and each getter reads it back with a fallback:
 * null for strings, LASTPAGE_UNDEFINED for the page and 0 for positions. Because every helper
 * reads the same preferences, a value saved through one instance is seen by all others.
 */
package com.cynovel.staroeradio.audiopedia;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cynovel.staroeradio.SRApplication;

public class AudiopediaPageHelper {


    /**
     * Preference key for the last page; its stored value is one of the LASTPAGE_ constants that
     * follow.
     */
    public static String LASTPAGE = "LASTPAGE";
    public static final int LASTPAGE_PROJECTS = 1;
    public static final int LASTPAGE_RUBRICS  = 2;
    public static final int LASTPAGE_TRACKS   = 3;
    /**
     * Returned by getLastPage when no page has been saved yet.
     */
    public static final int LASTPAGE_UNDEFINED   = -1000;

    public static String PROJECT_ID = "PROJECT_ID";
    public static String PROJECT_NAME = "PROJECT_NAME";

    public static String RUBRIK_REMOTEID = "RUBRIK_REMOTEID";
    public static String RUBRIK_MODELID = "RUBRIK_MODELID";
    public static String RUBRIK_NAME = "RUBRIK_NAME";
    public static String RUBRIK_YEAR = "RUBRIK_YEAR";

    /**
     * Fallbacks for the string getters, so an unsaved project or rubric value reads as null.
     */
    public static String DEFAULT_PROJECT_ID = null;
    public static String DEFAULT_RUBRIK_REMOTEID = null;
    public static String DEFAULT_RUBRIK_MODELID = null;
    public static String DEFAULT_PROJECT_NAME = null;
    public static String DEFAULT_RUBRIK_YEAR = null;
    public static String DEFAULT_RUBRIK_NAME = null;


    public static final String FIRSTVISIBLEITEM_RUBRICS = "FIRSTVISIBLEITEM_RUBRICS";
    public static final String FIRSTVISIBLEITEM_TRACKS = "FIRSTVISIBLEITEM_TRACKS";
    public static final int FIRSTVISIBLEITEM_DEFAULT = 0;

    private static AudiopediaPageHelper mInstance;
    /**
     * Builds a new helper on each call and overwrites mInstance; state is shared only through the
     * preferences file.
     */
    public static AudiopediaPageHelper getInstance()
    {
        mInstance = new AudiopediaPageHelper();
        return mInstance;
    }

    SharedPreferences mSharedPreferences;
    private AudiopediaPageHelper() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SRApplication.getContext());
    }

    public int getLastPage()
    {
        return mSharedPreferences.getInt(LASTPAGE, LASTPAGE_UNDEFINED);
    }

    public void setLastPage(int lastPage)
    {
        // commit() writes synchronously, so a getter called right afterwards sees the new value.
        mSharedPreferences.edit().putInt(LASTPAGE, lastPage).commit();
    }

    public void setProjectId(String projectIdentifier)
    {
        mSharedPreferences.edit().putString(PROJECT_ID, projectIdentifier).commit();
    }
    public String getProjectId()
    {
        return mSharedPreferences.getString(PROJECT_ID, DEFAULT_PROJECT_ID);
    }
    public void setRubrikId (String rubrikRemoteId)
    {
        mSharedPreferences.edit().putString(RUBRIK_REMOTEID, rubrikRemoteId).commit();
    }
    public String getRubrikId()
    {
        return mSharedPreferences.getString(RUBRIK_REMOTEID, DEFAULT_RUBRIK_REMOTEID);
    }
    public void setRubrikModelId (String rubrikModelId)
    {
        mSharedPreferences.edit().putString(RUBRIK_MODELID, rubrikModelId).commit();
    }
    public String getRubrikModelId()
    {
        return mSharedPreferences.getString(RUBRIK_MODELID, DEFAULT_RUBRIK_MODELID);
    }
    public void setRubrikYear (String rubrikYear)
    {
        mSharedPreferences.edit().putString(RUBRIK_YEAR, rubrikYear).commit();
    }
    public String getRubrikYear()
    {
        return mSharedPreferences.getString(RUBRIK_YEAR, DEFAULT_RUBRIK_YEAR);
    }
    public void setRubrikName (String rubrikName)
    {
        mSharedPreferences.edit().putString(RUBRIK_NAME, rubrikName).commit();
    }
    public String getRubrikName()
    {
        return mSharedPreferences.getString(RUBRIK_NAME, DEFAULT_RUBRIK_NAME);
    }
    public void setProjectName(String projectName) {

        mSharedPreferences.edit().putString(PROJECT_NAME, projectName).commit();
    }
    public String getProjectName()
    {
        return mSharedPreferences.getString(PROJECT_NAME, DEFAULT_PROJECT_NAME);
    }

    /**
     * Reads the five saved project and rubric values and hands them to the callback synchronously
     * on the calling thread.
     */
    public void checkLastRubricksPage(CheckLastRubricksPage onCheckLastRubricksPage)
    {
        onCheckLastRubricksPage.onCheckLastRubricksPage(getProjectId(), getRubrikId(),getRubrikModelId(), getRubrikYear(), getRubrikName());
    }

    public void saveRubricsScrollPosition(int firstVisibleItemPosition) {
        mSharedPreferences.edit().putInt(FIRSTVISIBLEITEM_RUBRICS, firstVisibleItemPosition).commit();
    }

    public int getRubricsScrollPosition() {
        return mSharedPreferences.getInt(FIRSTVISIBLEITEM_RUBRICS, FIRSTVISIBLEITEM_DEFAULT);
    }
    public void saveTracksScrollPosition(int firstVisibleItemPosition) {
        mSharedPreferences.edit().putInt(FIRSTVISIBLEITEM_TRACKS, firstVisibleItemPosition).commit();
    }

    public int getTracksScrollPosition()
    {
        return mSharedPreferences.getInt(FIRSTVISIBLEITEM_TRACKS, FIRSTVISIBLEITEM_DEFAULT);
    }

    /**
     * Receives the saved project id, rubric remote id, model id, year and name, each possibly null
     * if it was never saved.
     */
    public interface CheckLastRubricksPage {
        public void onCheckLastRubricksPage(String projectId, String rubrikId, String rubrikModelId, String year, String rubrikName);
    }
}
