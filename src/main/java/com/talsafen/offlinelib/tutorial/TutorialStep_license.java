/*
 * Shows the privacy text in a WebView and a license accept checkbox bound to PREF_LICENSE in the
 * shared preferences. TutorialActivity.onNext reads this checkbox by its id before leaving step 0.
 * isNeedTutorial reads PREF_LICENSE to decide whether to restart the tutorial.
 */
package com.talsafen.offlinelib.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.onesignal.z3_2;
import com.talsafen.offlinelib.R;
import com.talsafen.push.PromtPush;

public class TutorialStep_license extends TutorialBaseStep {


    /**
     * Casts the host to TutorialActivity, so this step works only inside that activity; any other
     * host makes the cast throw ClassCastException.
     */
    private String getPrivacyUrl(){
        TutorialActivity a = (TutorialActivity) getActivity();
        return a.getPrivacyUrl();
    }

    public TutorialStep_license() {
        // Required empty public constructor
    }

    public static TutorialStep_license newInstance() {
        TutorialStep_license fragment = new TutorialStep_license();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.tutorial_step_license, container, false);
        WebView webView = (WebView)v.findViewById(R.id.webView);
        webView.loadUrl(getPrivacyUrl());

        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        CheckBox cb = (CheckBox)v.findViewById(R.id.cbAcceptLicense);
        // Defaults to unchecked; writing the shown state back makes PREF_LICENSE exist as false
        // until the user accepts.
        cb.setChecked(pref.getBoolean("PREF_LICENSE", false));
        pref.edit().putBoolean("PREF_LICENSE", (Boolean) cb.isChecked()).commit();
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Each toggle is committed at once, so isNeedTutorial sees the latest choice.
                pref.edit().putBoolean("PREF_LICENSE", isChecked).commit();

                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(
                        "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
                if (!pref.getBoolean("PREF_LICENSE", false)) {

                    z3_2.j1(true);
                    PromtPush.initialize(getActivity().getApplicationContext());
                }
            }
        });

        return v;
    }

    @Override
    public boolean parentScroll(){
        return false;
    }
}
