/*
 * Tablet phrasebook screen with a left column of top-level sections and a placeholder that holds a
 * stack of views such as section, phrase and search views. initRootView rebuilds the left column,
 * either restoring it from the saved bundle or creating it with index 0 selected. On a fresh start
 * it also picks the first view: the phrase given by the "phraseId" argument, or else the first
 * subsection of the root section. onSaveInstanceState stores the left column under the key that
 * initRootView reads back, and choosing another phrasebook reruns initRootView with no saved
 * state.
 */
package com.talsafen.offlinelib.phrasebook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

//Фрагмент выбора фраз из словаря для планшета
public class PBTabletFragment extends PBBaseFragment {

    //Вью со списком тем для выбора верхнего уровня
    TopLevelSectionsView topLevelSections;

    ViewGroup layoutLeft;

    //Инициализация вьюх
    @Override
    public void onInitUI(Bundle savedInstanceState) {
        // initRootView adds views to layoutLeft, so this lookup has to happen before initRootView
        // is called.
        layoutLeft = (ViewGroup) findViewById(R.id.layoutLeft);
        super.onInitUI(savedInstanceState);
    }

    @Override
    public void initRootView(Bundle savedInstanceState) {
        super.initRootView(savedInstanceState);
        // On a repeated call, such as after a phrasebook change, the old left column is removed
        // first so that two columns never stack up.
        if(topLevelSections != null)
            layoutLeft.removeView(topLevelSections.getView());
        if(savedInstanceState != null) {
            topLevelSections = (TopLevelSectionsView) BaseView.restoreView(savedInstanceState.getBundle("topLevelSections"));
        }
        else {
            //Create Top Level Sections view
            topLevelSections = new TopLevelSectionsView();
            topLevelSections.select(0); //Select first top level index
        }
        layoutLeft.addView(topLevelSections.Create(this));
        // Only a fresh start chooses currentView here; with saved state this method does not
        // assign it.
        if (savedInstanceState == null) {
            Intent myIntent = getMyArguments(true);
            Bundle arguments = (myIntent != null) ?  myIntent.getExtras() : null;
            if(arguments != null && arguments.containsKey("phraseId")) {
                int phraseId = arguments.getInt("phraseId");
                // A phraseId of 0 counts as no phrase and opens the first subsection, the same as
                // when the argument is missing.
                if (phraseId != 0) {
                    //Run PhraseView and go to selected phrase
                    PhraseBookItem curPhrase = getPhraseBook().getItem(phraseId);
                    // If the id is not in the current phrasebook, the phrasebook for the
                    // pmt_source and pmt_target languages in the arguments is loaded and the
                    // phrase is taken from it.
                    if (curPhrase != null)
                        currentView = new PhraseView(curPhrase, null);
                    else {
                        //Фраза не найдена в текущем словаре - берём словарь по языкам из аргументов
                        PhraseBook.Lang selectedLang = PhraseBook.Lang.parseLang(arguments.getString("pmt_source"), arguments.getString("pmt_target"));
                        PhraseBook phraseBook = PhraseBookHelper.getPhraseBook(getContext(), selectedLang);
                        currentView = new PhraseView(phraseBook.getItem(phraseId), null);
                    }
                }
                else // phraseId ==0
                    currentView = new SectionView(getPhraseBook().getRootSection().getSubSection(0));
            }
            else
                currentView = new SectionView(getPhraseBook().getRootSection().getSubSection(0));
        }
        viewPlaceHolder.addView(currentView.Create(this));
        restoreViewStack(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle("topLevelSections", BaseView.saveView(topLevelSections));
        super.onSaveInstanceState(outState);
    }

    //Поиск фразы
    @Override
    public boolean onSearchPhrase(String query) {
        //Проверка на возможность поиска
        if (!super.onSearchPhrase(query)) {
            // If a SearchPhraseView is already in the stack, the first one reruns with the new
            // query, setSize(i + 1) drops every view above it, and back() is called. Otherwise a
            // new search view is shown. With views [section, search, phrase], index 1 matches and
            // the stack shrinks to two. Every path returns true.
            for(int i=0; i<views.size(); i++) {
                if(views.get(i) instanceof SearchPhraseView) {
                    ((SearchPhraseView)views.get(i)).Search(query);
                    views.setSize(i + 1);
                    back();
                    return true;
                }
            }
            showView(new SearchPhraseView(query, true));
            return true;
        }
        return true;
    }

    @Override
    public void onClickSection(PhraseBookSection s) {
        super.onClickSection(s);
        // A section chosen from the top-level column starts a new path. After super has handled
        // the click, all stacked views are taken out of the placeholder and the list is emptied.
        if(s.isTopLevel()) { //Если раздел выбран из TopLevelSectionsView
            //То необходимо очистить весь стек отображения
            for(int i=0; i<views.size(); i++)
                viewPlaceHolder.removeView(views.get(i).getView());
            views.clear();
        }
    }

    //Выбор словаря
    @Override
    public void onSelectPhrasebook(View src) {
        PhraseBookHelper.selectPhraseBook(getContext(), new PhraseBookHelper.ISelectPhraseBookListener() {
            @Override
            public void onSelectPhraseBook(PhraseBook.Lang lang) {
                PhraseBook phraseBook = PhraseBookHelper.getPhraseBook(getContext(), lang);
                // A null phrasebook leaves everything unchanged. Otherwise the root view is
                // rebuilt as on a fresh start, which rereads the arguments, and the options menu
                // is refreshed.
                if(phraseBook != null) {
                    setPhraseBook(phraseBook);
                    initRootView(null);
                    invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    @SuppressLint("NewApi")
    public void setupSearchView() {
        super.setupSearchView();
        // The tablet search field stays expanded instead of collapsing to an icon.
        mSearchView.setIconifiedByDefault(false);
    }

    @Override
    public void onStart() {
        // enableClipboardCopy is a static field, so turning it off here affects every
        // TranslatorFragment, not only one tied to this screen.
        super.onStart();
        //Disable copy to clipboard by long click
        TranslatorFragment.enableClipboardCopy = false;
    }

    //Просто устанавливаем ранее созданный макет для вьюх
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pb_tablet, container, false);
        return view ;
    }
}
