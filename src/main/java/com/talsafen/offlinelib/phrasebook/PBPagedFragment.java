/*
 * Tab page for a phrasebook section that has subsections. A swipeable pager gets one tab per
 * subsection, and the tab strip above it is colored. Section, manager, listeners and pre-selected
 * section come only through setters called in newInstance, and onCreate needs them already set
 * when it builds the tab list. Tab pages are created on demand by a state-keeping pager adapter on
 * the child fragment manager. That adapter also records which page is primary.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.talsafen.drawermenu.SlidingTabLayout;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookSection;

import java.util.ArrayList;
import java.util.List;

public class PBPagedFragment extends PBBaseFragment2 implements IPBUpdateTitle {
    private PBFragmentPagerAdapter mAdapter;
    SearchView mSearchView;
    IPhraseBookSelectListener mSelectListener;
    private SlidingTabLayout mSlidingTabLayout;
    PagerAdapter pagerAdapter;
    private ViewPager mViewPager;
    private List<PBPagedItem> mTabs = new ArrayList<PBPagedItem>();
    private PhraseBookSection mSection;
    private PhraseBookSection mSectPreSelected = null;
    private SearchEdit.ISearchHandler searchHandler;

    private Fragment getActiveFragment() {
        // Null until the pager has chosen a primary page.
        return mAdapter.getCurrentFragment();
    }

    static Fragment newInstance(PhraseBookSection sect, PhraseBookSection curSect, IPhrasebookManager manager, SearchEdit.ISearchHandler searchHandler, IPhraseBookSelectListener listener) {
        // Only sections with subsections get a paged view; a leaf section gets a
        // PBSectionFragment, and the search handler and pre-selected section are dropped.
        if (sect.getSubSectionCount() > 0) {
            PBPagedFragment ret = new PBPagedFragment();
            ret.setPBSection(sect);
            ret.setPBManager(manager);
            ret.setSearchHandler(searchHandler);
            ret.setSelectListener(listener);
            ret.setPreSelectedSection(curSect);
            return ret;
        }
        return PBSectionFragment.newInstance(sect, manager, listener);
    }

    @Override
    public void UpdateTitle() {

        getActivity().setTitle(mSection.getName());
    }

    public String getSearchFilterText() {
        // Returns the current query text, or an empty string while mSearchView is null.
        String quartStr = "";
        if (mSearchView != null)
            quartStr = mSearchView.getQuery().toString();

        return quartStr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab list is cleared and rebuilt, one item per subsection with its index as id. This
        // relies on mSection, mSelectListener and mManager being set before onCreate runs.
        mTabs.clear();
        for (int i = 0; i < mSection.getSubSectionCount(); i++) {
            PhraseBookSection sect = mSection.getSubSection(i);
            String name = sect.getName();
            mTabs.add(new PBPagedItem(sect.getName(), i, sect, this, mSelectListener, mManager));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_phrase_section, container, false);
    }

    @Override
    public Boolean onPBBackPressed() {
        return super.onPBBackPressed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // Tab pages live in this fragment's own child manager, so they are nested under it.
        mAdapter = new PBFragmentPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setBackgroundColor(getResources().getColor(R.color.tb_color_phrase));

        // The first tab whose section id equals the pre-selected section's id is selected. It is
        // done before the tab strip is attached to the pager, and no tab is selected when nothing
        // is pre-selected.
        if (mSectPreSelected != null)
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i).mSect.getId() == mSectPreSelected.getId()) {
                    mViewPager.setCurrentItem(i);
                    break;
                }
            }
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.pb_tab_text,
                R.id.pb_tab_title
        );
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.tb_color_phrase));
        mSlidingTabLayout.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }

                }
        );

        // Customize tab title appearance using a TabColorizer
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.pager_history_indicator);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.tb_color_phrase);
            }
        });


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void setPBSection(PhraseBookSection sect) {
        mSection = sect;
    }

    public void setPreSelectedSection(PhraseBookSection section) {
        mSectPreSelected = section;
    }

    public void setSearchHandler(SearchEdit.ISearchHandler searchHandler) {
        this.searchHandler = searchHandler;
    }

    public void setSelectListener(IPhraseBookSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * Holds what a tab needs to build its page later: title, position index, section, parent,
     * listener and manager.
     */
    public static class PBPagedItem {
        private final int mId;
        private PBPagedFragment mPagedParent;
        private final CharSequence mTitle;
        private PhraseBookSection mSect;
        private IPhraseBookSelectListener mListener;
        private IPhrasebookManager mMan;

        PBPagedItem(CharSequence title, int id, PhraseBookSection sect, PBPagedFragment parent, IPhraseBookSelectListener listener, IPhrasebookManager man) {
            mTitle = title;
            mId = id;
            mSect = sect;
            mPagedParent = parent;
            mListener = listener;
            mMan = man;
        }

        Fragment createFragment() {
                // Builds a new section page each time it is called, passing this paged fragment in
                // as its parent.
                return PBTabSectionFragment.newInstance(mSect, mPagedParent, mMan, mListener);
        }

        CharSequence getTitle() {
            return mTitle;
        }
    }

    /**
     * Page count, titles and pages all come from mTabs, so they follow whatever onCreate built.
     */
    class PBFragmentPagerAdapter extends FragmentStatePagerAdapter {
        Fragment mCurItem = null;


        PBFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The state-keeping base calls this only when it holds no page for the position, which
            // then gets a fresh fragment.
            return mTabs.get(position).createFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return super.isViewFromObject(view, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {

            super.setPrimaryItem(container, position, object);
            // The page the pager currently shows is stored here, and getActiveFragment reads it.
            mCurItem = (Fragment) object;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        public Fragment getCurrentFragment() {
            return mCurItem;
        }


    }


}
