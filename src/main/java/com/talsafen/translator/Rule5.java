package com.talsafen.translator;

import java.util.regex.Pattern;

class Rule5 implements IRule
/*
 * правило 5: если строка начинается с символа '-' либо с идентификатора вида
 * '\d\)' (цифра, закрывающая скобка) - соединять такие строки не следует
 */
{
	/**
	 * Only one digit may come before ')', so "10) item" does not match; only line2 is tested.
	 */
	Pattern listItemStart = Pattern.compile("^(-|\\d\\))");

	@Override
	public RuleResult Apply(String line1, String line2, RuleId ruleId)
	{

		ruleId.id = null;
		if (listItemStart.matcher(line2).lookingAt())
		{
			// если line2 начинается на '-', либо с идентификатора вида '\d\)'
			// оставляем переход на новую строчку
			ruleId.id = "5";
			return RuleResult.Leave;
		}

		return RuleResult.None;
	}
}
