package ru.vellavio.adwired.banner;

import java.util.Locale;

public enum AdType {
    /**
     * Type is undefined.
     */
    UNDEFINED,
    /**
     * Banner content with small text
     */
    STANDART,
    /**
     * Banner content in landscape and portrait modes
     */
    FULLSCREEN,
    /**
     * Banner with undefined quantity of images and initial loading method
     */
    CUSTOM,;

    /**
     * Matches the trimmed name regardless of case, so " fullscreen " gives FULLSCREEN. Null or
     * unknown text gives UNDEFINED. Locale.UK keeps the case mapping independent of the device
     * locale.
     */
    public static AdType parseString(String type) {
        AdType adType = UNDEFINED;
        try {
            adType = valueOf(type.trim().toUpperCase(Locale.UK));
        } catch (Exception ignored) {
        }
        return adType;
    }
}
