/*
 * Shows translation history as two swipeable tabs: index 0 for all translations (mode 0) and index
 * 1 for favourites (mode 1). Each page is a HistoryFragment created from a HistoryPagerItem. The
 * pager adapter remembers the page the ViewPager last made primary, and the search box, the clear
 * command and the refresh reload all act on that page through it. When the activity needs the
 * cloud and the user is signed in, resuming, switching tabs and clearing the favourites tab each
 * run Synchronize on an AsyncTask and then reload the favourites page. Refresh does the same but
 * also needs a network connection and fewer than 1000 favourites. onCreate fills mTabs,
 * onCreateView inflates the layout, and onViewCreated connects the adapter, tabs and colours.
 */
package com.talsafen.offlinelib;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talsafen.analytics.Tracker;
import com.talsafen.drawermenu.SlidingTabLayout;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.util.ArrayList;
import java.util.List;

public class PagedHistoryFragment extends BaseFragment {

    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    SearchView mSearchView;
    
    /**
     * Holds one tab's title, colours and mode. The mode and this parent fragment are what
     * HistoryFragment.newInstance receives.
     */
    static class HistoryPagerItem {
        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;
        private final int mMode;
        private PagedHistoryFragment mPagedParent;

        HistoryPagerItem(PagedHistoryFragment parent, CharSequence title, int mode, int indicatorColor, int dividerColor) {
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
            mMode = mode;
            mPagedParent=parent;
        }

        /**
         * Returns a new fragment on every call. FragmentPagerAdapter calls getItem only when no
         * fragment for that position is already attached, so this is not called on every page
         * visit.
         */
        Fragment createFragment() {
        	HistoryFragment fragment=HistoryFragment.newInstance(mMode,mPagedParent);
        	return (fragment);
        }

        CharSequence getTitle() {
            return mTitle;
        }

        int getIndicatorColor() {
            return mIndicatorColor;
        }

        int getDividerColor() {
            return mDividerColor;
        }
    }

    /**
     * Order matters: index 0 must be all translations and index 1 favourites, because updateView
     * and onHistoryClear test getCurrentItem against 0.
     */
    private List<HistoryPagerItem> mTabs = new ArrayList<HistoryPagerItem>();
	    
	 class HistoryFragmentPagerAdapter extends FragmentPagerAdapter {
		 
		 /**
		  * Set in setPrimaryItem and null until the pager first chooses a primary page, which is
		  * why callers check getCurrentFragment for null.
		  */
		 HistoryFragment mCurItem=null;

	        HistoryFragmentPagerAdapter(FragmentManager fm) {
	            super(fm);
	         }
	        
	        public HistoryFragment getCurrentFragment(){
	           	return (mCurItem);
	        }

	        @Override
	        public void finishUpdate(ViewGroup container) {
	            	super.finishUpdate(container);
	            }
	       
	        @Override
	        public void startUpdate(ViewGroup container) {
	            	super.startUpdate(container);
	            }

	        @Override
	        public Fragment getItem(int i) {
	            return mTabs.get(i).createFragment();
	        }

	        @Override
	        public CharSequence getPageTitle(int position) {
	            return mTabs.get(position).getTitle();
	        }

	        @Override
	        public int getCount() {
	            return mTabs.size();
	        }
	        
	        @Override
	        public long getItemId(int position) {
	            // Positions serve as ids, which FragmentPagerAdapter uses to tag and find existing
	            // page fragments. The tab list has a fixed order, so the ids stay stable.
	            return (position);
	        }
	        
	        @Override
	        public boolean isViewFromObject(View view,Object object) {
	            return (super.isViewFromObject(view, object));
	        }
	        
	        @Override
	        public Object instantiateItem(ViewGroup container,int position) {
	            return (super.instantiateItem(container, position));
	        }
	        
	        public void setPrimaryItem(ViewGroup container,int position,Object object){
	            	super.setPrimaryItem(container, position, object);
	            	// The ViewPager passes the page currently shown. The cast holds because
	            	// getItem only creates HistoryFragment instances.
	            	mCurItem=(HistoryFragment) object;
	           }
	        
	   }


	    private boolean isNetworkAvailable(Context context) {
	        ConnectivityManager cm = (ConnectivityManager) context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        // With no active network, getActiveNetworkInfo gives null and the method returns
	        // false.
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        return ni != null && ni.isConnected();
	    }
	    
	    
	    
	    private boolean favLimitExceeded(Context context){
	    	// Counts the stored favourites. At 1000 or more it shows a toast and returns true,
	    	// which blocks the refresh sync; 999 still passes.
	    	int sz = (new Favorites()).getElements(context).size();
			if (sz >= 1000) {
				Toast.makeText(context, R.string.limit_error,
						Toast.LENGTH_SHORT).show();
				return true;
			}
			return false;
		} 
	    
	    
	    private HistoryFragmentPagerAdapter mAdapter;

		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        // Clearing first keeps exactly two tabs, even if onCreate runs again on this instance.
	        mTabs.clear();
	        mTabs.add(new HistoryPagerItem(this,
	        		getResources().getString(R.string.tabAllTrans),
	                0,
	                getResources().getColor(R.color.pager_history_indicator),
	                getResources().getColor(R.color.pager_history_divider)));

	        mTabs.add(new HistoryPagerItem(this,
	        		getResources().getString(R.string.tabFav),
	                1,
	                getResources().getColor(R.color.pager_history_indicator),
	                getResources().getColor(R.color.pager_history_divider)));
	        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be
	        // invoked for this fragment.
	        setHasOptionsMenu(true);

	    }
	    
	    @Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			((PMTProjActivityBase)getActivity()).addHistoryMenu(menu, inflater);
			SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

			// Assumes addHistoryMenu added an action_search item whose action view is an appcompat
			// SearchView.
			mSearchView=(SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
			 // The inner text field is found by the appcompat id and turned white. The null check
			 // covers a SearchView layout without that view.
			 SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) mSearchView
			            .findViewById(androidx.appcompat.R.id.search_src_text);
			    if (searchAutoComplete != null) {
			        searchAutoComplete.setTextColor(Color.WHITE);
			    }

				mSearchView.setOnSearchClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
					}});
				
				// Both submitting and every change to the text re-filter the primary page with the
				// query. Returning false leaves SearchView's default handling in place.
				mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						if (mAdapter.getCurrentFragment()!=null)
		    				mAdapter.getCurrentFragment().UpdateList(query);
						return false;
					}
					
				 
        			
	   			 @Override
	   			 public boolean onQueryTextChange(String textQuery) {
	   				if (mAdapter.getCurrentFragment()!=null)
	    				mAdapter.getCurrentFragment().UpdateList(textQuery);
	   				 return false;
	   				 }
	   			 });
				int color=getResources().getColor(R.color.tb_title_color);
						// Each channel of the icon is multiplied by the matching component of the
						// title colour scaled to 0–1, and alpha is kept. For example, 0xFF336699 gives
						// factors 0.2, 0.4 and 0.6.
						float red = ((color >> 16) & 0xFF) / 255f;
						float green = ((color >> 8) & 0xFF) / 255f;
						float blue = ((color >> 0) & 0xFF) / 255f;
						
						float[] mat =
						{
						        red, 0, 0, 0, 0,
						        0, green, 0, 0, 0,
						        0, 0, blue, 0, 0,
						        0, 0, 0, 1, 0,
						};
				
				// Only the clear icon is tinted, and only if the menu contains it.
				if (menu.findItem(R.id.menu_clear)!=null){
			    	  ColorMatrixColorFilter filter = new ColorMatrixColorFilter(mat);
			         menu.findItem(R.id.menu_clear).getIcon().setColorFilter(filter);
			     	}
		}

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {

	        return inflater.inflate(R.layout.tab_history, container, false);
	    }

	    
	    private void updateView()
	    {
	    	 // Only the favourites tab is reloaded, through setPage(1) on the primary page. Any
	    	 // exception, such as mCurItem still being null, is swallowed.
	    	 if (mViewPager.getCurrentItem()!=0) // all translations don't need synchro
	    	 {
	    		 try {
	    			 mAdapter.mCurItem.setPage(1);
	    		 } catch (Exception e) {
	    			 // do nothing
	    		 }
	    	 } 
	    }
	    
	    @Override
		public void onResume() {
	    	super.onResume();	    
	        updateView();
	        // The sync runs only when the activity uses the cloud and the user is signed in.
	        // onPostExecute runs on the UI thread, so updateView can touch the pager safely there.
	        if (((PMTProjActivityBase)getActivity()).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(getContext())) {
	            AsyncTask task = new AsyncTask<Void, Void, Void>() {

	                @Override
	                protected Void doInBackground(Void... params) {
	                    Synchronize.synchronize(getContext());
	                    return null;
	                }

	                @Override
	                protected void onPostExecute(Void result) {
	                    updateView();
	                    super.onPostExecute(result);
	                }
	            };
	            task.execute(new Void[0]);
	        }
	        invalidateOptionsMenu();
	        Tracker.eventShowScreen(getActivity(), Tracker.Screen.History.name());
	    }


	    @Override
	    public void onPrepareOptionsMenu(Menu menu) {
			super.onPrepareOptionsMenu(menu);
		}
	    
	    public String getSearchFilterText() {
	    	// Returns an empty string until onCreateOptionsMenu has created the search view.
	    	if (mSearchView!=null)
	    		return mSearchView.getQuery().toString();
	    	return "";
	    }

	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {

	        // Refresh needs a signed-in user. When offline it only shows a connect-error toast.
	        // When online, favLimitExceeded is evaluated first, so its toast can appear even if
	        // isNeedPromtCloud is false and no sync follows.
	        if (item.getItemId() == R.id.menu_refresh) {
	            Context ctx = getContext();
	            if (PromtPassportUtils.isSignedIn(getContext(),getView())) {
	                if (!isNetworkAvailable(getContext())) {
	                    try {
	                        Toast.makeText(ctx, R.string.connect_error,
	                                Toast.LENGTH_SHORT).show();
	                    		} catch (Exception e) {
	                    			// do nothing
	                    		}
	                } else { 
                		if ( !favLimitExceeded(getContext().getApplicationContext()) && ((PMTProjActivityBase)getActivity()).isNeedPromtCloud()) {                    		
                    			AsyncTask task = new AsyncTask<Void, Void, Void>() {

                        			@Override
                        			protected Void doInBackground(Void... params) {
                        				Synchronize.synchronize(getContext());
                        				return null;
                        			}

                        			@Override
                        			protected void onPostExecute(Void result) {
                        				updateView();
                        				super.onPostExecute(result);
                        			}
                        		};
                        		task.execute(new Void[0]);
                		}
	                }
	            }
	        }
	        // This if/else is separate from the refresh check, so a refresh click also reaches
	        // super.onOptionsItemSelected. The method returns true for every item.
	        if (item.getItemId() == R.id.menu_clear) {
		    	onHistoryClear(null);
		    	 }
	        else {
	       
	        	super.onOptionsItemSelected(item);
	        }
	        
	        return true;
	    }

		/**
		 * On the favourites tab, a sync starts before the user is asked. History.clearWithAlert
		 * then handles the confirmation and the clearing, and its listener reloads the current
		 * page with an empty filter.
		 */
		public void onHistoryClear(View v) {
            
            final History history = mAdapter.getCurrentFragment().getHistory();
            if (mViewPager.getCurrentItem()!=0){ // all translations don't need synchro
            	if (((PMTProjActivityBase)getActivity()).isNeedPromtCloud()
            			&& PromtPassportUtils.isSignedIn(getContext()))
            	{
	                AsyncTask task = new AsyncTask<Void, Void, Void>() {

	                    @Override
	                    protected Void doInBackground(Void... params) {
	                        Synchronize.synchronize(getContext());
	                        return null;
	                    }

	                    @Override
	                    protected void onPostExecute(Void result) {
	                        updateView();
	                        super.onPostExecute(result);
	                    }
	                };
	                task.execute(new Void[0]);

	            }
	         }
	        
            history.clearWithAlert(getActivity(),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
            				if (mAdapter.getCurrentFragment()!=null)
                				mAdapter.getCurrentFragment().UpdateList("");

                        }
                    });

			
		}
	    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        mAdapter =new HistoryFragmentPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setBackgroundColor(getResources().getColor(R.color.pager_history_backgroud));

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        // Each tab is drawn from the history_tab_text layout, with history_tab_title as its text
        // view.
        mSlidingTabLayout.setCustomTabView(R.layout.history_tab_text,R.id.history_tab_title);
        
        mSlidingTabLayout.setViewPager(mViewPager);

        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.pager_history_backgroud));
        // Every tab change starts a sync under the same cloud and sign-in conditions, and the
        // finished task reloads the favourites page. Scroll callbacks do nothing.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				 if (((PMTProjActivityBase)getActivity()).isNeedPromtCloud() 
						 && PromtPassportUtils.isSignedIn(getContext())) {
		            AsyncTask task = new AsyncTask<Void, Void, Void>() {
		
		                @Override
		                protected Void doInBackground(Void... params) {
		                    Synchronize.synchronize(getContext());
		                    return null;
		                }
		
		                @Override
		                protected void onPostExecute(Void result) {
		                    updateView();
		                    super.onPostExecute(result);
		                }
		            };
		            task.execute(new Void[0]);
		        }
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

        // Set a TabColorizer to customize the indicator and divider colors. Here we just retrieve
        // the tab at the position, and return its set color
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Colours are read from mTabs by position, so the colorizer relies on mTabs
                // matching the adapter's pages.
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return mTabs.get(position).getDividerColor();
            }

        });

    }


}
