package com.talsafen.translator;

import java.util.regex.Pattern;

class Rule6_7_8_9 implements IRule
/*
 * Тип регистра строки (LineBreaker.GetCaseType): 0 - все буквы заглавные (или букв нет), 1 - большинство слов начинается с заглавной, 2 - обычный текст.
 * правило 6: если тип регистра line1 и line2 различается, перевод строки оставить.
 * правило 7: если обе строки имеют тип 1, перевод строки оставить.
 * правило 8a: (обе строки типа 2) если line1 заканчивается на '.', '!' или '?', а line2 начинается с заглавной буквы (возможно после кавычки) или со скобки, перевод строки оставить.
 * правило 8b: если line1 заканчивается на '.', '!' или '?', а line2 не менее чем вдвое длиннее line1, перевод строки оставить.
 * правило 8c: если line1 заканчивается знаком конца предложения с кавычкой, двоеточием, многоточием или точкой с запятой, перевод строки оставить.
 * правило 8d: если line1 заканчивается дефисом после символа слова, а line2 начинается со строчной буквы или цифры, строки следует соединить через ''
 * правило 8e: если line2 начинается со строчной буквы, а line1 заканчивается строчной буквой, запятой, закрывающей скобкой, цифрой, кавычкой или символом '%', строки следует соединить через ' '
 * правило 8f: если строка line2 начинается на '&', а строка line1 заканчивается на символ слова, строки следует соединить через ' '.
 * правило 8g: если строка line1 заканчивается на ' /', а строка line2 начинается на символ слова, строки следует соединить через ' '.
 * правило 8h: если строка line1 заканчивается на запятую, '%' или символ слова, а строка line2 начинается на '(' и символ слова, строки следует соединить через ' '.
 * правило 8ii: если line2 начинается с заглавной буквы и line1 заканчивается концом предложения и словом с заглавной буквы, либо line2 начинается со слова с концом предложения и следующего слова с заглавной, строки следует соединить через ' '.
 * правило 8iii: если line2 начинается с заглавной буквы, а line1 заканчивается на 'the' либо на запятую, строки следует соединить через ' '.
 * правило 8iiii: если line2 начинается с заглавной буквы, а line1 начинается с заглавной буквы или цифры, перевод строки оставить
 * правило 8iiv: если line2 начинается с заглавной буквы, а line1 начинается со строчной, строки следует соединить через ' '
 * правило 8j: если line2 начинается с числа и точки, перевод строки оставить.
 * правило 9a: (обе строки типа 0) если line1 заканчивается знаком препинания, перевод строки оставить.
 * правило 9b: (обе строки типа 0) если line1 заканчивается запятой, строки следует соединить через ' '.
 */
{
	Pattern sentenceEnd = Pattern.compile("(\\.|\\!|\\?)$");
	/**
	 * An optional straight or curly quote may come before the capital.
	 */
	Pattern startsCapitalOrBracket = Pattern.compile("^(([\"“”]?\\p{Lu})|\\(|\\[)");
	Pattern endsWithClosedPunctuation = Pattern.compile("(\\.[\"“”]|\\![\"“”]|\\?[\"“”]|:[\"“”]?|\\.\\.+[\"“”]?|;[\"“”]?)$");
	/**
	 * lookingAt ties both alternatives to the start.
	 */
	Pattern startsLowerOrDigit = Pattern.compile("^\\p{Ll}|\\d");
	Pattern startsLower = Pattern.compile("^\\p{Ll}");
	Pattern endsWithContinuation = Pattern.compile("[\\p{Ll},)\\d\"”%]$");
	Pattern endsWithWordChar = Pattern.compile("\\w$");
	Pattern endsWithWordOrComma = Pattern.compile("[\\w,%]$");
	Pattern startsUpper = Pattern.compile("^\\p{Lu}");
	Pattern endsWithSentenceCapWord = Pattern.compile("[.!?] \\p{Lu}\\w+$");
	Pattern sentenceBoundaryStart = Pattern.compile("^\\w+?[.!?] \\p{Lu}");
	Pattern startsUpperOrDigit = Pattern.compile("^[\\p{Lu}\\d]");
	Pattern startsNumberDot = Pattern.compile("^\\d+\\.");
	Pattern startsDigit = Pattern.compile("^\\d");
	Pattern endsWithLowerWord = Pattern.compile(" \\p{Ll}+$");
	Pattern endsWithPunctuationLoose = Pattern.compile("(\\.[\"“”]?|\\![\"“”]?|\\?[\"“”]?|:|\\.\\.+[\"“”]?|;)$");
	Pattern endsWithHyphen = Pattern.compile("\\w-$");
	Pattern startsWithWordChar = Pattern.compile("^\\w");
	Pattern startsWithParenWord = Pattern.compile("^\\(\\w");

	@Override
	public RuleResult Apply(String line1, String line2, RuleId ruleId)
	{
		ruleId.id = null;
		int t1 = LineBreaker.GetCaseType(line1), t2 = LineBreaker.GetCaseType(line2);

		// The case checks come first, so rules 8 only see pairs of type 2 and rules 9 only pairs
		// of type 0.
		if (t1 != t2)
		{
			ruleId.id = "6";
			return RuleResult.Leave;
		}

		if (t1 == 1)
		{
			ruleId.id = "7";
			return RuleResult.Leave;
		}
		else if (t1 <= 0)
		{
			if (endsWithPunctuationLoose.matcher(line1).lookingAt())
			{
				ruleId.id = "9a";
				return RuleResult.Leave;
			}

			// "SEE THE FOLLOWING," and "ITEMS BELOW" are both type 0 and are joined with a space.
			if (line1.endsWith(","))
			{
				ruleId.id = "9b";
				return RuleResult.Replace;
			}

			// None keeps the break, since no rule follows this one.
			return RuleResult.None;
		}

		if (sentenceEnd.matcher(line1).find())
		{
			if (startsCapitalOrBracket.matcher(line2).lookingAt())
			{
				ruleId.id = "8a";
				return RuleResult.Leave;
			}

			// E.g. a 10-char line1 needs a line2 of 20 or more chars.
			if (line2.length() >= line1.length() * 2)
			{
				ruleId.id = "8b";
				return RuleResult.Leave;
			}
		}

		if (endsWithClosedPunctuation.matcher(line1).find())
		{
			ruleId.id = "8c";
			return RuleResult.Leave;
		}

		// 8d is the only rule that returns Delete.
		if (endsWithHyphen.matcher(line1).find() && startsLowerOrDigit.matcher(line2).lookingAt())
		{
			ruleId.id = "8d";
			return RuleResult.Delete;
		}

		if (startsLower.matcher(line2).lookingAt() && endsWithContinuation.matcher(line1).find())
		{
			ruleId.id = "8e";
			return RuleResult.Replace;
		}

		if (line2.startsWith("&") && endsWithWordChar.matcher(line1).find())
		{
			ruleId.id = "8f";
			return RuleResult.Replace;
		}

		if (line1.endsWith(" /") && startsWithWordChar.matcher(line2).lookingAt())
		{
			ruleId.id = "8g";
			return RuleResult.Replace;
		}

		if (endsWithWordOrComma.matcher(line1).find() && startsWithParenWord.matcher(line2).lookingAt())
		{
			ruleId.id = "8h";
			return RuleResult.Replace;
		}

		// If none of the four tests below decides, the pair falls through to 8j.
		if (startsUpper.matcher(line2).lookingAt())
		{
			if (endsWithSentenceCapWord.matcher(line1).find() || sentenceBoundaryStart.matcher(line2).lookingAt())
			{
				ruleId.id = "8ii";
				return RuleResult.Replace;
			}
		
			// This is a plain suffix test, so a line ending in "bathe" also counts.
			if (line1.endsWith("the") || line1.endsWith(","))
			{
				ruleId.id = "8iii";
				return RuleResult.Replace;
			}

			if (startsUpperOrDigit.matcher(line1).lookingAt())
			{
				ruleId.id = "8iiii";
				return RuleResult.Leave;
			}

			// A line1 starting with neither a letter nor a digit, e.g. a quote, goes on to 8j.
			if (startsLower.matcher(line1).lookingAt())
			{
				ruleId.id = "8iiv";
				return RuleResult.Replace;
			}
		}

		// E.g. "12. Next step".
		if (startsNumberDot.matcher(line2).lookingAt())
		{
			ruleId.id = "8j";
			return RuleResult.Leave;
		}

		return RuleResult.None;
	}
}
