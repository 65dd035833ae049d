/*
 * Subclass of BaseCustomEventBanner that adds no members of its own.
 */
package com.talsafen.ads;

public class AdMobInMobiAdapter extends BaseCustomEventBanner {
}
