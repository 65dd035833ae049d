/*
 * Classifies a pair by word shape: a single-word target gives Replace "3a" when both case types
 * are 0, else Leave "3b"; a single-word source gives Leave "3b".
 */
package com.talsafen.promtservicelib;

import java.util.regex.Pattern;

class Rule3 implements IRule {

	/**
	 * Matches two or three lowercase-or-digit tokens, each followed by whitespace, which is why a
	 * space is appended before matching; "big car" becomes "big car " and matches, giving "3c".
	 */
	Pattern _reWords = Pattern.compile("^([\\p{Ll}\\d]+\\s){2,3}\\s*$");
	
	public RuleResult Apply(String source, String target, RuleId ruleId) {
		ruleId.id = null;
		if (LineBreaker.IsWord(target))
		{				
			if (LineBreaker.GetCaseType(source) == 0 && LineBreaker.GetCaseType(target) == 0)
			{
				ruleId.id = "3a";
				return (RuleResult.Replace);
			}
			else
			{
				ruleId.id = "3b";
				return (RuleResult.Leave);
			}				
		}
		else if (LineBreaker.IsWord(source))
		{
			ruleId.id = "3b";
			return (RuleResult.Leave);
		}
		else if (_reWords.matcher(source + " ").find() || _reWords.matcher(target + " ").find())
		{
			ruleId.id = "3c";
			return (RuleResult.Leave);
		}
		return (RuleResult.None);
	}		
}
