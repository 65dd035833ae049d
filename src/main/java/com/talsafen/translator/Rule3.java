package com.talsafen.translator;

import java.util.regex.Pattern;

class Rule3 implements IRule
/*
 * правило 3: если line2 является 'словом', то при строках в обычном регистре
 * их следует соединить через ' ', иначе перевод строки оставить. Если 'словом'
 * является line1 либо одна из строк состоит из 2-3 слов в нижнем регистре,
 * перевод строки оставить.
 */
{
	/**
	 * Two or three runs of lowercase letters or digits, each followed by whitespace. Apply appends
	 * a space so the last word counts: "go to bed" matches, while one or four words do not.
	 */
	Pattern _reWords = Pattern.compile("^([\\p{Ll}\\d]+\\s){2,3}\\s*$");

	/*
	 * Обратите внимание! Данное правило предполагает наличие слов только на латинице.
	 */
	@Override
	public RuleResult Apply(String line1, String line2, RuleId ruleId)
	{
		ruleId.id = null;

		if (LineBreaker.IsWord(line2)) // если line2 - 'слово'
		{
			int t1 = LineBreaker.GetCaseType(line1);
			int t2 = LineBreaker.GetCaseType(line2);

			// Both type 0, e.g. "HELLO" and "WORLD", become "HELLO WORLD".
			if (t1 == 0 && t2 == 0)
			{
				ruleId.id = "3a";
				return RuleResult.Replace;
			}

			ruleId.id = "3b";
			return RuleResult.Leave;
		}

		if (LineBreaker.IsWord(line1))
		{
			ruleId.id = "3b";
			return RuleResult.Leave;
		}

		if (_reWords.matcher(line1 + ' ').lookingAt() || // если строка
															// line1 состоит
															// из нескольких
															// слов
		        _reWords.matcher(line2 + ' ').lookingAt()) // либо line2
															// состоит из
															// нескольких
															// слов
		{
			ruleId.id = "3c";
			return RuleResult.Leave;
		}

		return RuleResult.None;
	}
}
