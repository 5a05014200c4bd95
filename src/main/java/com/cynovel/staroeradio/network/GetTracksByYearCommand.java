/*
 * Fetches one page of tracks for a year by posting getprjinfo.php?cmd=getTracks with offset,
 * limit, project and year query parameters. The returned "sounds" array is stored under the given
 * local rubric id through AudiopediaCollectionManager. The number of tracks in the page goes to
 * the count callback passed to the constructor.
 */
package com.cynovel.staroeradio.network;

import android.util.Log;

import com.cynovel.staroeradio.audiopedia.AudiopediaCollectionManager;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class GetTracksByYearCommand extends CommandBase {

    String projectId;
    String year = "";
    String rubrikModelId;

    /**
     * Both default to 0 and are read when the command runs, so set them before submitting it.
     */
    private int limit;
    private int offset;

    GetTracksByYearCommandCallback resultsCountCallback;

    /**
     * Tracks found by year are stored under rubrikModelId.
     */
    public GetTracksByYearCommand(String projectId, String year,String rubrikModelId, GetTracksByYearCommandCallback callback) {
        this.projectId = projectId;
        this.year = year;
        this.rubrikModelId = rubrikModelId;
        this.resultsCountCallback = callback;
    }

    @Override
    public Response<ResponseBody> codeToBeExecuted(Retrofit retrofit) {
        try {
            return retrofit.create(GetTrackByYearModel.class)
                    .getTracks(String.valueOf(offset),String.valueOf(limit), projectId, year).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void setCommandCallback(CommandResponseCallback callback) {
        super.setCommandCallback(callback);
    }

    @Override
    public CommandResponseCallback getResponseCallback() {
        return super.getResponseCallback();
    }

    @Override
    public void doSomethingBeforeCommandIsExecuted() {

    }

    @Override
    public void doSomethingAfterCommandIsExecuted(int statusCode, String result, String message) {
        Log.d(GetTracksByYearCommand.class.getName(), "responseMessage ===>>>"+result);
        JSONArray soundsArray = null;
        try {
            JSONObject responseJsonObject = new JSONObject(result);
            // totalCount is not read here. A missing "sounds" array or an unparsable or null body
            // makes parsing throw, which skips both storage and the callback.
            soundsArray = responseJsonObject.getJSONArray("sounds");
            AudiopediaCollectionManager.getInstance().addTracksToRubrik(projectId, rubrikModelId, soundsArray);
            if(resultsCountCallback != null){
                // Reports this page's size, not a total.
                resultsCountCallback.onCommandResulted(soundsArray.length());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    interface GetTrackByYearModel {
        @POST("getprjinfo.php?cmd=getTracks")
        Call<ResponseBody> getTracks(@Query("offset") String offset,
                                     @Query("limit") String limit,
                                     @Query("project") String projectId,
                                     @Query("year") String year);
    }


    public interface GetTracksByYearCommandCallback {
        /**
         * @param result - tracks count
         */
        void onCommandResulted(int result);
    }
}
