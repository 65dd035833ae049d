package com.talsafen.promtservicelib;

/**
 * Reversible encryption of database columns: the dictionary's own cipher (AES in CFB8 mode with a
 * fixed IV, so the same text always gives the same bytes and encrypted values can be compared for
 * equality), under the name the store's SQLiteHelper and OfflineDictionary2 use.
 */
public class Crypter extends OfflineDictionary1.Crypter {
}
