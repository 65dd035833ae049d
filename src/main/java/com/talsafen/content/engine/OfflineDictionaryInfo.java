/*
 * Holds the server-side description of the offline dictionary: a VersionAndURL, an update flag and
 * the DictFileInfo entries set through setFiles. loadInfo and getFiles(LanguagePackInfo) walk
 * those entries against a language pack's offline directions. DICTIONARY entries belong to the
 * whole pack, DIRECTION entries to one source/target pair, and LANGUAGE entries to a source
 * language. loadInfo also marks matching directions with setDictionary(true), which
 * OfflineDictionaryController.install later reads to decide which keys to record as installed.
 */
package com.talsafen.content.engine;

import java.util.ArrayList;
import java.util.List;

/**Хранит сведения о версии и файлах офлайн-словарей*/
public class OfflineDictionaryInfo
{
    /**
     * File types are compared with these constants ignoring case.
     */
    public static final String  TYPE_DIRECTION = "DIRECTION";
    public static final String TYPE_LANGUAGE = "LANGUAGE";
    public static final String TYPE_DICTIONARY = "DICTIONARY";

    private VersionAndURL info;
    /**
     * Set through setUpdate; OfflineDictionaryController.install clears it after replacing the
     * dictionary folder.
     */
    private boolean hasUpdate;
    private List<OfflineDictionaryConfigHandler.DictFileInfo> files;

    public OfflineDictionaryInfo(VersionAndURL info)
    {
        this.info = info;
    }

    public OfflineDictionaryInfo(String version, String url)
    {
        info = new VersionAndURL();
        info.setVersion(version);
        info.setUrl(url);
    }

    /**Возвращает файлы*/
    public List<OfflineDictionaryConfigHandler.DictFileInfo> getFiles()
    {
        return files;
    }

    /**Возвращает ссылку загрузки словаря*/
    public String getURL()
    {
        // Yields an empty string, not null, when no version info was given.
        return(info != null ? info.getUrl() : "");
    }

    /**Возвращает информацию о версии*/
    public VersionAndURL getVersionAndURL()
    {
        return(info);
    }

    // есть ли обновление
    public boolean hasUpdate()
    {
        return hasUpdate;
    }

    /**Вычисляет размеры словарных файлов языкового пакета и возвращает признак наличия словаря*/
    public boolean loadInfo(LanguagePackInfo langInfo)
    {
        // Without files or a pack the method reports no dictionary and leaves the pack's sizes
        // untouched.
        if (files == null || langInfo == null)
            return false;

        List<OfflineDirectionInfo> offlineDirs = langInfo.getOfflineDirs();
        if (offlineDirs == null) {
            return false;
        }

        int dirsCount = offlineDirs.size();
        boolean hasDict = false;

        float _filesSize = 0;
        float _fileZipSize = 0, _temp;
        for (OfflineDictionaryConfigHandler.DictFileInfo df : files) {
            if (df.getFileType().equalsIgnoreCase(TYPE_DICTIONARY)) {
                // A DICTIONARY file is spread evenly over the directions: a 4194304-byte zip with
                // two directions adds 4194304 / 1024 / 1024 / 2 = 2.0 MB.
                _filesSize += df.getFileSize() / dirsCount;
                _temp = df.getZipFileSize() / 1024f / 1024f / dirsCount;
                _fileZipSize += _temp;
                continue;
            }

            for (OfflineDirectionInfo dir : offlineDirs) {
                if (df.getFileType().equalsIgnoreCase(TYPE_DIRECTION)) {
                    if (dir.getSource().equalsIgnoreCase(df.getLangSrc()) && dir.getTarget().equalsIgnoreCase(df.getLangTgt())) {
                            // Only DIRECTION matches set hasDict; DICTIONARY and LANGUAGE entries
                            // alone never make the method return true.
                            hasDict = true;
                            _filesSize += df.getFileSize();
                            _temp = df.getZipFileSize() / 1024f / 1024f;
                            _fileZipSize += _temp;
                            dir.setDictionary(true);
                        }
                }
                else if (df.getFileType().equalsIgnoreCase(TYPE_LANGUAGE)) {
                    // Counted once, even when several directions share this source.
                    if (dir.getSource().equalsIgnoreCase(df.getLang())) {
                        _filesSize += df.getFileSize();
                        _temp = df.getZipFileSize() / 1024f / 1024f;
                        _fileZipSize += _temp;
                        break;
                    }
                }
            }
        }

        // Sizes are written to the pack only when at least one direction matched.
        if (hasDict) {
            langInfo.setEdFilesSize(_filesSize);
            langInfo.setEdZipFilesSize(_fileZipSize);
        }

        return hasDict;
    }

    public void setFiles(List<OfflineDictionaryConfigHandler.DictFileInfo> files)
    {
        this.files = files;
    }

    /**Устанавливает признак необходимости обновления словарей*/
    public void setUpdate(boolean hasUpdate)
    {
        this.hasUpdate = hasUpdate;
    }

    /**
     * Same selection rules as loadInfo(). DICTIONARY files are always included, and a LANGUAGE
     * file appears once, even when several directions share its source. Returns null when there
     * are no files or directions.
     */
    public List<OfflineDictionaryConfigHandler.DictFileInfo> getFiles(LanguagePackInfo langInfo) {
        if (langInfo == null) {
            return null;
        }

        List<OfflineDirectionInfo> offlineDirs = langInfo.getOfflineDirs();
        if (offlineDirs == null) {
            return null;
        }

        if (files == null)
            return null;

        // Directions are not marked here, unlike in loadInfo.
        List<OfflineDictionaryConfigHandler.DictFileInfo> _fileList = new ArrayList<>();

        for (OfflineDictionaryConfigHandler.DictFileInfo df : files) {
            if (df.getFileType().equalsIgnoreCase(TYPE_DICTIONARY)) {
                _fileList.add(df);
                continue;
            }

            for (OfflineDirectionInfo dir : offlineDirs) {
                if (df.getFileType().equalsIgnoreCase(TYPE_DIRECTION)) {
                    if (dir.getSource().equalsIgnoreCase(df.getLangSrc()) && dir.getTarget().equalsIgnoreCase(df.getLangTgt())) {
                        _fileList.add(df);
                    }
                }
                else if (df.getFileType().equalsIgnoreCase(TYPE_LANGUAGE)) {
                    if (dir.getSource().equalsIgnoreCase(df.getLang())) {
                        _fileList.add(df);
                        break;
                    }
                }
            }
        }
        return _fileList;
    }
}
