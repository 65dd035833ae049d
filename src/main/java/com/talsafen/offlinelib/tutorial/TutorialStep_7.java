package com.talsafen.offlinelib.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.offlinelib.PMTOfflinePreferences;
import com.talsafen.offlinelib.R;

/**
 * Last page: offline translation. Its button opens the offline settings; versions override
 * startOfflinePreferences to open their own settings screen.
 */
public class TutorialStep_7 extends TutorialBaseStep {

    public TutorialStep_7() {
        // Required empty public constructor
    }

    public static TutorialStep_7 newInstance() {
        TutorialStep_7 fragment = new TutorialStep_7();
        return fragment;
    }

    protected void startOfflinePreferences() {
        Intent i = new Intent(getActivity(), PMTOfflinePreferences.class);
        getActivity().startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.tutorial_step_7, container, false);
        v.findViewById(R.id.btnOfflinePreferences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOfflinePreferences();
            }
        });
        return v;
    }

}
