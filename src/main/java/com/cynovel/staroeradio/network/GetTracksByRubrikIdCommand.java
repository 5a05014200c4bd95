/*
 * Fetches one page of tracks for a rubric by posting getprjinfo.php?cmd=getTracks with offset,
 * limit, project and rubric query parameters. The returned "sounds" array is stored under the
 * local rubric id through AudiopediaCollectionManager, and the number of tracks in this page is
 * reported. The remote rubric id is what the server receives, while the model id is the storage
 * key. Results are reported through the count callback given to the constructor, not through the
 * CommandBase callback.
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

public class GetTracksByRubrikIdCommand extends CommandBase {
    String projectId = "";
    String rubrikModelId;
    String rubrikRemoteId;
    /**
     * Limit and offset default to 0 and are read only when the command runs on the worker thread,
     * so setLimit and setOffset must be called before the command is submitted.
     */
    private int limit;
    private int offset;

    GetTracksByRubrikIdCommandCallback resultsCountCallback;

    public GetTracksByRubrikIdCommand(String projectId, String rubrikModelId, String rubrikRemoteId, GetTracksByRubrikIdCommandCallback callback) {

        this.projectId = projectId;
        this.rubrikModelId = rubrikModelId;
        this.rubrikRemoteId = rubrikRemoteId;
        this.resultsCountCallback = callback;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public Response<ResponseBody> codeToBeExecuted(Retrofit retrofit) {
        try {
            Call<ResponseBody> call = retrofit.create(GetRubricsByProjectIdModel.class)
                    .getTracks(String.valueOf(offset), String.valueOf(limit), projectId, rubrikRemoteId);
            return call.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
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

        Log.d(GetTracksByRubrikIdCommand.class.getName(), "responseMessage ===>" + result);
        JSONArray soundsArray = null;
        try {
            JSONObject responseJsonObject = new JSONObject(result);
            // The value is not kept, but getInt throws when totalCount is missing or not a number,
            // which skips both storage and the count callback.
            responseJsonObject.getInt("totalCount");
            soundsArray = responseJsonObject.getJSONArray("sounds");
            AudiopediaCollectionManager.getInstance().addTracksToRubrik(projectId, rubrikModelId, soundsArray);

            if (resultsCountCallback != null) {
                // The count is this page's size, so 20 sounds give 20, not the server's total.
                resultsCountCallback.onCommandResulted(soundsArray.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public interface GetTracksByRubrikIdCommandCallback {
        /**
         * @param result - tracks count
         */
        void onCommandResulted(int result);
    }

    interface GetRubricsByProjectIdModel {
        @POST("getprjinfo.php?cmd=getTracks")
        Call<ResponseBody> getTracks(@Query("offset") String offset,
                                     @Query("limit") String limit,
                                     @Query("project") String projectId,
                                     @Query("rubric") String rubrikId);
    }

    public static class TrackFromRubrikModel {
        public String name;
        public String rubric;
        public String Length;
        public String identifier;

        /**
         * Each key is checked with has first, so a missing key leaves only its own field null.
         */
        public TrackFromRubrikModel(JSONObject trackObject) {
            try {
                if (trackObject.has("identifier")) {
                    this.identifier = trackObject.getString("identifier");
                }
                if (trackObject.has("name")) {
                    this.name = trackObject.getString("name");
                }
                if (trackObject.has("rubric")) {
                    this.rubric = trackObject.getString("rubric");
                }
                if (trackObject.has("Length")) {
                    this.Length = trackObject.getString("Length");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Leaves every field null for callers that fill them in themselves.
         */
        public TrackFromRubrikModel() {

        }
    }
}
