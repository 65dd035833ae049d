package com.talsafen.translator;

import java.util.regex.Pattern;

/**
 * Walks the text line by line and checks each line against the next one. The first rule that
 * decides sets how the break between them is written.
 */
public class LineBreaker
{
	/**
	 * Order matters: Check stops at the first rule that returns anything but None.
	 */
	static IRule[] _rules = { // список правил
	        new Rule1(),
			new Rule2(),
			new Rule3(),
			new Rule4(),
			new Rule5(),
			new Rule6_7_8_9() };

	/**
	 * With lookingAt and both anchors, the whole line must match: letters, digits, '_' or '-', no
	 * spaces, not empty.
	 */
	static Pattern _reWord = Pattern.compile("^[\\w-]+$"); // определение,
															// состоит ли строка
															// лишь из 'слов'

	/*
	 * Функция обрабатывает строку текста. В качестве аргумента функция получает
	 * строку, сдержащую входной текст. Функция возвращает обработанный текст,
	 * содержащий выходные данные.
	 */
	public static String Convert(String text)
	{
		return Convert(text, false);
	}

	/**
	 * Returns 0 when every letter is a capital or there are none, 1 when more than half the
	 * word-initial letters are capitals, else 2. "lower" counts every letter, and only a space
	 * starts a word. "Hello World foo": 2 > 3/2, so 1; "Hello world foo": 1 > 1 is false, so 2.
	 */
	public static int GetCaseType(String str)
	{
		char[] array = str.toCharArray();
		int lower = 0, upper = 0, lowerStart = 0, upperStart = 0;

		char lastChar = 0;

		for (char ch : array)
		{
			if (Character.isUpperCase(ch))
			{
				upper++;
				if (lastChar == 0 || lastChar == ' ')
					upperStart++;
			}

			if (Character.isLetter(ch))
			{
				lower++;
				if (lastChar == 0 || lastChar == ' ')
					lowerStart++;
			}

			lastChar = ch;
		}

		int ret = 0;
		if (upper != lower)
		{
			ret = 2;
			if (upperStart > lowerStart / 2)
				ret = 1;
		}

		return ret;
	}

	public static boolean IsWord(String line)
	{
		return _reWord.matcher(line).lookingAt();
	}

	/**
	 * Функция читает текст строки
	 * 
	 * @param array -
	 *            массив символов для считывания
	 * @param readLineResult - структура для хранения результатов работы
	 *            функции
	 * @return строка, не содержащая символов перехода на новую строку. Функция
	 *         возвращает null, если прочитанная строка пуста (например, достигнут
	 *         конец массива)
	 */
	private static String ReadLine(char[] array, ReadLineResult readLineResult)
	{
		readLineResult.ending = "";
		StringBuilder ending = new StringBuilder();
		StringBuilder sb = new StringBuilder();

		while (true)
		{
			int ch = -1;

			if (readLineResult.pos < array.length)
				ch = array[readLineResult.pos];

			// Only the end of the array stops here; a char never reads as -1.
			if (ch == -1)
				break;
			if (ch == '\r' || ch == '\n')
				break;
			sb.append(array[readLineResult.pos]);
			readLineResult.pos++;
		}

		/* далее считываются символы перехода на новую строку */
		while (true)
		{
			// Every CR and LF in a row goes into ending, so blank lines merge into the preceding
			// break: "a\r\n\r\nb" gives "a" with ending "\r\n\r\n".
			int ch = -1;

			if (readLineResult.pos < array.length)
				ch = array[readLineResult.pos];

			if (ch == -1)
				break;
			if (ch != '\r' && ch != '\n')
				break;
			ending.append(array[readLineResult.pos]);
			readLineResult.pos++;
		}

		readLineResult.ending = ending.toString();
		// null at the end of the text, and also when the text begins with a break; ending still
		// holds that break.
		if (sb.length() > 0)
			return sb.toString();

		return null;
	}

	private static boolean isNullOrEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	private static boolean isNullOrWhiteSpace(String str)
	{
		return str == null || isWhitespace(str);
	}

	private static boolean isWhitespace(String str)
	{
		int len = str.length();

		if (len > 0)
		{
			for (int i = 0; i < len; i++)
			{
				char c = str.charAt(i);

				if (false == Character.isWhitespace(c))
					return false;
			}

			return true;
		}

		// An empty string is not whitespace here, but ReadLine never returns one.
		return false;
	}

	/**
	 * Функция принимает на вход текст и возвращает обработанный текст
	 * 
	 * @param text -
	 *            обрабатываемый текст
	 * @param printRule -
	 *            выводить ли идентификаторы сработавших правил
	 * @return обработанный текст
	 */
	public static String Convert(String text, boolean printRule)
	{
		ReadLineResult readLineResult = new ReadLineResult();
		char[] array = text.toCharArray();
		readLineResult.pos = 0;
		String line1 = ReadLine(array, readLineResult);
		String ending1 = readLineResult.ending;
		String line2;
		String ending2;

		StringBuilder sbResult = new StringBuilder();

		while (true)
		{
			/* Перед очередным вызовом переменные line1 и line2 содержат значения line1 и line2 из предыдущей итерации цикла.
			 * line1 содержит строку, обработку которой необходимо произвести.
			 * line2 содержит следующую строку.
			 */

			line2 = ReadLine(array, readLineResult); // чтение следующей строки
			ending2 = readLineResult.ending;

			boolean replace = false;
			boolean erase = false;

			RuleId ruleId = new RuleId();

			// Rules only see pairs where both lines have non-blank text; the last line and
			// blank-only lines keep their breaks.
			if (isNullOrWhiteSpace(line2) == false && isNullOrWhiteSpace(line1) == false)
				{
				switch (Check(line1, line2, ruleId)) // применение правил
				{
					case Replace:
						replace = true;
						break;
					case Delete:
						erase = true;
						break;
				}
			}
			
			if (replace)
			{
				// Replace turns the whole break run, blank lines included, into one space.
				ending1 = " ";
			}

			if (line1 != null)
			{
				sbResult.append(line1);
			}
			
			if (ruleId.id != null && printRule)
			{
				sbResult.append("[***rule" + ruleId.id + "***]");
			}
			
			if (erase)
			{
				// Delete joins the lines with nothing between them.
				ending1 = "";
			}

			if (ending1 != null)
			{
				sbResult.append(ending1);
			}

			// After the first call, ReadLine returns null only at the end of the array, so the
			// last line and its ending are written before the loop ends. Empty text gives "".
			if (line2 == null)
				break;

			line1 = line2;
			ending1 = ending2;
		}

		return sbResult.toString();
	}

	/**
	 * Функция проверяет, к какому правилу относится пара строк
	 * 
	 * @param line1 первая проверяемая строка
	 * @param line2 вторая проверяемая строка
	 * @param ruleId место, куда записывается идентификатор правила, к которому
	 *            относится пара строк
	 * @return результат первого сработавшего правила либо RuleResult.None
	 */
	private static RuleResult Check(String line1, String line2, RuleId ruleId)
	{
		// Reset so that a pair no rule decides leaves no id to print.
		ruleId.id = null;
		RuleResult retval = RuleResult.None;

		for (IRule rule : _rules)
		{
			retval = rule.Apply(line1, line2, ruleId);

			switch (retval)
			{
				case None:
					continue; // если не подошло (не относится) - переходим к
								// следующему правилу
				default:
					break;
			}

			break;
		}
		return retval;
	}
}
