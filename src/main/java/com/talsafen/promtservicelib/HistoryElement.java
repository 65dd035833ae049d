/*
 * Plain record for one history entry. getId keys words by key, ids and short translation, and keys
 * phrases by key, template and ids; compare matches entries on that id.
 */
package com.talsafen.promtservicelib;

public class HistoryElement {
	public String key, translation, short_translation, url;
	public int src, trg, srcId, trgId;
	public String template;
	public Boolean favorite;
	public String provider;
	public Boolean isOffline;
	public Boolean word;

	public boolean compare( HistoryElement elem ) {
		return getId().compareTo(elem.getId()) == 0;
	}
	
	public String getId() {
		if ( word ) 
			return String.format("%s_%d_%d_%s", key, srcId, trgId, short_translation);
		else
			return String.format("%s_%s_%d_%d", key, template, srcId, trgId);
		
	} 
}
