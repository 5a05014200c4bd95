package com.cynovel.network;

/**
 * Этот класс-исключение генерируется если сервер в ответ на запрос присылает
 * ошибочные данные.
 * 
 */
public class HttpException extends ServerException {
    /**
     * Поле добавлено для исключения warning о сериализации
     */
    private static final long serialVersionUID = -2117786243547177581L;

    private String mErrorCode = null;
    private String mErrorMessage = null;

    public HttpException(String error) {
        super(error);
    }

    public HttpException(String errorcode, String error) {
        super(errorcode, error);
    }

    public HttpException(String error, Throwable t) {
        super(error, t);
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
