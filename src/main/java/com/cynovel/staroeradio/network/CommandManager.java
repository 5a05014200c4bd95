/*
 * Runs network commands one at a time on a single background thread against one shared Retrofit
 * client. Each result goes either to the command's own after-hook or, when a model object is
 * supplied, through Jackson onto that model's class and then to a mapper callback. Callers obtain
 * the lazily created instance through getInstance and submit work with applyCommand. Commands
 * start in submission order, and every hook and callback runs on the worker thread rather than on
 * the caller's thread.
 */
package com.cynovel.staroeradio.network;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * manager for commands, runs them one by one on a single background thread
 */
public class CommandManager<T> {

    private static CommandManager mInstance;
    private final String BASE_URL = "http://server.radio-archive.example:8888/";
    Retrofit mRetrofit;
    /**
     * A single worker means a later command waits until the previous one, including its hooks and
     * callbacks, has finished.
     */
    ExecutorService mThreadPoolExecutor = Executors.newSingleThreadExecutor();


    private CommandManager() {
        initRetrofit();

    }

    public interface ApplyCommandMapperCallback {

        void onSuccess(Object responseModel);

        void onFail(Object errorMessage);
    }


    /**
     * No converter factory is added, so service methods declare raw ResponseBody and each command
     * parses the text itself.
     */
    private void initRetrofit() {
        if (mRetrofit == null) {
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .build();
        }
    }


    /**
     * Created on the first call; every later call returns the same instance, so all commands share
     * one Retrofit client and one worker thread.
     */
    public static CommandManager getInstance() {
        if (mInstance == null) mInstance = new CommandManager();
        return mInstance;
    }

    public void applyCommand(CommandBase baseCommand) {

        codeToBeExecuted(baseCommand);
    }

    /**
     * Mapping path: the command's before and after hooks are not called, and results reach only
     * mapperCallback.
     */
    public void applyCommand(CommandBase baseCommand, Object responseModel, ApplyCommandMapperCallback mapperCallback) {
        codeToBeExecuted(baseCommand, responseModel, mapperCallback);
    }

    public void codeToBeExecuted(final CommandBase baseCommand, final Object responseModel, final ApplyCommandMapperCallback mapperCallback) {
        mThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception thrown here is printed and reported through onFail.
                try {


                    Response<ResponseBody> response = baseCommand.codeToBeExecuted(mRetrofit);
                    if (response != null) {
                        String urlString = response.raw().request().url().url().toString();
                        Log.d(CommandManager.class.getName(), urlString);

                        int statusCode = response.code();
                        Log.d(CommandManager.class.getName(), String.valueOf(statusCode));

                        String responseMessage = response.message();
                        Log.d(CommandManager.class.getName(), responseMessage);

                        String responseValue = null;
                        if(response.body() != null){
                            // The body can be read only once, so its text is kept here for both
                            // logging and mapping.
                            responseValue = response.body().string();
                            Log.d(CommandManager.class.getName(), responseValue);
                        }


                        // Only exactly 200 counts as success; for example 204 falls to the onFail
                        // branch below with the status message.
                        if (statusCode == 200) {
                            // map the response body onto the class of the given model object
                            ObjectMapper objectMapper = new ObjectMapper();
                            // The model's class needs an accessible no-arg constructor. Without
                            // one, the exception is caught below and reported through onFail.
                            Object result = Class.forName(responseModel.getClass().getName()).newInstance();
                            try {
                                // If parsing fails or the body is null, onFail is called instead.
                                result = objectMapper.readValue(responseValue, Class.forName(result.getClass().getName()));
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (mapperCallback != null) {
                                    mapperCallback.onFail(e.toString());
                                }
                                return;
                            }

                            if (mapperCallback != null) {

                                mapperCallback.onSuccess(result);
                            }
                        }

                        if (statusCode != 200) {
                            if (mapperCallback != null) {
                                mapperCallback.onFail(responseMessage);
                            }
                        }
                    } else {
                        // A null response means the command's call threw and the command returned
                        // null; the mapper gets a fixed message instead.
                        if (mapperCallback != null) {
                            mapperCallback.onFail("Error occured. Try again.");

                        }
                    }
                } catch (Exception e) {
                    // Exceptions from reading the body or from creating the model end here and are
                    // reported as their toString text.
                    e.printStackTrace();
                    if (mapperCallback != null) {
                        mapperCallback.onFail(e.toString());
                    }
                }
            }
        });
    }


    public void codeToBeExecuted(final CommandBase baseCommand) {
        mThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Hook path: the before hook runs on the worker thread, ahead of the request.
                    baseCommand.doSomethingBeforeCommandIsExecuted();

                    Response<ResponseBody> response = baseCommand.codeToBeExecuted(mRetrofit);
                    final CommandBase.CommandResponseCallback callback = baseCommand.getResponseCallback();
                    if (response != null) {
                        String stringUrl = response.raw().request().url().url().toString();
                        Log.d(CommandManager.class.getName(), stringUrl);

                        int statusCode = response.code();
                        Log.d(CommandManager.class.getName(), String.valueOf(statusCode));

                        String responseMessage = response.message();
                        Log.d(CommandManager.class.getName(), responseMessage);

                        String responseValue = null;
                        if (response.body() != null) {
                            responseValue = response.body().string();
                        }
                        Log.d(CommandManager.class.getName(), "responseMessage = " + responseValue);

                        // The raw status, the body text (null when there was no body) and the
                        // status message go to the command, which decides for itself how to treat
                        // non-200 codes.
                        baseCommand.doSomethingAfterCommandIsExecuted(statusCode, responseValue,responseMessage);
                    } else {
                        // For a null response the after hook gets status -100 and the same text as
                        // both result and message. This happens only when the command has a
                        // response callback set; otherwise nothing is reported.
                        if (callback != null) {
                            baseCommand.doSomethingAfterCommandIsExecuted(-100, "An error occured during the request. Response object is null",
                                    "An error occured during the request. Response object is null");
                        }
                    }
                } catch (Exception e) {
                    // Exceptions here are only printed; neither the hook nor the callback learns
                    // of them.
                    e.printStackTrace();
                }
            }
        });
    }

}
