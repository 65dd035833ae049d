/*
 * Final tutorial step that overrides the library step so it opens this variant's offline
 * preferences screen from the hosting activity.
 */
package com.talsafen.pmtappfree.tutorial;

import android.content.Intent;

import com.talsafen.offlinelib.tutorial.TutorialStep_7;
import com.talsafen.pmtappfree.PMTOfflinePreferencesTRRU;

public class TutorialStep_7TRRU extends TutorialStep_7
{
    public static TutorialStep_7TRRU newInstance()  { return new TutorialStep_7TRRU(); }

    @Override
    protected void startOfflinePreferences()
    {
        // The fragment must be attached, because getActivity() both builds and launches the
        // intent.
        Intent i = new Intent(getActivity(), PMTOfflinePreferencesTRRU.class);
        getActivity().startActivity(i);
    }
}
