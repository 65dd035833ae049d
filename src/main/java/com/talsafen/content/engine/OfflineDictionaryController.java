/*
 * Keeps offline dictionary databases in an offlineDict folder under the app's external files
 * directory, and records in private shared preferences which source_target directions are
 * installed and which dictionary version was loaded. install and installInternalDicts first call
 * bind on a staging folder, so each .bin database gets an OPTIONS table with a BINDING row. They
 * then move or copy the files into the dictionary folder and append direction keys to the saved
 * list. The list is stored as OfflineDirectionInfo.toString values joined with "|". delete,
 * checkNewVersion and the file-list helpers read back either that list, the saved version or the
 * folder contents.
 */
package com.talsafen.content.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.talsafen.content.R;
import com.talsafen.promtservicelib.PMTUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Управляет работой с офлайн-словарями и словарями из ресурсов программы
 *
 */

public class OfflineDictionaryController
{
    private static final String LOG_TAG = OfflineDictionaryController.class.getSimpleName();

    /**Привязывает к содержимому из пути, активационную строку*/
    private static void bind(Context ctx, File path)
    {
        log("bind()");
        // Every entry of the folder is visited, but only names matching the pattern below are
        // opened as databases.
        File[] files = path.listFiles();
        for (File file : files) {
            SQLiteDatabase db = null;
            // только файловые базы данных
            Pattern r = Pattern.compile(".*\\.bin");
            Matcher m = r.matcher(file.getName());
            if (!m.matches()) continue;
            try {
                // NO_LOCALIZED_COLLATORS opens the database without the locale setup Android
                // otherwise performs on open.
                db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                if (db != null) {
                    db.beginTransaction();
                    // создаем таблицу с настройками
                    db.execSQL("CREATE TABLE OPTIONS (name TEXT, value TEXT);");
                    ContentValues values = new ContentValues();
                    values.put("name", "BINDING");
                    // The stored value comes from a PMTUtils call on a text that includes the file
                    // name, so each database gets its own value.
                    values.put("value", PMTUtils.obfuscate("This is offline dictionary file " + file.getName(), ctx));
                    db.insert("OPTIONS", null, values);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            } catch (Exception e) {
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }


    //здесь с помощью листа из ContentStore определяется, установлен словарь или нет
    public static boolean checkDictByDir(Context ctx, int source, int target) {
        // Stays false when the pack list cannot be read, throws, or holds no pack for the pair.
        boolean isInstalled = false;
        try {

            List<LanguagePackInfo> listPacks = ContentStore.readLanguagePacks(ctx, null);

            if (listPacks != null) {
                for (LanguagePackInfo lp : listPacks) {
                    // The first pack matching the pair decides the result; the loop stops there
                    // even if its dictionary state is None.
                    if (lp.isThis(source, target)) {
                        if (lp.getDictionaryState() != ILanguagePack.EContentState.None)
                            isInstalled = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }
        return (isInstalled);
    }

    /**Проверяет, новее ли версия news установленной версии словарей*/
    public static boolean checkNewVersion(Context ctx, String news)
    {
        String installed = loadInstalledVersion(ctx);
        if (installed == null || news == null)
            return(false);

        // Plain string comparison, character by character: installed "1.2" and news "1.3" give
        // true, equal strings give false.
        return(installed.compareTo(news) < 0);
    }

    /**Удаляет словари языкового пакета и сохраняет список установленных
     * @param ctx - контекст приложения*/
    public static void delete(Context ctx, LanguagePackInfo info) {
        if (info == null)
            return;
        log("delete(" + info.toString() + ")");
        // With no saved list nothing is recorded as installed, so no files are removed either.
        List<String> _list = loadInstalledList(ctx);
        if (_list == null)
            return;
        int size = _list.size();
        int count = 0;
        for (OfflineDirectionInfo dir : info.getOfflineDirs()) {
            if (_list.contains(dir.toString())) {
                if (_list.remove(dir.toString())) {
                    count++;
                }
            }
        }
        File path = getFolderDict(ctx);
        // Example: saved list [en_ru, de_ru] and a pack with only en_ru gives size 2 and count 1,
        // so only files whose names contain "en_ru" are deleted and the version is kept.
        if (size == count) { // удаляем все
            PMTUtils.deleteDirectory(path);
            saveInstalledVersion(ctx, null);// удаляем запись о последней загруженной версии словарей
        }
        else {
            if (path.exists()) {
                for (File file : path.listFiles()) {
                    for (OfflineDirectionInfo dir : info.getOfflineDirs()) {
                        if (file.getName().contains(dir.toString())) {
                            file.delete();
                            break;
                        }
                    }
                }
            }
        }
        // The reduced list is saved in both branches; an empty list removes the preference key.
        saveInstalledList(ctx, _list);
    }

    /**
     * Returns the caller's own list with entries removed, since result aliases newFileList: what
     * remains are the files not yet present in the dictionary folder, matched by substring of the
     * on-disk name.
     */
    public static List<OfflineDictionaryConfigHandler.DictFileInfo> getActualListFileInfo(Context ctx, List<OfflineDictionaryConfigHandler.DictFileInfo> newFileList) {
        if (newFileList == null)
            return(null);

        List<OfflineDictionaryConfigHandler.DictFileInfo> result = newFileList;

        File path = getFolderDict(ctx);

        if (path.exists()) {
            File[] files = path.listFiles();
            for (File file : files) {
                Iterator iterator = result.iterator();
                while (iterator.hasNext()) {
                    OfflineDictionaryConfigHandler.DictFileInfo dictFile = (OfflineDictionaryConfigHandler.DictFileInfo)iterator.next();
                    if (file.getName().contains(dictFile.getFileName())) {
                        // Removing from the list while its iterator is open is only workable
                        // because the loop breaks right after the removal.
                        result.remove(dictFile);
                        break;
                    }
                }
            }
        }

        return(result);
    }

    /**
     * Builds a new list of entries whose file names equal, ignoring case, a file already in the
     * dictionary folder; returns an empty list when the folder does not exist.
     */
    public static List<OfflineDictionaryConfigHandler.DictFileInfo> getCurrentListFileInfo(Context ctx, List<OfflineDictionaryConfigHandler.DictFileInfo> newFileList) {
        if (newFileList == null)
            return(null);

        List<OfflineDictionaryConfigHandler.DictFileInfo> result = new ArrayList<>();

        File path = getFolderDict(ctx);

        if (path.exists()) {
            File[] files = path.listFiles();
            for (File file : files) {
                Iterator iterator = newFileList.iterator();
                while (iterator.hasNext()) {
                    OfflineDictionaryConfigHandler.DictFileInfo dictFile = (OfflineDictionaryConfigHandler.DictFileInfo)iterator.next();
                    if (file.getName().equalsIgnoreCase(dictFile.getFileName())) {
                        result.add(dictFile);
                        break;
                    }
                }
            }
        }

        return(result);
    }

    /**
     * All install, delete and listing methods resolve the same folder through this helper.
     */
    private static File getFolderDict(Context ctx) {
        String extDir = PMTUtils.getExternalFilesDir(ctx);
        return(new File(extDir.concat("/offlineDict")));
    }

    /**Устанавливает содержимое из загруженного пути path на устройство
     * и привязывает загруженные словари к приложению
     * @param ctx - контекст приложения
     * @param path - путь к загруженным словарям*/
    public static boolean install(Context ctx, File path, LanguagePackInfo info) {
        log("install(" + info.toString() + ")");
        try {
            // An update replaces the whole dictionary folder; without one, files are merged into
            // it.
            boolean update = false;
            OfflineDictionaryInfo onlineDictInfo = LanguagePackHelper.getDictionaryInfo();
            if (onlineDictInfo != null)
                update = onlineDictInfo.hasUpdate();

            // Binding runs on the staging folder, so the OPTIONS row is written before the files
            // are moved or copied.
            bind(ctx, path);

            File folderDict = getFolderDict(ctx);
            List<String> _list = loadInstalledList(ctx);
            if (update) {
                if (_list == null)
                    _list = new ArrayList<>();
                // The old folder is removed before the move so no stale files survive an update.
                PMTUtils.deleteDirectory(folderDict);
                PMTUtils.moveDirectory(path, folderDict);
                // удаляем флаг в онлайн словарях
                onlineDictInfo.setUpdate(false);

                // Only directions marked by OfflineDictionaryInfo.loadInfo through
                // setDictionary(true) are recorded, and each key is added once.
                for (OfflineDirectionInfo dir : info.getOfflineDirs())
                    if (dir.hasDictionary() && !_list.contains(dir.toString())) {
                        _list.add(dir.toString());
                    }
                saveInstalledList(ctx, _list);
            }
            else {
                // With no saved list the whole staging folder is moved; otherwise each file is
                // copied over any file of the same name.
                if (_list == null) {
                    PMTUtils.moveDirectory(path, folderDict);
                    _list = new ArrayList<>();
                }
                else { // copy files
                    for (File file : path.listFiles()) {
                        PMTUtils.copyFile(file, new File(folderDict, file.getName()));
                    }
                }

                for (OfflineDirectionInfo dir : info.getOfflineDirs())
                    if (dir.hasDictionary() && !_list.contains(dir.toString())) {
                        _list.add(dir.toString());
                    }
                saveInstalledList(ctx, _list);
            }

            // The version is saved on both branches whenever online dictionary info exists.
            if (onlineDictInfo != null)
                saveInstalledVersion(ctx, onlineDictInfo.getVersionAndURL().getVersion());

            return(true);
        } catch (Exception e) {
            OfflineDictionaryController.log("install()", e);
            return(false);
        }
    }

    //метод для получения имеющихся словарей из апк и установки их
    public static boolean installInternalDicts(Context ctx) {
        log("installInternalDicts");
        File folder = new File(Const.getFolderDownload(ctx, 3));
        if (!folder.exists()) folder.mkdirs();

        try {
            // A failure to open or unpack the bundled asset returns false before the dictionary
            // folder or preferences are touched.
            InputStream in = ctx.getAssets().open("offlineDict2.zip");
            PMTUtils.unZip(in, folder.getAbsolutePath());
        } catch (Exception e) {
            log("installInternalDicts: " + e.toString());
            return(false);
        }

        OfflineDictionaryInfo onlineDictInfo = LanguagePackHelper.getDictionaryInfo();

        try {
            bind(ctx, folder);

            File folderDict = getFolderDict(ctx);
            List<String> _list = loadInstalledList(ctx);
            if (_list == null) {
                PMTUtils.moveDirectory(folder, folderDict);
                _list = new ArrayList<>();
            } else { // copy files
                for (File file : folder.listFiles()) {
                    PMTUtils.copyFile(file, new File(folderDict, file.getName()));
                }
            }

            // Each resource entry keeps its first two "_"-separated parts, so "en_ru_x" is
            // recorded as "en_ru"; an entry without "_" throws and the method returns false.
            List<String> list = new ArrayList(Arrays.asList(ctx.getResources().getStringArray(R.array.ed_internal)));
            for (int i = 0; i < list.size(); i++){
                String[] p = list.get(i).split("_");
                _list.add(String.format("%s_%s", p[0], p[1]));
            }
            saveInstalledList(ctx, _list);
            if (onlineDictInfo != null)
                saveInstalledVersion(ctx, onlineDictInfo.getVersionAndURL().getVersion());

            return(true);
        } catch (Exception e) {
            OfflineDictionaryController.log("install()", e);
            return(false);
        }
    }

    /**Загружает установленный список
     * @param ctx - контекст приложения*/
    public static List<String> loadInstalledList(Context ctx) {
        log("loadInstalledList()");
        List<String> list = null;
        try {
            SharedPreferences cfg = ctx.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
            String value = cfg.getString("PREF_LIST_INSTALLED_DICTS", null);
            if (value == null) {
                return(null);
            }

            // A missing key and an empty string both yield null, so callers treat them alike as
            // "nothing installed".
            if (value.isEmpty())
                return(null);

            list = new ArrayList<>();
            // The separator is a regex, hence the escaped bar; the result is a mutable ArrayList
            // that delete and install change in place.
            list.addAll(Arrays.asList(TextUtils.split(value, "\\|")));
        } catch (Exception e) {
            log("loadInstalledList()", e);
            list = null;
        }
        return(list);
    }

    @Deprecated
    public static List<String> loadInstalledListOld(Context ctx, LanguagePackInfo info) {
        log("loadInstalledListOld()");
        List<String> list = new ArrayList<>();
        // check if folder is exists
        try {
            File folderDict = getFolderDict(ctx);
            if (folderDict.exists()) {
                for (String fileName : folderDict.list()) {// list directorys
                    for (OfflineDirectionInfo dir : info.getOfflineDirs()) {// for all offline directions
                        if (fileName.contains(dir.toString())) {
                            list.add(dir.toString());
                            if (list.size() == info.getOfflineDirs().size()) {
                                // трансформировали старую структуру списка установленных в новую для работы с новой версией
                                saveInstalledList(ctx, list);
                                return (list);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log("loadInstalledListOld()", e);
        }
        return(null);
    }

    /**Загружает версию установленного словаря
     * @param ctx - контекст приложения*/
    public static String loadInstalledVersion(Context ctx)
    {
        log("loadInstalledVersion()");
        try {
            SharedPreferences cfg = ctx.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
            // Returns null when no version was saved or saveInstalledVersion(null) removed it.
            return(cfg.getString("PREF_DICTS_VERSION", null));
        }
        catch(Exception e) {
            OfflineDictionaryController.log("getInstalledVersion()", e);
            return(null);
        }
    }

    private static void log(String text)
    {
        Log.d(LOG_TAG, text);
    }

    /**Сохраняет установленный список
     * @param ctx - контекст приложения*/
    public static void saveInstalledList(Context ctx, List<String> list) {
        log("saveInstalledList()");
        try {
            SharedPreferences cfg = ctx.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
            // A null or empty list removes the key instead of storing "", matching how
            // loadInstalledList reads it back.
            if (list != null && list.size() > 0) {
                String value = TextUtils.join("|", list);
                cfg.edit().putString("PREF_LIST_INSTALLED_DICTS", value).commit();
            }
            else
                cfg.edit().remove("PREF_LIST_INSTALLED_DICTS").commit();
        }
        catch(Exception e) {
            log("saveInstalledList()", e);
        }
    }

    /**Сохраняет версию из словаря
     * @param ctx - контекст приложения*/
    public static void saveInstalledVersion(Context ctx, String version)
    {
        log("saveInstalledVersion(" + version + ")");
        SharedPreferences cfg = ctx.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
        // Passing null removes the key, which makes checkNewVersion return false afterwards.
        if (version != null)
            cfg.edit().putString("PREF_DICTS_VERSION", version).commit();
        else
            cfg.edit().remove("PREF_DICTS_VERSION").commit();
    }

    /**
     * Adds the exception text to the message, or a fixed marker when the exception is null.
     */
    private static void log(String message, Exception e)
    {
        if (e != null)
            log(message.concat(": ").concat(e.toString()));
        else
            log(message.concat(": ").concat("Exception = null"));
    }
}
