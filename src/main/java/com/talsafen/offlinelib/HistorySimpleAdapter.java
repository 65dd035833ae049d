/*
 * Binds history or favorites rows to list items and adds two controls to each row: a star that
 * adds or removes a favorite, and an overflow menu to view, share or delete the entry. Rows are
 * the maps built by HistoryFragment.FillList; their HISTORY_ITEM_IDX values are newest-first
 * indices, which are turned back into stored positions as length - 1 - index. The fragment sets
 * the current page through setCurPage, which selects the store that is read. Changes to favorites
 * can start a background cloud sync and reload the favorites page through the fragment.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistorySimpleAdapter extends SimpleAdapter {
    Context mCtx;
    HistoryFragment mFragment;
    /**
     * Mirrors the fragment's page mode: 1 means the rows come from favorites.
     */
    int _page = 0;

    public HistorySimpleAdapter(Context context, HistoryFragment fragment, List< ? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mCtx = context;
        mFragment = fragment;
    }

    /**
     * On the favorites page the entry is removed from favorites at once, without a dialog. On the
     * history page the deletion goes through the fragment's confirmation dialog.
     */
    private void DeleteItem(View itemView, int pos) {
        if (_page == 1) {
            HashMap<String, Object> item = (HashMap<String, Object>) getItem(pos);
            if (item.containsKey("favorite")) {
                item.put("favorite", false);
            }
            // The active store on this page is favorites, so the element looked up here is the
            // favorite itself.
            Collection<HistoryElement> elements = getActiveHistory().open(mCtx);
            HistoryElement[] hes = new HistoryElement[elements.size()];
            elements.toArray(hes);
            // the list shows the stored elements in reverse order
            HistoryElement hel = hes[elements.size() - 1 - getItemIndex(pos)];

            ((Favorites) Favorites.get()).remove(mCtx, hel);

            if (mFragment != null) {
                if (((PMTProjActivityBase) mFragment.getActivity()).isNeedPromtCloud() && PromtPassportUtils
                        .isSignedIn(mCtx)) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Synchronize.synchronize(mCtx);
                            return null;
                        }
                    }.execute();
                }
            }
            // Reloading page 1 rebuilds the rows so the removed favorite disappears.
            mFragment.setPage(1);
        } else {
            mFragment.deleteItemsWithAlert(new int[] { getItemIndex(pos) });
        }

    }

    /**
     * Rows without a "favorite" key count as not favorite.
     */
    private Boolean IsFavItem(int pos) {
        Boolean isFav = false;
        HashMap<String, ?> item = (HashMap<String, ?>) getItem(pos);
        if (item.containsKey("favorite"))
            isFav = (Boolean) item.get("favorite");
        return isFav;
    }

    private void ShareTranslation(int pos) {
        String strText = getItemResult(pos);
        PMTUtils.shareText(mCtx, strText);
    }

    private void ShowTranslator(int pos) {
        mFragment.openTranslator(pos);
    }

    /**
     * Favorites are capped at 1000. At or above the cap a toast is shown and true is returned.
     */
    private boolean favLimitExceeded(Context context) {
        boolean res = false;
        int favCount = new Favorites().getElements(context).size();
        if (favCount >= 1000) {
            Toast.makeText(context, R.string.limit_error, Toast.LENGTH_SHORT).show();
            res = true;
        }
        return res;
    }

    /**
     * Chooses the store that matches the rows' page, so indices from getItemIndex point into the
     * right collection.
     */
    private History getActiveHistory() {
        return (_page == 1) ? Favorites.get() : History.get();
    }

    /**
     * Returns 0 when the row has no "favorite" key. Rows built by FillList always have that key.
     */
    private int getItemIndex(int pos) {
        HashMap<String, ?> item = (HashMap<String, ?>) getItem(pos);
        int result = 0;
        if (item.containsKey("favorite"))
            result = (Integer) item.get(HistoryFragment.HISTORY_ITEM_IDX);
        return result;
    }

    private String getItemResult(int pos) {
        HashMap<String, ?> item = (HashMap<String, ?>) getItem(pos);
        String strResult = "";
        if (item.containsKey("result"))
            strResult = (String) item.get("result");
        return strResult;
    }

    /**
     * Called after getView has flipped the row's "favorite" flag, so IsFavItem(pos) already gives
     * the new state. The element is taken from the active store at its stored position.
     */
    private void putFavItem(final int pos, Boolean isFavItem, View parentView) {
        Collection<HistoryElement> elements = getActiveHistory().open(mCtx);
        HistoryElement[] hes = new HistoryElement[elements.size()];
        elements.toArray(hes);
        // The limit is checked again here before adding, with the host's maximum history size
        // passed as the add limit.
        if (IsFavItem(pos)) { // item is added to favorites
            if (favLimitExceeded(mCtx.getApplicationContext()))
                return;

            ((Favorites) Favorites.get()).add(mCtx, hes[hes.length - 1 - getItemIndex(pos)], ((PMTProjActivityBase) mFragment.getActivity()).getMaxHisoryItems());

            if (mFragment != null) {
                if (((PMTProjActivityBase) mFragment.getActivity()).isNeedPromtCloud() && PromtPassportUtils
                        .isSignedIn(mCtx)) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Synchronize.synchronize(mCtx);
                            return null;
                        }
                    }.execute();
                }
            }
        } else { // item is removed from favorites
            // On the favorites page the star is redrawn, the favorite is removed and the page is
            // reloaded, so the row leaves the list.
            if (_page == 1) {
                final ImageView star = (ImageView) parentView.findViewById(R.id.favorite);
                star.setImageResource((isFavItem) ? R.drawable.favorite_on : R.drawable.favorite_off);
                HistoryElement hel = hes[hes.length - 1 - getItemIndex(pos)];

                ((Favorites) Favorites.get()).remove(mCtx, hel);

                if (mFragment != null) {
                    if (((PMTProjActivityBase) mFragment.getActivity()).isNeedPromtCloud() && PromtPassportUtils
                            .isSignedIn(mCtx)) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                Synchronize.synchronize(mCtx);
                                return null;
                            }
                        }.execute();
                    }
                }
                mFragment.setPage(1);
            } else {
                // On the history page the entry is only removed from favorites. The row stays, and
                // its star was already updated by getView.
                HistoryElement hel = hes[hes.length - 1 - getItemIndex(pos)];

                ((Favorites) Favorites.get()).remove(mCtx, hel);

                if (mFragment != null) {
                    if (((PMTProjActivityBase) mFragment.getActivity()).isNeedPromtCloud() && PromtPassportUtils
                            .isSignedIn(mCtx)) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                Synchronize.synchronize(mCtx);
                                return null;
                            }
                        }.execute();
                    }
                }
            }
        }
    }

    /**
     * super.getView binds the source and result text. The star and menu icons are then tinted by
     * multiplying them with the history source color.
     */
    @Override
    public View getView(final int pos, View inView, final ViewGroup parent) {
        final View v = super.getView(pos, inView, parent);
        long id = getItemId(pos);

        int h_src_color_id = R.color.history_item_src;

        int menu_color = mCtx.getResources().getColor(h_src_color_id);

        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
        PorterDuffColorFilter pdcf = new PorterDuffColorFilter(menu_color, mode);

        final ImageView iv = (ImageView) v.findViewById(R.id.favorite);
        if (iv != null) {
            // The star starts from the row's current favorite flag.
            iv.setImageResource(IsFavItem(pos) ? R.drawable.favorite_on : R.drawable.favorite_off);
            iv.setColorFilter(pdcf);
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    // Toggling is allowed when the host does not use the cloud, or when the user
                    // is signed in.
                    if ((mFragment != null && !((PMTProjActivityBase) mFragment.getActivity()).isNeedPromtCloud())
                            || PromtPassportUtils.isSignedIn(mCtx, parent)) {
                        ImageView star = (ImageView) clickedView;
                        Boolean is_fav = IsFavItem(pos);
                        // Removing a favorite needs no limit check. Adding one checks the limit
                        // before the flag is flipped, so a full favorites list leaves the row
                        // unchanged.
                        if (is_fav) {
                            HashMap<String, Object> item = (HashMap<String, Object>) getItem(pos);
                            if (item.containsKey("favorite")) {
                                item.put("favorite", !is_fav);
                            }
                            star.setImageResource(IsFavItem(pos) ? R.drawable.favorite_on : R.drawable.favorite_off);
                            putFavItem(pos, IsFavItem(pos), v);
                        } else {
                            // check if the favorites limit is exceeded
                            if (favLimitExceeded(mCtx.getApplicationContext()))
                                return;
                            HashMap<String, Object> item = (HashMap<String, Object>) getItem(pos);
                            if (item.containsKey("favorite")) {
                                item.put("favorite", !is_fav);
                            }
                            star.setImageResource(IsFavItem(pos) ? R.drawable.favorite_on : R.drawable.favorite_off);
                            putFavItem(pos, IsFavItem(pos), v);

                        }
                    }

                }
            });

        }

        // The overflow menu passes this row's position to the view, share and delete actions.
        final ImageView ovm = (ImageView) v.findViewById(R.id.history_item_menu);
        if (ovm != null) {
            ovm.setColorFilter(pdcf);
            ovm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(mCtx, v);
                    popup.getMenuInflater().inflate(R.menu.history_item_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.menu_history_view) {
                                ShowTranslator(pos);
                            } else if (item.getItemId() == R.id.menu_history_share) {
                                ShareTranslation(pos);
                            } else if (item.getItemId() == R.id.menu_history_delete) {
                                DeleteItem(v, pos);
                            } else {
                                return false;
                            }
                            return true;
                        }

                    });
                    popup.show();

                }
            });
        }

        return v;
    }

    /**
     * Called by the fragment's FillList before notifyDataSetChanged, so the store choices in this
     * adapter follow the page that is shown.
     */
    public void setCurPage(int page) {
        _page = page;
    }
}
