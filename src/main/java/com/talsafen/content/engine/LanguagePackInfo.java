/*
 * Holds the catalogue data for one downloadable language pack: its ids, display texts, selection
 * and update flags per component, install states, and the list of offline directions it contains.
 * Phrasebook and OCR sizes come from the directions' PhraseBookInfo and OcrLanguageData when
 * present, and otherwise from the stored fields. The first direction supplies OCR 1 and the second
 * supplies OCR 2. There is one EContentState for the pack and one each for phrasebook, dictionary,
 * the two OCR parts and the directions, and getTitleState turns the pack state into a button
 * label. Most size, code and title methods walk the direction list, so setOfflineDirs must be
 * called before them.
 */
package com.talsafen.content.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talsafen.content.R;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.List;

public class LanguagePackInfo implements ILanguagePack {
	/**
	 * Prefix that isAllDirections tests with startsWith, so any content id beginning with it
	 * counts as the pack covering every direction.
	 */
	public static final String CONTENT_ALL = "promt.content.all";

	/**
	 * Explicit pack code; when it is empty, getCode builds one from the directions instead.
	 */
	private String code;
	
	private String contentId;
	private String title;
	private String descr = "";
	private boolean isCross = false;
	private String flagImgURL;

	private List<String> listInnerLP;
	/**
	 * Drives nearly every derived size, code and title; it starts null, and setOfflineDirs and
	 * copy both share the given list rather than copying it.
	 */
	private List<OfflineDirectionInfo> listDirsInfo;
	
	// Direction Info
	private String dirName;
	private String dirDescr;

	private String pbName;
	private String pbDescr;
	private float pbFilesSize;
	/**
	 * pbFilesSize is used only when the phrasebooks sum to zero; pbZipFilesSize also serves as the
	 * cache that getPbZipFilesSize fills.
	 */
	private float pbZipFilesSize;	// MB
	/**
	 * Phrasebooks and both OCR parts start selected, while the dictionary and the directions start
	 * unselected.
	 */
	private boolean isSelectedPhrasebooks = true;

	private String ocr1Name;
	private String ocr1Descr;
	private float ocr1FilesSize;
	private float ocr1ZipFilesSize;	// MB
	private String ocr1Id;
	
	private String ocr2Name;
	private String ocr2Descr;
	private float ocr2FilesSize;
	private float ocr2ZipFilesSize;	// MB
	private String ocr2Id;

	private boolean isSelectedOcr1 = true;
	private boolean isSelectedOcr2 = true;

	private String edName;
	private String edDescr;
	private float edFilesSize;
	private float edZipFilesSize;	// MB
	private boolean isSelectedDictionary = false;
	private boolean isSelectedDirs = false;
	
	/**
	 * These flags change only through their setters and copy; the getUpdate size methods do not
	 * read or set them.
	 */
	private boolean hasNewPhrasebook = false;
	private boolean hasNewDictionary = false;
	private boolean hasNewOcr1 = false;
	private boolean hasNewOcr2 = false;

	/**
	 * Pack-wide state plus one per component; the constructor puts every one at None.
	 */
	private EContentState state;
	private EContentState pbState;
	private EContentState edState;
	private EContentState ocr1State;
	private EContentState ocr2State;
	private EContentState dirsState;

	/**
	 * Stays null until setTask is called.
	 */
	private ETask task = null;
	
	/**
	 * Only the two ids are taken here; without a later setOfflineDirs, every method that walks the
	 * direction list fails with NullPointerException.
	 */
	public LanguagePackInfo(String contentId, String code) {
		this.state = EContentState.None;
    	this.pbState = EContentState.None;
    	this.edState = EContentState.None;
    	this.ocr1State = EContentState.None;
    	this.ocr2State = EContentState.None;
    	this.dirsState = EContentState.None;
		
		this.contentId = contentId;
		this.code = code;
	}

    public String getCode() {
    	// without an explicit code, build it from the direction codes
    	if (TextUtils.isEmpty(code)) {
        	String lucCode = "";

			// Codes are joined in list order with no separator, so directions with codes ab and cd
			// give abcd; an empty list yields an empty string.
			for (OfflineDirectionInfo di:listDirsInfo) {
				lucCode += di.getDirCode();
			}
    		
    		return lucCode;
    	}
    	
		return code;
	}

    public void setCode(String code) {
		this.code = code;
	}

	public String getContentId() {
		return contentId;
	}
	
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * getDescription and getDescr return the same field, which starts as an empty string rather
	 * than null.
	 */
	public String getDescription() {
		return descr;
	}
	
	public String getDescr() {
		return descr;
	}
	
	public void setDescr(String descr) {
		this.descr = descr;
	}
	
	public boolean isCross() {
		return isCross;
	}
	
	public void setCross(boolean isCross) {
		this.isCross = isCross;
	}
	
	public void setFlagImgURL(String flagImgURL) {
		this.flagImgURL = flagImgURL;
	}

	public String getFlagImgURL() {
		return flagImgURL;
	}
	
	/**
	 * Fixed text; getTitleState appends it to the buy label.
	 */
	public String getPrice() {
		return "$0.0";
	}
	
	@Override
	public List<OfflineDirectionInfo> getOfflineDirs() {
		return listDirsInfo;
	}

	@Override
	public void setOfflineDirs(List<OfflineDirectionInfo> listDirsInfo) {
		this.listDirsInfo = listDirsInfo;
	}

	
	public String getDirName() {
		return dirName;
	}
	
	public void setDirName(String dirName) {
		this.dirName = dirName;
	}
	
	public String getDirDescr() {
		return dirDescr;
	}
	
	public void setDirDescr(String dirDescr) {
		this.dirDescr = dirDescr;
	}
	
	public String getPbName() {
		return pbName;
	}
	
	public void setPbName(String pbName) {
		this.pbName = pbName;
	}
	
	public String getPbDescr() {
		return pbDescr;
	}
	
	public void setPbDescr(String pbDescr) {
		this.pbDescr = pbDescr;
	}
	
	/**
	 * Sums the unpacked sizes of every direction's phrasebook and skips directions without one.
	 * The stored pbFilesSize is returned only when that sum is exactly zero, so it never adds to
	 * real data.
	 */
	public float getPbFilesSize() {
		float total = 0;
		
		for (OfflineDirectionInfo di:listDirsInfo) {
			PhraseBookInfo pbi = di.getPhraseBook(); 
			if (pbi == null) continue;
			
			total += pbi.getFileSize();
		}
		
		if (total == 0) total = pbFilesSize;
		
		return total;
	}
	
	public void setPbFilesSize(float pbFilesSize) {
		this.pbFilesSize = pbFilesSize;
	}
	
	/**
	 * A positive stored value is returned without looking at the directions. Otherwise the zip
	 * sizes are summed and converted from bytes to MB: for example, 3,145,728 plus 1,048,576 bytes
	 * gives 4.0, which is then cached. A zero result is stored too, but the > 0 test makes the
	 * next call recompute it. Once a positive value is stored, later changes to the directions do
	 * not show until setPbZipFilesSize resets the field.
	 */
	public float getPbZipFilesSize() {
		if (pbZipFilesSize > 0) return pbZipFilesSize;
		
		float total = 0;
		
		for (OfflineDirectionInfo di:listDirsInfo) {
			PhraseBookInfo pbi = di.getPhraseBook(); 
			if (pbi == null) continue;
			
			total += pbi.getZipFileSize() / (1024f*1024f);				
		}
		
		pbZipFilesSize = total;
		
		return total;
	}
	
	public void setPbZipFilesSize(float pbZipFilesSize) {
		this.pbZipFilesSize = pbZipFilesSize;
	}
	
	public void setSelectedPhrasebooks(boolean isSelectedPhrasebooks) {
		this.isSelectedPhrasebooks = isSelectedPhrasebooks;
	}

	public boolean isSelectedPhrasebooks() {
		return isSelectedPhrasebooks;
	}

	public void setSelectedDirs(boolean isSelectedDirs) {
		this.isSelectedDirs = isSelectedDirs;
	}
	
	public boolean isSelectedDirs() {
		return isSelectedDirs;
	}
	
	public String getOcr1Name() {
		return ocr1Name;
	}

	public String getOcr1Descr() {
		return ocr1Descr;
	}

	/**
	 * OCR 1 is tied to the first direction only. With an empty list, or no OCR data there, the
	 * stored ocr1FilesSize is returned. Unlike the zip size, this size is not divided, so it keeps
	 * the unit OcrLanguageData reports.
	 */
	public float getOcr1FilesSize() {
		float total = 0;

		if (listDirsInfo.size() > 0) {
			OcrLanguageData ocr = listDirsInfo.get(0).getOcrData();
			
			if (ocr != null) {
				total += ocr.getFileSize();
			}
		}
		
		if (total == 0) total = ocr1FilesSize;
		
		return total;
	}
	
	public void setOcr1FilesSize(float ocr1FilesSize) {
		this.ocr1FilesSize = ocr1FilesSize;
	}
	
	/**
	 * Same cache pattern as getPbZipFilesSize, limited to the first direction's OCR data.
	 */
	public float getOcr1ZipFilesSize() {
		if (ocr1ZipFilesSize > 0) return ocr1ZipFilesSize;
		
		float total = 0;
		
		if (listDirsInfo.size() > 0) {
			OcrLanguageData ocr = listDirsInfo.get(0).getOcrData();
			
			if (ocr != null) {
				total += ocr.getZipFileSize() / (1024f*1024f);
			}
		}
		
		ocr1ZipFilesSize = total;				
		
		return total;
	}

	public void setOcr1ZipFilesSize(float ocr1ZipFilesSize) {
		this.ocr1ZipFilesSize = ocr1ZipFilesSize;
	}
	
	public void setOcr1Name(String ocr1Name) {
		this.ocr1Name = ocr1Name;
	}
	
	public void setOcr1Descr(String ocr1Descr) {
		this.ocr1Descr = ocr1Descr;
	}

	public void setOcr1Id(String ocr1Id) {
		// The id zh is widened to zh-cn before storing; ocr1Id must not be null, because equals is
		// called on it.
		if (ocr1Id.equals("zh")) ocr1Id = "zh-cn";
		this.ocr1Id = ocr1Id;
	}
	
	public String getOcr1Id() {
		return ocr1Id;
	}
	
	public void setOcr2Name(String ocr2Name) {
		this.ocr2Name = ocr2Name;
	}
	
	public String getOcr2Name() {
		return ocr2Name;
	}

	public void setOcr2Descr(String ocr2Descr) {
		this.ocr2Descr = ocr2Descr;
	}

	public String getOcr2Descr() {
		return ocr2Descr;
	}

	public void setOcr2FilesSize(float ocr2FilesSize) {
		this.ocr2FilesSize = ocr2FilesSize;
	}
	
	/**
	 * Reads the second direction, so a pack with fewer than two directions always falls back to
	 * ocr2FilesSize.
	 */
	public float getOcr2FilesSize() {
		float total = 0;
		
		if (listDirsInfo.size() > 1) {
			OcrLanguageData ocr = listDirsInfo.get(1).getOcrData();
			
			if (ocr != null) {
				total += ocr.getFileSize();
			}
		}
		
		if (total == 0) total = ocr2FilesSize;
		
		return total;
	}

	public void setOcr2Id(String ocr2Id) {
		this.ocr2Id = ocr2Id;
	}
	
	public String getOcr2Id() {
		return ocr2Id;
	}
	
	public void setOcr2ZipFilesSize(float ocr2ZipFilesSize) {
		this.ocr2ZipFilesSize = ocr2ZipFilesSize;
	}

	/**
	 * Same cache pattern as getOcr1ZipFilesSize but for the second direction; with fewer than two
	 * directions the result is 0 unless a positive value was stored.
	 */
	public float getOcr2ZipFilesSize() {
		if (ocr2ZipFilesSize > 0) return ocr2ZipFilesSize;
		
		float total = 0;
		
		if (listDirsInfo.size() > 1) {
			OcrLanguageData ocr = listDirsInfo.get(1).getOcrData();
			
			if (ocr != null) {
				total += ocr.getZipFileSize() / (1024f*1024f);
			}
		}
		
		ocr2ZipFilesSize = total;				
		
		return total;
	}

	public void setSelectedOcr1(boolean isSelectedOcr1) {
		this.isSelectedOcr1 = isSelectedOcr1;
	}

	public boolean isSelectedOcr1() {
		return isSelectedOcr1;
	}

	public void setSelectedOcr2(boolean isSelectedOcr2) {
		this.isSelectedOcr2 = isSelectedOcr2;
	}

	public boolean isSelectedOcr2() {
		return isSelectedOcr2;
	}
	
	public String getEdName() {
		return edName;
	}
	
	public void setEdName(String edName) {
		this.edName = edName;
	}
	
	public String getEdDescr() {
		return edDescr;
	}
	
	public void setEdDescr(String edDescr) {
		this.edDescr = edDescr;
	}
	
	public float getEdFilesSize() {
		return edFilesSize;
	}
	
	public void setEdFilesSize(float edFilesSize) {
		this.edFilesSize = edFilesSize;
	}
	
	public float getEdZipFilesSize() {
		return edZipFilesSize;
	}
	
	/**
	 * Example: a stored 1.5 MB becomes 1,572,864 bytes.
	 */
	public long getLongEdZipFilesSize() {
		// The size is scaled to bytes before the cast, so only the fraction of a byte is dropped.
		return (long)(edZipFilesSize * 1024*1024);
	}
	
	public void setEdZipFilesSize(float edZipFilesSize) {
		this.edZipFilesSize = edZipFilesSize;
	}
	
	public void setSelectedDictionary(boolean isSelectedDictionary) {
		this.isSelectedDictionary = isSelectedDictionary;
	}

	public boolean isSelectedDictionary() {
		return isSelectedDictionary;
	}

	@Override
	public void setInnerLp(List<String> listInnerLP) {
		this.listInnerLP = listInnerLP;
	}
	
	@Override
	public List<String> getInnerLp() {
		return listInnerLP;
	}

	@Override
	public void setState(EContentState state) {
		this.state = state;
	}

	@Override
	public void setPhrasebookState(EContentState pbState) {
		// The log line includes toString, that is, the raw code and the pack-wide state.
		Log.d("LanguagePackInfo", "setPhrasebookState("+pbState+") ["+toString()+"]");
		
		this.pbState = pbState;
	}

	@Override
	public void setDictionaryState(EContentState edState) {
		Log.d("LanguagePackInfo", "setDictionaryState("+edState+") ["+toString()+"]");
		
		this.edState = edState;
	}

	@Override
	public void setOcr1State(EContentState ocr1State) {
		this.ocr1State = ocr1State;
	}

	@Override
	public void setOcr2State(EContentState ocr2State) {
		this.ocr2State = ocr2State;
	}

	@Override
	public void setDirsState(EContentState dirsState) {
		Log.d("LanguagePackInfo", "setPhrasebookState("+dirsState+") ["+toString()+"]");
		
		this.dirsState = dirsState;
	}

	@Override
	public EContentState getState() {
		return state;
	}

	@Override
	public EContentState getPhrasebookState() {
		return pbState;
	}

	@Override
	public EContentState getDictionaryState() {
		return edState;
	}

	@Override
	public EContentState getOcr1State() {
		return ocr1State;
	}

	@Override
	public EContentState getOcr2State() {
		return ocr2State;
	}

	@Override
	public EContentState getDirsState() {
		return dirsState;
	}

	/**
	 * Numbers 1 and 2 map to the matching OCR state; any other number, including 0, gives the OCR
	 * 1 state.
	 */
	public EContentState getOcrState(int ocrId) {
		switch (ocrId) {
		case 1: return getOcr1State();
		case 2: return getOcr2State();
		}
		
		return getOcr1State();
	}

	public void setNewPhrasebook(boolean hasNewPhrasebook) {
		this.hasNewPhrasebook = hasNewPhrasebook;
	}
	
	public boolean hasNewPhrasebook() {
		return hasNewPhrasebook;
	}
	
	/**
	 * Size still to download for phrasebooks. Installed phrasebooks and directions without one add
	 * nothing, and there is no fallback to pbFilesSize, so 0 means either nothing is left to fetch
	 * or no phrasebook data exists.
	 */
	public float getUpdatePbFilesSize() {
		float total = 0;
		
		for (OfflineDirectionInfo di:listDirsInfo) {
			PhraseBookInfo pbi = di.getPhraseBook(); 
			if (pbi == null) continue;
			if (pbi.getState() == PhraseBookInfo.PhraseBookState.Installed) continue;
			
			total += pbi.getFileSize();
		}
		
		return total;
	}
	
	/**
	 * Same filter as getUpdatePbFilesSize, with each size converted from bytes to MB; unlike
	 * getPbZipFilesSize, the result is never cached.
	 */
	public float getUpdatePbZipFilesSize() {
		float total = 0;
		
		for (OfflineDirectionInfo di:listDirsInfo) {
			PhraseBookInfo pbi = di.getPhraseBook(); 
			if (pbi == null) continue;
			if (pbi.getState() == PhraseBookInfo.PhraseBookState.Installed) continue;
			
			total += pbi.getZipFileSize() / (1024f*1024f);				
		}
		
		return total;
	}

	public void setNewDictionary(boolean hasNewDictionary) {
		this.hasNewDictionary = hasNewDictionary;
	}

	/**
	 * Counts the first direction's OCR data only when its state is anything other than Installed;
	 * there is no stored fallback.
	 */
	public float getUpdateOcr1FilesSize() {
		float total = 0;

		if (listDirsInfo.size() > 0) {
			OcrLanguageData ocr = listDirsInfo.get(0).getOcrData();
			
			if (ocr != null) {
				if (ocr.getState() != OcrContentManager.OcrState.Installed) {
					total += ocr.getFileSize();
				}
			}
		}
		
		return total;
	}

	public float getUpdateOcr1ZipFilesSize() {
		float total = 0;

		if (listDirsInfo.size() > 0) {
			OcrLanguageData ocr = listDirsInfo.get(0).getOcrData();
			
			if (ocr != null) {
				if (ocr.getState() != OcrContentManager.OcrState.Installed) {
					total += ocr.getZipFileSize() / (1024f*1024f);
				}
			}
		}
		
		return total;
	}

	/**
	 * Second-direction counterpart of getUpdateOcr1FilesSize; fewer than two directions gives 0.
	 */
	public float getUpdateOcr2FilesSize() {
		float total = 0;

		if (listDirsInfo.size() > 1) {
			OcrLanguageData ocr = listDirsInfo.get(1).getOcrData();
			
			if (ocr != null) {
				if (ocr.getState() != OcrContentManager.OcrState.Installed) {
					total += ocr.getFileSize();
				}
			}
		}
		
		return total;
	}

	public float getUpdateOcr2ZipFilesSize() {
		float total = 0;

		if (listDirsInfo.size() > 1) {
			OcrLanguageData ocr = listDirsInfo.get(1).getOcrData();
			
			if (ocr != null) {
				if (ocr.getState() != OcrContentManager.OcrState.Installed) {
					total += ocr.getZipFileSize() / (1024f*1024f);
				}
			}
		}
		
		return total;
	}

	public boolean hasNewDictionary() {
		return hasNewDictionary;
	}

	public boolean hasNewOcr1() {
		return hasNewOcr1;
	}
	
	public void setNewOcr1(boolean hasNewOcr1) {
		this.hasNewOcr1 = hasNewOcr1;
	}
		
	public boolean hasNewOcr2() {
		return hasNewOcr2;
	}
	
	public void setNewOcr2(boolean hasNewOcr2) {
		this.hasNewOcr2 = hasNewOcr2;
	}
		
	/**
	 * A null content id is treated as not covering all directions; any id that starts with
	 * CONTENT_ALL, whatever follows it, returns true.
	 */
	public boolean isAllDirections() {
		if (contentId == null) return false;
		
		return contentId.startsWith(CONTENT_ALL);
	}

	/**
	 * Returns true as soon as any non-null direction reports itself as internal; an empty list
	 * gives false.
	 */
	public boolean isInternal() {
		for (OfflineDirectionInfo di:listDirsInfo) {
			if (di == null) continue;
			if (di.isInternal()) return true;
		}
		
		return false;
	}

	/**
	 * Needs an exact source and target language id match, so the reversed pair does not count;
	 * unlike isInternal, this loop does not skip null entries.
	 */
	public boolean isThis(int srcLid, int tgtLid) {
		for (OfflineDirectionInfo di:listDirsInfo) {
			if ((di.getDir().srcLid == srcLid) && (di.getDir().tgtLid == tgtLid)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Plain sum of the direction sizes with no unit conversion, whereas getZipFilesSize divides
	 * each direction's zip size by 1024*1024 to get MB.
	 */
	public float getFilesSize() {
		float lucFilesSize = 0;

		for (OfflineDirectionInfo di:listDirsInfo) {
			lucFilesSize += di.getFilesSize();
		}

		return lucFilesSize;
	}

	public float getZipFilesSize() {
		float lucFilesSize = 0;

		for (OfflineDirectionInfo di:listDirsInfo) {
			lucFilesSize += di.getZipFilesSize() / (1024f*1024f);
		}

		return lucFilesSize;
	}

	/**
	 * Creates shallow copy of language pack object
	 * @param ALanguagePackInfo language pack to copy
	 * @return shallow copied language pack object
	 */
	public static LanguagePackInfo copy(LanguagePackInfo ALanguagePackInfo) {
		// The copy is shallow: the direction list, the inner list and the task are shared with the
		// source, so changing a list through one object changes both.
		LanguagePackInfo lanpackinfo = new LanguagePackInfo(
				ALanguagePackInfo.contentId, ALanguagePackInfo.code);

		lanpackinfo.title = ALanguagePackInfo.title;
		lanpackinfo.descr = ALanguagePackInfo.descr;
		lanpackinfo.flagImgURL = ALanguagePackInfo.flagImgURL;
		lanpackinfo.dirName = ALanguagePackInfo.dirName;
		lanpackinfo.dirDescr = ALanguagePackInfo.dirDescr;
		lanpackinfo.pbName = ALanguagePackInfo.pbName;
		lanpackinfo.pbDescr = ALanguagePackInfo.pbDescr;
		lanpackinfo.pbFilesSize = ALanguagePackInfo.pbFilesSize;
		lanpackinfo.pbZipFilesSize = ALanguagePackInfo.pbZipFilesSize;
		lanpackinfo.isSelectedPhrasebooks = ALanguagePackInfo.isSelectedPhrasebooks;
		lanpackinfo.ocr1Name = ALanguagePackInfo.ocr1Name;
		lanpackinfo.ocr1Descr = ALanguagePackInfo.ocr1Descr;
		lanpackinfo.ocr1FilesSize = ALanguagePackInfo.ocr1FilesSize;
		lanpackinfo.ocr1ZipFilesSize = ALanguagePackInfo.ocr1ZipFilesSize;
		lanpackinfo.ocr1Id = ALanguagePackInfo.ocr1Id;
		lanpackinfo.ocr2Name = ALanguagePackInfo.ocr2Name;
		lanpackinfo.ocr2Descr = ALanguagePackInfo.ocr2Descr;
		lanpackinfo.ocr2FilesSize = ALanguagePackInfo.ocr2FilesSize;
		lanpackinfo.ocr2ZipFilesSize = ALanguagePackInfo.ocr2ZipFilesSize;
		lanpackinfo.ocr2Id = ALanguagePackInfo.ocr2Id;
		lanpackinfo.isSelectedOcr1 = ALanguagePackInfo.isSelectedOcr1;
		lanpackinfo.isSelectedOcr2 = ALanguagePackInfo.isSelectedOcr2;
		lanpackinfo.edName = ALanguagePackInfo.edName;
		lanpackinfo.edDescr = ALanguagePackInfo.edDescr;
		lanpackinfo.edFilesSize = ALanguagePackInfo.edFilesSize;
		lanpackinfo.edZipFilesSize = ALanguagePackInfo.edZipFilesSize;
		lanpackinfo.isSelectedDictionary = ALanguagePackInfo.isSelectedDictionary;
		lanpackinfo.hasNewPhrasebook = ALanguagePackInfo.hasNewPhrasebook;
		lanpackinfo.hasNewDictionary = ALanguagePackInfo.hasNewDictionary;
		lanpackinfo.hasNewOcr1 = ALanguagePackInfo.hasNewOcr1;
		lanpackinfo.hasNewOcr2 = ALanguagePackInfo.hasNewOcr2;
		lanpackinfo.listDirsInfo = ALanguagePackInfo.listDirsInfo;
		lanpackinfo.task = ALanguagePackInfo.task;
		lanpackinfo.state = ALanguagePackInfo.state;
		lanpackinfo.pbState = ALanguagePackInfo.pbState;
		lanpackinfo.edState = ALanguagePackInfo.edState;
		lanpackinfo.ocr1State = ALanguagePackInfo.ocr1State;
		lanpackinfo.ocr2State = ALanguagePackInfo.ocr2State;
		lanpackinfo.isSelectedDirs = ALanguagePackInfo.isSelectedDirs;
		lanpackinfo.dirsState = ALanguagePackInfo.dirsState;
		lanpackinfo.isCross = ALanguagePackInfo.isCross;
		lanpackinfo.listInnerLP = ALanguagePackInfo.listInnerLP;

		return lanpackinfo;
	}

	/**
	 * Picks a button label from the pack state. NotPurchased returns the buy text followed by
	 * getPrice directly. NotInstalled shows the already-bought label for an all-directions pack
	 * and the install label otherwise. Downloading and Updating share the cancel label, and both
	 * canceling states share the canceling label. Any state not listed, such as None, keeps the
	 * initial internal label.
	 */
	public String getTitleState(Context context) {
		int lresId = R.string.button_action_internal;
		switch (state) {
		case NotPurchased:
			String lucTitle = context.getString(R.string.button_action_buy);
			lucTitle += getPrice();
			return lucTitle;

		case NotInstalled:
			if (isAllDirections()) {
				lresId = R.string.button_action_already_buy;
			} else {
				lresId = R.string.button_action_install;
			}
			break;
		case HasUpdates:    
			lresId = R.string.button_action_update;
			break;
		case Installed:          
			lresId = R.string.button_action_delete;
			break;
		case Purchasing:         
			lresId = R.string.button_action_purchasing;
			break;
		case Uninstalling:       
			lresId = R.string.button_action_uninstalling;
			break;
		case Downloading:        
		case Updating:           
			lresId = R.string.button_action_cancel;
			break;
		case CancelingUpdate:
		case CancelingInstall:
			lresId = R.string.button_action_canceling;
			break;
		default:
			break;
		}
		return context.getString(lresId);
	}

	@Override
	public ETask getTask() {
		return task;
	}

	@Override
	public void setTask(ETask task) {
		this.task = task;
	}

	@Override
	public String toString() {
		// Uses the raw code field rather than getCode, so a pack whose code comes from its
		// directions prints null here; the state setters' log lines include this text.
		return String.format("%s: %s", code, state);
	}
	
	/**
	 * Makes title describe dictionaries contained in current LP
	 * @param context context
	 * @return title of dictionaries (in parentheses) or null if there are no dictionaries
	 */
	public String getTitleAllDictionaries(Context context) {
		try {
			String luc = null;
			// Each direction with a dictionary adds its source title. The first one opens the
			// parenthesis and each later one is preceded by a comma, so titles A and B give (A,
			// B).
			for (OfflineDirectionInfo di:listDirsInfo) {
				if (di.hasDictionary()) {
					luc = (luc == null ? "(" : luc.concat(", ")).concat(di.getTitleSource(context.getResources()));
				}
			}
			if (luc != null) luc = luc.concat(")");
			return luc;
		}
		catch (Exception AException) {
			return null;
		}
	}
	
	/**
	 * Makes title describe phrasebooks contained in current LP
	 * @param context context
	 * @return title of phrasebooks (in parentheses) or null if there are no phrasebooks
	 */
	public String getTitleAllPhrasebooks(Context context) {
		try {
			String luc = null;
			for (OfflineDirectionInfo di:listDirsInfo) {
				PhraseBookInfo pbi = di.getPhraseBook();
				if (pbi != null) {
					// Built the same way as the dictionary title, using each phrasebook's own
					// title and skipping directions that have no phrasebook.
					luc = (luc == null ? "(" : luc.concat(", ")).concat(pbi.getTitle(context.getResources()));
				}
			}
			if (luc != null) luc = luc.concat(")");
			return luc;
		}
		catch (Exception AException) {
			return null;
		}
	}
	
	/**
	 * Makes title describe OCRs contained in current LP
	 * @param context context
	 * @return title of OCRs (in parentheses) or null if there are no directions
	 */
	public String getTitleAllOcr(Context context) {
		try {
			String luc = null;
			for (OfflineDirectionInfo di:listDirsInfo) {
				// Every direction is listed whether or not it has OCR data, so the result is null
				// only for an empty list or after an exception.
				luc = (luc == null ? "(" : luc.concat(", ")).concat(di.getTitleSource(context.getResources()));
			}
			if (luc != null) luc = luc.concat(")");
			return luc;
		}
		catch (Exception AException) {
			return null;
		}
	}
}
