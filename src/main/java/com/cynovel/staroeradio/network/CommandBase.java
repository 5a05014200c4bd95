package com.cynovel.staroeradio.network;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Represents server task
 */
public abstract class CommandBase {

    /**
     * Null until setCommandCallback is called; subclasses check it before calling it.
     */
    protected CommandResponseCallback mCallback;


    /**
     * Called from the CommandManager worker thread, not the main thread.
     */
    public interface CommandResponseCallback {
        void onSuccess(int statusCode,Object newObject, String message);
        void onFail(int statusCode, String errorDescription, String message);
    }

    /**
     * callback for command results
     */
    public void setCommandCallback(CommandResponseCallback callback) {
        this.mCallback = callback;
    }

    public CommandResponseCallback getResponseCallback() {
        return this.mCallback;
    }

    /**
     * code to execute in separated thread
     */
    public abstract Response<ResponseBody> codeToBeExecuted(Retrofit retrofit);

    /**
     * executes before command
     */
    public abstract void doSomethingBeforeCommandIsExecuted();


    /**
     * executes after command
     *
     * @param statusCode - status code of server response
     * @param result     - content of server response
     * @param message    - status message of server response
     */
    public abstract void doSomethingAfterCommandIsExecuted(int statusCode, String result, String message);
}
