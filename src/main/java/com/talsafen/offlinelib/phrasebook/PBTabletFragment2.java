package com.talsafen.offlinelib.phrasebook;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.r_2;
import androidx.lifecycle.g_2;

import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

import f0.a_2;

//Фрагмент выбора фразы из словаря для планшета
public class PBTabletFragment2 extends PBFragment  {

    //Адаптер для выбора и отображения доступных разделов и словарей
    @Override
    protected ToolbarSpinnerAdapter CreatePBSpinnerAdapter() {
        return new ToolbarSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
    }

    @Override
    public void OnSearch(String filtr) {
        //Создаём фрагмент и вью с результатами поиска
        PBSearchResultFragment frg = PBSearchResultFragment.newInstance(this, getActivePhraseBook().findItems(filtr));
        updateCaption("");

        // Композитная вью поиска
        String fname = frg.getClass().getSimpleName();
        FragmentManager man = getPBFragmentManager();

        if (man == null) return;

        r_2 ft = man.n();

        ft.s(getPlaceholderId(), frg, fname);
        ft.v(frg);
        ft.g(fname);
        ft.i();

    }

    /**
     * Rebuilds the section list around a new PBRootFragment in layoutSectionList. Back-stack
     * entries are matched to fragments by name, since fragments here are tagged with their
     * back-stack name.
     */
    protected void updateRoot()
    {
        FragmentManager man = getPBFragmentManager();
        if (man == null) return;

        r_2 ft = man.n();

        for (int i = 0; i < man.o0(); i++)
        {
            FragmentManager.k_2 entry = man.n0(i);
            Fragment cf = man.j0(entry.getName());
            if (cf != null)
                ft.q(cf);

            man.b1(entry.getName(), 0);

        }

        // Если первый открытый раздел не корень словаря, то его не закрывать!
        PhraseBookItem item = getCurPhrase();
        // When a phrase is current, back on an emptied stack returns false instead of showing the
        // root again.
        mExcludeBackRoot = (item != null);

        //Корневой раздел
        PBRootFragment frag = (PBRootFragment) PBRootFragment.newInstance(this, this, item);
        frag.setOnSelSectionListener(new IPhraseBookSelectListener() {
            //При выборе раздела
            @Override
            public void onSelectSection(PhraseBookSection section) {
                // Selecting a section puts its name in txtPhraseCaption.
                updateCaption(section.getName());
            }
            @Override
            public void onSelectItem(PhraseBookItem item) {

            }
        });

        String name = PBRootFragment.class.getSimpleName();
        ft.s(R.id.layoutSectionList, frag, name);
        ft.v(frag);
        ft.i();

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
        updateRoot();
    }

    @Override
    public void updateActionBar(boolean upd) {	// Обновить ActionBar
        super.updateActionBar(upd);
    }

    @Override
    public a_2 getDefaultViewModelCreationExtras() {
        return g_2.a(this);
    }

    // Портретный ли режим
    private boolean isPortrait() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public int getPlaceholderId() {
        return R.id.layoutSection;
    }

    // Нажали на кнопку "Назад"
    @Override
    public Boolean onBackPressed() {
        boolean res = true;
        FragmentManager fm = getPBFragmentManager();

        if (fm.o0() == 0)
            return false;

        // Извлекаем фрагмент стека
        String name = fm.n0(fm.o0()-1).getName();
        // This literal must stay equal to PBRootFragment.class.getSimpleName(), which updateRoot
        // uses as the tag.
        if (name.compareTo("PBRootFragment") == 0)
            return false;

        Fragment cf = fm.j0(name);

        if (cf != null) {
            r_2 ft = fm.n();
            ft.q(cf);
            // izvlekaem iz steka
            fm.d1(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            cf = (fm.o0() > 0) ? fm.j0(fm.n0(fm.o0()-1).getName()) : null;

            if (cf != null) {
                ft.v(cf);
            }
            else
            if ((fm.o0() == 0) && !mExcludeBackRoot) {
                // Показываем секцию верхнего уровня
                cf = fm.j0("PBRootFragment");
                if (cf == null)
                {
                    cf = PBRootFragment.newInstance(this, this, getCurPhrase());
                    StartFragment(cf, "PBRootFragment", true);
                }
                else
                    ft.v(cf);
            }
            else
            if ((fm.o0() == 0) && mExcludeBackRoot) {
                return false;
            }

            ft.i();
        }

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
        // This fragment serves as its own phrasebook manager and search handler.
        return this;
    }

    public SearchEdit.ISearchHandler  getSearchHandler() { return this; }
}
