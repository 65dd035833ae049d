/*
 * Describes one translation direction between a source and a target language code, with its
 * download URL, version, files and flags for being internal, online, updated or having a
 * dictionary. toString gives the source_target key that OfflineDictionaryController stores in the
 * installed list and matches against file names. The size getters sum the attached FileInfo list
 * when one is set and otherwise fall back to the stored totals. equals matches on source and
 * target only, but also copies the other object's internal flag and recomputes hasUpdates from the
 * two versions.
 */
package com.talsafen.content.engine;

import android.content.res.Resources;

import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.ArrayList;
import java.util.List;

public class OfflineDirectionInfo implements IOfflineDirection
{
	private List<FileInfo> files;
	private String url, version, dirCode, source, target,
            cross; // Для двухшаговых переводов

	private PMTUtils.Direction dir;
    private boolean isInternal = false;
    private boolean hasUpdates = false;
    private boolean hasDictionary = false;
    private boolean isOnline = false;

    private float filesSize = 0; // Суммированный размер файлов направления в Мбайтах
    private long filesZipSize = 0; // Суммированный размер файлов направления в архиве в байтах

    private PhraseBookInfo phraseBook = null;
    private OcrLanguageData ocrData = null;

	public OfflineDirectionInfo(String source, String target)
	{
		this.dir = new PMTUtils.Direction(source, target);
		this.source = source;
		this.target = target;
	}

    /**
     * Pads each dot-separated part to two digits so strings compare by number: "1.2.10" becomes
     * "01.02.10." and sorts after "01.02.09."; a non-numeric part throws NumberFormatException.
     */
    public static String normalizeVersion(String version) {
        String[] strings = version.split("\\.");
        String result = "";
        for (String s : strings)
            result += String.format("%02d", Integer.parseInt(s)) + ".";
        return(result);
    }

	@Override
	public boolean equals(Object object)
	{
		if (object instanceof IOfflineDirection) {
			IOfflineDirection direction = (IOfflineDirection)object;
			if (direction.getSource().equals(getSource()) && direction.getTarget().equals(getTarget())) {
				setInternal(direction.isInternal());
				// hasUpdates becomes true when the other object's version is lower than this
				// one's; both versions must be non-null for the comparison.
				hasUpdates = normalizeVersion(direction.getVersion()).compareTo(normalizeVersion(getVersion())) < 0;
				return(true);
			}
		}
		return(super.equals(object));
	}

	@Override
	public int hashCode()
	{
		// Uses the same source and target that equals compares, so equal directions hash alike.
		return 31 * (source == null ? 0 : source.hashCode()) + (target == null ? 0 : target.hashCode());
	}

    public String getCross() {
        return this.cross;
    }

	public PMTUtils.Direction getDir()
	{
		return dir;
	}

	@Override
	public String getDirCode()
	{
		return dirCode;
	}

	public List<FileInfo> getFiles()
	{
		return files;
	}

	/**
	 * Matches the type exactly, case included, and returns null rather than an empty list when
	 * nothing matches.
	 */
	public List<FileInfo> getFilesByType(String type) {
        List<FileInfo> result = new ArrayList<>();
        if (files != null) {
            for (FileInfo f : files) {
                if (f.getFileType().equals(type))
                    result.add(f);
            }
        }
        if (result.size() == 0)
            return(null);
        return (result);
    }

	/**Возвращает суммированный размер файлов направления в Мбайтах*/
	public float getFilesSize()
	{
		// When a file list is set its sizes are summed and the value from setFilesSize is ignored.
		float filesSize = 0;
		if (files != null) {
			for (FileInfo fi : files) {
				filesSize += fi.getFileSize();
			}
		}
		else {
			filesSize = this.filesSize;
		}
		return(filesSize);
	}

	public OcrLanguageData getOcrData() {
        return ocrData;
    }

	public PhraseBookInfo getPhraseBook() {
        return phraseBook;
    }

	/**Возвращает суммированный размер файлов направления архива в байтах*/
	public long getZipFilesSize()
	{
		long filesZipSize = 0;
		if (files != null) {
			for (FileInfo fi : files) {
				filesZipSize += fi.getZipFileSize();
			}
		}
		else {
			filesZipSize = this.filesZipSize;
		}
		return(filesZipSize);
	}

	@Override
	public String getSource()
	{
		return source;
	}

	@Override
	public String getTarget()
	{
		return target;
	}

	public String getTitle(Resources res)
	{
		// Turns the dash in the direction title into a spaced arrow, for example "English-Russian"
		// becomes "English → Russian".
		return dir.getTitle(res).replace("-", " \u2192 ");
	}

	public String getTitleSource(Resources res)
	{
		return dir.getTitleSource(res);
	}

	public String getTitleTarget(Resources res)
	{
		return dir.getTitleTarget(res);
	}

	public String getUrl()
	{
		return url;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	public boolean hasDictionary()
	{
		return this.hasDictionary;
	}

	// есть обновления
	public boolean hasUpdates() {
        return hasUpdates;
    }

	@Override
	public boolean isInternal()
	{
		return isInternal;
	}

    @Override
    public boolean isOnline() {
        return isOnline;
    }

	public void setCross(String cross) {
        this.cross = cross;
    }

	public void setDictionary(boolean hasDictionary)
	{
		this.hasDictionary = hasDictionary;
	}

	@Override
	public void setDirCode(String dirCode)
	{
		this.dirCode = dirCode;
	}

	/**Устанавлиет список файлов направления*/
	public void setFiles(List<FileInfo> files)
	{
		this.files = files;
	}

	/**Устанавливает суммированный размер файлов направления в Мбайтах*/
	public void setFilesSize(float filesSize)
	{
		this.filesSize = filesSize;
	}

	/**Устанавливает суммированный размер файлов направления архива в байтах*/
	public void setFilesZipSize(long filesZipSize)
	{
		this.filesZipSize = filesZipSize;
	}

	@Override
	public void setInternal(boolean isInternal)
	{
		this.isInternal = isInternal;
	}

	public void setOcrData(OcrLanguageData ocrData) {
        this.ocrData = ocrData;
    }

    @Override
	public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public void setPhraseBook(PhraseBookInfo phraseBook) {
        this.phraseBook = phraseBook;
    }

	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	public void setVersion(String version)
	{
		this.version = version;
	}

    @Override
    public String toString() {
        return(String.format("%s_%s", source, target));
    }
}
