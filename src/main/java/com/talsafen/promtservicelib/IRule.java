/*
 * A rule applied to two adjacent lines, which reports its id through outRuleId.
 */
package com.talsafen.promtservicelib;

interface IRule
{
    public RuleResult Apply(String str1, String str2, RuleId outRuleId);
}
