package com.talsafen.offlinelib.tutorial;

import androidx.fragment.app.c_2;

/**
 * Base class for tutorial pages. By default, a page sits inside the scrolling container.
 */
public class TutorialBaseStep extends c_2 {

    public void onChangePermission(){

    }

    public boolean parentScroll(){
        return true;
    }
}
