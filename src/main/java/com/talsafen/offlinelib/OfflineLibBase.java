/*
 * An empty abstract class with no members, fields or behavior.
 */
package com.talsafen.offlinelib;

public abstract class OfflineLibBase {
}
