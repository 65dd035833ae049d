/*
 * Keeps an ordered list of dialog-translator entries and stores it as a JSON array in the file
 * dt.cache inside the app's cache directory. The static load and save methods read and rewrite
 * that single file under one static lock. When saving, the list is cut down to its newest entries
 * according to a limit. The instance save runs the static save on a new thread so callers are not
 * blocked by file I/O.
 */
package com.talsafen.offlinelib.dialog_translator;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;

public class DialogTranslatorCache
{
    ArrayList<DTItem> _list = new ArrayList<DTItem>();
    
    /**
     * Static and shared by every instance, so reads and rewrites of the one cache file never
     * interleave within the process.
     */
    private static Object _lock = new Object();
    
    private static String getPath(Context context)
    {
        return String.format("%s/dt.cache", context.getCacheDir().getAbsolutePath());
    }
    
    /**
     * Joins the lines back together with a newline after each one, then closes the reader and the
     * stream it wraps.
     */
    private static String convertStreamToString(InputStream is) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        
        StringBuilder sb = new StringBuilder();

        String line = null;
        while ((line = reader.readLine()) != null)
        {
            sb.append(line).append("\n");
        }

        reader.close();

        return sb.toString();
    }
    
    /**
     * Returns an empty cache when no file exists, and null when reading or opening fails, so
     * callers must handle both an empty cache and null.
     */
    public static DialogTranslatorCache load(Context context)
    {
        File file = new File(getPath(context));
        
        if (!file.exists())
            return new DialogTranslatorCache();
            
        synchronized (_lock)
        {
            // Checked again under the lock because a save running at the same time deletes the
            // file before rewriting it.
            if (!file.exists())
                return new DialogTranslatorCache();
    
            try
            {
                String str = convertStreamToString(new FileInputStream(file));
                
                DialogTranslatorCache saved = new DialogTranslatorCache();
                
                saved.loadFromJSONString(str);
                
                return saved;
            }
            catch (Exception e)
            {
                return null;
            }
        }        
    }
    
    /**
     * Clears the list first; entries that fromJSON rejects are skipped, and if parsing stops
     * partway the entries read up to that point are kept.
     */
    void loadFromJSONString(String data)
    {
        _list.clear();
        try
        {
            JSONArray arr = new JSONArray(data);
            
            for (int i = 0; i < arr.length(); i++)
            {
                DTItem item = DTItem.fromJSON(arr.getJSONObject(i));
                if (item != null)
                    _list.add(item);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Serializes before taking the lock; a null result leaves the existing file untouched.
     */
    public static void save(Context context, DialogTranslatorCache dtc, int limit)
    {
        String str = dtc.saveToJSONString(limit);
        if (str == null)
            return;
        File file = new File(getPath(context));
        
        synchronized (_lock)
        {
            // Deletes and then truncates; a write failure is swallowed and can leave the file
            // missing or partly written.
            if (file.exists())
                file.delete();
            
            FileOutputStream f = null;
            try
            {
                f = new FileOutputStream(file, false);
                f.write(str.toString().getBytes("utf-8"));                
                f.flush();
            }
            catch (Exception e)
            {
            }            
            finally
            {
                if (f != null)
                {
                    try
                    {
                        f.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }        
    }
    
    /**
     * The list is read on the new thread when it runs, so changes made before then are included in
     * what is written.
     */
    public void save(final Context context, final int limit)
    {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                save(context, DialogTranslatorCache.this, limit);        
            }
        }).start();
    } 
    
    String saveToJSONString(int limit)
    {
        try
        {
            JSONArray arr = new JSONArray();
            int s = 0;
            // With size 10 and limit 5, s is 6 and indices 6 to 9 are written (four entries); with
            // limit 10, s is 1 and nine are written; with limit 11, s stays 0 and all ten are
            // written.
            if (limit <= size())
                s = size() - limit + 1;
            
            for (int i = s; i < size(); i++)
                arr.put(get(i).toJSON());
            
            return arr.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    public int size()
    {
        return _list.size();
    }
        
    public void clear()
    {
        _list.clear();
    }
    
    public void add(DTItem item)
    {
        _list.add(item);
    }
    
    public DTItem get(int index)
    {
        return _list.get(index);
    }

    /**
     * Returns the backing list itself, so changes made through it change this cache.
     */
    ArrayList<DTItem> getArray()
    {
        return _list;
    }
    
    public void removeAt(int index)
    {
        _list.remove(index);
    }
}
