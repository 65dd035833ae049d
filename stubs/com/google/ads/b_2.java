// Stand-in for the legacy AdMob SDK's com.google.ads.AdSize (obfuscated as b_2 in the first
// commit); used only as a parameter type.
package com.google.ads;

public final class b_2 {
}
