package com.talsafen.promtservicelib;

/**
 * Правила использованные при разделении строк
 */
class RuleId
{
	/**
	 * Set by Apply to the label of the matching rule; null when none matched.
	 */
	String id;
}
