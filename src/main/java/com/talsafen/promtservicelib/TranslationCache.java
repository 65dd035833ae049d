/*
 * Process-wide cache of translation results keyed by source, target, method and text. Every access
 * synchronizes on the shared Cache instance. When caching is disabled, get returns null and put
 * and clear do nothing. Entries older than 24 hours count as misses.
 */
package com.talsafen.promtservicelib;

import java.util.Date;

public class TranslationCache
{
    static boolean _enableCache = true;
    static Cache _cache = new Cache();

    public static void clear()
    {
        if(!_enableCache)
            return;

        // Skipped while caching is disabled, so entries stored earlier survive until caching is
        // enabled again and clear is called.
        synchronized (_cache)
        {
            _cache.clear();
        }
    }

    public static void enableCache(boolean enable)
    {
        _enableCache = enable;
    }

    public static TranslateTextResult get(String source, String target, String method, String text)
    {
        if(!_enableCache)
            return null;

        synchronized (_cache)
        {
            String key = getKey(source, target, method, text);
            if (_cache.containsKey(key))
            {
                TranslateTextResult res = _cache.get(key);
                // Прверяем срок жизни данных - 24 часа
                long hours = (long)((new Date().getTime() - res.translationDate.getTime()) / 3.6E06);
                if(hours > 24)
                {
                    _cache.remove(res);
                    return null;
                }

                return res;
            }
        }

        return null;
    }

    private static String getKey(String source, String target, String method, String text)
    {
        // Example: "en", "ru", method "m" and text "Hello world!" give "en_ru_m_Hello worl_"
        // followed by the text's hashCode. A null text throws.
        return String.format("%s_%s_%s_%s_%d",
                source,
                target,
                method,
                text.substring(0, text.length() <= 10 ? text.length() : 10),
                text.hashCode());
    }

    public static void put(String source, String target, String method, String text, TranslateTextResult result)
    {
        if(!_enableCache)
            return;

        synchronized (_cache)
        {
            String key = getKey(source, target, method, text);
            _cache.put(key, result);
        }
    }
}
