package com.cynovel.network;

/**
 * Этот класс-исключение генерируется если сервер в ответ на запрос присылает
 * ошибочные данные.
 * 
 */
public class AnswerException extends ServerException {
	/**
	 * Поле добавлено для исключения warning о сериализации
	 */
	private static final long serialVersionUID = 1607674663876097610L;

    private String mErrorCode = null;
    private String mErrorMessage = null;

    public AnswerException(String error) {
        super(error);
    }

	public AnswerException(String errorcode, String error) {
		super(errorcode, error);
	}

    public AnswerException(String error, Throwable t) {
        super(error, t);
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
