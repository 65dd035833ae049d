/*
 * Joins text lines that a set of rules says belong together. Convert reads the text with ReadLine
 * and, for each pair of adjacent lines that both hold visible text, asks Check; Check tries the
 * IRule list in order and stops at the first result other than None. Delete removes the line break
 * between the pair, Replace turns it into one space, and None keeps the original break. With
 * produceComments, the id of the matching rule is written after the line. GetCaseType and IsWord
 * are standalone helpers.
 */
package com.talsafen.promtservicelib;

import java.util.regex.Pattern;

public class LineBreaker {

    /**
     * Letters, marks, decimal digits, letter numbers, connector punctuation, Enclosed
     * Alphanumerics symbols and hyphens; the ^ and $ anchors make find() test the whole string.
     */
    static Pattern _reWord = Pattern.compile("^[\\p{L}\\p{M}\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}]-]+$");

    /**
     * Order matters, because Check stops at the first rule that returns something other than None.
     */
    static IRule[] _rules = {new Rule1(), new Rule2(), new Rule3(), new Rule4(), new Rule5(), new Rule6_7_8_9()};

    /**
     * outRuleId is reset first, so a leftover id never belongs to an earlier pair.
     */
    private static RuleResult Check(String str1, String str2, RuleId outRuleId) {
        outRuleId.id = null;
        RuleResult applyResult = RuleResult.None;
        for (final IRule rule : _rules) {
            applyResult = rule.Apply(str1, str2, outRuleId);
            switch (applyResult) {
                case None: {
                    continue;
                }
                default: {
                    break;
                }
            }
            break;
        }
        return applyResult;
    }

    public static String Convert(String text) {
        return Convert(text, false);
    }

    /**
     * Returns 0 when no letter is lowercase (text without letters included) and 2 for mixed case,
     * or 1 when wordCount beats letterWordCount/2 in integer division. Words count only at the
     * start or after a space. "Hello World": wordCount 2, letterWordCount 2, 2 > 1 gives 1; "Hello
     * world": 1 > 1 fails, giving 2.
     */
    public static int GetCaseType(String text) {
        int upCase = 0;
        int caseCount = 0;
        int res = 0;
        char prev = 0;
        int wordCount = 0;
        int letterWordCount = 0;
        char[] chars = text.toCharArray();
        for (char symb : chars) {
            if (Character.isUpperCase(symb)) {
                ++upCase;
                if ((prev == 0) || (prev == ' ')) {
                    wordCount++;
                }
            }
            if (Character.isLetter(symb)) {
                ++caseCount;
                if ((prev == 0) || (prev == ' ')) {
                    letterWordCount++;
                }
            }

            prev = symb;
        }

        if (upCase != caseCount) {
            res = 2;
            if (wordCount > (letterWordCount / 2)) {
                res = 1;
            }
        } else {
            res = 0;
        }

        return res;
    }

    public static boolean IsWord(String s) {
        return _reWord.matcher(s).find();
    }

    /**
     * Reads up to the next CR or LF, then takes the whole run of CR/LF into res.ending, so blank
     * lines are folded into the ending: "a\r\n\r\nb" yields "a" with ending "\r\n\r\n". Returns
     * null when no text comes before the break, that is, at the end of the buffer or for breaks at
     * the very start.
     */
    private static String ReadLine(char[] buf, ReadLineResult res) {
        res.ending = "";
        StringBuilder endingSb = new StringBuilder();
        StringBuilder line = new StringBuilder();
        while (true) {
            final int symbCode = (res.pos < buf.length) ? buf[res.pos] : -1;
            if (symbCode == -1 || symbCode == '\r' || symbCode == '\n') {
                break;
            } else {
                line.append(buf[res.pos]);
                res.pos++;
            }
        }

        while (true) {
            final int symbCode = (res.pos < buf.length) ? buf[res.pos] : -1;
            if (symbCode == -1 || symbCode != '\r' && symbCode != '\n') {
                break;
            } else {
                endingSb.append(buf[res.pos]);
                res.pos++;
            }
        }

        res.ending = endingSb.toString();

        if (line.length() > 0) {
            return line.toString();
        } else
            return null;
    }

    private static boolean isNullOrEmpty(String s) {
        return ((s == null) || s.length() == 0) ? true : false;
    }

    private static boolean isNullOrWhiteSpace(String s) {
        return (s == null || isWhitespace(s));
    }

    /**
     * The empty string gives false, so isNullOrWhiteSpace("") is false.
     */
    private static boolean isWhitespace(String s) {
        int length = s.length();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
            return true;
        } else return false;
    }

    public static String Convert(String text, boolean produceComments) {
        ReadLineResult readLineResult  = new ReadLineResult();
        char[] chars = text.toCharArray();
        // The first line is read before the loop so that each pass holds a line together with the
        // one after it.
        String line = LineBreaker.ReadLine(chars, readLineResult);
        String res = "";
        String endingLine = readLineResult.ending;
        StringBuilder sb = new StringBuilder();
        RuleId ruleId;

        while (true) {
            String nextLine = LineBreaker.ReadLine(chars, readLineResult);
            String nextEndingLine = readLineResult.ending;
            ruleId = new RuleId();
            // A null or whitespace-only line on either side keeps its ending unchanged. Example
            // "a\nb": Replace gives "a b", and Delete gives "ab".
            if (!LineBreaker.isNullOrWhiteSpace(nextLine) && !LineBreaker.isNullOrWhiteSpace(line)) {
                final RuleResult applyResult = Check(line, nextLine, ruleId);
                switch (applyResult) {
                    case Delete: {
                        endingLine = "";
                        break;
                    }
                    case Replace: {
                        endingLine = " ";
                        break;
                    }
                    case None:
                    default: {
                        break;
                    }
                }
            }

            // Append the line itself, without its ending.
            sb.append(line != null ? line : "");

            // Add rule comments, if needed:
            if (ruleId.id != null) {
                if (produceComments) {
                    sb.append("[***rule" + ruleId.id + "***]");
                }
            }

            // Append the line ending, possibly replaced or removed by a rule.
            sb.append(endingLine != null ? endingLine : "");

            // The last line and its own ending have already been appended here, so breaking loses
            // nothing.
            if (nextLine == null) {
                res = sb.toString();
                break;
            }

            endingLine = nextEndingLine;
            line = nextLine;
        }

        return res;
    }
}
