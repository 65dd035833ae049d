/*
 * Decides what to do with a line break between two text fragments by comparing their case types
 * from LineBreaker.GetCaseType and then testing regular expressions on the end of the left part
 * and the start of the right part. The first rule that matches wins, and its label is written into
 * ruleId.id. The result is Leave, Replace or Delete; None means no rule applied.
 */
package com.talsafen.promtservicelib;

import java.util.regex.Pattern;

class Rule6_7_8_9 implements IRule
{
    /**
     * Left part ends with a period, exclamation mark or question mark.
     */
    Pattern _re = Pattern.compile("(\\.|\\!|\\?)$");
    /**
     * Right part starts with an uppercase letter, optionally after a straight or curly double
     * quote, or with an opening parenthesis or bracket.
     */
    Pattern _re2 = Pattern.compile("^(([\"“”]?\\p{Lu})|\\(|\\[)");
    /**
     * Left part ends with . ! or ? before a quote, with a colon or semicolon and an optional
     * quote, or with two or more periods and an optional quote.
     */
    Pattern _re3 = Pattern.compile("(\\.[\"“”]|\\![\"“”]|\\?[\"“”]|:[\"“”]?|\\.\\.+[\"“”]?|;[\"“”]?)$");
    /**
     * Matches a lowercase first letter, or a digit anywhere in the text, because the ^ anchor
     * binds only to the first alternative.
     */
    Pattern _re4 = Pattern.compile("^\\p{Ll}|\\d");
    Pattern _re5 = Pattern.compile("^\\p{Ll}");
    Pattern _re6 = Pattern.compile("[\\p{Ll},)\\d\"”%]$");
    /**
     * Ends in a word character: a letter, mark, decimal or letter number, connector punctuation,
     * or enclosed alphanumeric symbol. Several later patterns reuse this class.
     */
    Pattern _re7 = Pattern.compile("[\\p{L}\\p{M}\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}]]$");
    Pattern _re8 = Pattern.compile("[\\p{L}\\p{M}\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}],%]$");
    Pattern _re9 = Pattern.compile("^\\p{Lu}");
    Pattern _re10 = Pattern.compile("[.!?] \\p{Lu}[\\p{L}\\p{M}\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}]]+$");
    Pattern _re11 = Pattern.compile("^[\\p{L}\\p{M}\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}]]+?[.!?] \\p{Lu}");
    Pattern _re12 = Pattern.compile("^[\\p{Lu}\\d]");
    Pattern _re13 = Pattern.compile("^\\d+\\.");
    Pattern _re14 = Pattern.compile("^\\d");
    Pattern _re15 = Pattern.compile(" \\p{Ll}+$");
    Pattern _re16 = Pattern.compile("(\\.[\"“”]?|\\![\"“”]?|\\?[\"“”]?|:|\\.\\.+[\"“”]?|;)$");
    Pattern _re17 = Pattern.compile("[\\p{L}\\p{M}\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}]]-$");
    Pattern _re18 = Pattern.compile("^[\\p{L}\\p{M}\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}]]");
    Pattern _re19 = Pattern.compile("^\\([\\p{L}\\p{M}\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}]]");

    @Override
    public RuleResult Apply(String leftPart, String rightPart, RuleId ruleId)
    {
        // Cleared first so that a None result carries no rule label.
        ruleId.id = null;

        int lCase = LineBreaker.GetCaseType(leftPart);
        int rCase = LineBreaker.GetCaseType(rightPart);

        if (lCase != rCase)
        {
            ruleId.id = "6";
            return RuleResult.Leave;
        }

        if (lCase == 1)
        {
            ruleId.id = "7";
            return RuleResult.Leave;
        }

        // Rules 8a to 8j run only when both case types are equal, positive and not 1, and they are
        // tried in order. For example, a left part "Stop." with a right part "Go on" stops at 8a
        // before any joining rule is tested.
        if (lCase > 0)
        {
            if (_re.matcher(leftPart).find())
            {
                if(_re2.matcher(rightPart).find())
                {
                    ruleId.id = "8a";
                    return RuleResult.Leave;
                }
                else if(rightPart.length() >= (2*leftPart.length()))
                {
                    ruleId.id = "8b";
                    return RuleResult.Leave;
                }
            }

            if (_re3.matcher(leftPart).find())
            {
                ruleId.id = "8c";
                return RuleResult.Leave;
            }

            // Example: left "inter-" and right "national" gives Delete.
            if (_re17.matcher(leftPart).find() && _re4.matcher(rightPart).find())
            {
                ruleId.id = "8d";
                return RuleResult.Delete;
            }

            // Example: left "the quick," and right "brown fox" gives Replace.
            if (_re5.matcher(rightPart).find() && _re6.matcher(leftPart).find())
            {
                ruleId.id = "8e";
                return RuleResult.Replace;
            }

            if (rightPart.startsWith("&") && _re7.matcher(leftPart).find())
            {
                ruleId.id = "8f";
                return RuleResult.Replace;
            }

            if (leftPart.endsWith(" /") && _re18.matcher(rightPart).find())
            {
                ruleId.id = "8g";
                return RuleResult.Replace;
            }

            if (_re8.matcher(leftPart).find() && _re19.matcher(rightPart).find())
            {
                ruleId.id = "8h";
                return RuleResult.Replace;
            }

            if (_re9.matcher(rightPart).find()) // if rightPart starts with capital letter
            {
                // Example: left "came home. Mary" matches _re10, and right "Smith. The" matches
                // _re11.
                if (_re10.matcher(leftPart).find() || _re11.matcher(rightPart).find())
                {
                    ruleId.id = "8ii";
                    return RuleResult.Replace;
                }

                // This is a plain suffix test, so a left part ending in "bathe" also matches.
                if (leftPart.endsWith("the") || leftPart.endsWith(","))
                {
                    ruleId.id = "8iii";
                    return RuleResult.Replace;
                }

                // 8iiii and 8iiv split on the left part's first character. An uppercase letter or
                // a digit leaves the break, and a lowercase letter replaces it. Any other first
                // character, such as a quote, drops through to 8j.
                if (_re12.matcher(leftPart).find())
                {
                    ruleId.id = "8iiii";
                    return RuleResult.Leave;
                }

                if (_re5.matcher(leftPart).find())
                {
                    ruleId.id = "8iiv";
                    return RuleResult.Replace;
                }
            }


            // A right part such as "12. Next" starts with a number and a period.
            if (_re13.matcher(rightPart).find())
            {
                ruleId.id = "8j";
                return RuleResult.Leave;
            }
        }

        // Case type 0 looks only at how the left part ends. For example, "Done:" gives 9a (Leave)
        // and "apples," gives 9b (Replace).
        if (lCase == 0)
        {
            if (_re16.matcher(leftPart).find())
            {
                ruleId.id = "9a";
                return RuleResult.Leave;
            }

            if (leftPart.endsWith(","))
            {
                ruleId.id = "9b";
                return RuleResult.Replace;
            }
        }

        // Reached when no rule matched, which includes equal negative case types.
        return RuleResult.None;
    }
}
