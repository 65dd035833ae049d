/*
 * Shows the offline-install step and keeps the activity's Next button disabled while offline data
 * loads. When OfflineConnector.isNeedInitDlg reports that loading is needed, the view shows a
 * loading image, a message and a progress bar. A receiver for the load start and stop broadcasts
 * then swaps in the finished image and text and re-enables Next. The receiver is registered at the
 * end of onCreateView and unregistered in onDestroy.
 */
package com.talsafen.offlinelib.tutorial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsafen.offlinelib.OfflineConnector;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTActivityHelper;

public class TutorialStep_InstallOffline extends TutorialBaseStep {
    /**
     * View references set in onCreateView; the receiver updates them when a broadcast arrives.
     */
    ImageView _image;
    ProgressBar _pbarSearch;
    TextView _textMsg;
    Button _btnNext;
    SharedPreferences _prefsUser;

    public static TutorialStep_InstallOffline newInstance() {
        TutorialStep_InstallOffline fragment = new TutorialStep_InstallOffline();
        return fragment;
    }

    /**
     * Both actions lead to the same update in _br.
     */
    private void startReceiver(){
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(PMTActivityHelper.LOAD_DATA_START);
        ifilter.addAction(PMTActivityHelper.LOAD_DATA_STOP);
        // An app-own broadcast: from Android 13 the receiver is registered as not exported.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            getActivity().registerReceiver(_br, ifilter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(_br, ifilter);
    }

    private void stopReceiver(){
        getActivity().unregisterReceiver(_br);
    }


    /**
     * Start and stop are handled the same way, so either broadcast ends the waiting state and
     * re-enables Next.
     */
    BroadcastReceiver _br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tutorial_offline));
            _pbarSearch.setVisibility(View.GONE);
            _textMsg.setText(getActivity().getResources().getText(R.string.tutorial_step_offline_1));
            _btnNext.setEnabled(true);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tutorial_step_install_offline, container, false);
        _image = (ImageView)view.findViewById(R.id.image);
        _pbarSearch = (ProgressBar) view.findViewById(R.id.pbarSearch);
        _textMsg = (TextView) view.findViewById(R.id.textMsg);
        // Next belongs to the activity layout, not to this fragment, so it is looked up through
        // getActivity.
        _btnNext = (Button)getActivity().findViewById(R.id.btnNext);


        _prefsUser = getActivity().getSharedPreferences(
                "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        // Sets PREF_INSTALL_ALL_DIALOG to 1 each time the view is built.
        _prefsUser.edit().putInt("PREF_INSTALL_ALL_DIALOG", 1).commit();

        // When no loading is needed, the layout keeps its default look and Next stays enabled.
        if (OfflineConnector.isNeedInitDlg(getActivity())){
            _image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tutorial_offline1));
            _textMsg.setText(getActivity().getResources().getText(R.string.loading_alert));
            _pbarSearch.setVisibility(View.VISIBLE);
            _pbarSearch.bringToFront();
            _btnNext.setEnabled(false);
        }
        startReceiver();
        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the receiver from touching this fragment's views once the
        // fragment is destroyed.
        stopReceiver();
    }

    @Override
    public void onChangePermission() {
    }

}
