// Stand-in for the Play Licensing library's Policy interface, which the app's PMTLicensePolicy
// implements and the LicenseChecker stand-in (b_2) takes.
package com.google.android.vending.licensing;

public interface Policy {

    int NOT_LICENSED = 0x0231;

    boolean allowAccess();
}
