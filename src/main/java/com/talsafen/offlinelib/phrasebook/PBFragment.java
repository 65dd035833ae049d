/*
 * Phrasebook container that hosts its pages in a child fragment manager and keeps a language
 * spinner in the action bar in step with the installed phrasebooks. Each spinner entry encodes a
 * direction as "SOURCE-TARGET". Picking an entry saves that pair to preferences and makes the
 * matching phrasebook active; getSelLang maps the active book back to a spinner position. Pages
 * are pushed with StartFragment or showPhrase and popped by onBackPressed, which finds each
 * fragment by its back-stack entry name, so those names must match the fragment tags. A broadcast
 * receiver, registered in onResume and removed in onPause, rebuilds the spinner when content is
 * installed, updated or uninstalled.
 */
package com.talsafen.offlinelib.phrasebook;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.analytics.Tracker;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;

import java.util.List;

public class PBFragment extends  BaseFragment implements IPhrasebookManager, SearchEdit.ISearchHandler{

    /**
     * The phrasebook that is currently selected; it is null until a default or spinner choice sets
     * it.
     */
    PhraseBook mActivePhraseBook = null;
    protected boolean blockPhraseBook = false;
    /**
     * When true, emptying the back stack makes onBackPressed return false instead of recreating
     * the root page.
     */
    protected boolean mExcludeBackRoot = false;

    List<PhraseBookInfo> _installedPhraseBooks = null;

    private ToolbarSpinnerAdapter mLangSpinnerAdapter;

    /**
     * Remembers the current spinner position first, because the active book is reset. It then
     * picks the default book only if any are installed and refills the spinner at the remembered
     * index.
     */
    private BroadcastReceiver _updatedPhraseBook = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int item = getSelLang();
            setActivePhraseBook(null);
            if (getInstalledPhraseBooks().size() > 0)
                setActivePhraseBook(PhraseBookHelper.getDefaultPhraseBook(getContext(), false));
            FillLangs(item);
        }
    };

    private Spinner mSpinner;

    public PBFragment() {
    }
    private boolean isActionBarCustomViewExist(){
        View view = getActionBar().getCustomView();
        if(view == null)
            return false;
        return view.findViewById(R.id.spinnerLangs) != null;
    }
    @Override
    public FragmentManager getPBFragmentManager(){
        return getChildFragmentManager();
    }
    protected ActionBar getActionBar(){
        // The host must be a DrawerMenuActivity, or this cast fails.
        return ((DrawerMenuActivity) getActivity()).getSupportActionBar();
    }
    /**
     * The pages in the child fragment manager get their section, manager and listener through
     * setters, which no saved state carries, so a recreated phrasebook does not bring them back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
    }

    public static PBFragment newInstance(Context context) {
        // Tablets get PBTabletFragment2; every other device gets PBPhoneFragment2.
        if (PMTUtils.isTablet(context)) {
            return new PBTabletFragment2();
        }
        return new PBPhoneFragment2();
    }

    @Override
    public int getPlaceholderId()
    {
        // The container id for add and replace in StartFragment and showPhrase.
        return 0;
    }

    @Override
    public PhraseBook getActivePhraseBook() {
        return mActivePhraseBook;
    }

    @Override
    public void setActivePhraseBook(PhraseBook phraseBook) {
        mActivePhraseBook = phraseBook;
    }

    public Boolean back() {
        return onBackPressed();
    }

    @Override
    public Boolean onBackPressed() {
        FragmentManager fm = getPBFragmentManager();
        // Returns false (not handled) when the stack is empty or when the root page is on top, so
        // the caller can handle back itself.
        if(fm.getBackStackEntryCount() == 0)
           return false;

        String curFTAG = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        if (curFTAG.compareTo("PBRootFragment") == 0)
            return false;

        Fragment fragment = fm.findFragmentByTag(curFTAG);
        if (fragment != null) {
            FragmentTransaction main = fm.beginTransaction();

            main.remove(fragment);
            // The flag value 1 is POP_BACK_STACK_INCLUSIVE, so the entry named curFTAG is popped
            // together with anything above it.
            fm.popBackStackImmediate(curFTAG, 1);

            Fragment backent = null;
            // Only when two or more entries remain is the new top shown. Example: [PBRootFragment,
            // A, B] pops B and leaves 2 entries, so A is shown. [PBRootFragment, A] leaves 1
            // entry, so nothing is shown, yet true is still returned.
            if (fm.getBackStackEntryCount() >= 2)
                backent = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());

            if (backent != null) {
                main.show(backent);
            } else if (fm.getBackStackEntryCount() == 0 && !mExcludeBackRoot) {

                // Once the stack is empty, the root page is rebuilt around any phrase passed in
                // through the arguments.
                PBRootFragment pbRootFragment = (PBRootFragment) PBRootFragment.newInstance(this, this, getCurPhrase());
                StartFragment(pbRootFragment, "PBRootFragment", true);
            } else if (fm.getBackStackEntryCount() == 0 && mExcludeBackRoot) {
                return false;
            }
            main.commit();
        }
        return true;
    }

    protected void onChangePhraseBook(String name) {
        // Expects "SOURCE-TARGET"; for example "RU-AR" splits into RU and AR. A name with no dash
        // leaves the active phrasebook unchanged.
        String [] parts =name.split("-");
        if(parts.length<2) return;
        setActivePhraseBook(PhraseBookHelper.getPhraseBook(getContext(), PhraseBook.Lang.parseLang(parts[0],parts[1])));
    }
    protected PhraseBookItem getCurPhrase() {

        PhraseBookItem item = null;

        // Returns null when there are no arguments or extras, or when phraseId is missing or 0.
        Intent args = getMyArguments(true);

        if(args == null)
            return null;

        Bundle extras = args.getExtras();

        if(extras == null)
            return null;

        int id = extras.getInt("phraseId");

        if(id == 0)
            return null;

        PhraseBook.Lang lang =PhraseBook.Lang.parseLang(extras.getString("pmt_source"), extras.getString("pmt_target"));

        // As a side effect, the phrase's phrasebook becomes the active one before the item is
        // looked up in it.
        setActivePhraseBook(PhraseBookHelper.getPhraseBook(getContext(), lang));

        item = PhraseBookHelper.getPhraseBook(getContext(), lang).getItem(id);

        return item;
    }
    private void registerReicever()
    {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(PhraseBookInstallerService.ACTION_INSTALLED);
        filter.addAction(ContentInstallerService.ACTION_INSTALLED);
        filter.addAction(ContentInstallerService.ACTION_UNINSTALLED);
        filter.addAction(ContentInstallerService.ACTION_UPDATED);

        // From API 33, the overload with flags is used, and the receiver is marked not exported.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            getActivity().registerReceiver(_updatedPhraseBook, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(_updatedPhraseBook, filter);
    }
    private void unregisterReicever()
    {
        getActivity().unregisterReceiver(_updatedPhraseBook);
    }
    protected void FillLangs() {
        FillLangs(getSelLang());
    }
    @Override
    public void onResume() {
        super.onResume();
        // The spinner is refilled before the receiver is registered, so any broadcast that arrives
        // afterwards refills it again.
        FillLangs();
        registerReicever();
        Tracker.eventShowScreen(getActivity(), Tracker.Screen.Phrasebook.name());
    }


    protected ToolbarSpinnerAdapter CreatePBSpinnerAdapter() {
        // This version returns null. FillLangs and updateSpinnerAdapter dereference the adapter,
        // so a subclass has to return a real one.
        return null;

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mLangSpinnerAdapter = CreatePBSpinnerAdapter();

        // A default book is chosen only when something is installed. The action bar has to be set
        // up before FillLangs, because it creates mSpinner.
        if (getInstalledPhraseBooks().size() > 0)
            setActivePhraseBook(PhraseBookHelper.getDefaultPhraseBook(getContext(), false));
        if(getUserVisibleHint()){
            updateActionBar(true);
            FillLangs();
        }
    }
    protected SearchView mSearchView;

    @Override
    public void onPause() {
        super.onPause();
        unregisterReicever();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.phrasebook_menu, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mSearchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                OnSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    protected void FillLangs(int item) {
        // The adapter is rebuilt from scratch with one entry per installed phrasebook, in the
        // order the helper returns them. The display value and the stored value are both the
        // upper-cased "SOURCE-TARGET" string. The data field holds the numeric direction id built
        // from both language prefixes.
        mLangSpinnerAdapter.clear();

        List<PhraseBookInfo> pbInfs = getInstalledPhraseBooks();
        for (int i = 0; i < pbInfs.size(); i++) {
            PhraseBookInfo pbInfo = pbInfs.get(i);

            String langStr = String.format("%s-%s", pbInfo.getSource(), pbInfo.getTarget()).toUpperCase();

            SpinnerData item2 = new SpinnerData(pbInfo.getTitle(getResources()), langStr, langStr, Integer.toString(Slid.MakeDirId(Slid.FromRFCPrefix(pbInfo.getSource()), Slid.FromRFCPrefix(pbInfo.getTarget()))));

            mLangSpinnerAdapter.add(item2);
        }

        mLangSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLangSpinnerAdapter.notifyDataSetChanged();
        updateSpinnerAdapter();
        // Position must be valid for the new list; callers pass getSelLang or a position
        // remembered before the refill.
        mSpinner.setSelection(item);
    }
    protected void StartFragment(Fragment fragment, String tag, Boolean clearAll) {
        FragmentManager man = getPBFragmentManager();
        if (man == null) return;
        // popBackStack is asynchronous, so the count stays fixed during the loop, and one pop is
        // queued for each entry.
        if(clearAll) {
            for(int i = 0; i < man.getBackStackEntryCount(); i++) {
                man.popBackStack();
            }
        }
        FragmentTransaction main = man.beginTransaction();
        // hide the fragment currently on top
        if(man.getBackStackEntryCount() > 0){
            // Entries are added with the same string as both fragment tag and back-stack name, so
            // the top entry's name finds its fragment.
            Fragment current =man.findFragmentByTag(man.getBackStackEntryAt(man.getBackStackEntryCount() - 1).getName());
            if(current!=null) main.hide(current);
        }
        // The new page goes on top in the placeholder, and its transaction is recorded under its
        // tag so that onBackPressed can pop it by name.
        main.add(getPlaceholderId(), fragment, tag);
        main.show(fragment);
        main.addToBackStack(tag);

        main.commit();
    }
    protected void updateSpinnerAdapter(){
        mLangSpinnerAdapter.setTextColor(getResources().getColor(R.color.tb_title_color));
        mSpinner.setAdapter(mLangSpinnerAdapter);
    }
    @Override
    public void updateActionBar(boolean bAddSpin) {
        if (bAddSpin) {
            ActionBar actionBar = getActionBar();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // If the toolbar already holds the language spinner, it is left as it is, and so are
            // mSpinner and its listener.
            if(isActionBarCustomViewExist())
                return;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View cView = inflater.inflate(R.layout.pb_toolbar, null);
            actionBar.setCustomView(cView);

            mSpinner = (Spinner) cView.findViewById(R.id.spinnerLangs);
            mSpinner.setAdapter(mLangSpinnerAdapter);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores selections made while the fragment is not visible, such as those
                    // caused by refilling the adapter.
                    if (!isVisible())
                        return;


                    // Called when a new item is selected (in the Spinner)

                    SpinnerData data = (SpinnerData) parent.getItemAtPosition(position);
                    long itemId = parent.getSelectedItemId();
                    int nItemPos = parent.getSelectedItemPosition();


                    SharedPreferences settings = getSharedPreferences("PromtPhraseBookPref", android.content.Context.MODE_PRIVATE);
                    // The "SOURCE-TARGET" value becomes the enum name by swapping the dash; for
                    // example "RU-AR" gives RU_AR. valueOf throws if no constant matches.
                    PhraseBook.Lang pmtLang = PhraseBook.Lang.valueOf(data.value.replace("-", "_"));

                    settings.edit().putString("pmt_source", pmtLang.getSource()).putString("pmt_target", pmtLang.getTarget()).commit();

                    int dirID = Integer.parseInt(data.data);
                    Slid.RfcPrefixFromDirId(dirID);

                    // After the pair is saved to preferences, the matching phrasebook is made
                    // active.
                    onChangePhraseBook(data.value);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

            mSpinner.setBackgroundResource(R.drawable.combobox2_pb_style);

            updateSpinnerAdapter();
        } else {
            super.updateActionBar(bAddSpin);
        }
    }
    @Override
    public void showBookItem(PhraseBookItem item) {
        Bundle bundle = new Bundle();
        // Only the translation is handed to ShowTextActivity, under the key "target".
        bundle.putString("target", item.getTranslation());
        Intent in = new Intent(getActivity(), ShowTextActivity.class);
        in.putExtras(bundle);

        getContext().startActivity(in);
    }

    protected int getSelLang()  {
        List<PhraseBookInfo> pbInfs = getInstalledPhraseBooks();
        // Returns 0 when no book is active or when nothing matches. The active language is
        // compared with the same upper-cased "SOURCE-TARGET" form FillLangs uses, and the last
        // match wins.
        if (getActivePhraseBook() == null)
            return 0;
        String activeLang = (getActivePhraseBook()).getLang().toString().toUpperCase();
        int idx = 0;

        for(int i=0; i<pbInfs.size(); i++)
        {
            PhraseBookInfo pbInfo = pbInfs.get(i);

            String id = String.format("%s-%s", pbInfo.getSource(), pbInfo.getTarget()).toUpperCase();

            if(activeLang.compareTo(id) == 0)
                idx = i;
        }

        return idx;
    }

    List<PhraseBookInfo> getInstalledPhraseBooks(){
      return PhraseBookHelper.getInstalledPhraseBook(getContext());
    }

    protected boolean showCurPhrase() {
        // The caption is empty; true means the argument phrase was found and shown.
        PhraseBookItem item = getCurPhrase();

        boolean res = false;
        if (item != null) {
            String caption = "";
            showPhrase(caption, item);
            res = true;
        }

        return res;
    }

    protected void showPhrase(String caption, PhraseBookItem item) {
        PBPhraseFragment phraseFragment = PBPhraseFragment.newInstance(this, item);
        phraseFragment.setCaption(caption);
        FragmentManager fm = getPBFragmentManager();
        // The fragment tag and the back-stack name are both the class's simple name, which keeps
        // the name-to-tag rule that onBackPressed relies on.
        String tag = PBPhraseFragment.class.getSimpleName();
        FragmentTransaction r = fm.beginTransaction();
        @SuppressWarnings("deprecation")
        FragmentTransaction rTrans = r.replace(getPlaceholderId(), phraseFragment,
                tag);
        rTrans.addToBackStack(tag);
        rTrans.commit();
    }

    @Override
    public void OnClear() {

    }

    @Override
    public void OnSearch(String searchString) {

    }
}
