package com.cynovel.network;

public class NetworkException extends BaseException {
	/**
	 * Поле добавлено для исключения warning о сериализации
	 */
	private static final long serialVersionUID = 606246018271215752L;

    public NetworkException(String error) {
        super(error);
    }

    public NetworkException(String error, Throwable t) {
        super(error, t);
    }
}
