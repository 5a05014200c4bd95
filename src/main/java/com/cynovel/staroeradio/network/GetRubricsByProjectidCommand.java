/*
 * Fetches the rubrics of one project by posting getprjinfo.php?cmd=getUseRubrics with the project
 * id as the "project" query parameter. The body is wrapped in braces, its "rubrics" array is read,
 * and the array is stored under that project through AudiopediaCollectionManager. Completion is
 * then reported to the command callback.
 */
package com.cynovel.staroeradio.network;

import android.util.Log;

import com.cynovel.staroeradio.audiopedia.AudiopediaCollectionManager;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class GetRubricsByProjectidCommand extends CommandBase {

    /**
     * Sent as the query parameter and also used as the storage key, so both always refer to the
     * same project.
     */
    String projectId = "";


    public GetRubricsByProjectidCommand(String projectId) {
        this.projectId = projectId;
    }

    @Override
    public Response<ResponseBody> codeToBeExecuted(Retrofit retrofit) {
        try {
            return retrofit.create(GetRubricsByProjectidModel.class).getRubrics(projectId).execute();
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

        // A null result is logged as the text "null" through String.valueOf.
        Log.d(GetRubricsByProjectidCommand.class.getName(), String.valueOf(result));

        ArrayList<RubrikJsonModel> rubrikList = new ArrayList<RubrikJsonModel>();
        JSONArray jsonArray = null;
        try {
            // the server returns the object content without enclosing braces
            String jsonString = "{" + result + "}";
            // For example, a body of "rubrics":[{"id":"4","name":"A"}] becomes
            // {"rubrics":[{"id":"4","name":"A"}]} before parsing; a parse failure is printed and
            // storage is skipped.
            JSONObject responseJsonObject = new JSONObject(jsonString);
            jsonArray = responseJsonObject.getJSONArray("rubrics");

            AudiopediaCollectionManager.getInstance().addRubriksToDB(projectId, jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }



        // onSuccess carries status 200 and the list created above, whatever happened during
        // parsing.
        if (mCallback != null) {
            mCallback.onSuccess(200, rubrikList, "");
        }
    }

    /**
     * Retrofit builds the implementation in codeToBeExecuted from these annotations and adds
     * project as a query parameter next to the fixed cmd.
     */
    interface GetRubricsByProjectidModel {
        @POST("getprjinfo.php?cmd=getUseRubrics")
        Call<ResponseBody> getRubrics(@Query("project") String projectId);
    }

    public static class RubrikJsonModel {
        /**
         * {
         "id": "4354346585568365836586",
         "name": "Времена года",
         "year": "29.02.1990"
         }
         */
        public String id;
        public String name;
        public String year;

        /**
         * Each key is read only if present, so a missing key leaves just that field null while the
         * others are still filled.
         */
        public RubrikJsonModel(JSONObject rubrikObject) {
            try {
                if (rubrikObject.has("id")) {
                    this.id = rubrikObject.getString("id");
                }
                if (rubrikObject.has("name")) {
                    this.name = rubrikObject.getString("name");
                }
                if (rubrikObject.has("year")) {
                    this.year = rubrikObject.getString("year");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
