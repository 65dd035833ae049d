package com.talsafen.promtservicelib;

/**
 * Исключение в сервисе ПРОМТ
 *
 */
public class PromtServiceException extends Exception {
	private static final long serialVersionUID = 1L;
	
	// Неопределенная ошибка
	public static final int E_UNKNOWN = -1;
	
	// Перевод еще не закончен. Ожидайте завершения.
	public static final int E_TRANSLATION_NOT_COMPL = 1000;
	
	// Ошибка в коммуникационном сервисе. При работе Промт-сервиса возникла внутренняя ошибка
	public static final int E_SERVICE_ERROR = 1001;
	
	// Ошибка безопасности
	public static final int E_SECURITY_ERROR = 1002;	
	
	// Ошибка состояния хранилища
	public static final int E_STORAGE_STATE_ERROR = 1003;	
	
	// Ошибка инициализации
	public static final int E_INIT_ERROR = 1004;	
	
	// Превышено время ожидания
	public static final int E_TRANSLATION_TIMEOUT = 1005;	
	
	// Ошибка при разборе DOM объекта, сформированного из XML ответа сервиса
	public static final int E_XML_PARSE_DOM_ERROR = 2002;	
	
	// Ошибка при разборе XML ответа сервиса
	public static final int E_XML_PARSE_SAX_ERROR = 2001;	
	
	// Ошибка при формировании структуры данных конфигурации сервиса из DOM объекта, сформированного из XML ответа
	public static final int E_XML_PARSE_CONFIG_ERROR = 2003;		
	
	// 4xx
	
	// Неверный адрес
	public static final int E_BAD_ADDRES = 400;
	
	// Перевод недоступен для заданной учетной записи
	public static final int E_UNAUTHORIZED = 401;
	
	// Не найдено
	public static final int E_NOT_FOUND = 404;
	
	// 5xx		
	
	// Промт-сервис временно недоступен
	public static final int E_UNAVAILABLE = 503;
	
	// Стандартные коды перевода

	// Значение кода учетной записи не определено или недопустимо
	public static final int E_WRONG_ACCOUNT_ID = 100;
	
	// Формат кода учетной записи не совпадает с ожидаемым
	public static final int E_WRONG_CODE = 101;
	
	// Неправильный формат кода темы перевода
	public static final int E_WRONG_TOPIC_FORMAT = 107;
	
	public static final int E_OLD_DIRECTION = 4001;		// "Направление "%s" больше не поддерживается.";
	public static final int E_WORD_NOT_FOUND = 4;		// отсутствует перевод %.
	
	private int errorCode;
	private String errorMsg = null;
	
	public PromtServiceException(int errorCode, String errorMsg) {
		this.errorCode = errorCode;
		if (errorMsg != null)
			this.errorMsg = errorMsg;
	}
	
	public PromtServiceException(int errorCode) {
		this.errorCode = errorCode;
		this.errorMsg = null;
	}
	
	public PromtServiceException(Exception e) {
		errorCode = -1;
		errorMsg = null;
		if (e != null) {
			if (e instanceof PromtServiceException) {
				PromtServiceException ex = (PromtServiceException)e;
				errorCode = ex.errorCode;
				errorMsg = ex.getMessage();
			} else {
				try { errorCode = Integer.parseInt(e.getMessage()); } catch (NumberFormatException nfe) { }
			}
			if (errorCode == -1) errorMsg = e.getMessage();
		}
	}
	
	public int getCode() {
		return errorCode;
	}
	
	public String getMessage() {
		return errorMsg;
	}
	
	public String toString() {
		return  super.toString().concat(" (") .concat(String.valueOf(errorCode)).concat(")");
	}	
}
