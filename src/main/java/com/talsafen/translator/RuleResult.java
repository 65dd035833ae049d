/*
 * The four outcomes a rule can return for a pair of lines.
 */
package com.talsafen.translator;

enum RuleResult
{
	None, 
	Leave,
	Replace,
	Delete
}
