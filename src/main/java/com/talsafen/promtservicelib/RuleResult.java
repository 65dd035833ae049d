package com.talsafen.promtservicelib;

/**
 * Результат работы правила
 */
enum RuleResult
{
	/**
	 * Правило не применено
	 */
	None,
	/**
	 * Rule6_7_8_9 returns this for rules 6, 7, 8a–8c, 8iiii, 8j and 9a.
	 */
	Leave,
	Replace,
	/**
	 * Only rule 8d returns this.
	 */
	Delete
}
