/*
 * Declares an empty public class with no fields or methods.
 */
package com.talsafen.ads;

public class AdMobIVengoAdapter {
}
