/*
 * Tablet phrasebook screen that keeps a PBRootFragment in the left list container and shows phrase
 * and search-result fragments in the layoutSection placeholder through the fragment back stack. It
 * acts as its own phrasebook manager and search handler, so calls such as
 * PBSectionFragment.showPhrase reach getPlaceholderId and getPBFragmentManager here. Changing the
 * phrasebook calls updateRoot, which clears the back stack and installs a new root fragment whose
 * section choices set the caption. onBackPressed pops the top entry itself and shows whatever is
 * now on top, returning false when the caller should handle back instead.
 */
package com.talsafen.offlinelib.phrasebook;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

//Фрагмент выбора фразы из словаря для планшета
public class PBTabletFragment2 extends PBFragment  {

    //Адаптер для выбора и отображения доступных разделов и словарей
    @Override
    protected ToolbarSpinnerAdapter CreatePBSpinnerAdapter() {
        return new ToolbarSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
    }

    /**
     * Results replace the placeholder's content, clear the caption and push an entry named after
     * the result fragment's class, so back returns to the previous content.
     */
    @Override
    public void OnSearch(String filtr) {
        //Создаём фрагмент и вью с результатами поиска
        PBSearchResultFragment frg = PBSearchResultFragment.newInstance(this, getActivePhraseBook().findItems(filtr));
        updateCaption("");

        // Композитная вью поиска
        String fname = frg.getClass().getSimpleName();
        FragmentManager man = getPBFragmentManager();

        if (man == null) return;

        FragmentTransaction ft = man.beginTransaction();

        ft.replace(getPlaceholderId(), frg, fname);
        ft.show(frg);
        ft.addToBackStack(fname);
        ft.commit();

    }

    protected void updateRoot()
    {
        FragmentManager man = getPBFragmentManager();
        if (man == null) return;

        FragmentTransaction ft = man.beginTransaction();

        // popBackStack only schedules the pop, so the entry count does not change during the loop
        // and every entry present at the start is visited. Each entry's fragment, found by a tag
        // equal to the entry name, is removed in ft.
        for (int i = 0; i < man.getBackStackEntryCount(); i++)
        {
            FragmentManager.BackStackEntry entry = man.getBackStackEntryAt(i);
            Fragment cf = man.findFragmentByTag(entry.getName());
            if (cf != null)
                ft.remove(cf);

            man.popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }

        // Если первый открытый раздел не корень словаря, то его не закрывать!
        PhraseBookItem item = getCurPhrase();
        // mExcludeBackRoot is true when there is a current phrase; onBackPressed then returns
        // false once the stack is empty instead of showing the root fragment.
        mExcludeBackRoot = (item != null);

        //Корневой раздел
        PBRootFragment frag = (PBRootFragment) PBRootFragment.newInstance(this, this, item);
        frag.setOnSelSectionListener(new IPhraseBookSelectListener() {
            //При выборе раздела
            @Override
            public void onSelectSection(PhraseBookSection section) {
                updateCaption(section.getName());
            }
            @Override
            public void onSelectItem(PhraseBookItem item) {

            }
        });

        String name = PBRootFragment.class.getSimpleName();
        // The root fragment sits in layoutSectionList under its class name and is not added to the
        // back stack.
        ft.replace(R.id.layoutSectionList, frag, name);
        ft.show(frag);
        ft.commit();

    }


    //Обновляем заголовок таба
    private void updateCaption(String text) {
        TextView textView = (TextView) findViewById(R.id.txtPhraseCaption);
        if(textView != null)
            textView.setText(text);
    }

    // Меняем словарь
    @Override
    protected void onChangePhraseBook(String oldPair)
    {
        getActivePhraseBook();
        super.onChangePhraseBook(oldPair);
        // super runs first, and then the root and the whole stack are rebuilt for the new
        // phrasebook.
        updateRoot();
    }

    @Override
    public void updateActionBar(boolean upd) {	// Обновить ActionBar
        super.updateActionBar(upd);
    }

    // Портретный ли режим
    private boolean isPortrait() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public int getPlaceholderId() {
        // Placeholder for search results and for phrases opened through this manager.
        return R.id.layoutSection;
    }

    // Нажали на кнопку "Назад"
    @Override
    public Boolean onBackPressed() {
        boolean res = true;
        FragmentManager fm = getPBFragmentManager();

        // Back is left to the caller when the stack is empty.
        if (fm.getBackStackEntryCount() == 0)
            return false;

        // Извлекаем фрагмент стека
        String name = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName();
        // Back is also left to the caller when the top entry is the root fragment; this literal
        // has to equal the PBRootFragment simple name used as the tag in updateRoot.
        if (name.compareTo("PBRootFragment") == 0)
            return false;

        Fragment cf = fm.findFragmentByTag(name);

        if (cf != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(cf);
            // izvlekaem iz steka
            fm.popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // popBackStackImmediate has already run, so the counts here exclude the popped entry.
            // With entries [phrase, search], search is removed and phrase becomes the one shown.
            cf = (fm.getBackStackEntryCount() > 0) ? fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName()) : null;

            if (cf != null) {
                ft.show(cf);
            }
            else
            if ((fm.getBackStackEntryCount() == 0) && !mExcludeBackRoot) {
                // Показываем секцию верхнего уровня
                cf = fm.findFragmentByTag("PBRootFragment");
                // If no root fragment is found by tag, a new one is started; otherwise the
                // existing one is shown.
                if (cf == null)
                {
                    cf = PBRootFragment.newInstance(this, this, getCurPhrase());
                    StartFragment(cf, "PBRootFragment", true);
                }
                else
                    ft.show(cf);
            }
            else
            if ((fm.getBackStackEntryCount() == 0) && mExcludeBackRoot) {
                // With a current phrase and an empty stack, false is returned before ft is
                // committed.
                return false;
            }

            ft.commit();
        }

        // If the top entry's fragment is not found, nothing is popped and true is still returned.
        return res;
    }

    //Просто устанавливаем ранее созданный макет для вьюх
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pb_tablet2, container, false);
        return view ;
    }

    public IPhrasebookManager getPBManager()
    {
        return this;
    }

    public SearchEdit.ISearchHandler  getSearchHandler() { return this; }
}
