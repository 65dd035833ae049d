/*
 * Fetches one banner's XML description from the static server, at a path derived from the banner
 * id, and parses it into an AdBanner with AdBannerParser. On success it stamps the id onto the
 * banner. It also turns off offline display for banners with direct interaction or with connection
 * type 3G or WiFi.
 */
package ru.vellavio.adwired.client.loader.banner;

import android.content.Context;

import java.net.URL;

import ru.vellavio.adwired.banner.AdBanner;
import ru.vellavio.adwired.client.loader.AdAbstractLoader;
import ru.vellavio.adwired.network.AWConnectionType;
import ru.vellavio.adwired.utilites.AWLog;

public class AdBannerLoader extends AdAbstractLoader{
	
	//===========================================================================================
    //   STATIC CONSTANTS
    //===========================================================================================
	
	private static final String STATIC_SERVER = "http://static.adwired.mobi/";
	private static final String BANNER_PREFIX = STATIC_SERVER + "content/AWBanners/";
	private static final String BANNER_FILE = "banner.xml";
	
	//===========================================================================================
    //   FIELDS
    //===========================================================================================
	
	private String bannerId;
	
	//===========================================================================================
    //   PUBLIC METHODS
    //===========================================================================================

	public AdBannerLoader(Context context, String bannerId) {
		super(new AdBannerParser());
		// context must be set before start, because readInput passes it to the parser.
		this.context = context;
		this.bannerId = bannerId;
	}			
	
	@Override
	public void onInteractionFinished(boolean success) {
		if (success) {
			AdBanner loadingBanner = (AdBanner) getParsedElement();
			// Overwrites any ID read from the XML, so the id requested here wins.
			loadingBanner.setId(bannerId);
			if (loadingBanner.isDirectInteraction())
				loadingBanner.setShowOffline(false);
			
			if (loadingBanner.getConnectionType() == AWConnectionType.CONNECTION_3G
				|| loadingBanner.getConnectionType() == AWConnectionType.CONNECTION_WIFI)
				loadingBanner.setShowOffline(false);
		}
	}	
	
	@Override
	public URL getURL() {
		URL url = null;
		try {
			String bannerXMLPath = BANNER_PREFIX;
			// Each character of the id becomes one directory level: id 123 gives
			// content/AWBanners/1/2/3/banner.xml under the static server.
			for (int i = 0; i < bannerId.length(); i++)
				bannerXMLPath += bannerId.charAt(i) + "/";
			
			bannerXMLPath += BANNER_FILE;
			url = new URL(bannerXMLPath);
		} catch (Exception error) {
			AWLog.getInstance().writeErrorLine(error);
		}
		
		// Returns null if building the URL failed; the caller's catch then logs the resulting
		// error.
		return url;
	}
}
