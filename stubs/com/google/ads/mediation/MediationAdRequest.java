// Stand-in for the legacy AdMob SDK's com.google.ads.mediation.MediationAdRequest: only the
// getters the code calls.
package com.google.ads.mediation;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public interface MediationAdRequest {

    boolean isTesting();

    Set<String> getKeywords();

    Location getLocation();

    Date getBirthday();
}
