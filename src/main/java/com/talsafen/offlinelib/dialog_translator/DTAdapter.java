/*
 * Adapts a list of dialog-translator entries for a list view, drawing each entry in one of two
 * layouts that share a single row. Each row shows the source text and short translation and has
 * three controls: a speak button, a long-press that copies the short translation, and a star that
 * adds or removes the entry's history record in the shared Favorites store. A star change can also
 * start a background Synchronize call, but only when the host activity asks for cloud sync and a
 * user is signed in. The host activity must be a PMTProjActivityBase, because the star handler
 * casts it to read the history limit and the sync setting.
 */
package com.talsafen.offlinelib.dialog_translator;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.Synchronize;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.util.ArrayList;

public class DTAdapter extends BaseAdapter
{
    /**
     * Holds the caller's own list rather than a copy, so getCount and getView read whatever the
     * caller has put in it.
     */
    ArrayList<DTItem> _items;
    Context _context;
    IPromtConnector _conn;
    LayoutInflater _inflater;
    /**
     * Cast to PMTProjActivityBase inside the star handler, so passing any other Activity type
     * makes a star tap throw ClassCastException.
     */
    Activity _activity;
    
    public DTAdapter(Activity activity, Context context, IPromtConnector conn,  ArrayList<DTItem> items)
    {
        _conn = conn;
        _items = items;
        _context = context;
        _activity = activity;
        _inflater = (LayoutInflater)_context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Creates a fresh Favorites instance and counts every stored element; with 1000 or more it
     * shows a toast and returns true, so with 1000 stored the next add is refused.
     */
    private boolean favLimitExceeded(Context context) {
        if (new Favorites().getElements(context).size() >= 1000) {
            Toast.makeText(context, R.string.limit_error, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public int getCount()
    {
        return _items.size();
    }

    public Object getItem(int position)
    {
        return _items.get(position);
    }

    public long getItemId(int position)
    {
        // The position doubles as the ID, so IDs follow list order and change when entries are
        // inserted or removed.
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView source;
        TextView target;

        // Only inflates when there is no recycled row; a recycled row may have either half hidden,
        // which is why both visibilities are set again below.
        if (convertView == null)
        {
            convertView = _inflater.inflate(R.layout.lv_item_dt, parent, false);
        }

        final DTItem item = (DTItem) getItem(position);
        View item_holder = null;
        // The row layout contains both variants; for a First entry typeFirst is shown and
        // typeSecond is gone, and for any other type the reverse.
        int need_hide = R.id.typeFirst;
        if (item.type == DTItemType.First) {
            item_holder = convertView.findViewById(R.id.typeFirst);
            need_hide = R.id.typeSecond;
        }
        else {
            item_holder = convertView.findViewById(R.id.typeSecond);
            need_hide = R.id.typeFirst;
        }
        convertView.findViewById(need_hide).setVisibility(View.GONE);
        item_holder.setVisibility(View.VISIBLE);
        
        source = (TextView) item_holder.findViewById(R.id.source);
        source.setText(item.source);

        target = (TextView) item_holder.findViewById(R.id.target);
        target.setText(item.short_translation);
        
        // Only the speak button is null-checked, so every variant must contain R.id.fav or the fav
        // calls below throw.
        ImageView speak = (ImageView)item_holder.findViewById(R.id.speak);
        if (speak != null)
            speak.setOnClickListener(new View.OnClickListener() {   
                @Override
                public void onClick(View v) {
                    item.speakTranslation(_context);
                }
            });

        // A new HistoryElement, including its HTML translation, is built on every bind and stored
        // as the star's tag so the click handler acts on the row's current entry.
        HistoryElement he = item.getHistoryElement(_context, _conn);
        ImageView fav = (ImageView)item_holder.findViewById(R.id.fav);
        fav.setTag(he);
                
        item_holder.setOnLongClickListener(new View.OnLongClickListener() {            
            @Override
            public boolean onLongClick(View v) {
                PMTUtils.setClipboardText(_context, item.short_translation);
                Toast.makeText(_context, R.string.copy_text_alert, Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unconsumed after the text is copied.
                return false;
            }
        });
        
        // The star icon reflects whether the element is already in the stored favorites at bind
        // time.
        fav.setImageResource(((Favorites)Favorites.get()).isElementExists(_context, he) ? R.drawable.dt_star_filled : R.drawable.dt_star); 
                
        fav.setOnClickListener(new View.OnClickListener() {    
                    @Override
                    public void onClick(View v) {
                        // The toggle runs only when isSignedIn with the parent view returns true;
                        // otherwise the tap changes nothing.
                        if(PromtPassportUtils.isSignedIn(_context, parent)) {
                            // Reads the element from the tag instead of the captured one, so a
                            // recycled row acts on the entry it was last bound to.
                            HistoryElement he = (HistoryElement)v.getTag();
                            ((Favorites)Favorites.get()).isElementExists(_context, he);
                            // The flag is flipped first; on the add path a full store flips it
                            // back and returns before the icon or the store is touched.
                            he.favorite = !he.favorite;
                            if(he.favorite){
                                if (favLimitExceeded(_context.getApplicationContext())) {
                                    he.favorite = false;
                                    return;
                                }
                                ((ImageView)v).setImageResource((he.favorite) ? R.drawable.dt_star_filled : R.drawable.dt_star);  
                                // Adds the element, passing the activity's history-size limit to
                                // the store.
                                Favorites.get().add(_context, he, ((PMTProjActivityBase)_activity).getMaxHisoryItems());
                                // The sync runs in an AsyncTask's background method, so it stays
                                // off the main thread, and only when the activity wants cloud sync
                                // and a user is signed in.
                                if(((PMTProjActivityBase)_activity).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(_context)){
                                    new AsyncTask<Void, Void, Void>(){
                                        @Override
                                        protected Void doInBackground(Void... params) {

                                            Synchronize.synchronize(_context);
                                            return null;
                                        }
                                    }.execute();
                                }
                            }else{
                                ((ImageView)v).setImageResource((he.favorite) ? R.drawable.dt_star_filled : R.drawable.dt_star);  
                                ((Favorites)Favorites.get()).remove(_context, he);
                                // Same sync condition as the add path, run after the element is
                                // removed.
                                if(((PMTProjActivityBase)_activity).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(_context)){
                                    new AsyncTask<Void, Void, Void>(){
                                        @Override
                                        protected Void doInBackground(Void... params) {

                                            Synchronize.synchronize(_context);
                                            return null;
                                        }
                                    }.execute();
                                }
                            }
                        }
                    }
                });
        
        return convertView;
    }
}
