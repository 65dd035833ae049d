/*
 * Parses a language-pack catalog XML with SAX into a list of LanguagePackInfo objects and their
 * offline directions, plus version-and-URL records for an offline dictionary, localization topics
 * and a description file. startElement opens a pending object for the element, characters collects
 * its text, and endElement sends the trimmed text to whichever pending object is open before
 * filing the finished object into its list. endDocument attaches phrasebook and OCR entries to
 * matching directions, keeps the greatest-version record of each VersionAndURL list, and sets
 * isOk. The download and getter methods read the fields endDocument fills, so they belong after
 * parsing.
 */
package com.talsafen.content.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.ocr.content.OcrLanguageInfoHandler;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LanguagePackInfoHandler extends DefaultHandler {
	private static final String TAG_LANG_PACK = "LanguagePack";
	private static final String TAG_OFFLINE_DIR = "OfflineDirection";
	private static final String TAG_URL = "BaseURL";
	private static final String TAG_VERSION = "Version";
	private static final String ATTR_ID = "id";
	private static final String TAG_LP_INNER = "lp";
	private static final String ATTR_CODE = "code";
	private static final String ATTR_CROSS = "cross";
	private static final String ATTR_SRC = "src";
	private static final String ATTR_TGT = "tgt";
	private static final String TAG_FLAG_IMG = "FlagImage";
	private static final String TAG_PHRASEBOOK = "phrasebook";
	private static final String TAG_OCR = "ocr";

	private static final String ATTR_LANG = "lang";
	private static final String ATTR_ONLINE = "online";

	private static final String TAG_OFFLINE_DICT = "OfflineDictionary";
	private static final String TAG_LOC_TOPICS = "LocalizationTopics";
	private static final String TAG_DESCR_FILE = "DescriptionFile";
	private static final String ATTR_VERSION_APP = "versionAppAndroid";
	private static final String ATTR_MARKET = "market";

	String mLoc;
	private int mAppVersion;
	private String mMarket;

	/**
	 * Base for resolving catalog URLs that start with ".."; when null, processUrl returns such
	 * URLs unchanged.
	 */
	String baseUrl=null;
	
	/**
	 * Text buffer, cleared at every start tag but not at end tags, so a parent's end tag sees its
	 * last child's text again; the name checks in the private endElement let that pass harmlessly.
	 */
	private StringBuilder value = new StringBuilder();
	private boolean isOk = false;
	/**
	 * Pack being built; stays null when the pack was filtered out in startElement, so its
	 * directions and flag image are dropped at their end tags.
	 */
	private LanguagePackInfo langInfo;
	private List<LanguagePackInfo> listLangInfo;
	/**
	 * Ids from nested lp elements, attached only to packs marked as covering all directions.
	 */
	List<String> listInnerLp;
	private OfflineDirectionInfo dirInfo;
	private List<OfflineDirectionInfo> listDirInfo;
	/**
	 * Non-null only between FlagImage start and end; the empty string marks that the parser is
	 * inside the element.
	 */
	private String flagImgURL;
	private PhraseBookInfo pbInfo;
	private List<PhraseBookInfo> listPbInfo;
	private OcrLanguageData ocrInfo;
	private List<OcrLanguageData> listOcrInfo;
	private VersionAndURL urlDict;
	private List<VersionAndURL> listURLDict;
	private VersionAndURL topicsLoc;
	private List<VersionAndURL> listTopicsLoc;
	private VersionAndURL descrFile;
	private List<VersionAndURL> listDescrFile;

	LanguagePackOrder mOrder = null;
	
	public LanguagePackInfoHandler(int appVersion, String market, String loc, String baseUrl) {
		mAppVersion = appVersion;
		mMarket = market;
		mLoc = loc;
		mOrder = new LanguagePackOrder(loc);
		this.baseUrl=baseUrl;
	}

	/**
	 * Placement is left to LanguagePackOrder, which may insert the pack before packs that are
	 * already in the list instead of appending it.
	 */
	private void addLangInfo(LanguagePackInfo langInf) {
		mOrder.addLangInfo(langInf, listLangInfo);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		value.append(ch, start, length);
	}

	/**
	 * Returns true only after a new file is stored and its version saved under
	 * PREF_LP_DESCR_VERSION; false when there is no record, when the saved version compares equal
	 * or greater and the file exists, or when download yields no file without throwing.
	 */
	public boolean downloadDescriptionFile(Context context, File fileDescr) {
		if (descrFile == null) {
			return false;
		}
		boolean allExists = false;
		try {
			allExists = fileDescr.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = context.getSharedPreferences("PromtContent",
				Context.MODE_PRIVATE);
		String version = prefs.getString("PREF_LP_DESCR_VERSION", null);

		if (version != null && descrFile.getVersion() != null && allExists) {
			if (descrFile.getVersion().compareTo(version) <= 0) {
				return false;
			}
		}
		try {
			if (fileDescr.exists()) {
				fileDescr.delete();
			}
			// If the HTTP path throws, the URL is retried with PMTUtils.assetDownload; a false
			// return with no exception gets no fallback.
			if (httpDownloadUnzip(context, descrFile.getUrl(), fileDescr)) {
				prefs.edit().putString("PREF_LP_DESCR_VERSION", descrFile.getVersion()).commit();
				return true;
			}
		} catch (Exception e) {
			try {
				PMTUtils.assetDownload(context, descrFile.getUrl(), fileDescr);
				prefs.edit().putString("PREF_LP_DESCR_VERSION", descrFile.getVersion()).commit();
				return true;

			} catch (Exception e1) {
			}
		}
		return false;
	}

	/**
	 * Deletes the target first, so a false return leaves no old copy behind. A URL containing
	 * ".zip" anywhere is fetched to "<name>.zip" in the app files directory and unpacked there;
	 * true means a file now exists at the target path, so the archive must produce an entry there.
	 */
	public static boolean httpDownloadUnzip(Context context, String url, File file) throws Exception{
		if (file.exists()) {
			file.delete();
		}
		if (url.contains(".zip")) {
			// download zip archive and extract it next to the temporary file
			File tmpZip = new File(context.getFilesDir(), file.getName().concat(".zip"));
			if (tmpZip.exists()) {
				tmpZip.delete();
			}
			PMTUtils.httpDownload(url, tmpZip);
			if (tmpZip.exists()) {
				PMTUtils.unZip(tmpZip, tmpZip.getParent());
				tmpZip.delete();
			}
		}
		else {
			PMTUtils.httpDownload(url, file);
		}
		if (file.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * Downloads each pack's flag into files/flag, named after the text following the URL's last
	 * "/", then points the pack at the local path. A later call finds the same name already cached
	 * and skips downloading, and a pack whose network and asset loads both fail keeps its remote
	 * URL.
	 */
	public void downloadFlagImg(Context context) {

		if (context == null) {
			return;
		}
		if (listLangInfo == null) {
			return;
		}
		File dir = new File(context.getFilesDir().getPath().concat("/flag"));
		if (!dir.exists()) {
			dir.mkdir();
			if (!dir.exists()) {
				return;
			}
		}
		for (LanguagePackInfo info : listLangInfo) {
			try {
				String flagImgURL = info.getFlagImgURL();
				// Example: a URL ending in "img/de.png" gives the file name "de.png".
				String fn = flagImgURL.substring(flagImgURL.lastIndexOf("/") + 1,
						flagImgURL.length());
				File fileImg = new File(dir, fn);

				if (!fileImg.exists()) {
					try {
						PMTUtils.httpDownload(info.getFlagImgURL(), fileImg);
					} catch (Exception e) {
						try {
							PMTUtils.assetDownload(context, info.getFlagImgURL(), fileImg);
						} catch (Exception e1) {
							throw e;
						}
					}
				}

				info.setFlagImgURL(fileImg.getPath());
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Same version check as the description file but without checking that the file exists; the
	 * asset fallback stores no version, so asset-loaded topics are fetched again next time.
	 */
	public boolean downloadLocTopics(Context context, File fileDescr) {
		if (topicsLoc == null) {
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences("PromtContent",
				Context.MODE_PRIVATE);
		String version = prefs.getString("PREF_LOC_TOPICS_VERSION", null);
		if (version != null && topicsLoc.getVersion() != null) {
			if (topicsLoc.getVersion().compareTo(version) <= 0) {
				return false;
			}
		}

		try {
			if (fileDescr.exists()) {
				fileDescr.delete();
			}
			if (httpDownloadUnzip(context, topicsLoc.getUrl(), fileDescr)) {
				prefs.edit().putString("PREF_LOC_TOPICS_VERSION", topicsLoc.getVersion()).commit();
				return true;
			}
		} catch (Exception e) {
			try {
				PMTUtils.assetDownload(context, topicsLoc.getUrl(), fileDescr);
				return true;
			} catch (Exception e1) {
			}
		}
		return false;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		if (this.listLangInfo != null && listPbInfo != null) {
			for (LanguagePackInfo lpInfo : this.listLangInfo) {
				if (lpInfo.getOfflineDirs() == null) {
					continue;
				}
				for (OfflineDirectionInfo dirInfo : lpInfo.getOfflineDirs()) {
					// Source and target must match exactly. If the direction already has a
					// phrasebook with a lower version, its version and URL are updated in place;
					// otherwise the catalog entry object itself is attached.
					for (PhraseBookInfo pbInfo : listPbInfo) {
						if (pbInfo == null)
							continue;
						if (!pbInfo.getSource().equals(dirInfo.getSource())) {
							continue;
						}
						if (!pbInfo.getTarget().equals(dirInfo.getTarget())) {
							continue;
						}
						PhraseBookInfo info = dirInfo.getPhraseBook();
						if (info != null) {
							if (info.getVersion().compareTo(pbInfo.getVersion()) < 0) {
								info.setVersion(pbInfo.getVersion());
								info.setUrl(pbInfo.getUrl());
								continue;
							}
						}
						dirInfo.setPhraseBook(pbInfo);

					}
				}
			}
			listPbInfo = null;
		}
		// attach OCR data to directions by source language
		if (this.listLangInfo != null && listOcrInfo != null) {
			for (LanguagePackInfo lpInfo : this.listLangInfo) {
				if (lpInfo.getOfflineDirs() == null) {
					continue;
				}
				for (OfflineDirectionInfo dirInfo : lpInfo.getOfflineDirs()) {
					for (OcrLanguageData ocrLangInfo : listOcrInfo) {
						if (ocrLangInfo == null)
							continue;
						// OCR data is keyed by the direction's source only: the source is turned
						// into a Slid and its RFC prefix must equal the OCR id, so every direction
						// from one source gets the same OCR entry.
						Slid currentSlid=Slid.FromRFCPrefix(dirInfo.getSource());
						if (!ocrLangInfo.getId().equals(currentSlid.RFCPrefix())) {
							continue;
						}
						OcrLanguageData info = dirInfo.getOcrData();
						if (info != null) {
							if (OcrLanguageInfoHandler.compareVersions(info.getVersion(), ocrLangInfo.getVersion()) < 0) {
								info.setVersion(ocrLangInfo.getVersion());
								info.setUrl(ocrLangInfo.getUrl());
								continue;
							}
						}
						dirInfo.setOcrData(ocrLangInfo);

					}
				}
			}
		}

		// Each list exists only after at least one element was added, so get(0) has an entry; the
		// loop keeps the record whose version compares greatest.
		if (listTopicsLoc != null) {
			topicsLoc = listTopicsLoc.get(0);
			for (VersionAndURL info : listTopicsLoc) {
				if (topicsLoc.getVersion().compareTo(info.getVersion()) < 0) {
					topicsLoc = info;
				}
			}
			listTopicsLoc = null;
		}
		if (listDescrFile != null) {
			descrFile = listDescrFile.get(0);
			for (VersionAndURL info : listDescrFile) {
				if (descrFile.getVersion().compareTo(info.getVersion()) < 0) {
					descrFile = info;
				}
			}
			listDescrFile = null;
		}
		if (listURLDict != null) {

			urlDict = listURLDict.get(0);
			for (VersionAndURL info : listURLDict) {
				if (urlDict.getVersion().compareTo(info.getVersion()) < 0) {
					urlDict = info;
				}
			}
			listURLDict = null;

		}

		// Set only when the parser reaches the end of the document, so a parse that fails partway
		// leaves it false.
		isOk = true;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// Text is passed on only when non-blank after trimming.
		String data = value.toString().trim();
		if (!TextUtils.isEmpty(data)) {
			endElement(localName, data);
		}

		if (TAG_LANG_PACK.equalsIgnoreCase(localName)) {
			if (langInfo != null) {
				// May be null when the pack had no OfflineDirection; all-directions packs get an
				// empty list instead, and their inner lp ids are attached.
				langInfo.setOfflineDirs(listDirInfo);
				listDirInfo = null;
				if (listLangInfo == null) {
					listLangInfo = new ArrayList<LanguagePackInfo>();
				}
				if(langInfo.isAllDirections())
				{
					langInfo.setOfflineDirs(new ArrayList<OfflineDirectionInfo>());
					if(listInnerLp!=null){
						langInfo.setInnerLp(listInnerLp);

					}
					listInnerLp=null;
				}
				addLangInfo(langInfo);
				langInfo = null;
			}
		} else if (TAG_OFFLINE_DIR.equalsIgnoreCase(localName)) {
			// Directions outside an accepted pack are discarded here, though they were still built
			// in startElement.
			if (langInfo != null) {
				if (listDirInfo == null) {
					listDirInfo = new ArrayList<OfflineDirectionInfo>();
				}
				listDirInfo.add(dirInfo);
			}
			dirInfo = null;
		} else if (TAG_FLAG_IMG.equalsIgnoreCase(localName)) {
			if (langInfo != null) {
				langInfo.setFlagImgURL(flagImgURL);
			}
			flagImgURL = null;
		} else if (TAG_PHRASEBOOK.equalsIgnoreCase(localName)) {
			if (listPbInfo == null) {
				listPbInfo = new ArrayList<PhraseBookInfo>();
			}
			listPbInfo.add(pbInfo);
			pbInfo = null;
		} else if (TAG_OCR.equalsIgnoreCase(localName)) {
			if (listOcrInfo == null) {
				listOcrInfo = new ArrayList<OcrLanguageData>();
			}
			listOcrInfo.add(ocrInfo);
			ocrInfo = null;
		} else if (TAG_OFFLINE_DICT.equalsIgnoreCase(localName)) {
			if (listURLDict == null) {
				listURLDict = new ArrayList<VersionAndURL>();
			}
			listURLDict.add(urlDict);
			urlDict = null;
		} else if (TAG_LOC_TOPICS.equalsIgnoreCase(localName)) {
			if (listTopicsLoc == null) {
				listTopicsLoc = new ArrayList<VersionAndURL>();
			}
			listTopicsLoc.add(topicsLoc);
			topicsLoc = null;
		} else if (TAG_DESCR_FILE.equalsIgnoreCase(localName)) {
			if (listDescrFile == null) {
				listDescrFile = new ArrayList<VersionAndURL>();
			}
			listDescrFile.add(descrFile);
			descrFile = null;
		}

	}

	public VersionAndURL getDictionaryFileURL() {
		// Returns null both when no OfflineDictionary element was read and when its record is
		// empty.
		if (urlDict != null) {
			if (urlDict.isEmpty()) {
				return null;
			}
		}
		return urlDict;
	}

	public List<LanguagePackInfo> getLanguagePacks() {
		if (listLangInfo == null) {
			return new ArrayList<LanguagePackInfo>();
		}
		// A copy, so callers cannot reorder or change the handler's list.
		return new ArrayList<LanguagePackInfo>(listLangInfo);
	}

	public boolean isOk() {
		return isOk;
	}

	// resolves relative ("../...") URLs against baseUrl
	String processUrl(String base)
	{
		// Only values starting with ".." are resolved, against baseUrl with java.net.URL; a base
		// ending "/a/b/list.xml" turns "../img/de.png" into "/a/img/de.png" on the same host. A
		// malformed URL falls through and the input is returned unchanged.
		if(base.startsWith(".."))
			{
				if(baseUrl==null)
					return base;

				try {
					URL a=new URL(baseUrl);
					URL b=new URL(a,base);
					String c=b.toString();
					
					return c;
				} catch (Exception e) {
				}
				
				
			}

		return base;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {

		// Starts a fresh text buffer for this element.
		value.setLength(0);

		if (TAG_LANG_PACK.equalsIgnoreCase(localName)) {
			boolean cross;
			boolean online;
			
			try {
				String verApp = attributes.getValue(ATTR_VERSION_APP);
								
				// A pack needs versionAppAndroid no greater than the app version and a market
				// attribute containing this handler's market. Example: app version 120 and
				// attribute "130" skips it; market "a,b" accepts market "b". A missing or
				// unparsable attribute throws and also skips it, leaving langInfo null.
				if (Integer.parseInt(verApp) > mAppVersion) {
					return;
				}
				
				String market = attributes.getValue(ATTR_MARKET);
				if (!market.contains(mMarket)) {
					return;
				}

				cross = Boolean.parseBoolean(attributes.getValue(ATTR_CROSS));
				online= Boolean.parseBoolean(attributes.getValue(ATTR_ONLINE));
				
			} catch (Exception e) {
				return;
			}
			langInfo = new LanguagePackInfo(attributes.getValue(ATTR_ID),
					attributes.getValue(ATTR_CODE));
			langInfo.setCross(cross);
		
		}
		else if(TAG_LP_INNER.equalsIgnoreCase(localName)){
			String nameTxt=attributes.getValue(ATTR_ID);
			if(!TextUtils.isEmpty(nameTxt))
			{
				if(listInnerLp==null)
				{
					listInnerLp=new ArrayList<String>();
				}
				listInnerLp.add(nameTxt);
			}
		}
		else if (TAG_OFFLINE_DIR.equalsIgnoreCase(localName)) {
			// Missing cross leaves the direction's default; missing online parses as false.
			dirInfo = new OfflineDirectionInfo(attributes.getValue(ATTR_SRC),
					attributes.getValue(ATTR_TGT));
			String cross=attributes.getValue(ATTR_CROSS);
			if(!TextUtils.isEmpty(cross))
			{
				dirInfo.setCross(cross);
			}
			dirInfo.setOnline(Boolean.parseBoolean(attributes.getValue(ATTR_ONLINE)));
		}

		if (TAG_FLAG_IMG.equalsIgnoreCase(localName)) {
			// The empty string opens the FlagImage capture; the private endElement then fills it
			// from BaseURL.
			flagImgURL = new String();
		} else if (TAG_PHRASEBOOK.equalsIgnoreCase(localName)) {
			pbInfo = new PhraseBookInfo();
			pbInfo.setSource(attributes.getValue(ATTR_SRC));
			pbInfo.setTarget(attributes.getValue(ATTR_TGT));
		} else if (TAG_OFFLINE_DICT.equalsIgnoreCase(localName)) {
			urlDict = new VersionAndURL();
		}

		else if (TAG_OCR.equalsIgnoreCase(localName)) {
			ocrInfo = new OcrLanguageData();
			ocrInfo.setLang(attributes.getValue(ATTR_LANG));
			ocrInfo.setId(attributes.getValue(ATTR_ID));

		}

		if (TAG_LOC_TOPICS.equalsIgnoreCase(localName)) {
			topicsLoc = new VersionAndURL();
		} else if (TAG_DESCR_FILE.equalsIgnoreCase(localName)) {
			descrFile = new VersionAndURL();
		}

	}

	/**
	 * Text goes to the first open pending object in this order; only the element's Version and
	 * BaseURL children are used, and FlagImage takes only BaseURL.
	 */
	private void endElement(String name, String data) {
		if (dirInfo != null) {
			if (TAG_VERSION.equalsIgnoreCase(name)) {
				dirInfo.setVersion(data);
			} else if (TAG_URL.equalsIgnoreCase(name)) {
				dirInfo.setUrl(processUrl(data));
			}
		} else if (flagImgURL != null) {
			if (TAG_URL.equalsIgnoreCase(name)) {
				flagImgURL = processUrl(data);
			}
		} else if (pbInfo != null) {
			if (TAG_VERSION.equalsIgnoreCase(name)) {
				pbInfo.setVersion(data);
			} else if (TAG_URL.equalsIgnoreCase(name)) {
				pbInfo.setUrl(processUrl(data));
			}
		} else if (ocrInfo != null) {
			if (TAG_VERSION.equalsIgnoreCase(name)) {
				ocrInfo.setVersion(data);
			} else if (TAG_URL.equalsIgnoreCase(name)) {
				ocrInfo.setUrl(processUrl(data));
			}
		} else if (urlDict != null) {
			if (TAG_VERSION.equalsIgnoreCase(name)) {
				urlDict.setVersion(data);
			} else if (TAG_URL.equalsIgnoreCase(name)) {
				urlDict.setUrl(processUrl(data));
			}
		} else if (topicsLoc != null) {
			if (TAG_VERSION.equalsIgnoreCase(name)) {
				topicsLoc.setVersion(data);
			} else if (TAG_URL.equalsIgnoreCase(name)) {
				topicsLoc.setUrl(processUrl(data));
			}
		} else if (descrFile != null) {
			if (TAG_VERSION.equalsIgnoreCase(name)) {
				descrFile.setVersion(data);
			} else if (TAG_URL.equalsIgnoreCase(name)) {
				descrFile.setUrl(processUrl(data));
			}
		}
	}
}
