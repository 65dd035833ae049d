/*
 * Shows a phone phrasebook screen as a stack of views (the top-level sections, a phrase or search
 * results) placed in viewPlaceHolder. initRootView picks the first view from the launch arguments
 * and then restores the saved view stack. showView and back both re-run updateSearchEdit, so the
 * search row follows whichever view is current. When PMTUtils.isAPI11plus() is false, onInitUI
 * builds an inline SearchEdit and a phrasebook picker button; otherwise the row stays hidden and
 * both fields stay null. Picking another phrasebook swaps the book and rebuilds the root view.
 */
package com.talsafen.offlinelib.phrasebook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;


import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

public class PBPhoneFragment extends PBBaseFragment implements SearchEdit.ISearchHandler {
    private View layoutSearchPhrase;
    private SearchEdit searchEdit = null;

    private Button phraseBookSelect = null;

    /**
     * Does nothing until onInitUI has created searchEdit, which happens only on the non-API11
     * path.
     */
    private void updateSearchEdit() {
        if (searchEdit == null)
            return;

        // Only the sections list and a search result view show the search row; any other view,
        // such as a PhraseView, hides it.
        boolean bVisible = (currentView instanceof TopLevelSectionsView) ||
                currentView instanceof SearchPhraseView;

        layoutSearchPhrase.setVisibility(!bVisible ? View.GONE : View.VISIBLE);

        if (bVisible) {
            searchEdit.requestFocus();
            // Also refreshes the picker button label through the invalidateOptionsMenu override
            // below.
            invalidateOptionsMenu(); // force update options menu
        }
    }

    @Override
    public void initRootView(Bundle savedInstanceState) {
        super.initRootView(savedInstanceState);

        // open the phrase passed in the arguments, otherwise the top-level sections
        if (savedInstanceState == null) {
            Intent args = getMyArguments(true);
            BaseBundle extras = (args != null) ? args.getExtras() : null;
            if (extras != null) {
                // getInt returns 0 for a missing key, so launch arguments without phraseId open
                // the sections view.
                int phraseId = extras.getInt("phraseId");
                if (phraseId != 0) {
                    PhraseBookItem item = getPhraseBook().getItem(phraseId);
                    if (item != null)
                        currentView = new PhraseView(item, null);
                    else {
                        // The id is not in the active phrasebook, so it is looked up in the book
                        // for the pmt_source/pmt_target pair. If that also fails, PhraseView gets
                        // a null item.
                        PhraseBook.Lang lang = PhraseBook.Lang.parseLang(extras.getString("pmt_source"), extras.getString("pmt_target"));
                        currentView = new PhraseView(PhraseBookHelper.getPhraseBook(getContext(), lang).getItem(phraseId), null);
                    }
                } else
                    currentView = new TopLevelSectionsView();
            } else
                currentView = new TopLevelSectionsView();
        }

        // The root view is added first so the restored stack goes on top of it.
        viewPlaceHolder.addView(currentView.Create(this));
        restoreViewStack(savedInstanceState);
        updateSearchEdit();
    }

    @Override
    public void onInitUI(Bundle savedInstanceState) {
        layoutSearchPhrase = findViewById(R.id.layoutSearchPhrase);

        if (PMTUtils.isAPI11plus()) {
            layoutSearchPhrase.setVisibility(View.GONE);
        } else {
            phraseBookSelect = (Button) findViewById(R.id.phraseBookSelect);
            // The picker is offered only when more than one phrasebook is installed. An empty or
            // null title below hides it anyway.
            phraseBookSelect.setVisibility((PhraseBookHelper.getInstalledPhraseBook(getContext()).size() > 1) ? View.VISIBLE : View.GONE);
            phraseBookSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectPhrasebook(v);
                }
            });


            String res = getPhraseBookTitle();
            if (!TextUtils.isEmpty(res))
                phraseBookSelect.setText(res);
            else
                phraseBookSelect.setVisibility(View.GONE);

            layoutSearchPhrase.setVisibility(View.VISIBLE);
            // searchEdit becomes non-null only here, which turns on updateSearchEdit.
            searchEdit = new SearchEdit(getContext());
            searchEdit.Attach(layoutSearchPhrase);
            searchEdit.setOnSearchHandler(this);
        }

        super.onInitUI(savedInstanceState);
    }

    @Override
    public void OnSearch(String term) {
        onSearchPhrase(term);
    }

    @Override
    public void OnClear() {
    }

    @Override
    public boolean onSearchPhrase(String searchPhrase) {
        // The base class may consume the term. Otherwise a new search view is pushed, so this
        // method always returns true.
        if (super.onSearchPhrase(searchPhrase))
            return true;

        showView(new SearchPhraseView(searchPhrase, false));
        return true;
    }

    @Override
    public boolean back() {
        // The search row is refreshed only when the base class actually moved back.
        boolean bRes = super.back();
        if (bRes)
            updateSearchEdit();

        return bRes;
    }
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void showView(BaseView view) {
        super.showView(view);
        updateSearchEdit();
    }

    @Override
    @SuppressLint("NewApi")
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        if (phraseBookSelect != null) {
            String res = getPhraseBookTitle();
            // Unlike onInitUI, which tests isEmpty, only null hides the button here. An empty
            // title is set as text, and visibility still follows the installed count.
            if (res != null) {
                phraseBookSelect.setText(res);
                phraseBookSelect.setVisibility((PhraseBookHelper.getInstalledPhraseBook(getContext()).size() > 1) ? View.VISIBLE : View.GONE);
            } else {
                phraseBookSelect.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pb_phone, container, false);
    }

    @Override
    public void onSelectPhrasebook(View v) {
        PhraseBookHelper.selectPhraseBook(getContext(), new PhraseBookHelper.ISelectPhraseBookListener() {
            @Override
            public void onSelectPhraseBook(PhraseBook.Lang lang) {
                setPhraseBook(PhraseBookHelper.getPhraseBook(getContext(), lang));
                // A null state makes initRootView read the launch arguments again instead of
                // restoring a saved stack.
                initRootView(null);
                invalidateOptionsMenu();
            }
        });
    }

}
