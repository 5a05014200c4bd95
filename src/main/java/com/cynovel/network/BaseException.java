package com.cynovel.network;

import android.util.Log;

/**
 * Base exception for all the network exceptions.
 *
 */
public class BaseException extends Exception {
    /**
     * Поле добавлено для исключения warning о сериализации
     */
    private static final long serialVersionUID = 8116306296415672579L;

    public BaseException(String error) {
        super(error);
        Log.e("GlException", error + "\n");
    }

    public BaseException(String error, Throwable t) {
        super(error, t);
        Log.e("GlException", error + "\n" + (t==null? "": t.getMessage()));
    }
}
