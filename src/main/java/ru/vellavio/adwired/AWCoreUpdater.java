/*
 * Downloads the banner list from the master server on a low-priority background thread and parses
 * it with Android SAX listeners. Banner elements become AdItem entries, while Key, NextRefresh and
 * CurrentTime fill fields. When the root element closes, all of them go to the listener together.
 * AWCore creates a new instance for each load, and isAlive reports whether its thread is still
 * running.
 */
package ru.vellavio.adwired;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xml.sax.Attributes;

import ru.vellavio.adwired.banner.AdItem;
import ru.vellavio.adwired.utilites.AWDeviceInfo;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.Utilites;

public class AWCoreUpdater { 

	private IAWCoreUpdaterListener mCoreLoaderListener;
	
	private ArrayList<AdItem> mBannerListItems;
	
	private BannersListLoader mBannersListLoader;
	
	private static final String BANNER_LIST_PREFIX = "http://ads.sample-host.example/services/refresh-banners";		
	private static final String REQUEST_SERVER = "http://ads.sample-host.example/";
	
	/**
	 * Filled during parsing. A NextRefresh or CurrentTime value that fails to parse leaves its
	 * previous value, which is 0 for a fresh instance.
	 */
	protected String mServerKey;
	protected int mNextRefresh;
	protected int mCurrentServerTime;
	
	private Context mContext;
	
	protected AWCoreUpdater(IAWCoreUpdaterListener loaderListener, Context context){
		mCoreLoaderListener=loaderListener;
		
		mContext = context;
	}

	// Starting the thread for getting information
	// about banners from the master server
	protected void loadBannersListItems(){
		// Exceptions from creating or starting the thread are logged, not thrown.
		try{
			mBannersListLoader = new BannersListLoader();
			mBannersListLoader.start();
		}
		catch (Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
	}
	
	// Thread is currently running
	protected boolean isAlive(){
		// False before loadBannersListItems is called and after run finishes.
		return mBannersListLoader != null && mBannersListLoader.isAlive();
	}
	
	// Thread for getting information
	// about banners from the master server
	private class BannersListLoader extends Thread {
		public BannersListLoader(){
			// NORM_PRIORITY - 2 gives priority 3, below normal threads.
			setPriority(Thread.NORM_PRIORITY -2);			
		}
		@Override
		public void run(){
			super.run();
			loadXml();
		}
	}

	// Downloads and parses the banner list xml from the master server
	// into the list of AdItem and passes the result to the listener
	private void loadXml(){
		mBannerListItems = new ArrayList<AdItem>();

		RootElement rootElement = new RootElement("root");		
		rootElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Fires inside Xml.parse on the loader thread, only when the closing root tag is
				// reached; if the connection or parse fails before that, the listener is not
				// called.
				mCoreLoaderListener.onCoreLoadedListener(mBannerListItems,
						mServerKey, mNextRefresh, mCurrentServerTime);
			}
		});

		Element eleBannersList = rootElement.getChild("BannersList");
		Element eleBanner = eleBannersList.getChild("Banner");
		eleBanner.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String bannerId = attributes.getValue("id");
				String bannerPids = attributes.getValue("pids");
				int bannerUpdateTime = 0;
				try {
					// A missing or non-numeric updated attribute is logged and leaves the update
					// time at 0.
					bannerUpdateTime = Integer.parseInt(attributes.getValue("updated"));
				} catch (NumberFormatException e) {
					AWLog.getInstance().writeErrorLine(e);
				}
				AdItem awbli = new AdItem(bannerId, bannerUpdateTime, bannerPids);
				mBannerListItems.add(awbli);
			}
		});
		
		Element eleKey = rootElement.getChild("Key");
		eleKey.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mServerKey = body;
			}
		});

		Element eleNextRefresh = rootElement.getChild("NextRefresh");
		eleNextRefresh.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try{
					mNextRefresh = Integer.parseInt(body);
				} 
				catch (NumberFormatException e) {
					AWLog.getInstance().writeErrorLine(e);
				}
			}
		});

		Element eleCurrentTime = rootElement.getChild("CurrentTime");
		eleCurrentTime.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try{
					mCurrentServerTime = Integer.parseInt(body);
				} 
				catch (NumberFormatException e) {
					AWLog.getInstance().writeErrorLine(e);
				}
			}
		});

		InputStream inputStream = null;			
		try { 
			URL requestBannerList = getRequestBannerListItemsUrl();
			URLConnection connection = requestBannerList.openConnection();
			inputStream = connection.getInputStream();
			Xml.parse(inputStream, Xml.Encoding.UTF_8, rootElement.getContentHandler());
			// Reached only after the whole document has parsed, so the address is recorded only on
			// success.
			Utilites.SLAVE_SERVER = requestBannerList.toString();
		}
		catch (Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
		finally{
			if (inputStream !=null){
				try {
					inputStream.close();
				} 
				catch (Exception e) {
					AWLog.getInstance().writeErrorLine(e);
				}
			}
		}
	}		


	protected URL getRequestBannerListItemsUrl(){
		AWDeviceInfo deviceInfo = new AWDeviceInfo(mContext);
		
		// Values are inserted unencoded, so one containing a character the URI parser rejects,
		// such as a space, makes the URI constructor throw.
		String urlStr = String.format(
				"%s?app=%s&vnd=%s&mdl=%s&frw=%s&dev=%s&awuid=%s&ver=%s&w=%s&h=%s&platform=%s",
				BANNER_LIST_PREFIX, 
				deviceInfo.getPackageName(), 
				deviceInfo.getBrand(), 
				deviceInfo.getModel(), 
				deviceInfo.getReleaseVersion(), 
				deviceInfo.getUDID(),
				deviceInfo.getAWUID(), 
				"android:3.2.4", 
				deviceInfo.getScreenWidth(), 
				deviceInfo.getScreenHeight(), 
				deviceInfo.getPlatform());

		// A null result makes openConnection in loadXml throw, and that exception is logged there.
		URL url = null;
		try {
			URI uri = new URI(urlStr);
			url = uri.toURL();

		} catch (Exception e) {
			// an invalid address leaves the url null
		}

		return url;
	}
}
