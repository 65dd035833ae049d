/*
 * Shows two checkboxes for news and sales pushes, each defaulting to true and backed by its own
 * preference key. Each toggle commits the new state and passes it to the matching PromtPush
 * channel setter. The initial state is only written to preferences, with no channel call.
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
import com.talsafen.push.PromtPush;

/**
 * A simple {@link TutorialBaseStep} subclass.
 * Use the {@link TutorialStep_6#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TutorialStep_6 extends TutorialBaseStep {
    public TutorialStep_6() {
        // Required empty public constructor
    }

    public static TutorialStep_6 newInstance() {
        TutorialStep_6 fragment = new TutorialStep_6();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.tutorial_step_6, container, false);
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        CheckBox cb = (CheckBox)v.findViewById(R.id.cbNews);
        cb.setChecked(pref.getBoolean("PREF_PUSH_NEWS", true));
        // Writing back the shown state makes the key exist with true before any user action.
        pref.edit().putBoolean("PREF_PUSH_NEWS", (Boolean) cb.isChecked()).commit();
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                pref.edit().putBoolean("PREF_PUSH_NEWS", isChecked).commit();

                PromtPush.setNewsChannel(getActivity(), isChecked, true);
            }
        });

        // The cb variable is reused for the second box; the first listener is already bound to the
        // first box, so it is not affected.
        cb = (CheckBox)v.findViewById(R.id.cbDiscounts);
        cb.setChecked(pref.getBoolean("PREF_PUSH_SALES", true));
        pref.edit().putBoolean("PREF_PUSH_SALES", (Boolean) cb.isChecked()).commit();
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                pref.edit().putBoolean("PREF_PUSH_SALES", isChecked).commit();
                PromtPush.setSalesChannel(getActivity(), isChecked, true);
            }
        });

        return v;
    }

}
