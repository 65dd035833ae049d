/*
 * Returns Leave with id "4" when any line of either text starts with Hi, Hello or Dear and ends in
 * a comma, since MULTILINE anchors each line.
 */
package com.talsafen.promtservicelib;

import java.util.regex.Pattern;

class Rule4 implements IRule {
	Pattern _re = Pattern.compile("^(Hi|Hello|Dear).+,$", Pattern.MULTILINE);

	public RuleResult Apply(String source, String target, RuleId ruleId) {
		ruleId.id = null;
		if (_re.matcher(source).find() || _re.matcher(target).find()) {
			ruleId.id = "4";
			return (RuleResult.Leave);
		}
		return (RuleResult.None);
	}
}
