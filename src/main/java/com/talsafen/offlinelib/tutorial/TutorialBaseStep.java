/*
 * Base for the tutorial steps: it provides an empty permission hook, and parentScroll returns true
 * unless a step overrides it.
 */
package com.talsafen.offlinelib.tutorial;

import androidx.fragment.app.DialogFragment;

public class TutorialBaseStep extends DialogFragment {

    public void onChangePermission(){

    }

    public boolean parentScroll(){
        return true;
    }
}
