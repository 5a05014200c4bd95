/*
 * Exception for failures reported by the server, optionally carrying an error code alongside the
 * logged message.
 */
package com.cynovel.network;

public class ServerException extends BaseException {
	/**
	 * Поле добавлено для исключения warning о сериализации
	 */
	private static final long serialVersionUID = -5816442505405802129L;

    private String mErrorcode = null;

    public ServerException(String error) {
        super(error);
    }

    /**
     * For code "404" and text "missing" the message becomes error:404 'missing'; only this
     * constructor sets mErrorcode, otherwise getErrorcode returns null.
     */
    public ServerException(String errorcode, String error) {
        super("error:" + errorcode + " '" + error + "'");
        mErrorcode = errorcode;
    }

    public ServerException(String error, Throwable t) {
        super(error, t);
    }

    public String getErrorcode() {
        return mErrorcode;
    }
}
