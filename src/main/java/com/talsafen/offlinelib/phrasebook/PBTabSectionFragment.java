package com.talsafen.offlinelib.phrasebook;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talsafen.promtservicelib.PhraseBookSection;

//Фрагмент - лист раздела словаря в режиме вкладок
public class PBTabSectionFragment extends PBSectionFragment {

	/**
	 * Pager owner. It must be set before getPBManager, getCurrentFragment or FillList run, since
	 * each of them dereferences it.
	 */
	PBPagedFragment mPagedParent;

	// Конструктор
	public static PBTabSectionFragment newInstance(PhraseBookSection sp,
			PBPagedFragment paged, IPhrasebookManager man,
			IPhraseBookSelectListener listener) {

		PBTabSectionFragment fragment = new PBTabSectionFragment();

		fragment.setPBSection(sp);
		fragment.setPagedParent(paged);
		fragment.setSelectListener(listener);
		fragment.setPBManager(man);

		return fragment;
	}

	// Установка владельца - пагитне фрагмента
	private void setPagedParent(PBPagedFragment mPagedParent) {
		this.mPagedParent = mPagedParent;
	}

	@Override
	protected IPhrasebookManager getPBManager() {
		// Takes the manager from the pager, not from the mMan set in newInstance.
		return mPagedParent.getPBManager();
	}

	// Текущим фрагментом является пагинг фрагмент
	@Override
	protected Fragment getCurrentFragment() {
		FragmentManager fm = mPagedParent.getPBFragmentManager();
		fm.beginTransaction();
		return fm.findFragmentByTag(PBPagedFragment.class.getSimpleName());
	}

	// Фильтр поиска - от пагинга
	@Override
	protected void FillList() {
		// A refill keeps the pager's current search text, so the filter survives tab switches.
		FillList(mPagedParent.getSearchFilterText());
	}

	@Override
	protected boolean isNeedCaption() {
		return false;
	}

	// Не создаем меню поиска - т.к. поиск уже есть и он управляется паг.
	// Фрагментом
	@Override
	protected void AppendSearchMenu(Menu myMenu, MenuInflater menuInflater) {
	}

	// Опции меню не нужны - все это доступно из паг. Фрагмента
	@Override
	protected Boolean isNeedOptionsMenu() {
		return false;
	}

}
