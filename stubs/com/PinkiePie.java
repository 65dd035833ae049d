// Stand-in for com.PinkiePie, the marker an ad-stripping tool leaves where an ad-load call stood
// (here a myTarget banner request in AdMobAdmanAdapter). It is no library: calling it does nothing.
package com;

public class PinkiePie {

    public static void DianePie() {
    }
}
