/*
 * Shows a phrase and its translation full screen, hiding whichever text extra is missing. With the
 * "autoclose" extra, an orientation listener finishes the activity when the device turns back to
 * portrait. Leaving by back or the close button returns the caller's orientation extra under
 * RESULT_ID. While resumed, it shows push messages as a dialog and finishes on a "close_childs"
 * broadcast.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.R;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

public class ShowTextActivity extends GAActivity {
  
  public static final String EXTRA_ORIENTATION = "orientation";
  public static final String EXTRA_SOURCE_TEXT = "source";
  public static final String EXTRA_TARGET_TEXT = "target";
  /**
   * Only the presence of this extra as a string matters; its value is never read.
   */
  public static final String EXTRA_AUTO_CLOSE = "autoclose";  

  private boolean _autoClose = false;
  
  // 0 - портретная ориентация, 1 - альбомная
  private int m_nOrientation = 0;
  
  OrientationEventListener mOrientationListener;
  /**
   * Result code used by setResult when the caller supplied an orientation.
   */
  public static final int RESULT_ID = 1000;
  
  
  @Override
  public void onBackPressed() {
    setResult();
    super.onBackPressed();
  }
  
  public void onCloseClick(View view) {
    setResult();
    finish();

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pb_show_text);
    Intent intent = getIntent();
    // Without an intent the texts are left as the layout defines them and no auto-close listener
    // is created.
    if (intent == null) {
      return;
    }
    TextView source = (TextView) findViewById(R.id.source);
    TextView target = (TextView) findViewById(R.id.target);

    String text = intent.getStringExtra(EXTRA_SOURCE_TEXT);
    if (text != null) {
      source.setVisibility(View.VISIBLE);
      source.setText(text);
    } else {
      source.setVisibility(View.GONE);
    }
    String transcription = intent.getStringExtra(EXTRA_TARGET_TEXT);
    if (transcription != null) {
      target.setVisibility(View.VISIBLE);
      target.setText(transcription);
      // The source is bolded only when the translation is shown beneath it.
      if (text != null) {
        source.setTypeface(source.getTypeface(), Typeface.BOLD);
      }
    } else {
      target.setVisibility(View.GONE);
    }

    if(intent.getStringExtra(EXTRA_AUTO_CLOSE) != null){
      _autoClose = true;
      try {
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
          @Override
          public void onOrientationChanged(int orientation) {
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
              return;
            }
            int nTmp = m_nOrientation;
            // 315..45 and 135..225 degrees count as portrait, 45..135 and 225..315 as landscape.
            // Exactly 135 or 225 keeps the previous value. For example, 90 sets 1, then 10 sets 0
            // and finishes the activity.
            if (orientation >= 315 || orientation <= 45 || (orientation > 135 && orientation < 225)) {
              nTmp = 0;
            } else if ((orientation > 225 && orientation < 315) || (orientation > 45 && orientation < 135)) {
              nTmp = 1;
            }
            if (m_nOrientation != nTmp) {
              m_nOrientation = nTmp;
              if(m_nOrientation == 0){
                ShowTextActivity.this.finish();
              }
              
            }
          }
        };
      } catch (Exception e) {
      }
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // The listener exists only in auto-close mode.
    if(mOrientationListener != null){
      mOrientationListener.disable();
    }
    unregisterPushReceiver();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Enabled only when the sensor can report orientation; otherwise auto-close never fires.
    if(mOrientationListener != null && mOrientationListener.canDetectOrientation()){
      mOrientationListener.enable();
    }
    registerPushReceiver();
  }

  @Override
  protected void onStart() {
    super.onStart();
    ActivityLifeCounter.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    ActivityLifeCounter.onStop();
  }

  @SuppressLint("InlinedApi")
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // Flags are added cumulatively by API level, giving a full-screen immersive layout that
      // hides the navigation bar on newer devices.
      int uiOptions = 0;
      int currentapiVersion = android.os.Build.VERSION.SDK_INT;
      if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      }
      if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
      }
      if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      }
      if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      }
      if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
      }
      if (uiOptions > 0) {
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
      }
    }
  }

  /**
   * Action names are compared exactly; a push dialog is shown only when "Promt.PushData" is
   * present.
   */
  BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().compareTo("close_childs") == 0) {
        finish();
      } else if (intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG) == 0) {
        if (intent.getExtras() != null && intent.getExtras().get("Promt.PushData") != null) {
        	PromtPush.showPushMessageDlg(context, intent, ((String) intent.getExtras().get("Promt.PushData")));
        }
      }
    }
  };

  /**
   * Registered in onResume and unregistered in onPause, so the two calls always come in pairs.
   */
  private void registerPushReceiver() {
    IntentFilter intentFilter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
    intentFilter.addAction("close_childs");
    registerReceiver(broadcastPushReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
  }

  private void unregisterPushReceiver() {
    unregisterReceiver(broadcastPushReceiver);
  }
  
  /**
   * A result is set only when the caller passed EXTRA_ORIENTATION; otherwise the caller receives
   * the default result.
   */
  protected void setResult(){
    Bundle bundle = getIntent().getExtras();
    if(bundle != null){
      int orientation = getIntent().getExtras().getInt( ShowTextActivity.EXTRA_ORIENTATION, -1);
      if(orientation != -1){
        Intent intent = new Intent();
        intent.putExtra(ShowTextActivity.EXTRA_ORIENTATION, orientation);
        setResult(ShowTextActivity.RESULT_ID, intent);        
      }
    }    
  }
  
}
