package com.talsafen.translator;

import java.util.regex.Pattern;

/**
 * Leave here stops every later rule. Any pair that fails the tests below keeps its break, e.g.
 * "Total" and "42 items", since line2 starts with a digit.
 */
class Rule2 implements IRule
/*
 * правило 2: если одна из строк не начинается с буквы либо не содержит
 * пробелов и не является 'словом', перевод строки оставить.
 */
{
	/**
	 * With lookingAt this tests the first character only.
	 */
	Pattern _reLetter = Pattern.compile("[\\p{L}]+"); // так определяем,
														// является ли символ
														// буквой
	Pattern _reEnd = Pattern.compile("[.?!]$"); // определение, заканчивается ли
												// строка одним из символом
												// '.', '?' и '!'

	@Override
	public RuleResult Apply(String line1, String line2, RuleId ruleId)
	{
		ruleId.id = null;

		if (_reLetter.matcher(line1).lookingAt() && // если первый символ
													// line1 - буква
		        _reLetter.matcher(line2).lookingAt() && // если первый символ
														// line2 - буква
		        (line1.contains(" ") || LineBreaker.IsWord(line1)) && // если
																		// line1
																		// состоит
																		// из
																		// более
																		// одного
																		// слова
																		// либо
																		// состоит
																		// из
																		// единственного
																		// и
																		// более,
																		// не
																		// содержащего
																		// пробелов
																		// слова
		        (line2.contains(" ") || // если line2 содержит более одного
										// слова
		        LineBreaker.IsWord(line2) || // либо если line2 состоит из
												// единственного и не
												// содержащего пробелов слова
		        _reEnd.matcher(line2).find())) // либо заканчивается на
														// '.', '?' или '!'
		{
			// то правило не применяется
			return RuleResult.None;
		}

		// в противном случае перевод строки оставляем
		ruleId.id = "2";
		return RuleResult.Leave;
	}
}
