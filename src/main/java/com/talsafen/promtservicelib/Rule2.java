/*
 * Returns Leave with id "2" unless both strings hold a letter and each has a space or passes
 * IsWord; the target may instead end in '.', '?' or '!'.
 */
package com.talsafen.promtservicelib;

import java.util.regex.Pattern;

class Rule2 implements IRule {
	
	Pattern _reLetter = Pattern.compile("[\\p{L}]+");
	Pattern _reEnd = Pattern.compile("[.?!]$");
	
	public RuleResult Apply(String source, String target, RuleId ruleId) {
		ruleId.id = null;
		if (_reLetter.matcher(source).find()
			&& _reLetter.matcher(target).find()
			&& (source.contains(" ") || LineBreaker.IsWord(source))
			&& (target.contains(" ") || LineBreaker.IsWord(target) || _reEnd.matcher(target).find()))
		{
			return (RuleResult.None);
		}
		ruleId.id = "2";			
		return (RuleResult.Leave);		
	}
}
