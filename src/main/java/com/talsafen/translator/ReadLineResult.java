package com.talsafen.translator;

/* описывает результаты работы функции LineBreaker.ReadLine() */
class ReadLineResult
{
	int pos; /* позиция, с которой необходимо продолжить чтение */
	/**
	 * Empty when the line ends the text without a break.
	 */
	String ending; /* набор символов, 
	                   завершающий строку
					   (переход на новую строчку) */
}
