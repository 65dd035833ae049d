/*
 * Runs the phone layout of the translator screen. It slides the main toolbar and the direction
 * toolbar out of view as scrollMain scrolls, switches the result card between normal and
 * full-screen placement, and recolors the direction toolbar for the current action mode. onInitUI
 * installs a TranslatorFragmentPhoneScrollListener, which passes scroll events to onScrollChanged,
 * and the two offset fields carry toolbar state from one event to the next. An orientation
 * listener is created in onCreate and is enabled and disabled across onResume, onPause and
 * onHiddenChanged; when the device turns to landscape it can make the result full screen. The
 * remaining overrides give the TranslatorFragment base its spinners, adapters, colors and card
 * elevation.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;

import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.Slid;

public class TranslatorFragmentPhone extends TranslatorFragment {

  /**
   * How far toolbarLayout is pushed up, in pixels; clipping keeps it between 0 and twice the
   * toolbar height.
   */
  protected int mToolbarOffset = 0;
  /**
   * How far the main toolbar is pushed up, in pixels; clipping keeps it between 0 and one toolbar
   * height.
   */
  protected int mToolbarMainOffset = 0;
  /**
   * Last state applied by updateDirToolbarColor, so a repeated call with the same value changes
   * nothing.
   */
  private boolean mbMainTbActive = true;
  private static final int SENSOR_DELAY = 500 * 1000;
  private static final int FROM_RADS_TO_DEGS = -57;
  OrientationEventListener mOrientationListener;
  /**
   * Last classified orientation: -1 before any reading, 0 for portrait, 1 for landscape.
   */
  int m_nOrientation = -1;
  /**
   * Copy of the hidden flag from onHiddenChanged, so that onResume does not enable the orientation
   * listener while the fragment is hidden.
   */
  boolean _hiddenState = false;


  @Override
  public void onAppConnected() {
  }

  /**
   * The negative translation moves the view up by y pixels; a y of 0 puts it back at its laid-out
   * position.
   */
  private void onMoved(View v, int y) {
    ViewCompat.setTranslationY(v, -y);
  }

  // Khóa hai cái thanh này lại, để nó k thoát ra hay dịch chuyển lung tung.
  private void clipToolbarOffsetOld(int y, int dy) {
    if (y == 0) mToolbarOffset = 0;
    if (mToolbarOffset > 0 && mToolbarOffset < getTbHeight() / 3) {
      if (dy < 0)
        mToolbarOffset = 0;
    }
    if (mToolbarOffset > 2 * getTbHeight())
      mToolbarOffset = 2 * getTbHeight();
    else
      if (mToolbarOffset < 0)
        mToolbarOffset = 0;

    if (mToolbarMainOffset < 0)
      mToolbarMainOffset = 0;
  }

  /**
   * Clamps both offsets into their ranges; y and dy are not used. With a toolbar height of 100, a
   * main offset of 130 becomes 100 and a toolbar offset of -5 becomes 0.
   */
  private void clipToolbarOffset(int y, int dy) {
    int nTbH = getTbHeight();
    if (mToolbarMainOffset > nTbH)
        mToolbarMainOffset = nTbH;
    else if (mToolbarMainOffset < 0)
        mToolbarMainOffset = 0;

    if (mToolbarOffset > 2 * nTbH)
        mToolbarOffset = 2 * nTbH;
    else if (mToolbarOffset < 0)
        mToolbarOffset = 0;
  }

  /**
   * The offsets are clamped and applied first and only then adjusted by dy, so the screen lags the
   * scroll by one event unless the reset branch or the end-of-scroll branch applies them again.
   */
  final void onScrollChanged(int y, int oldy, final View scrollMain,
          final View tbMain, final View toolbarLayout)
  {
    int nTbH = getTbHeight();
    int dy = y - oldy;
    Log.d("promt", String.format("OnScrollChanged-  y: %d, oldy: %d, dy: %d, offset:%d, mainoffse:%d",
            y, oldy, dy, mToolbarOffset, mToolbarMainOffset));
    clipToolbarOffset(y, dy);
    onMoved(toolbarLayout, mToolbarOffset);
    onMoved(tbMain, mToolbarMainOffset);

    // Scrolling down raises each offset that is still below its maximum; the step may overshoot,
    // and the next clamp removes the excess.
    if (dy > 0) {
      if (mToolbarMainOffset < nTbH)
        mToolbarMainOffset += dy;
      if (mToolbarOffset < 2 * nTbH)
        mToolbarOffset += dy;
    } else {
      // Scrolling up while toolbarLayout is pushed past one toolbar height brings it back only to
      // that height, and the main toolbar stays hidden. With a height of 100, an offset of 150 and
      // a dy of -80 give 70, which is raised to 100.
      if (mToolbarOffset > nTbH) {
        mToolbarOffset += dy;
        if (mToolbarOffset < nTbH) mToolbarOffset = nTbH;
      } else {
        // Once toolbarLayout is at or below one toolbar height, both offsets shrink only while the
        // scroll position is within three toolbar heights of the top.
        if (y <= 3 * nTbH) {
          if (mToolbarMainOffset > 0) mToolbarMainOffset += dy;
          if (mToolbarOffset > 0) mToolbarOffset += dy;
        }
      }
      // Нужно уменьшить offset для приведения toolbar в положение по умолчанию
      if (y < nTbH / 2) {
        // For example, with a toolbar height of 100 any y below 50 zeroes both offsets and applies
        // them at once, so both toolbars snap fully back.
        mToolbarMainOffset = mToolbarOffset = 0;
        onMoved(toolbarLayout, mToolbarOffset);
        onMoved(tbMain, mToolbarMainOffset);
      }
    }
    // The extra clamp and apply runs at the top, or when scrollMain cannot scroll further down.
    // This holds overshoot back at those points.
    if (!ViewCompat.canScrollVertically(scrollMain, 1) || y == 0) {
      clipToolbarOffset(y, dy);
      onMoved(toolbarLayout, mToolbarOffset);
      onMoved(tbMain, mToolbarMainOffset);
    }
  }

  @Override
  protected void updatePhoto(int nSLang) {
    // photoLayout and ibPhoto are shown only when photo input is supported and the source
    // language, converted by Slid.FromId, supports photos; otherwise both are removed from the
    // layout.
    if (ibPhoto == null)
      return;
    if (findViewById(R.id.photoLayout) != null)
      findViewById(R.id.photoLayout).setVisibility(
              isPhotoSupported() && isPhotoLangSupported(Slid.FromId(nSLang))
                      ? View.VISIBLE : View.GONE);
    ibPhoto.setVisibility(isPhotoSupported()
            && isPhotoLangSupported(Slid.FromId(nSLang)) ?
            View.VISIBLE : View.GONE);
  }


  @Override
  protected boolean isNeedWebViewScroll() {
    return false;
  }

  private boolean isScrollAvailable() {
    ScrollViewEx scrollContainer = (ScrollViewEx) findViewById(R.id.scrollMain);
    LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.scrollContent);
    int scrollViewHeight = scrollContainer.getHeight();
    int layoutContainerHeight =  layoutContainer.getHeight()
            + scrollContainer.getPaddingTop()
            + scrollContainer.getPaddingBottom();

    return scrollViewHeight < layoutContainerHeight ? true : false;
  }

  private boolean isScrollWithTBAvailable() {
    ScrollViewEx scrollContainer = (ScrollViewEx) findViewById(R.id.scrollMain);
    LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.scrollContent);
    int scrollViewHeight = scrollContainer.getHeight();
    int layoutContainerHeight =  layoutContainer.getHeight()
            + scrollContainer.getPaddingTop()
            + scrollContainer.getPaddingBottom() - getTbHeight();

    return scrollViewHeight < layoutContainerHeight ? true : false;
  }

  /**
   * Height of toolbarLayout; it is 0 until the view has been laid out, and then every offset range
   * collapses to zero.
   */
  private int getTbHeight() {
    View vLoTB = findViewById(R.id.toolbarLayout);
    return vLoTB.getHeight();
  }

  @Override
  protected void setTrgFullScreen(boolean bFS) {

    // Leaving full screen sets both parent-align rules to 0, restores the top margin, shows the
    // direction toolbar, and shows the action bar unless the mode is Highlighted. Entering it
    // zeroes the margins and aligns the result to both parent edges so it fills the parent, and
    // hides both bars.
    View vResult = findViewById(R.id.layoutResult);
    RelativeLayout.LayoutParams  prms =
            (RelativeLayout.LayoutParams) vResult.getLayoutParams();

    Toolbar tbTrans = (Toolbar) findViewById(R.id.toolbarTrans);

    // we use PARENT_TOP and PARENT_BOTTOM here so getRules should be longer than 10
    if (!bFS) {
      prms.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
      prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
      prms.setMargins(0, getResources()
              .getDimensionPixelOffset(R.dimen.translation_fragment_trg_offset), 0, 0);
      vResult.setLayoutParams(prms);
      tbTrans.setVisibility(View.VISIBLE);
      if (mActionMode != ActionMode.Highlighted)
        ((DrawerMenuActivity) getActivity()).getSupportActionBar().show();
    } else {
      prms.setMargins(0, 0, 0, 0);
      prms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      tbTrans.setVisibility(View.GONE);
      ((DrawerMenuActivity) getActivity()).getSupportActionBar().hide();
      vResult.setLayoutParams(prms);
    }

    ((ImageView) findViewById(R.id.ibShowTrans)).setImageResource(
            bFS ? R.drawable.result_collapse : R.drawable.result_show);
  }

  @Override
  protected boolean isTrgFullScreen() {
    // we use PARENT_TOP and PARENT_BOTTOM here so getRules should be longer than 10
    View vResult = findViewById(R.id.layoutResult);
    RelativeLayout.LayoutParams prms =
            (RelativeLayout.LayoutParams) vResult.getLayoutParams();
    // RelativeLayout.ALIGN_PARENT_TOP is rule index 10, so a nonzero entry there, which
    // setTrgFullScreen(true) sets, means full screen. A rules array of 10 or fewer entries is also
    // reported as full screen.
    return prms.getRules().length <= 10 || prms.getRules()[10] != 0;
  }

  @Override
  public void onHiddenChanged(boolean bHidden) {
    super.onHiddenChanged(bHidden);
    _hiddenState = bHidden;
    if(null != mOrientationListener) {
      // When the fragment is shown, the listener is enabled only if the sensor can detect
      // orientation; when it is hidden, the listener is always disabled.
      boolean bUserChange = bHidden? true : mOrientationListener.canDetectOrientation();

      if(!bHidden && bUserChange)
        mOrientationListener.enable();
      else if(bHidden)
        mOrientationListener.disable();
    }
  }

  /**
   * Tints the three spinner arrow images with the given color resource; any image not found is
   * skipped.
   */
  private void setSpinnersButtonColor(int color)
  {
    ImageView iv = (ImageView) findViewById(R.id.buttonSpinerTpl);
    if (iv != null)
      iv.setColorFilter(getActivity().getResources().getColor(color), android.graphics.PorterDuff.Mode.SRC_ATOP);

    iv = (ImageView) findViewById(R.id.buttonSpinerInDir) ;
    if (iv != null)
      iv.setColorFilter(getActivity().getResources().getColor(color), android.graphics.PorterDuff.Mode.SRC_ATOP);

    iv = (ImageView) findViewById(R.id.buttonSpinerOutDir);
    if (iv != null)
      iv.setColorFilter(getActivity().getResources().getColor(color), android.graphics.PorterDuff.Mode.SRC_ATOP);
  }

  @Override
  public void onInitUI(Bundle b) {
    super.onInitUI(b);

    View container = findViewById(R.id.scrollContent);
    if(null != container) {
      container.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          mGestDetector.onTouchEvent(event);
          // Returning false lets the content still handle the touch after the gesture detector has
          // seen it.
          return false;
        }
      });
    }

    final View toolbarLayout = findViewById(R.id.toolbarLayout);
    // Raised above the scroll view so the direction toolbar draws over the content that slides
    // beneath it.
    if (toolbarLayout != null)
        toolbarLayout.bringToFront();

    final View scrollMain = findViewById(R.id.scrollMain);

    ViewTreeObserver observer = scrollMain.getViewTreeObserver();
    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        View translLayout = findViewById(R.id.rootTransLayout);
        if (translLayout == null)
            return;

        // Runs after the first layout, so getTbHeight returns a real value. It sets the scroll
        // child's minimum height to the rootTransLayout height plus the toolbar height plus one
        // pixel, then removes itself so this happens only once.
        int height = translLayout.getHeight() + getTbHeight() + 1;
        View internal = ((ScrollViewEx) scrollMain).getChildAt(0);
        internal.setMinimumHeight(height);
        scrollMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });

    // The activity's main toolbar is raised and handed, together with toolbarLayout and
    // scrollMain, to the scroll listener that calls onScrollChanged. The activity's own onInitUI
    // runs only after this wiring is done.
    final Toolbar tbMain = ((DrawerMenuActivity) getActivity()).getMainToolbar();
    tbMain.bringToFront();

    ((ScrollViewEx) scrollMain).setScrollChanged(new TranslatorFragmentPhoneScrollListener(this, scrollMain,
            tbMain, toolbarLayout));

    ((PMTProjActivityBase) getActivity()).onInitUI();
  }

  @Override
  protected ToolbarSpinnerAdapter CreateSrcSpinnerAdapter() {
    // With long direction names the plain ToolbarSpinnerAdapter is used, otherwise
    // ToolbarDirSpinnerAdapter; the target adapter below follows the same rule.
    return ((PMTProjActivityBase) getActivity()).isLongDirName()
            ? new ToolbarSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item)
            : new ToolbarDirSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
  }

  @Override
  protected ToolbarSpinnerAdapter CreateTrgSpinnerAdapter() {
    return ((PMTProjActivityBase) getActivity()).isLongDirName()
            ? new ToolbarSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item)
            : new ToolbarDirSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
  }

  @Override
  protected ToolbarSpinnerAdapter CreateTopicsSpinnerAdapter() {
    return new ToolbarTopicsSpinnerAdapter(getActivity(),
            android.R.layout.simple_spinner_item);
  }

  @Override
  protected Spinner getSpinnerTopics() {
    // Each call makes the arrow image open spinnerTpl through performClick and then returns that
    // spinner; the input and output direction getters below do the same.
    ImageView iv = (ImageView) findViewById(R.id.buttonSpinerTpl) ;
    if (iv != null)
      iv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Spinner sp = (Spinner) findViewById(R.id.spinnerTpl);
          sp.performClick();
        }
      });
    return (Spinner) findViewById(R.id.spinnerTpl);
  }

  @Override
  protected Spinner getSpinnerInDir() {
    ImageView iv = (ImageView) findViewById(R.id.buttonSpinerInDir) ;
    if (iv != null)
    iv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Spinner sp = (Spinner) findViewById(R.id.spinnerInDir);
          sp.performClick();
        }
      });
    return (Spinner) findViewById(R.id.spinnerInDir);
  }

  @Override
  protected Spinner getSpinnerOutDir() {
    ImageView iv = (ImageView) findViewById(R.id.buttonSpinerOutDir) ;
    if (iv != null)
    iv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Spinner sp = (Spinner) findViewById(R.id.spinnerOutDir);
          sp.performClick();
        }
      });
    return (Spinner) findViewById(R.id.spinnerOutDir);
  }

  @Override
  protected void startTutorial() {
    ((PMTProjActivityBase) getActivity()).startTutorial();
  }

  protected boolean isTranslationVisible() {
    View vResult = findViewById(R.id.layoutResult);
    return vResult.getVisibility() == View.VISIBLE;
  }

  private void updateToolbarsScroll() {
  }

  @Override
  protected void onSetActiveCard(ActiveCard activeCard) {
    View vResult = findViewById( activeCard == ActiveCard.Trg ?
            R.id.layoutResult : R.id.layoutSrc );

    // Activating the target shows the result and hides the soft keyboard from the focused view, if
    // there is one.
    if(activeCard == ActiveCard.Trg) {
      vResult.setVisibility(View.VISIBLE);
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      if(null != getActivity().getCurrentFocus())
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    vResult.bringToFront();

    // When the source is active, the floating button layout is raised after the source card so it
    // stays on top.
    if(activeCard == activeCard.Src)
      findViewById(R.id.layoutFab).bringToFront();

    // cvSrc receives the inactive card and cvTrg the active one, so the active card gets 8 dp of
    // elevation and the other gets 4 dp.
    CardView cvSrc = (CardView) findViewById(activeCard == ActiveCard.Trg ?
            R.id.cvSrc : R.id.cvTrg);
    CardView cvTrg = (CardView) findViewById(activeCard == ActiveCard.Trg ?
            R.id.cvTrg : R.id.cvSrc);

    cvSrc.setCardElevation(Dip2Pixels(4));
    cvTrg.setCardElevation(Dip2Pixels(8));
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onPause() {
    super.onPause();
    if(null != mOrientationListener)
      mOrientationListener.disable();
  }

  @Override
  public void onResume() {
    super.onResume();
    if(null != mOrientationListener)
    {
      // Enabled again only if the sensor can detect orientation and the fragment is not hidden.
      if(mOrientationListener.canDetectOrientation() && !_hiddenState)
        mOrientationListener.enable();
    }
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // The listener is enabled as soon as the fragment is created if the sensor allows it; after
    // that, onPause, onResume and onHiddenChanged control it.
    mOrientationListener =
            new OrientationEventListener(getActivity(),
                    SensorManager.SENSOR_DELAY_NORMAL) {
              @Override
              public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                  return;
                // 1 - landscape, 0 - portrait
                int ornt = 0;
                // Angles in (60,120) or (240,300) count as landscape and every other angle as
                // portrait; inside this test the result is always 1. For example, 90 and 270 give
                // 1, while 180 and 350 give 0.
                if (orientation < 300 && orientation > 60
                        && !(orientation >= 120 && orientation <= 240))
                {
                  ornt = (orientation > 240 && orientation < 300) ||
                          (orientation > 60 && orientation < 120)
                          ? 1 : m_nOrientation;
                }
                // Acts only on a change, so staying in landscape does not trigger full screen
                // again; the first reading always counts because the field starts at -1.
                if(m_nOrientation != ornt) {
                  m_nOrientation = ornt;
                  if(m_nOrientation == 1 && isTranslationVisible()
                          && !isWordTranslation())
                  {
                    // Full screen is entered only when _orinetationListenerEnabled is set and the
                    // system auto-rotate setting reads 1, with 0 as the default if the setting is
                    // absent.
                    if(_orinetationListenerEnabled &&
                            Settings.System.getInt(getActivity().getContentResolver(),
                                    Settings.System.ACCELEROMETER_ROTATION, 0)
                                    == 1) {
                      ToggleTrgFullScreen(true);
                    }
                  }
                }
              }
            };

    if(mOrientationListener.canDetectOrientation()) {
      mOrientationListener.enable();
    } else  mOrientationListener.disable();

  }

  @Override
  public void onStart() {
    super.onStart();

  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void setEditTextMaxLines() {
    // Only when isMWMode() is true is edText limited to two lines; any exception during the lookup
    // is ignored.
    if(!((PMTProjActivityBase) getActivity()).isMWMode()) return;
    try {
      EditText tv = (EditText) getView().findViewById(R.id.edText);
      if (tv != null)
        tv.setMaxLines(2);
    } catch (Exception e) {}
  }

  @Override
  protected int getSourceViewBgColor() {
    return R.color.translation_fragment_edittext_color;
  }

  @Override
  protected int getTargetViewBgColor() {
    return R.color.translation_fragment_result_color;
  }

  @Override
  protected ImageButton getSwapButton() {
    ImageButton btnSwap = (ImageButton) findViewById(R.id.imageSwap);
    if(null != btnSwap)
      btnSwap.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              onSwapDirection(view);
          }
      });
    return btnSwap;
  }

  protected void updateDirToolbarColor(boolean bActive)
  {
    // bActive false selects the active palette and reverse2_active, and true selects the plain
    // ones. Because the flag starts true, a first call with true does nothing.
    if (mbMainTbActive == bActive)
        return;
      mbMainTbActive = bActive;
    int iTbBg;
    int iTbText;
    int resId;
    if (!bActive) {
      iTbBg = R.color.dir_toolbar_active_background_color;
      iTbText = R.color.dir_toolbar_active_text_color;
      resId = R.drawable.reverse2_active;
    }
    else {
      iTbBg = R.color.dir_toolbar_background_color;
      iTbText = R.color.dir_toolbar_text_color;
      resId = R.drawable.reverse2;
    }

    Toolbar tb= (Toolbar) findViewById(R.id.toolbarTrans);
    ImageView iv = (ImageView) findViewById(R.id.imageSwap) ;

    if (iv != null)
      iv.setImageResource(resId);
    if (tb != null) {
      tb.setBackgroundColor(getResources().getColor(iTbBg));
      tb.setTitleTextColor(getResources().getColor(iTbText));
    }

    setSpinnersBgColor(iTbBg);
    setSpinnersTextColor(iTbText);
    setSpinnersButtonColor(iTbText);
  }

  @Override
  protected void setActionMode(ActionMode actionMode) {
      if (mActionMode == actionMode)
          return;

      mActionMode = actionMode;

      Toolbar tb= (Toolbar) findViewById(R.id.toolbarTrans);

      int iTbBg = 0;
      int iTbText = 0;

      ImageView iv = (ImageView) findViewById(R.id.imageSwap) ;

      // Highlighted uses the active palette and, after the current layout pass, smoothly scrolls
      // by one toolbar height; that scroll reaches onScrollChanged and slides the toolbars. Only
      // Highlighted and Normal choose colors.
      if(actionMode == ActionMode.Highlighted) {
          iTbBg = R.color.dir_toolbar_active_background_color;
          iTbText = R.color.dir_toolbar_active_text_color;
          ScrollViewEx scroll = (ScrollViewEx) findViewById(R.id.scrollMain);
          scroll.post(new Runnable() {
            @Override
            public void run() {
              ((ScrollViewEx) findViewById(R.id.scrollMain)).smoothScrollTo(0, getTbHeight());
            }
          });
          if (iv != null)
              iv.setImageResource(R.drawable.reverse2_active);
      }
      else if (actionMode == ActionMode.Normal) {
          iTbBg = R.color.dir_toolbar_background_color;
          iTbText = R.color.dir_toolbar_text_color;

          if (iv != null)
              iv.setImageResource(R.drawable.reverse2);
      }

      tb.setBackgroundColor(getResources().getColor(iTbBg));
      tb.setTitleTextColor(getResources().getColor(iTbText));

      setSpinnersBgColor(iTbBg);
      setSpinnersTextColor(iTbText);
      setSpinnersButtonColor(iTbText);
  }

  @Override
  protected void updateTranslation(HistoryElement hist) {
    super.updateTranslation(hist);
    View vResult = findViewById(R.id.layoutResult);
    // Every new translation makes the result card visible, and onEditTextRemove hides it again.
    if (vResult != null)
      vResult.setVisibility(View.VISIBLE);
  }

  @Override
  public void onEditTextRemove(View edView) {
    super.onEditTextRemove(edView);
    View vResult = findViewById(R.id.layoutResult);
    if (vResult != null)
        vResult.setVisibility(View.GONE);
  }

  @Override
  public void onTranslateResult(String str, String dir, boolean bHtml, boolean bAny,
                                boolean bLog)
  {
    super.onTranslateResult(str, dir, bHtml, bAny, bLog);

    // The activity is notified only while the fragment is attached, because getActivity() returns
    // null otherwise.
    if(getActivity() != null)
      ((PMTProjActivityBase) getActivity()).onTranslate();
  }
}
