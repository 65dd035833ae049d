package com.talsafen.translator;

import java.util.regex.Pattern;

class Rule4 implements IRule
/*
 * правило 4: строки, начинающиеся со слов "Hi", "Hello" или "Dear" и
 * заканчивающиеся запятой, не соединять со следующими или предшествующими
 * строками.
 */
{
	/**
	 * Needs at least one character between the greeting and the final comma, so "Hi," alone fails.
	 * There is no word boundary, so "Hint," matches.
	 */
	Pattern greetingLine = Pattern.compile("^(Hi|Hello|Dear).+,$",
			Pattern.MULTILINE);

	@Override
	public RuleResult Apply(String line1, String line2, RuleId ruleId)
	{
		ruleId.id = null;
		if (greetingLine.matcher(line1).lookingAt() || greetingLine.matcher(line2).lookingAt())
		{
			ruleId.id = "4";
			return RuleResult.Leave;
		}

		return RuleResult.None;
	}
}
