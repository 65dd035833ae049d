package ru.vellavio.adwired.banner;

import java.util.Locale;

public enum AdClosingReaction {

    /**
     * None of termination conditions
     */
    UNDEFINED,
    /**
     * After hiding the browser returns
     */
    DISABLE_TEMPORARY,
    /**
     * After hiding the browser redirects at another page
     */
    DISABLE_PERMANENT,;

    /**
     * Matches the trimmed name regardless of case, so " disable_temporary " gives
     * DISABLE_TEMPORARY. Null or unknown text gives UNDEFINED. Locale.UK keeps the case mapping
     * independent of the device locale.
     */
    public static AdClosingReaction parseString(String type) {
        AdClosingReaction reaction = UNDEFINED;
        try {
            reaction = valueOf(type.trim().toUpperCase(Locale.UK));
        } catch (Exception ignored) {
        }
        return reaction;
    }
}
