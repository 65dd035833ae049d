/*
 * Keeps favorite HistoryElements through the History store under the file name Favorites, with a
 * process-wide static cache shared by every instance that get() returns. open reads the file once
 * into the queue mCache. getIndex lazily builds mIdx, an id-to-element map over that queue, and
 * save discards the index so the next lookup rebuilds it. add, remove and clearWithAlert change
 * the store and record each change through FavoriteLog; mLock guards the lazy creation of both
 * cached structures.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.promtservicelib.favoritelogs.FavoriteLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Класс для работы с "Избранным"
 */
public class Favorites extends History{

    private static final String FAV_FILE_NAME = "Favorites";
    /**
     * Null until the first open; after that, the same queue object is returned to every caller and
     * changed in place.
     */
    private static Queue<HistoryElement> mCache = null;
    /**
     * Set to null by save and rebuilt from mCache on the next getIndex call.
     */
    private static Map<String, HistoryElement> mIdx = null;
    private static Object mLock = new Object();  // object for synchronizing cache read/write

    public final static String ACTION_USE_FAVORITES =
            "com.talsafen.promtservicelib.ACTION_USE_FAVORITES";

    public static History get()
    {
        return new Favorites();
    }
    
    private Map<String, HistoryElement> getIndex(Context ctx)
    {
        // open runs first so mCache is loaded before the index is built from it.
        open(ctx);
        
        synchronized(mLock)
        {
            if (mIdx == null) {
                mIdx = new HashMap<String, HistoryElement>();
                
                for(HistoryElement f: mCache) {
                    mIdx.put(f.getId(), f);
                }
            }
        }
        
        return mIdx;
    }
    
    @Override
    public boolean add(Context ctx, HistoryElement element, int maxElements)
    {
        Map<String, HistoryElement> idx = getIndex(ctx);

        // A duplicate id is rejected without logging or saving. The 1000-element cap is checked
        // against the cached queue, separately from the maxElements passed to History.
        if (idx.containsKey(element.getId()))
            return false;

        if (open(ctx).size() >= 1000)
            return false;

        // The upsert is logged before the element is stored.
        new FavoriteLog(ctx).logUpsert(ctx, element);
        super.add(ctx, element, maxElements);
        // saving may reset the index, so fetch it again
        getIndex(ctx).put(element.getId(), element);
        return true;
    }

    @Override
    public void clearWithAlert(final Context ctx, final DialogInterface.OnClickListener callback) {
        new AlertDialog.Builder(ctx)
                .setMessage(R.string.clear_history_alert)
                .setTitle(R.string.clear_favorites_title)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int id) {
                // Yes cancels the prompt, clears the store, logs the clear and then passes the
                // same dialog and button id to callback. No only cancels, so callback is not
                // called.
                dlg.cancel();

                clear(ctx);
                new FavoriteLog(ctx).logClear(ctx);

                if (callback != null)
                    callback.onClick(dlg, id);
            }
        })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int id) {
                dlg.cancel();
            }
        })
                .show();
    }

    @Override
    protected String getFileName() {
        return FAV_FILE_NAME;
    }
    
    @Override
    public boolean save(Context ctx, Queue<HistoryElement> q)
    {
        synchronized(mLock)
        {
            // Dropping the index makes the next getIndex rebuild it from mCache, so id lookups
            // match the saved queue.
            mIdx = null;
        }

        return super.save(ctx, q);
    }
    
    
    @Override
    public Queue<HistoryElement> open(Context ctx)
    {
        synchronized(mLock)
        {
            // The file is read only on the first call; later calls return the cached queue.
            if(mCache == null)
                mCache = read(ctx);
        }
        
        return mCache;
    }
    
    public boolean isElementExists(Context ctx, HistoryElement element)
    {
        Map<String, HistoryElement> idx = getIndex(ctx);
        // Matches by id alone, using the lazily built index.
        return idx.containsKey(element.getId());
    }
    
    public boolean remove(Context ctx, HistoryElement element)
    {
        Queue<HistoryElement> items = open(ctx);
        boolean removed = false;
        
        try{
            // Iterates over an array copy so items can be removed from the queue during the loop.
            // Every element for which compare returns true is removed from the queue and the
            // index, and each removal is logged.
            HistoryElement[] elems = new HistoryElement[items.size()];
            items.toArray(elems);
            
            for (HistoryElement item: elems) {
                if (item.compare(element)) {
                    items.remove(item);
                    getIndex(ctx).remove(item.getId());
                    removed = true;
                    new FavoriteLog(ctx).logDelete(ctx, element);
                }
            }
            
            // Saves only when something was removed; any exception is printed and reported as
            // false.
            if (removed)
                save(ctx, items);
            
        } catch (Exception e) {
            e.printStackTrace();
            removed = false;
        }
        
        return removed;
    }
 }
