/*
 * Enumerates the origins an input can be tagged with for logging.
 */
package com.talsafen.promtservicelib.sourcelogs;

public enum SourceLogs {
    TEXT, VOICE, DIALOG_TEXT, DIALOG_VOICE, PHOTO, CLIPBOARD, CONTEXT_MENU, EXTERNAL_APP, HISTORY
}
