package com.talsafen.translator;

class Rule1 implements IRule
/* 
 * правило 1: если в line1 есть незакрытая открывающая скобка, а в line2
 * встречается закрывающая, строки соединяются через ' '
 */
{
	@Override
	public RuleResult Apply(String line1, String line2, RuleId ruleId)
	{
		ruleId.id = null;
		int level = 0; // вложенность скобок

		/* подсчёт незакрытых открывающих скобок в line1 */

		char[] array = line1.toCharArray();
		for (char ch : array)
		{
			if (ch == '(')
				level++;
			else if (ch == ')')
				level--;
		}

		// More ')' than '(' also counts as closed.
		if (level <= 0)
			return RuleResult.None;

		array = line2.toCharArray();
		for (char ch : array)
		{
			// Any ')' in line2 matches: "f(a," and "b)" become "f(a, b)".
			if (ch == ')')
			{
				ruleId.id = "1";
				return RuleResult.Replace;
			}
		}

		return RuleResult.None;
	}
}
