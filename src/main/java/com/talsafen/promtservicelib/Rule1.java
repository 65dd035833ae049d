package com.talsafen.promtservicelib;

class Rule1 implements IRule {
	
	public RuleResult Apply(String source, String target, RuleId ruleId) {
		ruleId.id = null;
		// Разница между количеством открывающихся и закрывающихся скобок в source
		int sourceDelta = 0;
		for (char c: source.toCharArray()) {
			if (c == '(') {
				sourceDelta += 1;
			}
			else if (c == ')') {
				sourceDelta -= 1;
			}
		}
		if (sourceDelta <= 0)
		{
			return (RuleResult.None);
		}
	
		// Наличие как минимум одного закрывающейся скобки в переводе
		for (char c: target.toCharArray())
		{
			if (c == ')') {
				ruleId.id = "1";
				return (RuleResult.Replace);			
			}
		}
	
		return (RuleResult.None);		
	}

}
