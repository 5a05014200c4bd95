/*
 * Fetches the project list by posting getprjinfo.php?cmd=getProjects through the shared client. It
 * then reads the "Projects" array from the body and passes it to AudiopediaCollectionManager for
 * storage, and finally tells the command's callback that it has finished.
 */
package com.cynovel.staroeradio.network;

import com.cynovel.staroeradio.audiopedia.AudiopediaCollectionManager;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.POST;

public class GetProjectsCommand extends CommandBase {
    @Override
    public Response<ResponseBody> codeToBeExecuted(Retrofit retrofit) {
        try {
            return retrofit.create(GetAudiopediaSectionsModel.class).getSections().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning null makes CommandManager take its null-response branch.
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
        JSONArray projectsArray = null;
        try {
            // Any parse failure, including a null result or a missing "Projects" key, is printed
            // and storage is skipped.
            JSONObject jsonObject = new JSONObject(result);
            projectsArray = jsonObject.getJSONArray("Projects");
            AudiopediaCollectionManager.getInstance().addProjectsToDB(projectsArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onSuccess is sent with status 200 and no object whether or not parsing and storage
        // worked.
        if (mCallback != null) {
            mCallback.onSuccess(200, null, "");
        }

    }

    public interface GetAudiopediaSectionsModel {
        @POST("getprjinfo.php?cmd=getProjects")
        Call<ResponseBody> getSections();
    }

    public static class ProjectCommandModel {
        /**
         * {
         "id": "1",
         "name": "Лекториум"
         }
         */
        public String id;
        public String name;

        public ProjectCommandModel(JSONObject jsonObject) {
            try {
                // getString throws when a key is missing, so a missing id also leaves name unread
                // and both stay null.
                this.id = jsonObject.getString("id");
                this.name = jsonObject.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
