/*
 * Returns Leave with id "5" when the target starts with a hyphen or with a single digit followed
 * by ")", as in "1) item".
 */
package com.talsafen.promtservicelib;

import java.util.regex.Pattern;

class Rule5 implements IRule {
	
	Pattern _re = Pattern.compile("^(-|\\d\\))");
	
	public RuleResult Apply(String source, String target, RuleId ruleId) {
		ruleId.id = null;
		if (_re.matcher(target).find()) {
			ruleId.id = "5";
			return (RuleResult.Leave);
		}
		return (RuleResult.None);
	}

}
