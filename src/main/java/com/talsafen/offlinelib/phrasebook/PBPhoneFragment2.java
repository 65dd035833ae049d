/*
 * Shows phone phrasebook pages as child fragments in R.id.layoutRoot and keeps the activity
 * toolbar in step with the fragment back stack. onViewCreated opens the current phrase, if there
 * is one, titles it from its section and registers a back-stack listener. On each back-stack
 * change the title comes from the top entry, and the drawer back button shows unless that entry is
 * the root. onChangePhraseBook pushes a fresh PBRootFragment unless onViewCreated has just opened
 * a phrase, and it skips the work when the loaded book already matches. The listener is removed in
 * onDestroyView and again in onDestroy.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarDirSpinnerAdapter;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

public class PBPhoneFragment2 extends PBFragment {
    /**
     * Cleared on every inflate and set after the first onChangePhraseBook, so the same-language
     * shortcut applies only once a book has been loaded into the current view.
     */
    private boolean _isFragmentVisible;

    public PBPhoneFragment2() {
        _isFragmentVisible = false;
    }

    private Boolean TryShowSearch() {
        FragmentManager fm = getPBFragmentManager();

        // The results fragment is found by its simple class name, the same tag OnSearch gives
        // StartFragment. Returns FALSE when there is no such fragment, otherwise commits a show
        // and returns TRUE.
        Fragment f = fm.findFragmentByTag(PBSearchResultFragment.class.getSimpleName());
        if (f == null)
            return Boolean.FALSE;

        FragmentTransaction ft = fm.beginTransaction();
        ft.show(f);
        ft.commit();

        return Boolean.TRUE;
    }

    private Boolean isSearchActive() {
        FragmentManager fm = getPBFragmentManager();
        // TRUE only when the top back-stack entry is named after PBSearchResultFragment and a
        // fragment with that tag exists and is visible. An empty stack gives FALSE.
        int cnt = fm.getBackStackEntryCount();
        if (cnt == 0)
            return Boolean.FALSE;

        String name = fm.getBackStackEntryAt(cnt-1).getName();
        if (name.compareTo(PBSearchResultFragment.class.getSimpleName()) != 0)
            return Boolean.FALSE;

        Fragment f = fm.findFragmentByTag(name);
        if (f == null)
            return Boolean.FALSE;

        return f.isVisible();
    }

    @Override
    protected ToolbarSpinnerAdapter CreatePBSpinnerAdapter() {
        return new ToolbarDirSpinnerAdapter(getActivity(), R.layout.pb_spinner_item);
    }

    @Override
    public void OnSearch(String term) {
        // Each search starts a new results fragment built from the active book's findItems
        // matches.
        StartFragment(PBSearchResultFragment.newInstance(this, getActivePhraseBook().findItems(term)), PBSearchResultFragment.class.getSimpleName(), Boolean.FALSE);
    }

    @Override
    public int getPlaceholderId() {
        return R.id.layoutRoot;
    }

    FragmentManager.OnBackStackChangedListener        mOnBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getPBFragmentManager();
            boolean noBackRoot = false;
            // With an empty stack the back button is hidden and the phrasebook title is set.
            // Otherwise the button shows unless the top entry is "PBRootFragment", and a top
            // fragment implementing IPBUpdateTitle sets its own title.
            if (fm.getBackStackEntryCount() > 0)
            {
                String name = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName();
                noBackRoot = (name.compareTo("PBRootFragment") != 0);

                Fragment f = fm.findFragmentByTag(name);
                if (f != null && f instanceof IPBUpdateTitle)
                    ((IPBUpdateTitle)f).UpdateTitle();
            } else
                UpdateTitle();

            // The cast assumes the host is a DrawerMenuActivity; any other host throws
            // ClassCastException.
            DrawerMenuActivity activity = ((DrawerMenuActivity) getActivity()) ;

            activity.ShowBackButton(noBackRoot) ;
        }
    };

    void UpdateTitle(){
        ((AppCompatActivity) getActivity()).setTitle(getActivity().getString(R.string.phrase_book_title)) ;
    }

    @Override
    protected void onChangePhraseBook(String lng) {
        // Once a book is loaded, a language string that matches lng ignoring case leaves the
        // current pages untouched.
        if (_isFragmentVisible && (getActivePhraseBook() != null)) {
            if (getActivePhraseBook().getLang().toString().equalsIgnoreCase(lng))
                return; // not needed reinit root
        }

        super.onChangePhraseBook(lng);
        // When onViewCreated opened a phrase, this skips pushing a root over it once. The flag is
        // then cleared, so later book changes do push the root.
        if (!blockPhraseBook) {
            PhraseBookItem phraseBookItem = getCurPhrase();
            StartFragment(PBRootFragment.newInstance(this, this, phraseBookItem), "PBRootFragment", Boolean.TRUE);
        }
        blockPhraseBook = false;
        _isFragmentVisible = true;
    }

    /**
     * Records which manager got the listener, so onDestroyView removes it from that same manager.
     */
    private FragmentManager mListenerFm;

    @Override
    public void onDestroyView() {
        if (mListenerFm != null) {
            mListenerFm.removeOnBackStackChangedListener(mOnBackStackListener);
            mListenerFm = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.getChildFragmentManager().removeOnBackStackChangedListener(mOnBackStackListener);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getPBFragmentManager();
        PhraseBookItem phraseBookItem = getCurPhrase();
        // A current phrase means the screen opens on it. Both flags mark that case for the
        // book-change and back-navigation logic.
        blockPhraseBook = phraseBookItem != null;
        mExcludeBackRoot = phraseBookItem != null;

        if (phraseBookItem != null) {
            PhraseBookSection section = null;
            // Lookup failures are swallowed. section stays null, so the phrase is shown with an
            // empty caption and an unchanged toolbar title.
            try {
                section = getActivePhraseBook().getPhraseBookItemSection(phraseBookItem.getId());
            } catch (Exception e) {
            }

            String title = "";
            // Under a parent with id 0, the toolbar gets the section name and the caption stays
            // empty. Under a deeper parent, the toolbar gets the parent name and the caption gets
            // the section name.
            if (section != null) {
                PhraseBookSection parent = section.getParent();
                String name;
                if (parent != null){
                    if (parent.getId() == 0)
                        name = section.getName();
                    else {
                        name = parent.getName();
                        title = section.getName();
                    }
                }else
                    name = section.getName();

                if (!name.isEmpty())
                    ((AppCompatActivity) getActivity()).setTitle(name);
            }

            showPhrase(title, phraseBookItem);
        }

        if (fm != null) {
            fm.addOnBackStackChangedListener(mOnBackStackListener);
            mListenerFm = fm;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset so onChangePhraseBook rebuilds the root for the new view even if the language is
        // unchanged.
        _isFragmentVisible = false;
        return inflater.inflate(R.layout.pb_phone2, container, false);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

}
