package com.talsafen.offlinelib.dialog_translator;

/**
 * Side of the dialog a phrase belongs to: First speaks the first language, Second the second one.
 * The name is what DTItem stores in JSON.
 */
public enum DTItemType
{
    First,
    Second
}
