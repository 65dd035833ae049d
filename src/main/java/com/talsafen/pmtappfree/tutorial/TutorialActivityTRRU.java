/*
 * Builds this variant's tutorial page sequence by filling the inherited fragment array. It reuses
 * the library's license step and steps one to six, and ends with this package's own seventh step.
 */
package com.talsafen.pmtappfree.tutorial;

import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.offlinelib.tutorial.TutorialBaseStep;
import com.talsafen.offlinelib.tutorial.TutorialStep_1;
import com.talsafen.offlinelib.tutorial.TutorialStep_2;
import com.talsafen.offlinelib.tutorial.TutorialStep_3;
import com.talsafen.offlinelib.tutorial.TutorialStep_4;
import com.talsafen.offlinelib.tutorial.TutorialStep_5;
import com.talsafen.offlinelib.tutorial.TutorialStep_6;
import com.talsafen.offlinelib.tutorial.TutorialStep_license;

public class TutorialActivityTRRU extends TutorialActivity
{
    @Override
    protected void initFragments()
    {
        // Array order is page order, so the license step comes first and the variant step comes
        // last; adding or removing an entry changes the page count.
        _arrFragments = new TutorialBaseStep[]
            {
                TutorialStep_license.newInstance(),
                TutorialStep_1.newInstance(),
                TutorialStep_2.newInstance(),
                TutorialStep_3.newInstance(),
                TutorialStep_4.newInstance(),
                TutorialStep_5.newInstance(),
                TutorialStep_6.newInstance(),
                TutorialStep_7TRRU.newInstance()
            };
    }
}
