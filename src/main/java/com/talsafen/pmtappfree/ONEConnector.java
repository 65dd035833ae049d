/*
 * Translation connector that sends each request either to an offline engine or to the online
 * service of its superclass. The offline connector is created only once the user is signed in, and
 * later calls try again. isOfflineDir picks the route from subscription state, the
 * PREF_OFFLINE_TRANS setting, network state and whether the offline engine has the active
 * direction. Online topic ids map to offline ones through a lazily built table, and restart drops
 * both the connector and that table so they are rebuilt.
 */
package com.talsafen.pmtappfree;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsafen.offlinelib.OfflineConnector;
import com.talsafen.promtservicelib.BaseConnector;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.TranslateRuConnector;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ONEConnector extends TranslateRuConnector
{          
	/**
	 * Null until initOfflineConnector succeeds; every offline path checks it first.
	 */
	OfflineConnector _oc;
	/**
	 * Cache keyed by direction, then by online topic id; null means not built yet.
	 */
	HashMap<String, HashMap<String, String>> _mapOfflineTopics = null;
	
	public ONEConnector(Context context, String accountID, String accountKey)
	{
		super(context, accountID, accountKey);
		initOfflineConnector(context);
	}

	@Override
	public void restart()
	{
		BaseConnector.log("restart()");
		
		// Both caches are cleared together because the topic table was built from the old offline
		// connector's topics.
		_oc = null;
		_mapOfflineTopics = null;
		initOfflineConnector(appContext);
		if(_oc != null) {
			_oc.restart();
		}
	}

	//Map <направление, Map <online топик, offline топик>>
	private HashMap<String, HashMap<String, String>> createMapOfflineTopics()
	{
		if(_oc == null) return null; // offline-коннектор пока не инициализирован

		HashMap<String, HashMap<String, String>> newmap = new HashMap<String, HashMap<String, String>>(); 
		
		HashMap<String, ArrayList<Template>> ode = _oc.getAllTopics();
		
		// Walks the inherited online templates. A direction missing offline is left out, and a
		// topic is kept only when an offline topic has the same name ignoring case. For example,
		// online id 5 named Business and offline id 12 named business give the entry 5 to 12.
		for (Map.Entry<String, ArrayList<Template>> tplOn : tpls.entrySet())
		{
			if(!ode.containsKey(tplOn.getKey())) // директория нет в offline, пропускаем
				continue;

			HashMap <String, String> dmap =  new HashMap<String, String>();
			ArrayList<Template> ote = ode.get(tplOn.getKey());
			
			for (Template tpl : tplOn.getValue()) 
			{
				Template tplOff = findTopicByName(tpl.name, ote);
				if (tplOff == null) // на найден в offline, пропускаем
					continue; 
				
				dmap.put(tpl.id, tplOff.id); // добавляем соответствие
			}
			
			newmap.put(tplOn.getKey(), dmap);
			
		}
		
		return newmap;
	}
	
	private Template findTopicByName(String name, ArrayList<Template> ote)
	{
		for(Template tpl : ote)
		{
			// When several offline topics share a name, the first one wins.
			if(tpl.name.equalsIgnoreCase(name))
				return tpl;
		}

		return null;
	}
	
	private String getOfflineTopicId(String dirId, String id)
	{
		// A null result from the builder is not cached, so the table is tried again on the next
		// call once the offline connector exists.
		if (_mapOfflineTopics == null) 
		{
			_mapOfflineTopics = createMapOfflineTopics();
			if(_mapOfflineTopics == null)
				return id;
		}
		
		// A missing direction or topic falls back to the online id unchanged.
		if(!_mapOfflineTopics.containsKey(dirId))
			return id;
		
		HashMap <String, String> dirMap = 	_mapOfflineTopics.get(dirId);
		if(!dirMap.containsKey(id))
			return id;
		
		return 	dirMap.get(id);
	}
	
	
	private boolean isOfflineDir()
	{
		if (_oc == null)
			return false;

		// Without a subscription the online path is used.
		if (!PromtPassportUtils.isSubscribed(appContext))
			return false;
		
		SharedPreferences shp = appContext.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

		String trans_type =  shp.getString("PREF_OFFLINE_TRANS", "1");
		
		// With the default value 1 the network decides, and a connection means online. Any other
		// stored value, or no network, continues towards offline.
		if(trans_type.equalsIgnoreCase("1") && PMTNetUtils.isNetworkConnected(appContext)) // порядок offline-only или если включен online-first и есть сеть 
			return false;
		
		try
		{
			initOfflineConnector(appContext);
		} catch (Exception e) {
			
		}
		
		if (_oc == null) // offline коннектор не инициализирован
			return false;

		if (!PromtPassportUtils.isSubscribed(appContext))
			return false;
		
		Pair<Integer, Integer> dir = getActiveDirection();
		
		// Builds the direction key that the offline connector uses to look up its installed
		// directions.
		String dirId = Slid.PrefixFromDirId(Slid.MakeDirId(Slid.FromId(dir.left), Slid.FromId(dir.right)));
		
		
		Direction tpl = _oc.getDirection(dirId);					

		if (tpl != null) // если у нас офлайн не содержит направления, то будет онлайн
			return true;
		
		return false;
	}
	
	/**
	 * Does nothing when a connector already exists or the user is not signed in. A failure while
	 * constructing is printed and leaves _oc null, so the next call tries again.
	 */
	protected void initOfflineConnector(Context context)
	{
		try 
		{
			if(_oc != null || !PromtPassportUtils.isSignedIn(context))
				return;
			
			_oc = new OfflineConnector(context, null, null, false, false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isTranslateOffline()
	{
		return isOfflineDir();
	}
	
	@Override
	public Pair<String, Boolean> translateSimple(String str) throws PromtServiceException
	{
		if (isOfflineDir())
		{
			Pair<Integer, Integer> dir = getActiveDirection();
			
			// The online direction and topic are copied onto the offline connector before each
			// request, so both engines translate with the same settings.
			_oc.setActiveDirection(dir.left, dir.right, false);

			String dirId = Integer.toString(make_dir_id(dir.left, dir.right));
			_oc.setActiveTpl(getOfflineTopicId(dirId, getActiveTpl()));
			
			return _oc.translateSimple(str);
		} else
			return super.translateSimple(str);
		
	}
	
	@Override
	public Pair<String, Boolean> translateText(String str) throws PromtServiceException
	{
		// Tried here because isOfflineDir returns false at once while _oc is null, so a user who
		// signed in after construction would otherwise never get an offline connector.
		initOfflineConnector(appContext);
		
		if (isOfflineDir())
		{
			Pair<Integer, Integer> dir = getActiveDirection();
			_oc.setActiveDirection(dir.left, dir.right, false);
			
			String dirId = Integer.toString(make_dir_id(dir.left, dir.right));
			_oc.setActiveTpl(getOfflineTopicId(dirId, getActiveTpl()));
			
			return _oc.translateText(str);
			
		} else
			return super.translateText(str);
		
	}

	/**
	 * Each constructor tries to create the offline connector right after the online setup.
	 */
	public ONEConnector(Context context, String accountID, String key, boolean useTorIfNeed)
	{
		super(context, accountID, key, useTorIfNeed);
		initOfflineConnector(context);
	}

	public ONEConnector(Context context, String accountID, String key, String customUiD, boolean useTorIfNeed)
	{
		super(context, accountID, key, customUiD, useTorIfNeed);
		initOfflineConnector(context);
	}
	
}
