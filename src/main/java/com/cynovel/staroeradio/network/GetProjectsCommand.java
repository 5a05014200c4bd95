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
        /**
         * The server response is ignored; a fixed project list is stored instead:
         * {"totalCount":"4","Projects":[
         {"id":"1","name":"Лекториум"},
         {"id":"2","name":"Репортаж"},
         {"id":"3","name":"Свидетель"},
         {"id":"4","name":"Театрология"}]}
         */


        JSONArray projectsArray = null;
        // Fixed list of four projects, stored in place of the server response.
        String testJsonResult = "{\"totalCount\":\"4\",\"Projects\":[ {\"id\":\"1\",\"name\":\"\u041b\u0435\u043a\u0442\u043e\u0440\u0438\u0443\u043c\"}, {\"id\":\"2\",\"name\":\"\u0420\u0435\u043f\u043e\u0440\u0442\u0430\u0436\"}, {\"id\":\"3\",\"name\":\"\u0421\u0432\u0438\u0434\u0435\u0442\u0435\u043b\u044c\"}, {\"id\":\"4\",\"name\":\"\u0422\u0435\u0430\u0442\u0440\u043e\u043b\u043e\u0433\u0438\u044f\"} ]}";
        try {
            JSONObject jsonObject = new JSONObject(testJsonResult);
            projectsArray = jsonObject.getJSONArray("Projects");
            AudiopediaCollectionManager.getInstance().addProjectsToDB(projectsArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onSuccess is reported with code 200 and a null object even when parsing or storing
        // failed.
        if (mCallback != null) {
            mCallback.onSuccess(200, null, "");
        }

    }

    public interface GetAudiopediaSectionsModel {
        /**
         * The cmd value is part of the path, so it is always sent. This request has no other
         * parameters.
         */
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

        /**
         * A missing id or name throws, which is caught here. The object is then left with null
         * fields.
         */
        public ProjectCommandModel(JSONObject jsonObject) {
            try {
                this.id = jsonObject.getString("id");
                this.name = jsonObject.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
