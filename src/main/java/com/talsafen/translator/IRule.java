/*
 * Single-method contract: takes two lines and a RuleId holder, returns a RuleResult.
 */
package com.talsafen.translator;

interface IRule
{
    RuleResult Apply(String line1, String line2, RuleId ruleId);
}
