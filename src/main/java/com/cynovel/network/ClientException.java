package com.cynovel.network;

public class ClientException extends BaseException {
	/**
	 * Поле добавлено для исключения warning о сериализации
	 */
	private static final long serialVersionUID = -8278902168906691410L;

    public ClientException(String error) {
        super(error);
    }

    public ClientException(String error, Throwable t) {
        super(error, t);
    }
}
