/*
 * A tablet variant of the translator fragment that moves the direction spinners, the topic spinner
 * and the swap button into a custom action bar view, and handles orientation changes, full-screen
 * result display and swipe animations. onInitUI checks the data location, then builds the custom
 * view and stores its spinner and swap references in inherited fields. It then calls the base
 * setup and rebuilds the bar. The rebuild calls getConnector on a worker thread and then fills
 * directions and topics on the UI thread. setOrientationBtn replaces the layout and runs the same
 * setup again, then restores the shown translation and the FAB state.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.Slid;

public class TranslatorFragmentTablet extends TranslatorFragment {

    /**
     * Recreates the custom bar view, re-enables the spinner listeners and refreshes the options
     * menu, then calls getConnector off the UI thread. updateDirsAndTopics is posted back to the
     * UI thread only after that call returns. If it throws, the catch is reached and the lists are
     * not refreshed.
     */
    private void RebuildActionBar(boolean bResetSelectedItems) {
        createCustomView();
        setEnableSpinnersListener(true);
        invalidateOptionsMenu();
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getConnector();
                    // Spinner and view updates must run on the UI thread, so the worker thread
                    // posts them there instead of calling them directly.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            updateDirsAndTopics();
                        }
                    });
                } catch (Exception ee) {
                }
            }
        });
        t.start();
    }

    /**
     * Must run before any of the spinner or swap getters, since they all read
     * getActionBar().getCustomView(), which is null until setCustomView has run.
     */
    private void createCustomView() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the view has no layout params until setCustomView attaches
        // it to the action bar.
        View v = inflator.inflate(R.layout.dir_toolbar_content, null);

        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(v);

        Toolbar parent =(Toolbar) v.getParent();

        // Reading layout params is only valid after setCustomView. Widening to MATCH_PARENT lets
        // the spinners span the whole bar instead of wrapping their content.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams( lp );

        // Each getter also attaches click handlers, so calling this again replaces the cached
        // references and listeners with ones bound to the new view.
        spinnerInDir = getSpinnerInDir();
        spinnerOutDir = getSpinnerOutDir();
        spinnerTpl = getSpinnerTopics();
        ibSwap = getSwapButton();
    }

    /**
     * True only when a custom view is set and it contains spinnerInDir, which tells this
     * fragment's bar content apart from any other custom view.
     */
    private boolean isActionBarCustomViewExist()
    {
        View v = getActionBar().getCustomView();
        if (v == null)
            return false;
        View spn = v.findViewById(R.id.spinnerInDir);
        return spn != null;
    }

    @Override
    protected boolean isNeedWebViewScroll() {
        return true;
    }


    /**
     * Switches the layout between landscape and portrait orientation modes.
     *
     * @param ll layout inflater used to create a view and fill view-place with it
     * @param place view-place (layout) to fill with newly created orientation-dependent content
     */
    private void populateViewForOrientation(LayoutInflater ll, ViewGroup place)
    {
        // removeAllViewsInLayout drops the old children without requesting a layout pass, and
        // inflating with place as root attaches the new content straight into it.
        place.removeAllViewsInLayout();
        ll.inflate(R.layout.main, place);
    }

    /**
     * Shows or hides the FAB button.
     * @param f true - show fab button, false - hide fab button
     */
    @Override
    protected void highlightSource(Boolean f)
    {
        showFAB(f);
    }


    /**
     * Full-screen state is inferred from action bar visibility, because the setTrgFullScreen
     * variants hide the bar on entering and show it on leaving.
     */
    @Override
    protected boolean isTrgFullScreen()
    {
        ActionBar actionBar = getActionBar();

        return !actionBar.isShowing();
    }

    /**
     * The closed spinner uses the action-bar item layout, and the drop-down rows use the platform
     * simple_spinner_item. The target adapter below is configured the same way.
     */
    protected ToolbarSpinnerAdapter CreateSrcSpinnerAdapter()
    {
        ToolbarSpinnerAdapter adapter = new ToolbarSpinnerAdapter(getActivity(),
                R.layout.toolbar_spinner_item_actionbar);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        return adapter;
    }
    protected ToolbarSpinnerAdapter CreateTrgSpinnerAdapter()
    {
        ToolbarSpinnerAdapter adapter = new ToolbarSpinnerAdapter(getActivity(),
                R.layout.toolbar_spinner_item_actionbar);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        return adapter;
    }
    /**
     * The topics spinner uses its own adapter subclass with the platform item layout, and no
     * drop-down resource is set here.
     */
    protected ToolbarSpinnerAdapter CreateTopicsSpinnerAdapter()
    {
        return new ToolbarTopicsSpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_item);
    }

    /**
     * Precondition: the custom view from createCustomView is installed, otherwise getCustomView()
     * is null and the lookup throws. If the companion arrow image exists, tapping it opens the
     * spinner through performClick.
     */
    protected Spinner getSpinnerInDir() {
        final Spinner spn = (Spinner) (getActionBar().getCustomView().findViewById(R.id.spinnerInDir));
        View ib = (ImageView) getActionBar().getCustomView().findViewById(R.id.buttonSpinerInDir);
        if (ib != null) {
            ib.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    spn.performClick();
                }
            });
        }
        return spn;
    }

    /**
     * Same pattern as getSpinnerInDir, for the output direction spinner and its arrow image.
     */
    protected Spinner getSpinnerOutDir() {
        final Spinner spn = (Spinner) (getActionBar().getCustomView().findViewById(R.id.spinnerOutDir));
        View ib = (ImageView) getActionBar().getCustomView().findViewById(R.id.buttonSpinerOutDir);
        if (ib != null) {
            ib.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    spn.performClick();
                }
            });
        }
        return spn;
    }

    /**
     * Same pattern as getSpinnerInDir, for the topic spinner and its arrow image.
     */
    protected Spinner getSpinnerTopics() {
        final Spinner spn = (Spinner) (getActionBar().getCustomView().findViewById(R.id.spinnerTpl));
        View ib = (ImageView) getActionBar().getCustomView().findViewById(R.id.buttonSpinerTpl);
        if (ib != null) {
            ib.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    spn.performClick();
                }
            });
        }
        return spn;
    }

    /**
     * Returns null when the layout has no imageSwap view. Otherwise a tap on it calls
     * onSwapDirection with the tapped view.
     */
    protected ImageButton getSwapButton() {
        ImageButton b = (ImageButton) (getActionBar().getCustomView().findViewById(R.id.imageSwap));
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onSwapDirection(view);
                }
            });
        }
        return b;
    }

    /**
     * Portrait variant: entering hides the action bar, the source layout and the FAB layout,
     * clears the result layout's margins and pins it to the parent top. Leaving shows them again
     * and removes the top rule.
     */
    private void setTrgFullScreenPort(boolean bFullScreen)
    {
        View srcLayout = findViewById(R.id.layoutSrc);
        View fabLayout = findViewById(R.id.layoutFab);

        if (bFullScreen) {
            ActionBar actionBar = getActionBar();
            actionBar.hide();
            srcLayout.setVisibility(View.GONE);
            fabLayout.setVisibility(View.GONE);
        }else {
            ActionBar actionBar = getActionBar();
            actionBar.show();
            srcLayout.setVisibility(View.VISIBLE);
            fabLayout.setVisibility(View.VISIBLE);
        }

        View trgLayout = findViewById(R.id.layoutResult);

        RelativeLayout.LayoutParams rp =
                (RelativeLayout.LayoutParams) trgLayout.getLayoutParams();

        if (bFullScreen) {
            rp.setMargins(0,0,0,0);
            rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            trgLayout.setLayoutParams(rp);
        } else {
            // Passing 0 as the anchor to addRule removes the ALIGN_PARENT_TOP rule instead of
            // setting it.
            rp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            trgLayout.setLayoutParams(rp);
        }
    }

    /**
     * Landscape variant: the same show/hide steps as portrait, but the result layout is pinned to
     * the parent's left edge instead of its top.
     */
    private void setTrgFullScreenLand(boolean bFullScreen)
    {
        View srcLayout = findViewById(R.id.layoutSrc);
        View fabLayout = findViewById(R.id.layoutFab);

        if (bFullScreen) {
            ActionBar actionBar = getActionBar();
            actionBar.hide();
            srcLayout.setVisibility(View.GONE);
            fabLayout.setVisibility(View.GONE);
        }else {
            ActionBar actionBar = getActionBar();
            actionBar.show();
            srcLayout.setVisibility(View.VISIBLE);
            fabLayout.setVisibility(View.VISIBLE);
        }

        View trgLayout = findViewById(R.id.layoutResult);

        RelativeLayout.LayoutParams rp =
                (RelativeLayout.LayoutParams) trgLayout.getLayoutParams();

        if (bFullScreen) {
            rp.setMargins(0,0,0,0);
            rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            trgLayout.setLayoutParams(rp);
        } else {
            rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            trgLayout.setLayoutParams(rp);
        }
    }

    protected void ToggleTrgFullScreen(boolean bFullScreen)
    {
        super.ToggleTrgFullScreen(bFullScreen);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void onInitUI(Bundle savedInstanceState) {
        // If the data location check fails, setup stops here. The dialog listener calls
        // onInitUI(null) again when the user responds, so that retry starts without saved state.
        if (!((PMTProjActivityBase)getActivity()).checkDataLocation(
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onInitUI(null);
                    }
                }))
        {
            return;
        }

        // The custom view has to exist before super.onInitUI and updateSpinners, which reach the
        // spinners and the custom view.
        createCustomView();

        super.onInitUI(savedInstanceState);

        updateActionBar(true);
        updateSpinners();

    }

    /**
     * false keeps the base behavior. true does a full rebuild, including the background reload of
     * directions and topics.
     */
    public void updateActionBar(boolean reSetSelectedDirectionAndTopic) {
        if (!reSetSelectedDirectionAndTopic) {
            super.updateActionBar(reSetSelectedDirectionAndTopic);
            return;
        }

        RebuildActionBar(true);
    }

    @Override
    protected void updatePhoto(int idsl) {
        // Skipped when there is no photo button. Otherwise it is visible only if photos are
        // supported at all and the language for idsl, mapped through Slid.FromId, supports them.
        if (ibPhoto != null) {
            boolean vis = isPhotoSupported() && isPhotoLangSupported(Slid.FromId(idsl));
            ibPhoto.setVisibility(vis ? View.VISIBLE : View.GONE);
        }
    }

    protected void updateSpinners() {
        // These are color resource IDs rather than color values, passed on to the setters.
        int bg_color = R.color.tb_color_translator;
        int text_color = R.color.dir_toolbar_active_text_color;
        setSpinnersBgColor(bg_color);
        setSpinnersTextColor(text_color);

        // Use the active swap icon
        ImageView v = (ImageView) (getActionBar().getCustomView().findViewById(R.id.imageSwap));
        if (v != null) {
            v.setImageResource(R.drawable.reverse2_active);
        }
    }

    @Override
    protected void onSwipeLeft() {
        // The history buffer is cleared at once, but the text fields are cleared only when the
        // slide-out ends, so the card leaves with its content still shown.
        clearHistoryBuf();

        final View view = findViewById(R.id.cvTrg);
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.out_left);
        out.setDuration(500);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearTextFields(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(out);
    }

    @Override
    protected void onSwipeRight() {
        // With no next history entry, nothing happens and no animation starts.
        final HistoryElement he = getNextHistoryElement();
        if (he == null)
            return;

        final View view = findViewById(R.id.cvTrg);
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.out_right);
        out.setDuration(500);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The history item is swapped in only after the 500 ms slide-out finishes, then a
                // 500 ms slide-in plays. A swipe therefore takes about one second in total.
                showHistoryItem(he, -1);
                Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.in_left);
                in.setDuration(500);
                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                view.startAnimation(in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(out);
    }

    @Override
    public void onAppConnected() {
    }


    @Override
    protected void startTutorial() {
        ((PMTProjActivityBase)getActivity()).startTutorial();
    }

    @Override
    protected void onSetActiveCard(ActiveCard activeCard) {}

    @Override
    protected void setActionMode(ActionMode actionMode) {}

    /**
     * Both background getters return color resource IDs, not resolved colors.
     */
    @Override
    protected int getSourceViewBgColor(){
        return R.color.translation_fragment_background;
    }
    @Override
    protected int getTargetViewBgColor(){
        return R.color.translation_fragment_edittext_background;
    }

    /**
     * Rebuilds the layout while changing orientation.
     */
    @Override
    public void setOrientationBtn() {
        if (!isVisible())
            return;

        if (((PMTProjActivityBase)getActivity()).checkDataLocation()) {
            return;
        }

        // The current translation is captured only when the source text and the target HTML are
        // both non-empty, because the views holding them are about to be discarded.
        HistoryElement he = null;
        if (getEditText().length() > 0 && !getTargetHtm().isEmpty()) {
            he = getCurHistoryElement();
        }
        // FAB visibility is read from the old layout before it is replaced, then reapplied at the
        // end.
        boolean f = (findViewById(R.id.layoutFab).getVisibility() == View.VISIBLE) ? true : false;
        populateViewForOrientation(LayoutInflater.from(getActivity()),
                (ViewGroup) getView());

        // onInitUI(null) builds the custom view again and, through updateActionBar(true), calls
        // RebuildActionBar a second time, so a second background reload is started.
        RebuildActionBar(false);
        onInitUI(null);
        // The action bar is not part of the replaced layout, so its hidden state survives. That
        // state re-applies full-screen to the newly inflated views.
        if (isTrgFullScreen())
            setTrgFullScreen(true);
        if (he != null) {
            showHistoryItem(he, -1);
        }
        showFAB(f);
    }

    @Override
    protected void setTrgFullScreen(boolean bFullScreen)
    {
        // The orientation picks which edge the result layout is pinned to: top in portrait, left
        // in landscape.
        boolean portrait =
                getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT;
        if (portrait)
            setTrgFullScreenPort(bFullScreen);
        else
            setTrgFullScreenLand(bFullScreen);

        // The toggle icon follows the new state. ibShowTrans must exist in the current layout,
        // since the result is used without a null check.
        ImageView ib = (ImageView) findViewById(R.id.ibShowTrans);
        ib.setImageResource(bFullScreen ? R.drawable.result_collapse : R.drawable.result_show);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
}
