/*
 * Shows the language packs known to LanguagePackHelper as a pull-to-refresh list, one row per
 * pack, and keeps a premium banner and the list's bottom margin in step with the subscription
 * state. onInitUI wires the banners, builds the list through initListView and starts the first
 * load. updateData runs a background thread that waits out any update search, reloads pack details
 * when allowed, builds one row map per pack with sizes, then swaps the maps into arrData on the UI
 * thread. The adapter reads each row's state from LanguagePackHelper by position, not from the row
 * map, so arrData must keep the helper's list order, which the build loop preserves.
 */
package com.talsafen.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.talsafen.content.engine.FileSystemInfo;
import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseFragment extends BaseFragment
{

    /**
     * Found in initListView and null before it; updateListviewParams and updateData dereference it
     * without a check.
     */
    PullToRefreshListView listView;

    MySimpleAdapter adapter;

    /**
     * Handed once to the adapter and then refilled in place with clear and addAll, so the adapter
     * keeps the same list reference.
     */
    ArrayList<HashMap<String, Object>> arrData;

    /**
     * True while a visible or forced refresh is in flight; it disables action buttons and makes
     * row clicks return early until the UI step of updateData clears it.
     */
    private boolean isListViewUpdate;
    /**
     * Row passed to updateDetailsFragment and highlighted on tablets in landscape; reset to 0 when
     * a refresh returns fewer rows.
     */
    private int selectPos = 0;

    View premiumBanner;
    View premiumBannerView;
    boolean isSubscribed = false;

    /**
     * Evaluated once; when false, getView drops the recycled view so every row is inflated again.
     */
    private final boolean isAPI11Plus = PMTUtils.isAPI11plus();
    private final boolean isTablet = PMTUtils.isTablet(getActivity());

    /**
     * Set in onDestroyView and cleared in onInitUI; the load thread checks it after its slow work
     * so it stops before building rows for a torn-down view.
     */
    private boolean isDestroy = false;
    /**
     * Set when a start position is passed in; the next visible or forced refresh opens the details
     * for it once and then clears it.
     */
    private boolean openDetailsFragment = false;

    /**
     * updateData shows this help layout when a refresh yields fewer than two rows.
     */
    private void visibleLayoutHelp(boolean vis)
    {
        findViewById(R.id.layoutHelp).setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    /**
     * SimpleAdapter fills the row views from the map keys; the override then adjusts visibility,
     * enablement, colours and the action button from the LanguagePackInfo at the same position.
     */
    private class MySimpleAdapter extends SimpleAdapter
    {
        /**
         * Keys of each row map; initListView binds them in this order to labelDirName, btnAction,
         * labelSizeInternet, labelSizeDisc and imgFlag.
         */
        public static final String KEY_DIR_NAME = "KEY_DIR_NAME";
        public static final String KEY_STATE_NAME = "KEY_STATE_NAME";
        public static final String KEY_SIZE_DOWNLOAD = "KEY_SIZE_DOWNLOAD";
        public static final String KEY_SIZE_DISC = "KEY_SIZE_DISC";
        public static final String KEY_FLAG_IMG = "KEY_FLAG_IMG";

        private final LayoutInflater mInflater;
        public MySimpleAdapter(Context context, List<? extends Map<String, Object>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
            mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            convertView = isAPI11Plus ? convertView: null;

            // Starts enabled only when no refresh is running and the helper runs no action; the
            // cases below mostly disable it further, but Downloading and Updating ignore the
            // running action so an active download can still be cancelled.
            boolean enBtn = !isListViewUpdate && !LanguagePackHelper.isHelperStateRunAction();
            boolean visSizeInternet = true;
            boolean isDownloading = false;
            int imgidBtn = R.drawable.btn_install;

            // State comes from the helper by position, so it reflects the latest pack state even
            // if arrData has not been rebuilt yet.
            LanguagePackInfo lpInfo = LanguagePackHelper.getLanguagePack(position);

            // Chooses the button image and whether the download size shows; for example Installed
            // gives btn_delete with the size hidden, and NotPurchased gives btn_purchase with the
            // size shown.
            switch (lpInfo.getState())
            {
                case NotPurchased:
                    imgidBtn = R.drawable.btn_purchase;
                    break;
                case NotInstalled:
                    // A not-installed row covering all directions gets no action and no download
                    // size.
                    if(lpInfo.isAllDirections())
                    {
                        enBtn = false;
                        visSizeInternet = false;
                    }
                    break;
                case Updating:
                case Downloading:
                    isDownloading = true;
                    enBtn = !isListViewUpdate;
                    imgidBtn = R.drawable.btn_cancel;
                    break;
                case CancelingInstall:
                    enBtn = false;
                    break;
                case CancelingUpdate:
                    enBtn = false;
                    break;
                case HasUpdates:
                    imgidBtn = R.drawable.btn_update;
                    visSizeInternet = false;
                    break;
                case Internal:
                case Uninstalling:
                    visSizeInternet = false;
                    enBtn = false;
                    break;
                case Installed:
                    imgidBtn = R.drawable.btn_delete;
                    visSizeInternet = false;
                    break;
                case Purchasing:
                    enBtn = false;
                    break;
                default:
                    break;
            }

            // A phrasebook or dictionary still downloading or updating marks the row as
            // downloading even when the pack's own state is different.
            if( lpInfo.getPhrasebookState() == ILanguagePack.EContentState.Downloading ||
                    lpInfo.getPhrasebookState() == ILanguagePack.EContentState.Updating ||
                    lpInfo.getDictionaryState() == ILanguagePack.EContentState.Downloading ||
                    lpInfo.getDictionaryState() == ILanguagePack.EContentState.Updating)
            {
                isDownloading = true;
            }

            // super.getView fills the title, sizes and flag from the row map before the
            // state-based changes below are applied.
            View view = super.getView(position, convertView, parent);

            if (view != null)
            {
                // The tag carries the position so the row click listener can look the pack up
                // again when clicked.
                view.setTag(position);
                int colorItem = 0;

                // Only tablets in landscape highlight the selected row; elsewhere colour 0, fully
                // transparent, clears any highlight left on a recycled view.
                if (isTablet && !PMTUtils.isPortrait(PurchaseFragment.this.getActivity()))
                {
                    colorItem =  selectPos != position ? 0 : getResources().getColor(R.color.item_purchase_selected);
                    if(lpInfo.getState() != ILanguagePack.EContentState.Internal && lpInfo.getState() != ILanguagePack.EContentState.None)
                    {
                    }
                }
                view.setBackgroundColor(colorItem);

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Clicks are ignored during a refresh, and a tag of -1 also ends the
                        // click.
                        if(isListViewUpdate)
                            return;

                        int pos = objToInt(v.getTag());
                        if(pos == -1)
                            return;

                        LanguagePackInfo lpInfo = LanguagePackHelper.getLanguagePack(pos);
                        // Rows covering all directions cannot be selected and never open details.
                        if(lpInfo.isAllDirections())
                            return;

                        selectPos =  pos;
                        updateDetailsFragment(pos, true);
                    }
                });

                View sizeInternetView = view.findViewById(R.id.labelSizeInternet);
                if (sizeInternetView != null)
                {
                    sizeInternetView.setVisibility(visSizeInternet ? View.VISIBLE : View.INVISIBLE);
                }

                TextView statusView = (TextView) view.findViewById(R.id.labelStatusInfo);
                if (statusView != null)
                {
                    statusView.setVisibility(View.VISIBLE);

                    // Precedence: downloading text first, then new phrasebook and dictionary
                    // together, each alone, the OCR checks, the description for all-directions
                    // rows; any other row hides the label.
                    if(isDownloading)
                    {
                        statusView.setText(R.string.pull_to_refresh_refreshing_label);
                    }else if(lpInfo.hasNewPhrasebook() && lpInfo.hasNewDictionary())
                    {
                        statusView.setText(R.string.new_phrasebook_and_dictionary_label);
                    }
                    else if(lpInfo.hasNewPhrasebook())
                    {
                        statusView.setText(R.string.new_phrasebook_label);
                    }
                    else if(lpInfo.hasNewDictionary())
                    {
                        statusView.setText(R.string.new_dictionary_label);
                    }
                    else if(lpInfo.hasNewOcr1())
                    {
                        statusView.setText(R.string.no_new_ocr);
                    }
                    else if(lpInfo.hasNewOcr2())
                    {
                        statusView.setText(R.string.no_new_ocr);
                    }
                    else if(lpInfo.isAllDirections())
                    {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText(lpInfo.getDescription());
                    }
                    else
                    {
                        statusView.setVisibility(View.INVISIBLE);
                    }
                }

                // Description rows get their own colour so they read differently from status text.
                if(lpInfo.isAllDirections())
                {
                    statusView.setTextColor( getResources().getColor(R.color.lbl_status_description) );
                }
                else
                {
                    statusView.setTextColor( getResources().getColor(R.color.lbl_status) );
                }

                Button btnAction = (Button) view.findViewById(R.id.btnAction);
                if (btnAction != null)
                {
                    // Tag carries the position for the shared clickAction; the button ends up
                    // INVISIBLE whatever its image or enabled state.
                    final int iconID = imgidBtn;
                    btnAction.setBackgroundResource(iconID);
                    btnAction.setTag(position);
                    btnAction.setEnabled(enBtn);
                    btnAction.setVisibility(View.INVISIBLE);
                    btnAction.setOnClickListener(PurchaseFragment.this.clickAction);
                }
                View imgMore = view.findViewById(R.id.imgMore);
                if(imgMore != null)
                {
                    imgMore.setVisibility(lpInfo.isAllDirections() ? View.GONE : View.VISIBLE);
                }
                // All-directions rows have no disk size and no more-indicator, so both are removed
                // from the layout.
                View sizeDiscView = view.findViewById(R.id.labelSizeDisc);
                if(sizeDiscView != null)
                {
                    sizeDiscView.setVisibility(lpInfo.isAllDirections() ? View.GONE : View.VISIBLE);
                }
                // Second pass over the same label overrides the earlier INVISIBLE with GONE and
                // always hides it for all-directions rows, so it shows only when visSizeInternet
                // stayed true.
                sizeInternetView = view.findViewById(R.id.labelSizeInternet);
                if(sizeInternetView != null)
                {
                    if(lpInfo.isAllDirections())
                        visSizeInternet = false;
                    sizeInternetView.setVisibility(!visSizeInternet ? View.GONE :  View.VISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * One listener instance is shared by every row's action button.
     */
    private ClickActionButton clickAction = new ClickActionButton();

    /**
     * Returns false when the list view is absent or any setup step throws; onInitUI then skips the
     * initial load.
     */
    public boolean initListView()
    {
        try
        {
            listView = (PullToRefreshListView) findViewById(R.id.lv_purchase);
            if (listView == null)
                return false;

            arrData = new ArrayList<>();
            adapter = new MySimpleAdapter(getActivity(), arrData, R.layout.lv_item_purchase, new String[]{MySimpleAdapter.KEY_DIR_NAME, MySimpleAdapter.KEY_STATE_NAME, MySimpleAdapter.KEY_SIZE_DOWNLOAD, MySimpleAdapter.KEY_SIZE_DISC, MySimpleAdapter.KEY_FLAG_IMG}, new int[]{R.id.labelDirName, R.id.btnAction, R.id.labelSizeInternet, R.id.labelSizeDisc, R.id.imgFlag});

            listView.setLabelPull(R.string.pull_to_refresh_pull_label);
            listView.setLabelRelease(R.string.pull_to_refresh_release_label);
            listView.setLabelRefreshing(R.string.pull_to_refresh_refreshing_label);
            listView.setAdapter(adapter);

            // A pull forces a reload of pack details without calling setRefreshed, since the list
            // already shows its own refreshing state.
            listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    updateData(false, true);
                }
            });
            return true;
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result for request code 1282 re-reads the subscription and updates both banners and
        // the list margin.
        switch (requestCode)
        {
            case 1282: {
                isSubscribed = PromtPassportUtils.isSubscribed(getContext());
                premiumBanner.setVisibility(isSubscribed ? View.GONE : View.VISIBLE);
                premiumBannerView.setVisibility(!isSubscribed ? View.VISIBLE : View.GONE);
                updateListviewParams();
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.purchase_fragment, container, false);
    }

    @Override
    public void onDestroyView()
    {
        isDestroy = true;
        super.onDestroyView();
    }

    @Override
    protected void onInitUI(Bundle savedInstanceState)
    {
        super.onInitUI(savedInstanceState);

        // Forced true so both banners start hidden; updateData re-reads the real value for the
        // margin, but banner visibility changes only in onActivityResult.
        isSubscribed = true;
        premiumBanner = findViewById(R.id.premiumBanner);
        premiumBanner.setVisibility(isSubscribed ? View.GONE : View.VISIBLE);
        premiumBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPremium();
            }
        });
        premiumBannerView = findViewById(R.id.premiumBannerView);
        premiumBannerView.setVisibility(!isSubscribed ? View.VISIBLE : View.GONE);
        premiumBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPremium();
            }
        });

        Drawable img = AppCompatResources.getDrawable(getContext(), R.drawable.ic_crown_30x30);
        // Same view as premiumBanner, cast to Button to place the crown icon at its start.
        Button button = (Button) findViewById(R.id.premiumBanner);
        button.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        isDestroy = false;

        // First load is visible: it shows the refreshing state and blocks clicks until the rows
        // arrive.
        if(initListView())
            updateData(true, false);

        // A non-negative position preselects that row; the flag is consumed when the first load's
        // UI step calls updateDetailsFragment.
        int posExtra = getPosExtra();
        if(posExtra >= 0 )
        {
            openDetailsFragment = true;
            selectPos = posExtra;
        }
    }

    /**
     * Base refresh path: silent, with no spinner, no forced reload and no details update.
     */
    @Override
    public void updateData()
    {
        super.updateData();
        updateData(false, false);
    }

    private void onPremium() {
    }

    /**
     * Reserves space under the list for the banner when not subscribed; the cast requires the
     * list's parent to be a LinearLayout.
     */
    protected void updateListviewParams()
    {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
        if (isSubscribed)
            params.bottomMargin = 0;
        else
            params.bottomMargin = (int) getResources().getDimension(R.dimen.listview_purchase_margin);
        listView.setLayoutParams(params);
    }

    /**
     * visible shows the spinner, force reloads even when the helper is not idle, and either one
     * blocks clicks and opens details after the load.
     */
    public void updateData(final boolean visible, final boolean force)
    {
        isSubscribed = PromtPassportUtils.isSubscribed(getContext());
        updateListviewParams();

        if(visible || force)
            isListViewUpdate = true;

        if(visible)
            listView.setRefreshed();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Polls every 200 ms until the helper finishes searching for updates;
                // interruptions are swallowed and polling continues.
                while (LanguagePackHelper.isHelperStateSearchUpdate())
                {
                    try
                    {
                        Thread.sleep(200);
                    } catch (InterruptedException e)
                    {
                    }
                }

                int errorID = 0;

                // Reloads only when no action runs and either force is set or the helper is idle;
                // with force false and a busy helper, rows are rebuilt from the existing list.
                if (!LanguagePackHelper.isHelperStateRunAction() && (force || LanguagePackHelper.isHelperStateNone()))
                {
                    try
                    {
                        // UnknownHostException becomes the network error and anything else the
                        // unknown error; the message is shown only for a forced refresh.
                        LanguagePackHelper.loadDetailsLangPack(getActivity(), false, true, true);
                    } catch (UnknownHostException e)
                    {
                        errorID = R.string.error_access_network;
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        errorID = R.string.error_unknown;
                    }
                }

                // Checked after the load because the fragment may have been destroyed or detached
                // while the thread waited.
                if(isDestroy || getActivity() == null)
                    return;
                if(LanguagePackHelper.getLangPacksList() == null)
                    return;

                final ArrayList<HashMap<String, Object>> newArrData = new ArrayList<>();
                for (LanguagePackInfo langPackLine : LanguagePackHelper.getLangPacksList())
                {
                    boolean selectPhrasebook;
                    boolean selectDictionary;
                    boolean selectOCR1;
                    boolean selectOCR2;

                    // Installed or internal packs count the components actually installed; others
                    // count the components the user has selected.
                    if(langPackLine.isInternal() || langPackLine.getState() == ILanguagePack.EContentState.Installed)
                    {
                        selectPhrasebook = langPackLine.getPhrasebookState() == ILanguagePack.EContentState.Installed;
                        selectDictionary = langPackLine.getDictionaryState() == ILanguagePack.EContentState.Installed;
                        selectOCR1 = langPackLine.getOcr1State() == ILanguagePack.EContentState.Installed;
                        selectOCR2 = langPackLine.getOcr2State() == ILanguagePack.EContentState.Installed;
                    }
                    else
                    {
                        selectPhrasebook = langPackLine.isSelectedPhrasebooks();
                        selectDictionary = langPackLine.isSelectedDictionary();
                        selectOCR1 = langPackLine.isSelectedOcr1();
                        selectOCR2 = langPackLine.isSelectedOcr2();
                    }

                    // Sizes accumulate in MB: base files 10.0 plus a selected phrasebook of 2.5
                    // gives 12.5, formatted as "12.50" and the MB unit name; String.format uses
                    // the default locale, so the separator may be a comma.
                    float mbSizeFiles =  langPackLine.getFilesSize();
                    float mbSizeZipFiles =  langPackLine.getZipFilesSize();
                    if(selectPhrasebook)
                    {
                        mbSizeFiles += langPackLine.getPbFilesSize();
                        mbSizeZipFiles += langPackLine.getPbZipFilesSize();
                    }
                    if(selectDictionary)
                    {
                        mbSizeFiles += langPackLine.getEdFilesSize();
                        mbSizeZipFiles += langPackLine.getEdZipFilesSize();
                    }
                    if(selectOCR1)
                    {
                        mbSizeFiles += langPackLine.getOcr1FilesSize();
                        mbSizeZipFiles += langPackLine.getOcr1ZipFilesSize();
                    }
                    if(selectOCR2)
                    {
                        mbSizeFiles += langPackLine.getOcr2FilesSize();
                        mbSizeZipFiles += langPackLine.getOcr2ZipFilesSize();
                    }

                    HashMap<String, Object> map = new HashMap<>();
                    map.put(MySimpleAdapter.KEY_DIR_NAME, langPackLine.getTitle());
                    map.put(MySimpleAdapter.KEY_STATE_NAME, langPackLine.getTitleState(getActivity()));
                    map.put(MySimpleAdapter.KEY_SIZE_DOWNLOAD, String.format("%.2f %s", mbSizeZipFiles, FileSystemInfo.getSizeName(getActivity(), FileSystemInfo.ESize.MB)));
                    map.put(MySimpleAdapter.KEY_SIZE_DISC, String.format("%.2f %s", mbSizeFiles, FileSystemInfo.getSizeName(getActivity(), FileSystemInfo.ESize.MB)));

                    // Uses the remote flag URL when present, otherwise the bundled flag drawable.
                    if(langPackLine.getFlagImgURL() != null)
                    {
                        map.put(MySimpleAdapter.KEY_FLAG_IMG, langPackLine.getFlagImgURL());
                    }
                    else
                    {
                        map.put(MySimpleAdapter.KEY_FLAG_IMG, R.drawable.flag);
                    }

                    newArrData.add(map);
                }

                // Resolved here on the worker thread so the UI step only needs the final string.
                final String strError = errorID != 0 ? getString(errorID) : null;

                calcFreeSpace();

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // An empty result keeps the previous rows instead of blanking the
                            // list.
                            if(!newArrData.isEmpty())
                            {
                                visibleLayoutHelp(newArrData.size() < 2);

                                // Any shrink resets the selection, even when the old index would
                                // still fit; for example going from 5 rows to 3 with selectPos 1
                                // gives 0.
                                if(newArrData.size() < arrData.size())
                                    selectPos = 0;
                                arrData.clear();
                                arrData.addAll(newArrData);
                            }

                            // Stops the refreshing indicator whether or not new rows arrived.
                            listView.onRefreshComplete();

                            // The details pane is refreshed only after visible or forced loads,
                            // and the pending start position is used once.
                            if(visible || force)
                            {
                                updateDetailsFragment(selectPos, openDetailsFragment);
                                openDetailsFragment = false;

                                if (force && strError != null)
                                    Toast.makeText(getActivity(), strError, Toast.LENGTH_LONG).show();
                            }

                            updateMemoryInfo();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // Cleared outside the try so an exception in the UI step does not leave
                        // clicks and buttons blocked.
                        isListViewUpdate = false;
                    }
                });
            }
        }).start();

    }

}
