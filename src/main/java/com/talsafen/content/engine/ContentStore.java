/*
 * Saves the list of language packs, with their offline directions and phrasebooks, into a SQLite
 * database and rebuilds it from there. One static SQLiteHelper is shared by the methods:
 * openDataBase creates it on demand, and each public read or write closes and drops it when done;
 * the methods hold no lock around it. Reading joins three tables in memory, orders the packs
 * through LanguagePackOrder and then refreshes OCR states from the installed OCR data. Writing
 * erases every table and inserts the given packs afresh.
 */
package com.talsafen.content.engine;

import android.content.Context;

import com.talsafen.content.R;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.ArrayList;
import java.util.List;

public class ContentStore {
	private static final String	LOG_TAG = ContentStore.class.getName().toString();
	/**
	 * Shared connection; it is null after closeDataBase, so the next openDataBase builds a fresh
	 * helper.
	 */
	private static SQLiteHelper dbHelper = null;

	private static void log(String msg)
	{
	}

	/**
	 * Formats the entry as "method: exception text", or a fixed marker when no exception object
	 * was given.
	 */
	private static void log(String methodName, Exception exc)
	{
		if (exc != null)
			log(methodName + ": " + exc.toString());
		else
			log(methodName + ": Exception = null");
	}

	/**
	 * Reuses the helper only if it exists and reports open; otherwise builds a new one for the
	 * content database. Returns false, leaving dbHelper unchanged, if construction throws.
	 */
	private static boolean openDataBase(Context ctx)
	{
		log("openDataBase()");

		if(dbHelper != null && dbHelper.isOpen())
			return true;

		try 
		{
			dbHelper = new SQLiteHelper(ctx, Const.NAME_CONTENT_DATABASE, null, Const.VERSION_CONTENT_DATABASE);
			return true;
		}
		catch (Exception e)
		{
			log("openDataBase()", e);
			return false;
		}
	}

	/**
	 * Errors from close are only logged; dbHelper is cleared either way, so no stale reference is
	 * kept.
	 */
	private static void closeDataBase()
	{
		log("closeDataBase()");

		try 
		{
			dbHelper.close();
		}
		catch (Exception e)
		{
			log("closeDataBase()", e);
		}

		dbHelper = null;
	}

	/**
	 * Goes straight to SQLiteHelper's static reader rather than the shared helper, and returns def
	 * unchanged when that reader yields null.
	 */
	public static OfflineDictionaryInfo readDictionaryInfo(Context context, OfflineDictionaryInfo def)
	{
		log("readDictionaryInfo()");

		OfflineDictionaryInfo retVal = def;

		SQLiteHelper.CVExtContentInfo info = SQLiteHelper.readDictionaryInfo(context);

		if (info != null)
		{
			retVal = new OfflineDictionaryInfo(info.version, info.url);
		}

		return retVal;
	}

	/**
	 * Direction rows are walked in order and grouped by lp_id: a new LanguagePackInfo starts
	 * whenever lp_id differs from the previous row, so rows of one pack must be consecutive or
	 * that pack is added twice. Packs and phrasebooks are fetched by list position id - 1, which
	 * relies on their row ids starting at 1 and matching read order. Returns def if the database
	 * can't be opened or no pack results.
	 */
	public static List<LanguagePackInfo> readLanguagePacks(Context context, List<LanguagePackInfo> def)
	{
		log("readLanguagePacks()");

		if(openDataBase(context) == false)
			return def;

		List<LanguagePackInfo> retVal = new ArrayList<LanguagePackInfo>();
		LanguagePackInfo lpTmp = null;
		LanguagePackOrder lpOrder = new LanguagePackOrder(context.getString(R.string.app_loc));

		try
		{
			List<SQLiteHelper.CVLangPackInfo> listLp = dbHelper.readLangPackInfo();
			List<SQLiteHelper.CVExtContentInfo> listPb = dbHelper.readPhrasebookInfo();
			List<SQLiteHelper.CVOfflineDirInfo> listOd = dbHelper.readOfflineDirInfo();
			List<OfflineDirectionInfo> listOdTmp = null;
			long lpId = -1;

			if(listOd != null)
			{
				for(SQLiteHelper.CVOfflineDirInfo linfo : listOd)
				{
					OfflineDirectionInfo odir = new OfflineDirectionInfo(linfo.src, linfo.tgt);
					odir.setVersion(linfo.version);
					odir.setDirCode(linfo.code);
					odir.setUrl(linfo.url);
					odir.setFilesSize(linfo.size);
					odir.setFilesZipSize(linfo.zip_size);
					odir.setDictionary(linfo.has_dict);
					odir.setInternal(linfo.is_int);
					// -1 is the value writeLanguagePacks stores when a direction has no
					// phrasebook.
					if(linfo.pb_id != -1)
					{
						// phrasebook
						SQLiteHelper.CVExtContentInfo info = listPb.get((int)linfo.pb_id - 1);
						PhraseBookInfo pb = new PhraseBookInfo();
						// The state is stored as an enum ordinal, so the PhraseBookState order
						// must match the one used when writing.
						pb.setState(PhraseBookInfo.PhraseBookState.values()[info.state]);
						pb.setSource(info.src);
						pb.setTarget(info.tgt);
						pb.setVersion(info.version);
						pb.setUrl(info.url);
						odir.setPhraseBook(pb);
					}

					if(lpId != linfo.lp_id)
					{
						listOdTmp = new ArrayList<OfflineDirectionInfo>();
						lpId = linfo.lp_id;

						SQLiteHelper.CVLangPackInfo linfoTmp = listLp.get((int)lpId - 1);

						// set main data
						lpTmp = new LanguagePackInfo(linfoTmp.purchase_id, linfoTmp.code);
						lpTmp.setCross(linfoTmp.is_cross);
						// The pack state column holds the ordinal as text, hence the parseInt; a
						// non-numeric value throws and ends the read through the catch below.
						lpTmp.setState(EContentState.values()[Integer.parseInt(linfoTmp.state)]);

						// set additional data
						lpTmp.setPhrasebookState(EContentState.values()[linfoTmp.pb_state]);
						lpTmp.setPbFilesSize(linfoTmp.pb_size);
						lpTmp.setPbZipFilesSize(linfoTmp.pb_zip_size);
						lpTmp.setNewPhrasebook(linfoTmp.pb_new);
						lpTmp.setDictionaryState(EContentState.values()[linfoTmp.ed_state]);
						lpTmp.setEdFilesSize(linfoTmp.ed_size);
						lpTmp.setEdZipFilesSize(linfoTmp.ed_zip_size);
						lpTmp.setNewDictionary(linfoTmp.ed_new);
					
						lpTmp.setOcr1State(EContentState.values()[linfoTmp.ocr1_state]);
						lpTmp.setOcr1FilesSize(linfoTmp.ocr1_size);
						lpTmp.setOcr1ZipFilesSize(linfoTmp.ocr1_zip_size);
						lpTmp.setNewOcr1(linfoTmp.ocr1_new);	
	
						lpTmp.setOcr2State(EContentState.values()[linfoTmp.ocr2_state]);
						lpTmp.setOcr2FilesSize(linfoTmp.ocr2_size);
						lpTmp.setOcr2ZipFilesSize(linfoTmp.ocr2_zip_size);
						lpTmp.setNewOcr2(linfoTmp.ocr2_new);
						
						// additional data, overall filesystem state
						lpTmp.setDirsState(EContentState.values()[linfoTmp.dir_state]);
						lpTmp.setFlagImgURL(linfoTmp.flag_img_url);

						// The list is attached while still empty and filled as later rows of the
						// same pack arrive, since listOdTmp keeps pointing at it.
						lpTmp.setOfflineDirs(listOdTmp);
						retVal.add(lpTmp);
					}
					if(listOdTmp != null)
						listOdTmp.add(odir);

					// Recomputed after each added direction: the sources of the first and second
					// directions become the OCR1 and OCR2 ids, so a pack with one direction gets
					// only an OCR1 id.
					for(int i=0; i<lpTmp.getOfflineDirs().size(); i++)
					{
						OfflineDirectionInfo linfoTmp = lpTmp.getOfflineDirs().get(i);
						if(i == 0)
							lpTmp.setOcr1Id(linfoTmp.getSource());
						else if(i == 1)
							lpTmp.setOcr2Id(linfoTmp.getSource());
					}	
				}	
			}
		}
		catch (Exception e)
		{
			// Packs built before the failure stay in retVal and still go through ordering below.
			log("readLanguagePacks()", e);
		}

		// Closed before ordering and the OCR pass, neither of which touches the database.
		closeDataBase();
		
		List<LanguagePackInfo> lpInfo = new ArrayList<LanguagePackInfo>();		
		for (LanguagePackInfo linfo : retVal)
		{
			// Only what addLangInfo puts into lpInfo is returned, in the order it produces, so the
			// ordering rule lives in LanguagePackOrder.
			lpOrder.addLangInfo(linfo, lpInfo);
		}

		if(lpInfo.isEmpty() == false)
		{
			readOcrInfo(context, lpInfo);
		}

		return lpInfo.isEmpty() ? def : lpInfo;
	}
	/**
	 * Sets each pack's OCR1 and OCR2 ids from the sources of its first two directions, then marks
	 * a slot Installed when an installed OCR entry's id matches it, ignoring case. For example, a
	 * pack whose first direction has source "en" gets Ocr1State Installed when an entry with id
	 * "EN" is installed. The given list is changed in place.
	 */
	public static void readOcrInfo(Context context,  List<LanguagePackInfo> def)
	{
        List<OcrLanguageData> listOcrInfo = OcrContentManager.getInstalledOcrData(context);

        for (LanguagePackInfo linfo : def)
		{
			for(int i=0; i<linfo.getOfflineDirs().size(); i++)
			{
				OfflineDirectionInfo dirinfo = linfo.getOfflineDirs().get(i);
				if(i == 0)
					linfo.setOcr1Id(dirinfo.getSource());
				else if(i == 1)
					linfo.setOcr2Id(dirinfo.getSource());	
			}
			for(OcrLanguageData ocr : listOcrInfo)
			{
				// by default all ocr data is not installed
				linfo.setOcr1State(EContentState.NotInstalled);
				linfo.setOcr2State(EContentState.NotInstalled);
			}
			for(OcrLanguageData ocr : listOcrInfo)
			{
				// check what ocr data is already downloaded
				if(ocr.getId().equalsIgnoreCase(linfo.getOcr1Id()))
					linfo.setOcr1State(EContentState.Installed);
				if(ocr.getId().equalsIgnoreCase(linfo.getOcr2Id()))
					linfo.setOcr2State(EContentState.Installed);	
			}	
		}
	}
	/**
	 * A null or empty list returns before the database is opened, so the stored data stays as it
	 * was. Otherwise every table is erased and rewritten, so the call replaces rather than merges.
	 */
	public static void writeLanguagePacks(Context ctx, List<LanguagePackInfo> infoLangPacks, OfflineDictionaryInfo info)
	{
		log("writeLanguagePacks()");

		if(infoLangPacks == null)
			return;

		if(infoLangPacks.isEmpty())
			return;

		if(openDataBase(ctx) == false)
			return;

		try 
		{
			dbHelper.eraseAllTables();
			
			for (LanguagePackInfo linfo : infoLangPacks)
		    {
		    	// write all data into the database
		    	SQLiteHelper.CVLangPackInfo lpinfo = new SQLiteHelper.CVLangPackInfo();
		    	// States are saved as enum ordinals, the pack state as text; reordering
		    	// EContentState would make existing rows read back as different states.
		    	lpinfo.state = String.valueOf(linfo.getState().ordinal());
		    	lpinfo.code = linfo.getCode();
		    	lpinfo.is_cross = linfo.isCross();
		    	lpinfo.purchase_id = linfo.getContentId();
		    	lpinfo.descr = linfo.getDescription();
		    	lpinfo.price = linfo.getPrice();
		    	lpinfo.pb_state = linfo.getPhrasebookState().ordinal();
		    	lpinfo.pb_size = linfo.getPbFilesSize();
		    	lpinfo.pb_zip_size = linfo.getPbZipFilesSize();
		    	lpinfo.pb_new = linfo.hasNewPhrasebook();	
		    	lpinfo.ed_state = linfo.getDictionaryState().ordinal();
		    	lpinfo.ed_size = linfo.getEdFilesSize();
		    	lpinfo.ed_zip_size = linfo.getEdZipFilesSize();
		    	lpinfo.ed_new = linfo.hasNewDictionary();
		    	
		    	lpinfo.ocr1_state = linfo.getOcr1State().ordinal();
		    	lpinfo.ocr1_size = linfo.getOcr1FilesSize();
		    	lpinfo.ocr1_zip_size = linfo.getOcr1ZipFilesSize();
		    	lpinfo.ocr1_new = linfo.hasNewOcr1();
		    	
		    	lpinfo.ocr2_state = linfo.getOcr2State().ordinal();
		    	lpinfo.ocr2_size = linfo.getOcr2FilesSize();
		    	lpinfo.ocr2_zip_size = linfo.getOcr2ZipFilesSize();
		    	lpinfo.ocr2_new = linfo.hasNewOcr2();

		    	lpinfo.dir_state = linfo.getDirsState().ordinal();
		    	lpinfo.flag_img_url = linfo.getFlagImgURL();	// additional data
		    	
		    	// The returned row id becomes lp_id of this pack's directions, which
		    	// readLanguagePacks uses to regroup them.
		    	long idLp = dbHelper.writeLangPackInfo(lpinfo);

		    	for(OfflineDirectionInfo odinfo : linfo.getOfflineDirs())
		    	{
		    		// Stays -1 when the direction has no phrasebook; readLanguagePacks checks for
		    		// that value.
		    		long idPb = -1;
		    		
		    		// phrasebook data
		    		PhraseBookInfo pbinfo = odinfo.getPhraseBook();
		    		if(pbinfo != null)
		    		{
			    		// phrasebook exists
		    			SQLiteHelper.CVExtContentInfo pbcvinfo = new SQLiteHelper.CVExtContentInfo();
		    			pbcvinfo.state = pbinfo.getState().ordinal();
		    			pbcvinfo.version = pbinfo.getVersion();
		    			pbcvinfo.src = pbinfo.getSource();
		    			pbcvinfo.tgt = pbinfo.getTarget();
		    			pbcvinfo.url = pbinfo.getUrl();

			    		idPb = dbHelper.writePhrasebookInfo(pbcvinfo);
		    		}

		    		// offline direction
		    		SQLiteHelper.CVOfflineDirInfo odcvinfo = new SQLiteHelper.CVOfflineDirInfo();
		    		odcvinfo.version = odinfo.getVersion();
		    		odcvinfo.code = odinfo.getDirCode();
		    		odcvinfo.src = odinfo.getSource();
		    		odcvinfo.tgt = odinfo.getTarget();
			    	odcvinfo.url = odinfo.getUrl();
		    		odcvinfo.size = odinfo.getFilesSize();
		    		odcvinfo.zip_size = odinfo.getZipFilesSize();
		    		odcvinfo.lp_id = idLp;
		    		odcvinfo.pb_id = idPb;
		    		odcvinfo.has_dict = odinfo.hasDictionary();
		    		odcvinfo.is_int = odinfo.isInternal();
		    		
		    		dbHelper.writeOfflineDirInfo(odcvinfo);	
		    	}
		    }

			// Dictionary info is written only when both the info object and its version/URL pair
			// exist.
			if((info != null) && (info.getVersionAndURL() != null))
			{
				SQLiteHelper.CVExtContentInfo cvinfo = new SQLiteHelper.CVExtContentInfo();
				cvinfo.version = info.getVersionAndURL().getVersion();
				cvinfo.url = info.getVersionAndURL().getUrl();
				dbHelper.writeDictionaryInfo(ctx, cvinfo);
			}
		}
		catch (Exception e)
		{
			log("writeLanguagePacks()", e);
		}

		// Runs after success or after a logged exception, so the helper is released in both cases.
		closeDataBase();
	}
}
