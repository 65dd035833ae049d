// Stand-in for Google Mobile Ads' (19.x) mediation MediationAdRequest interface.
package com.google.android.gms.ads.mediation;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public interface MediationAdRequest {

    int taggedForChildDirectedTreatment();

    boolean isTesting();

    boolean isDesignedForFamilies();

    Set<String> getKeywords();

    int getGender();

    Location getLocation();

    Date getBirthday();
}
