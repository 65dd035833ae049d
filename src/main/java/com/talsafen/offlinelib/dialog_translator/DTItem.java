/*
 * Holds one dialog-translator entry: the source text, full and short translations, topic,
 * direction ID and layout type. fromJSON and toJSON convert entries to and from JSON objects, and
 * the cache uses them to read and write its file. getHistoryElement turns an entry into the record
 * the Favorites store keys on. The speak methods run text-to-speech on a new thread, taking the
 * language from the direction ID.
 */
package com.talsafen.offlinelib.dialog_translator;

import android.content.Context;
import android.widget.Toast;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.TTSEngine;

import org.json.JSONObject;

public class DTItem
{
    String source;
    String translation;
    /**
     * The short translation is what gets displayed, copied, spoken and stored in history records;
     * the full translation is only kept and written to JSON here.
     */
    String short_translation;
    String topic;
    /**
     * Source and target languages are both derived from this ID through Slid.PrefixFromDirId.
     */
    int dirId;
    DTItemType type;
    
    /**
     * Private, so instances come only from Create or fromJSON.
     */
    private DTItem()
    {
    }
    
    public static DTItem fromJSON(JSONObject o)
    {
        String source = "";
        String translation = "";
        String short_translation = "";
        String topic = "";
        int dir = 0;
        DTItemType type = DTItemType.First;
        
        try
        {
            // optString returns an empty string and optInt returns 0 for missing keys, so in
            // practice only the type lookup can fail: valueOf throws on an empty or unknown name,
            // and the entry becomes null.
            source = o.optString("source");
            translation = o.optString("translation");
            short_translation = o.optString("short_translation");
            dir = o.optInt("dirId");
            topic = o.optString("topic");
            type = DTItemType.valueOf(o.optString("type"));
        }
        catch (Exception e)
        {
            // A null result tells the cache loader to skip this entry.
            return null;
        }

        
        return DTItem.Create(source, translation, short_translation, dir, topic, type);  
    }

    public static DTItem Create(String source, String translation, String short_translation, int dir, String topic, DTItemType type)
    {
        DTItem info = new DTItem();
        
        info.source = source;
        info.translation = translation;
        info.short_translation = short_translation;
        info.type = type;
        info.dirId = dir;
        info.topic = topic;

        return info;
    }
    
    public JSONObject toJSON()
    {
        JSONObject o = new JSONObject();

        try
        {
            o.put("source", source);
            o.put("translation", translation);
            o.put("short_translation", short_translation);
            o.put("dirId", dirId);
            o.put("topic", topic);
            // The type is stored as the enum object itself; fromJSON reads it back by name with
            // valueOf.
            o.put("type", type);
        }
        catch (Exception e)
        {
            // Returns null when any put fails, instead of a partial object.
            return null;
        }

        return o;
    }

    public HistoryElement getHistoryElement(Context context, IPromtConnector connector) {        
        HistoryElement he = new HistoryElement();
        he.key = source;
        // The history translation is HTML built from the source key and the short translation, not
        // from the full translation.
        he.translation = PMTActivityHelper.getHtml4Translation(context, connector,   null,he.key, short_translation, "", false, false);
        he.short_translation = short_translation;
        he.url = connector.getBaseTrTextUrl();
        he.template = topic;
        // Source and target IDs both come from the one direction ID.
        he.srcId = Slid.GetSource(Slid.PrefixFromDirId(dirId)).Id();
        he.trgId = Slid.GetTarget(Slid.PrefixFromDirId(dirId)).Id();
        he.word = false;
        // The favorite flag is looked up in the stored favorites when the element is built, so it
        // matches the star the adapter draws for the same bind.
        he.favorite = ((Favorites)Favorites.get()).isElementExists(context, he);
        he.provider = connector.getTrProvider();
        return he;
    }

    public void speakSource(final Context context)
    {
        // Unlike speakTranslation, no language-availability check is made before speaking the
        // source.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                TTSEngine.speakText(context, source, Slid.GetSource(Slid.PrefixFromDirId(dirId)).RFCPrefix(), null, null);        
            }
        }).start();
        
    }

    public void speakTranslation(final Context context)
    {
        // The availability check and toast run on the calling thread, which therefore needs to be
        // one that can show a toast; only the speaking moves to the new thread.
        if (!TTSEngine.isLangAvailable(Slid.GetTarget(Slid.PrefixFromDirId(dirId)).RFCPrefix()))
        {
            Toast.makeText(context, R.string.tts_err_lang_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                TTSEngine.speakText(context, short_translation, Slid.GetTarget(Slid.PrefixFromDirId(dirId)).RFCPrefix(), null, null);        
            }
        }).start();    
    }
}
