/* Stand-in for the missing offline engine: the empty libraries that Translator loads before libPromtTranslator (crystax, gnustl_shared, langs, promtrange, promtldb, sqlite3, translator). */
