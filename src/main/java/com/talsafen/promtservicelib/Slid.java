/*
 * Enumerates translation languages, each with a numeric id, a short prefix, an RFC-style code, a
 * Locale and a beta flag. A static block indexes every constant by lowercased prefix, by id and by
 * lowercased RFC code, and the From* lookups use these maps. A direction id packs the source id
 * into the low 16 bits and the target id into the high 16 bits. Prefix-pair strings write
 * single-character prefixes bare and longer ones in brackets. Display names are read from Android
 * resources on first request and then kept.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Список возможных языков для перевода
 */
public enum Slid
{
    /**
     * Id 0. FromId returns this constant for 0, and FromPrefix returns it for any prefix it cannot
     * resolve.
     */
    Auto(0, "a", "Auto"), // Автоопределение языка

    /**
     * FromId and FromRFCPrefix return this for unresolved input. Its empty prefix and empty RFC
     * code are indexed like any other.
     */
    Unknown(-1, "", ""),

    /**
     * Constants built with three arguments get Locale.US.
     */
    English(0x0001, "e", "en"),
    Russian(0x0002, "r", "ru", new Locale("ru")),
    German(0x0004, "g", "de", Locale.GERMAN),
    French(0x0008, "f", "fr", Locale.FRENCH),
    Italian(0x0010, "i", "it", Locale.ITALIAN),
    Spanish(0x0020, "s", "es", new Locale("es")),
    Portuguese(0x0040, "p", "pt", new Locale("pt")),
    Ukrainian(0x0080, "u", "uk", new Locale("uk")),
    Lithuanian(0x0100, "l", "lt", new Locale("lt")),

    /**
     * Every constant that passes a beta argument passes false, so isBeta is false for all of them.
     */
    Chinese(0x0200, "zh-cn", "zh-cn", Locale.SIMPLIFIED_CHINESE, false),
    TChinese(0x0400, "zh-tw", "zh-tw", Locale.TRADITIONAL_CHINESE, false),

    EnglishUS(0x0401, "en_us", "en_us"),
    EnglishGB(0x0402, "en_gb", "en_gb"),
    Latvian(0x0403, "lv", "lv", new Locale("lv")),
    Polish(0x0404, "pl", "pl", new Locale("pl")),
    Kazakh(0x0405, "kz", "kk", new Locale("kk"), false),
    Japanese(0x0406, "ja", "ja", new Locale("ja")),
    Dutch(0x0407, "nl", "nl", new Locale("nl")),
    Turkish(0x0408, "t", "tr", new Locale("tr"), false),
    Swedish(0x0409, "sv", "sv", new Locale("sv")),
    Norwegian(0x040A, "no", "no", new Locale("no")),
    Danish(0x040B, "da", "da", new Locale("da")),
    EnglishCA(0x040C, "en_ca", "en_ca"),
    Bulgarian(0x040D, "bg", "bg", new Locale("bg")),
    Finnish(0x040E, "fi", "fi", new Locale("fi")),

    Arabic(0x040F, "ar", "ar", new Locale("ar"), false),
    Korean(0x0410, "ko", "ko", new Locale("ko")),
    /**
     * These share a Locale with Spanish and French, so OCRPrefix returns the same code for both.
     */
    SpanishMX(0x0411, "es_mx", "es_mx", new Locale("es")),
    FrenchCA(0x0412, "fr_ca", "fr_ca", Locale.FRENCH),
    EnglishAU(0x0413, "en_au", "en_au"),
    Greek(0x0417, "el", "el", new Locale("el"), false),
    Estonian(0x0418, "et", "et", new Locale("et")),
    Hungarian(0x0419, "hu", "hu", new Locale("hu")),
    Armenian(0x041A, "hy", "hy", new Locale("hy")),
    Georgian(0x041B, "ka", "ka", new Locale("ka")),
    Romanian(0x041C, "ro", "ro", new Locale("ro")),
    Slovak(0x041D, "sk", "sk", new Locale("sk")),
    Uzbek(0x041E, "uz", "uz", new Locale("uz")),
    Vietnamese(0x041F, "vi", "vi", new Locale("vi")),
    Azeri(0x0420, "az", "az", new Locale("az")),
    Hebrew(0x0421, "he", "he", new Locale("he")),
    Catalan(0x0422, "ca", "ca", new Locale("ca"), false),
    Czech(0x0423, "cs", "cs", new Locale("cs")),

    HaitianCreole(0x0424, "ht", "ht", new Locale("ht")),
    Hindi(0x0425, "hi", "hi", new Locale("hi")),
    HmongDaw(0x0426, "mww", "mww", new Locale("mww")),
    Indonesian(0x0427, "id", "id", new Locale("id")),
    Klingon(0x0428, "tlh", "tlh", new Locale("tlh")),
    Klingon_pIqaD(0x0429, "tlh_Qaak", "tlh_Qaak"),
    Malay(0x042A, "ms", "ms", new Locale("ms")),
    Maltese(0x042B, "mt", "mt", new Locale("mt")),
    Persian(0x042C, "fa", "fa", new Locale("fa")),
    Slovenian(0x042D, "sl", "sl", new Locale("sl")),
    Thai(0x042E, "th", "th", new Locale("th")),
    Urdu(0x042F, "ur", "ur", new Locale("ur")),
    Welsh(0x0430, "cy", "cy", new Locale("cy"))


    ;

    private int _id;
    private String _prefix;
    private String _rfcPrefix;
    /**
     * Only the six-argument constructor sets this, and no constant uses that constructor, so
     * OCRPrefix always falls back to the locale.
     */
    private String _ocrPrefix = "";
    private boolean _beta = false;
    private Locale _locale;
    private static final Map<String, Slid> _indexPrefix = new HashMap<String, Slid>();
    private static final Map<Integer, Slid> _indexId = new HashMap<Integer, Slid>();
    private static final Map<String, Slid> _indexRfc = new HashMap<String, Slid>();
    /**
     * Maps language id to display name, filled by fillLangNames.
     */
    private static final HashMap<Integer, String> _langName = new HashMap<Integer, String>();

    /**
     * Runs after all constants are constructed, so values() is complete. Keys are lowercased to
     * match the lowercased input in the lookups. If a key repeated, the later constant would win.
     */
    static
    {
        for (Slid x : Slid.values())
        {
            _indexPrefix.put(x.Prefix().toLowerCase(), x);
            _indexId.put(x.Id(), x);
            _indexRfc.put(x.RFCPrefix().toLowerCase(), x);
        }
    }

    Slid(int id, String prefix, String rfcPrefix, String ocrPrefix, Locale locale, boolean beta)
    {
        this(id, prefix, rfcPrefix, locale, beta);
        _ocrPrefix = ocrPrefix;
    }

    Slid(int id, String prefix, String rfcPrefix, Locale locale, boolean beta)
    {
        this(id, prefix, rfcPrefix, locale);
        _beta = beta;
    }

    Slid(int id, String prefix, String rfcPrefix, Locale locale)
    {
        _id = id;
        _prefix = prefix;
        _rfcPrefix = rfcPrefix;
        _locale = locale;
    }

    /**
     * Uses Locale.US, so Auto, Unknown and the English variants all report "eng" from OCRPrefix.
     */
    Slid(int id, String prefix, String rfcPrefix)
    {
        this(id, prefix, rfcPrefix, Locale.US);
    }

    public int Id() { return _id; }

    public String Prefix() { return _prefix; }

    public String RFCPrefix() { return _rfcPrefix; }

    /**
     * Example: Russian has no OCR prefix, so this returns the ISO 639-2 code "rus" of its locale.
     */
    public String OCRPrefix()
    {
        return (_ocrPrefix == null || _ocrPrefix.isEmpty())
                ? _locale.getISO3Language()
                : _ocrPrefix;
    }

    public Locale Locale() { return _locale; }

    public boolean isBeta() { return _beta; }

    public static Slid FromId(int id)
    {
        if (id == 0)
            return Auto;
        else
            return _indexId.containsKey(id) ? _indexId.get(id) : Unknown;
    }

    /**
     * Example: "EN-US" lowercases to "en-us", which is not indexed. The hyphen-to-underscore form
     * "en_us" is indexed, so the result is EnglishUS. "zz" yields Auto, not Unknown, and a null
     * prefix throws from toLowerCase.
     */
    public static Slid FromPrefix(String prefix)
    {
        String _prefix = prefix.toLowerCase();

        // "j" and "zh" are aliases resolved before the map. "zh" has no entry of its own.
        if (_prefix.equalsIgnoreCase("j"))
            return Japanese;

        if (_prefix.equalsIgnoreCase("zh")) // Китай по умолчанию
            return Chinese;

        if (!_indexPrefix.containsKey(_prefix))
            if (_indexPrefix.containsKey(_prefix.replace("-", "_")))
                _prefix = _prefix.replace("-", "_");

        Slid result = _indexPrefix.containsKey(_prefix) ? _indexPrefix.get(_prefix) : Auto;

        return result;
    }

    /**
     * No hyphen rewrite is done here, so "en-us" yields Unknown while "en_us" yields EnglishUS.
     */
    public static Slid FromRFCPrefix(String prefix)
    {
        String _rfc = prefix.toLowerCase();

        if (_rfc.equalsIgnoreCase("zh")) // Китай по умолчанию
            return Chinese;

        return _indexRfc.containsKey(_rfc) ? _indexRfc.get(_rfc) : Unknown;
    }

    /**
     * Takes a prefix pair such as "er" or "e[zh-cn]" and returns the source language from the
     * first prefix.
     */
    public static Slid GetSource(String dir)
    {
        String[] prefixes = getPrefixes(dir);
        if (prefixes.length != 2)
            return Unknown;

        return Slid.FromPrefix(prefixes[0]);
    }

    public static Slid GetTarget(String dir)
    {
        String[] prefixes = getPrefixes(dir);
        if (prefixes.length != 2)
            return Unknown;

        return Slid.FromPrefix(prefixes[1]);
    }

    /**
     * Example: English to Chinese is 0x02000001. The low half gives "e" and the high half gives
     * "zh-cn", which is bracketed, so the result is "e[zh-cn]".
     */
    public static String PrefixFromDirId(int dirId)
    {
        Slid s = FromId(dirId & 0xFFFF);
        Slid d = FromId(dirId >> 16);

        String result = s.Prefix().length() > 1 ? "[" + s.Prefix() + "]" : s.Prefix();
        return d.Prefix().length() > 1 ? result + "[" + d.Prefix() + "]" : result + d.Prefix();
    }

    /**
     * Example: 0x00020001 gives "en-ru".
     */
    public static String RfcPrefixFromDirId(int dirId)
    {
        Slid s = FromId(dirId & 0xFFFF);
        Slid d = FromId(dirId >> 16);

        String result = s.RFCPrefix() + "-" + d.RFCPrefix();
        return result;
    }

    /**
     * Example: "er" gives 0x00020001. An unresolved prefix becomes Auto with id 0 in its half.
     */
    public static int DirIdFromPrefix(String prefixPair)
    {
        String[] prefixes = getPrefixes(prefixPair);
        if (prefixes.length != 2)
            return 0;

        return MakeDirId(FromPrefix(prefixes[0]), FromPrefix(prefixes[1]));
    }

    /**
     * Reads two prefixes, each either one character or text inside brackets. For example,
     * "[zh-cn]e" gives ["zh-cn", "e"]. Input shorter than two prefixes, or a bracket with no
     * closing ']', throws StringIndexOutOfBoundsException.
     */
    private static String[] getPrefixes(String prefixPair)
    {
        String[] result = new String[2];
        int i = 0;

        if (prefixPair.charAt(i) != '[')
        {
            result[0] = Character.toString(prefixPair.charAt(i));
            i = 1;
        }
        else
        {
            int endIndex = prefixPair.indexOf(']', i);
            result[0] = prefixPair.substring(i + 1, endIndex);
            i = endIndex + 1;
        }

        if (prefixPair.charAt(i) != '[')
            result[1] = Character.toString(prefixPair.charAt(i));
        else
        {
            int endIndex = prefixPair.indexOf(']', i);
            result[1] = prefixPair.substring(i+1, endIndex);
        }

        return result;
    }


    /**
     * Example: English (1) to Russian (2) gives (2 << 16) | 1 = 0x00020001.
     */
    public static int MakeDirId(Slid source, Slid target) {
        return (target.Id() << 16) | source.Id();
    }

    /**
     * Each entry of R.array.Langs is the resource id of a string array. Its first item is parsed
     * as the language id and its second item is the name. Entries with id 0 are skipped, and a
     * non-numeric id throws NumberFormatException.
     */
    private static synchronized void fillLangNames(Context context)
    {
        // Rechecked here so the map is filled only once.
        if(_langName.size() > 0)
            return;

        TypedArray langs = context.getResources().obtainTypedArray(R.array.Langs);
        try
        {
        for(int i = 0; i < langs.length(); ++i)
        {
            int resId = langs.getResourceId(i, 0);
            if(resId > 0)
            {
                String line[] = context.getResources().getStringArray(resId);
                int langId = Integer.parseInt(line[0]);
                String langName = line[1];
                _langName.put(langId, langName);
                String langShort = line[2];
                String langOcr = line.length > 3 ? line[3] : null;
            }
        }
        }
        finally
        {
            // Runs even when parsing throws, so the TypedArray is always recycled.
            langs.recycle();
        }
    }

    /**
     * Synchronized on the class, the same lock fillLangNames uses, so concurrent first calls fill
     * the map once. Returns null for an id with no name in the resources.
     */
    public static synchronized String getLangName(Context context, Slid slid)
    {
        if(_langName.size() == 0)
            fillLangNames(context);

        return _langName.get(slid._id);
    }

    public String getLangName(Context context)
    {
        return getLangName(context, this);
    }
}
