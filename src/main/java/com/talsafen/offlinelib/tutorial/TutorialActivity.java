/*
 * Runs a fixed sequence of tutorial step fragments one at a time, with Next, Prev and Close
 * buttons, and stores the current step index in private preferences so the tutorial resumes where
 * it stopped. The same preference entry holds either a step index or the marker 1000 once the
 * tutorial is closed. isNeedTutorial reads that entry, together with the license flag, to decide
 * whether the tutorial must be shown. Step 0 is the license step, and Next only leaves it once its
 * accept box is checked. Permission results are passed to overridable hooks and to the visible
 * step fragment.
 */
package com.talsafen.offlinelib.tutorial;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.onesignal.z3_2;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.push.PromtPush;

public class TutorialActivity extends GAActivity {

    /**
     * Supplies the page that TutorialStep_license loads into its WebView, read from a string
     * resource.
     */
    public String getPrivacyUrl() {
        String strURL = getString(R.string.pref_accept_license_content);
        return strURL;
    }

    /**
     * Name of the preference file that holds the tutorial step; it is built from the class name so
     * it does not clash with other preference files.
     */
    private static String TUTORIAL_SHOWN = TutorialActivity.class.getCanonicalName() + "TUTORIAL_SHOWN";
    public static int TUTORIAL_CHECK_PERMISSION = 9199;
    /**
     * Evaluates to 9198; it is set as the result before finishing when storage permission is
     * denied or is still missing after the dialog round trip.
     */
    public static int TUTORIAL_CHECK_PERMISSION_FAILED = TUTORIAL_CHECK_PERMISSION - 1;
    public static int TUTORIAL_CHECK_PERMISSION_RESULT = 1;

    /**
     * Marker written in place of a step index once the tutorial is closed; it lies far above the
     * step indices 0 to 6, so the two never collide.
     */
    private static int    TUTORIAL_SHOWN_VAL = 1000;

    public static String ACTION_CLOSE = TutorialActivity.class.getName() + ".ACTION_CLOSE";

    Button btnNext;
    Button btnPrev;
    Button btnClose;
    TextView txtStep;

    /**
     * Step fragments in display order, filled by initFragments; _iStep indexes into this array.
     */
    protected TutorialBaseStep[] _arrFragments = null;

    /**
     * Index of the visible step; setStep keeps it equal to the stored step.
     */
    int _iStep = 0;

    /**
     * Returns a constant string that serves as the key of the step entry, so every read and write
     * in this class uses the same entry.
     */
    private static String getAppVersion(Context context) {
        String versionName = "2.1.30";
        return versionName;
    }


    /**
     * Returns true while the stored value is not 1000, which includes a tutorial stopped partway
     * through. Once the value is 1000, the license flag decides: if PREF_LICENSE is false, the
     * step is reset to 0 so the tutorial restarts at the license step, and true is returned;
     * otherwise false is returned.
     */
    public static boolean isNeedTutorial(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TUTORIAL_SHOWN, MODE_PRIVATE);

        if (prefs.getInt(getAppVersion(context), 0) != TUTORIAL_SHOWN_VAL){
            return true;
        }else{
            if (prefs.getInt(getAppVersion(context), 0) == TUTORIAL_SHOWN_VAL){
                prefs = context.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", MODE_PRIVATE);
                if (!prefs.getBoolean("PREF_LICENSE", false)) {
                    //показываем туториал даже для известной версии, пока лицензия не принята
                    z3_2.K1(true);
                    prefs = context.getSharedPreferences(TUTORIAL_SHOWN, MODE_PRIVATE);
                    // commit writes synchronously, so the reset to 0 is stored before the method
                    // returns.
                    prefs.edit().putInt(getAppVersion(context), 0).commit();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The value stored here is either a step index or the 1000 marker, always under the same key.
     */
    public static void setTutorialStep(Context context, int iStep) {
        SharedPreferences prefs = context.getSharedPreferences(TUTORIAL_SHOWN, MODE_PRIVATE);
        prefs.edit().putInt(getAppVersion(context), iStep).commit();
    }

    public static int getTutorialStep(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TUTORIAL_SHOWN, MODE_PRIVATE);
        return prefs.getInt(getAppVersion(context), 0);
    }

    private void registerReicever(){
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(ACTION_CLOSE);
        registerReceiver(_closeReceiver, ifilter);
    }

    private void unregisterReicever(){
        unregisterReceiver(_closeReceiver);
    }

    private BroadcastReceiver _closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };


    /**
     * Hook run from onCreate before the layout is built; it is empty here, and subclasses can
     * override it to request runtime permissions.
     */
    protected void checkDynamicPermissions(Activity activity) {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        checkDynamicPermissions(this);

        initActivity();
    }

    /**
     * When PMTUtils.isTablet returns false, the orientation is fixed to portrait. The fragments
     * are built before the stored step is read, because setStep indexes _arrFragments with that
     * step.
     */
    protected void initActivity(){
        if (!PMTUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_tutorial);

        // When the activity is shown as a floating window, touching outside it does not finish it.
        setFinishOnTouchOutside(false);

        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }

        ScrollView scrollView = (ScrollView)findViewById(R.id.content_frame_scroll);
        // Keeps the scrollbar drawn instead of letting it fade out.
        scrollView.setScrollbarFadingEnabled(false);

        initFragments();

        _iStep = getTutorialStep(this);

        btnNext = (Button)findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });

        btnPrev = (Button)findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrev();
            }
        });

        btnClose = (Button)findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close stores 1000 before finishing, so isNeedTutorial returns false afterwards
                // as long as the license was accepted.
                setTutorialShown(TutorialActivity.this);
                finish();
            }
        });

        txtStep = (TextView)findViewById(R.id.txtStep);
        setStep(_iStep);
    }

    /**
     * The order matters: index 0 must be the license step, because onNext checks cbAcceptLicense
     * only when _iStep is 0. Seven entries give indices 0 to 6.
     */
    protected void initFragments(){
        _arrFragments = new TutorialBaseStep[]{
                TutorialStep_license.newInstance(),
                TutorialStep_InstallOffline.newInstance(),
                TutorialStep_1.newInstance(),
                TutorialStep_2.newInstance(),
                TutorialStep_3.newInstance(),
                TutorialStep_6.newInstance(),
                TutorialStep_7.newInstance(),
        };
    }


    public static void setTutorialShown(Context context) {
        setTutorialStep(context, TUTORIAL_SHOWN_VAL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 10007 is the request code passed to showNoPermissionDialog below. On return, the storage
        // permission is checked again; if it is still missing, the activity finishes with result
        // 9198.
        if (10007 == requestCode) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                setResult(TUTORIAL_CHECK_PERMISSION_FAILED);
                finish();
            } else // SUCCESS
            {
                onPermissionGranted();
            }
        }
    }

    // Get the results:
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 10001 is handled. On grant, the hook runs first, and then the visible
        // step is notified after a bounds check on _iStep. On denial with a non-empty permissions
        // array: if the system offers no rationale, a dialog is shown whose negative button
        // finishes with 9198; otherwise the activity finishes with 9198 at once. With an empty
        // array nothing happens.
        switch (requestCode) {
            case 10001: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted();

                    if (_iStep >= 0 && _iStep < _arrFragments.length)
                        _arrFragments[_iStep].onChangePermission();
                }
                else {
                    // Permission denied
                    if (permissions.length > 0){
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
                            PMTProjActivityBase.showNoPermissionDialog(this, getString(R.string.no_permission_memory), 10007,
                                    new DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_NEGATIVE){
                                                setResult(TUTORIAL_CHECK_PERMISSION_FAILED);
                                                finish();
                                            }
                                        }
                                    });
                        }else{
                            setResult(TUTORIAL_CHECK_PERMISSION_FAILED);
                            finish();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Hook called after the permission is granted; it is empty here.
     */
    protected void onPermissionGranted(){
    }


    @Override
    public void onBackPressed() {
        // On the license step, back does nothing because super is not called. On later steps, a
        // yes/cancel dialog asks for confirmation before marking the tutorial done and finishing.
        if (_iStep != 0) {
            Dialogs.show(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE){
                        TutorialActivity.setTutorialShown(TutorialActivity.this);
                        finish();
                    }
                }
            }, R.string.tutorial_title, R.string.tutorial_cancel, new int[]{R.string.yes, R.string.cancel});
        }
    }

    /**
     * Does nothing on the last step, where Close replaces Next.
     */
    protected void onNext(){
        if (_iStep >= _arrFragments.length - 1)
            return;

        boolean bChanged = false;
        // On the license step, Next advances only if the accept box is checked. findViewById finds
        // the fragment's checkbox because the fragment view sits in this activity's view
        // hierarchy. Otherwise a toast is shown and the step stays the same.
        if (_iStep == 0){
            CheckBox cb = (CheckBox)findViewById(R.id.cbAcceptLicense);
            if (!cb.isChecked()){
                Toast.makeText(this, getString(R.string.pref_accept_license_refused),
                        Toast.LENGTH_SHORT).show();
            }else{
                z3_2.j1(true);

                // Push is initialized here only after the license box is checked.
                PromtPush.initialize(getApplicationContext());
                z3_2.H1(false);
                bChanged = true;
            }
        }else{
            bChanged = true;
        }

        // The pre-increment passes the new index; for example, 0 becomes 1 and step 1 is shown.
        if (bChanged)
            setStep(++_iStep);
    }

    protected void onPrev(){
        if (_iStep <= 0)
            return;

        --_iStep;
        setStep(_iStep);
    }

    /**
     * Puts the step's fragment into one of two containers, chosen by parentScroll: content_frame
     * when it returns true, content_frame_ns when it returns false, and hides the other container.
     * It then stores the index so a restart resumes here, and updates the buttons and the counter.
     */
    protected void setStep(int iStep){
            // Get FragmentManager and start transaction.
            FragmentManager fmgr = getSupportFragmentManager();
            if (fmgr == null)
                return;

            FragmentTransaction transaction = fmgr.beginTransaction();
            // Replace fragment_container View with new Fragment
            if (_arrFragments[iStep].parentScroll()){
                transaction.replace(R.id.content_frame, _arrFragments[iStep]);
                findViewById(R.id.content_frame_ns).setVisibility(View.GONE);
                findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
            }else{
                transaction.replace(R.id.content_frame_ns, _arrFragments[iStep]);
                findViewById(R.id.content_frame).setVisibility(View.GONE);
                findViewById(R.id.content_frame_ns).setVisibility(View.VISIBLE);
            }

            transaction.commit();

        // Storing the index here keeps _iStep and the stored step equal after every move.
        _iStep = iStep;
        setTutorialStep(this, iStep);

        // On the last index, for example 6 out of 7 steps, Close replaces Next.
        if (_iStep == _arrFragments.length - 1){
            btnNext.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
        }else{
            btnNext.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.GONE);
        }

        if (_iStep == 0){
            btnPrev.setVisibility(View.GONE);
        }else{
            btnPrev.setVisibility(View.VISIBLE);
        }

        // The counter is one-based; for example, index 2 is shown as 3 of 7.
        txtStep.setText(String.format(getResources().getString(R.string.tutorial_progress_format),
                (_iStep+1), _arrFragments.length));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
