/*
 * Builds the auto-paste step: a radio group whose buttons come from two parallel string arrays,
 * one of labels and one of stored values, plus a checkbox for clipboard interception. Both
 * controls start from the PMT_FREE_SHARED_PREF_NAME preferences and write back to them, so the
 * keys hold a value as soon as the step is shown. Toggling the checkbox also calls two clipboard
 * hooks, which are empty here and can be overridden.
 */
package com.talsafen.offlinelib.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.talsafen.offlinelib.R;

/**
 * A simple {@link TutorialBaseStep} subclass.
 * Use the {@link TutorialStep_1#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TutorialStep_1 extends TutorialBaseStep {
    /**
     * Argument keys, read in onCreate when newInstance(String, String) was used.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public TutorialStep_1() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TutorialStep_1.
     */
    public static TutorialStep_1 newInstance(String param1, String param2) {
        // Both strings go into the arguments bundle, which the fragment framework keeps across
        // re-creation.
        TutorialStep_1 fragment = new TutorialStep_1();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No-argument factory used by TutorialActivity; getArguments then returns null, so onCreate
     * leaves both fields null.
     */
    public static TutorialStep_1 newInstance() {
        TutorialStep_1 fragment = new TutorialStep_1();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Hook called when interception is switched on; it is empty here.
     */
    protected void StartClipboardService(){

    }

    protected void StopClipboardService(){

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.tutorial_step_1, container, false);
        RadioGroup rgroupAutoPaste = (RadioGroup)v.findViewById(R.id.radioClipboard);
        final SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        String[] arrStrValues = getResources().getStringArray(R.array.pref_auto_paste_strings);
        final String[] arrValues = getResources().getStringArray(R.array.pref_auto_paste_values);

        {
            // Index 1 is the fallback when the stored value matches no entry of the values array.
            int iDefault = 1;
            // The stored value, "2" by default, is compared case-insensitively with each entry,
            // and the first match wins; for example, a match at index 3 checks button 3.
            String strDefaultValue = pref.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2");

            for (int i = 0; i < arrStrValues.length; i++) {
                if (strDefaultValue.equalsIgnoreCase(arrValues[i])) {
                    iDefault = i;
                    break;
                }
            }

            // Labels and values are read with the same index, so the values array must be at least
            // as long as the labels array.
            for (int i = 0; i < arrStrValues.length; i++) {

                AppCompatRadioButton aBtn = (AppCompatRadioButton)inflater.inflate(R.layout.tutorial_rbutton, null);

                int colorBlack = Color.DKGRAY;
                int colorBlackLight = Color.rgb(242, 81, 112);

                ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}}, new int[]{colorBlack, colorBlackLight});

                // The id equals the index, so the checkedId passed to the listener below picks the
                // value directly.
                aBtn.setId(i);
                aBtn.setText(arrStrValues[i]);
                if (i == iDefault) aBtn.setChecked(true);
                if (i == iDefault) {
                    // Writes the chosen default back, so the preference always holds a value from
                    // the array, even when the stored one matched nothing.
                    pref.edit().putString("PREF_AUTO_PASTE_CLIPBOARD2", arrValues[i]).commit();
                }
                rgroupAutoPaste.addView(aBtn);
            }
        }

        // The listener is attached after the default button is checked, so the initial selection
        // does not fire it.
        rgroupAutoPaste.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                pref.edit().putString("PREF_AUTO_PASTE_CLIPBOARD2", arrValues[checkedId]).commit();
            }
        });

        CheckBox cb = (CheckBox)v.findViewById(R.id.cbClipboard);
        // Defaults to false; the shown state is then written back so the key exists.
        cb.setChecked(pref.getBoolean("PREF_INTERCEPT_CLIPBOARD", false));
        pref.edit().putBoolean("PREF_INTERCEPT_CLIPBOARD", (Boolean) cb.isChecked()).commit();
        // The clipboard hooks run only when the user toggles the box, not for the initial state.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                pref.edit().putBoolean("PREF_INTERCEPT_CLIPBOARD", isChecked).commit();
                if (isChecked)
                    StartClipboardService();
                else
                    StopClipboardService();
            }
        });

        return v;
    }

    /**
     * Forwards the event only if a listener is set; onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback for passing interaction events of this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
