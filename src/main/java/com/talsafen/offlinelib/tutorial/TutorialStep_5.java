/*
 * Shows one checkbox bound to PREF_SAVINGS_TRAFFIC in the shared preferences; it defaults to true,
 * and every toggle is committed at once.
 */
package com.talsafen.offlinelib.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talsafen.offlinelib.R;

public class TutorialStep_5 extends TutorialBaseStep {

    public TutorialStep_5() {}

    public static TutorialStep_5 newInstance() {
        TutorialStep_5 fragment = new TutorialStep_5();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.tutorial_step_5, container, false);
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        CheckBox cb = (CheckBox)v.findViewById(R.id.cbSaveTraffic);
        // The shown state is written back immediately, so the key exists with true even if the
        // user never touches the box.
        cb.setChecked(pref.getBoolean("PREF_SAVINGS_TRAFFIC", true));
        pref.edit().putBoolean("PREF_SAVINGS_TRAFFIC", (Boolean) cb.isChecked()).commit();
        // The listener captures pref, so pref must stay effectively final.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                pref.edit().putBoolean("PREF_SAVINGS_TRAFFIC", isChecked).commit();
            }
        });

        return v;
    }

}
