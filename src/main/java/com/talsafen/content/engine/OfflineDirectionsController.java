/*
 * Installs, lists and removes direction data folders under an install root, and keeps two records
 * of what is installed in step: a pipe-joined list plus per-direction versions in the private
 * SharedPreferences file PREF_NAME, and a [Directions] text file named dirs in the root. Built-in
 * folders come from the assets archive dirs.zip, while external ones are copied from a source
 * folder described by a LanguagePackInfo. After each folder lands, installDirection writes its
 * .sec file and, if missing, its dicts.inf and topics.ini indexes. Most install and delete paths
 * end with updateFileDirs followed by saveListInstalledDirs, and the external install and delete
 * paths also raise a one-shot flag that loadIsCacheDelete reads and clears. getInstalledDirections
 * merges resource arrays, the saved list and folder sizes into OfflineDirectionInfo entries, while
 * updateLangPackDescr and updateTopicName fill display texts from localisation XML.
 */
package com.talsafen.content.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talsafen.content.R;
import com.talsafen.promtservicelib.BaseConnector;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Slid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static and no field is mutable; every piece of state lives in the PREF_NAME
 * preferences or in files under the install root.
 */
public class OfflineDirectionsController {

    private static final String LOG_TAG = "OfflineDirectionsController";
    /**
     * Name of the single preferences file that holds the installed list, the install path, the
     * version entries and the cache-delete flag.
     */
    private static final String PREF_NAME = "PREF_OFFLINE_DIRECTIONS";
    private static final String PREF_INSTALL_DIRECTIONS = "installed";
    private static final String PREF_PATH_INSTALLED = "path";
    /**
     * Prefix for version keys: ver_ plus dirId for a folder version, or ver_ plus dirId, an
     * underscore and a language for per-language data versions.
     */
    private static final String PREF_DIRECTION_VERSION = "ver_";
    /**
     * Folder and file constants begin with a slash because they are appended to a path string
     * without a separator, so a folder path P plus FOLDER_DICTS gives P/dicts.
     */
    public static final String FOLDER_MEMS = "/mems";
    public static final String FOLDER_TOPICS = "/topics";
    public static final String FOLDER_DICTS = "/dicts";
    public static final String FILE_SEC = "/.sec";
    private static final String FILE_TOPICS = "/topics/topics.ini";
    private static final String FILE_DICTS = "/dicts/dicts.inf";
    /**
     * Index file in the install root written by updateFileDirs; it is deleted before built-in
     * folders are reinstalled so a stale list does not survive.
     */
    private static final String FILE_DIRS = "/dirs";
    /**
     * Asset archive unpacked into the install root to restore the built-in direction folders.
     */
    private static final String FILE_DIRS_INTERNAL = "dirs.zip";
    /**
     * The dicts.inf and topics.ini indexes are written as Windows-1251 bytes, while the .sec and
     * dirs files use UTF-8.
     */
    private static final String ENCODING_FILE_TOPICS = "Windows-1251";
    private static final String ENCODING_FILE_DICTS = "Windows-1251";
    private static final String ENCODING_FILE_SEC = "UTF-8";
    private static final String ENCODING_FILE_DIRS = "UTF-8";
    /**
     * Used as substring tests, not true extension checks: a file is indexed if its name merely
     * contains .tpi or .sdc.
     */
    private static final String FILTER_FILE_TOPICS = ".tpi";
    private static final String FILTER_FILE_DICTS = ".sdc";
    private static final String PREF_IS_CACHE_DELETE = "isCacheDelete";
    private static final String FILTER_MAIN = "main.so";

    /**
     * Values of the type attribute on child elements of an lp element in the pack description XML;
     * each one selects one LanguagePackInfo setter.
     */
    private static final String TYPE_LP_NAME = "name";
    private static final String TYPE_LP_DESCR = "desc";
    private static final String TYPE_DIR_NAME = "translator.name";
    private static final String TYPE_DIR_DESCR = "translator.desc";
    private static final String TYPE_PB_NAME = "phrasebook.name";
    private static final String TYPE_PB_DESCR = "phrasebook.desc";
    private static final String TYPE_ED_NAME = "dictionary.name";
    private static final String TYPE_ED_DESCR = "dictionary.desc";
    private static final String TYPE_OCR1_NAME = "ocr1.name";
    private static final String TYPE_OCR1_DESCR = "ocr1.desc";
    private static final String TYPE_OCR2_NAME = "ocr2.name";
    private static final String TYPE_OCR2_DESCR = "ocr2.desc";
    /**
     * Element and attribute names read from the topic and pack description XML files.
     */
    private static final String TAG_DIR = "Direction";
    private static final String TAG_LP = "lp";
    private static final String ATTR_LANG = "lang";
    private static final String ATTR_ID = "id";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_TYPE = "type";

    /**
     * Prefers the app's own localisation string when it is non-empty, otherwise the device default
     * language; XML entries are matched against this value ignoring case.
     */
    private static String getAppLang(Context context) {
        String applocale = context.getResources().getString(R.string.id_loc);
        if (!applocale.isEmpty()) {
            return applocale;
        }
        return Locale.getDefault().getLanguage();
    }

    /**
     * Default install root, an offline subfolder of PMTUtils.getExternalFilesDir, used whenever no
     * path has been saved.
     */
    public static String getFolderRoot(Context context) {
        return PMTUtils.getExternalFilesDir(context) + "/offline";
    }

    /**
     * An empty or absent saved path falls back to getFolderRoot; any exception, for example from a
     * null context, yields null.
     */
    public static String loadInstalledPath(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String path = pref.getString(PREF_PATH_INSTALLED, "");
            if (path.equalsIgnoreCase("")) {
                return OfflineDirectionsController.getFolderRoot(context);
            }
            return path;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Stores the path synchronously with commit and returns true without checking commit's own
     * result; false comes only from a thrown exception.
     */
    public static boolean saveInstalledPath(Context context, String path) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            pref.edit().putString(PREF_PATH_INSTALLED, path).commit();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Downloaded topic localisation in internal storage; when present it takes priority over the
     * bundled raw resource in updateTopicName.
     */
    public static File getFileTopicsLoc(Context context) {
        return new File(context.getFilesDir(), "topics_loc.xml");
    }

    /**
     * Downloaded pack description localisation in internal storage; when present it takes priority
     * over R.raw.lp_descr_loc in updateLangPackDescr.
     */
    public static File getFileLpDescrLoc(Context context) {
        return new File(context.getFilesDir(), "lp_descr_loc.xml");
    }

    /**
     * Raises or clears the one-shot flag that loadIsCacheDelete consumes; a null context is
     * ignored.
     */
    private static void saveIsCacheDelete(Context context, boolean is) {
        log("saveIsCacheDelete(" + is + ")");
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putBoolean(PREF_IS_CACHE_DELETE, is).commit();
    }

    /**
     * Read-and-clear: a true value is reset to false before returning, so only the first caller
     * after an external install or delete sees true.
     */
    public static boolean loadIsCacheDelete(Context context) {
        log("loadIsCacheDelete()");
        if (context == null) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean value = pref.getBoolean(PREF_IS_CACHE_DELETE, false);
        if (value) {
            pref.edit().putBoolean(PREF_IS_CACHE_DELETE, false).commit();
        }
        return value;
    }

    /**
     * Both log overloads end here, and this body discards the message.
     */
    private static void log(String message) {
    }

    /**
     * Appends the exception text, or a fixed marker when ex is null, before passing the message
     * on.
     */
    private static void log(String message, Exception ex) {
        if (ex != null) {
            log(message + ": " + ex.toString());
        }
        else {
            log(message + ": " + "Exception = null");
        }
    }

    // Возвращает версию данных направления по ключу "dirId_lang"
    public static String loadVersionDir(Context context, String dirId, String lang) {
        // For dirId ab and lang en the key is ver_ab_en; a missing key and any failure both return
        // an empty string, unlike the two-argument overload, which returns null.
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getString(PREF_DIRECTION_VERSION + dirId + "_" + lang, "");
        }
        catch (Exception ex) {
            return "";
        }
    }

    // Сохраняет версию данных направления по ключу "dirId_lang"
    public static void saveVersionDir(Context context, String dirId, String lang, String value) {
        // Failures are swallowed, so the caller cannot tell whether the version was stored.
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            pref.edit().putString(PREF_DIRECTION_VERSION + dirId + "_" + lang, value).commit();
        }
        catch (Exception ex) {
        }
    }

    // Возвращает версию каталога направления
    public static String loadVersionDir(Context context, String dirId) {
        // Null or empty dirId and a missing key all give null; getInstalledDirections relies on
        // that null to fall back to the version in the dir_version resource array.
        if (dirId == null) {
            return null;
        }
        try {
            if (dirId.equalsIgnoreCase("")) {
                return null;
            }
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getString(PREF_DIRECTION_VERSION + dirId, null);
        }
        catch (Exception ex) {
            return null;
        }
    }

    // Сохраняет версию каталога направления, при null версия удаляется
    public static boolean saveVersionDir(Context context, String dirId, String value) {
        // Returns false for a null or empty dirId or on an exception; a null value removes the
        // key, which the failed-copy and delete paths use to forget a folder version.
        if (dirId == null) {
            return false;
        }
        try {
            if (dirId.equalsIgnoreCase("")) {
                return false;
            }
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (value != null) {
                pref.edit().putString(PREF_DIRECTION_VERSION + dirId, value).commit();
            }
            else {
                pref.edit().remove(PREF_DIRECTION_VERSION + dirId).commit();
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Maps three specific short names, compared ignoring case, to fixed entries that carry an =
     * part; any other value is returned unchanged. Applying it twice gives the same result, since
     * the longer entries no longer equal the short names.
     */
    private static String correctDirName(String value) {
        String newValue = value;
        if (newValue.compareToIgnoreCase("ri") == 0) {
            newValue = "ri=re,ei";
        }
        else if (newValue.compareToIgnoreCase("pr") == 0) {
            newValue = "pr=pe,er";
        }
        else if (newValue.compareToIgnoreCase("rp") == 0) {
            newValue = "rp=re,ep";
        }
        return newValue;
    }

    /**
     * True when the preferences file has no keys at all, or when reading it fails.
     */
    public static boolean isPrefEmpty(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getAll().isEmpty();
        }
        catch (Exception ex) {
            return true;
        }
    }

    /**
     * Returns null, not an empty list, when nothing is saved or reading fails. With cutLess each
     * entry is cut to its first two characters, so ri=re,ei becomes ri; an entry shorter than two
     * characters throws inside the try and also yields null.
     */
    public static List<String> loadListInstalledDirs(Context context, boolean cutLess) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String value = pref.getString(PREF_INSTALL_DIRECTIONS, "");
            if (value.equalsIgnoreCase("")) {
                return null;
            }
            List<String> list = new ArrayList<String>();
            // The pipe is escaped because TextUtils.split treats its second argument as a regular
            // expression.
            list.addAll(Arrays.asList(TextUtils.split(value, "\\|")));
            if (cutLess) {
                for (int i = 0; i < list.size(); i++) {
                    list.set(i, list.get(i).substring(0, 2));
                }
            }
            return list;
        }
        catch (Exception ex) {
            log("loadListDirs()", ex);
        }
        return null;
    }

    /**
     * Rewrites the caller's list in place through correctDirName before joining it with pipes, so
     * the caller sees corrected entries afterwards. An empty list removes the key with apply,
     * which writes in the background rather than synchronously like commit; a null list throws
     * inside the try and is only logged.
     */
    public static void saveListInstalledDirs(Context context, List<String> list) {
        try {
            if (list.size() > 0) {
                SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                for (int i = 0; i < list.size(); i++) {
                    list.set(i, correctDirName(list.get(i)));
                }
                pref.edit().putString(PREF_INSTALL_DIRECTIONS, TextUtils.join("|", list)).commit();
            }
            else {
                SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                pref.edit().remove(PREF_INSTALL_DIRECTIONS).apply();
            }
        }
        catch (Exception ex) {
            log("saveListDirs()", ex);
        }
    }

    /**
     * Rebuilds both installed records purely from the names now present in folderDirs: the old
     * dirs file is removed, every entry name is normalised as in correctDirName and deduplicated,
     * then the dirs file and the preference list are rewritten.
     */
    public static void updateDirectionsPatch_V2_0_17(Context context, File folderDirs, List<String> listInstallDirs) {

        // запишем в ArrayList исходные названия каталогов/направлений (ru-en, ru-de, ...)
        String[] dirsName = context.getResources().getStringArray(R.array.dir_internal);
        // Each dir_internal entry is split at underscores, and its first two parts are each passed
        // through Slid.FromRFCPrefix(...).Prefix() and concatenated into a folder code; an entry
        // with no underscore throws.
        List<String> listNamePrefix = new ArrayList<>(Arrays.asList(dirsName));
        for (int i = 0; i < listNamePrefix.size(); i++) {
            String[] elements = listNamePrefix.get(i).split("_");
            listNamePrefix.set(i, String.format("%s%s", Slid.FromRFCPrefix(elements[0]).Prefix(),
                    Slid.FromRFCPrefix(elements[1]).Prefix()));
        }

        // удаляем файл с перечнем предыдущих направлений
        try {
            File file = new File(folderDirs + FILE_DIRS);
            if (file.exists()) {
                file.delete();
            }
        }
        catch (Exception ex) {
        }

        List<String> listDirs = new ArrayList<String>();
        // Lists every entry in folderDirs, plain files included; File.list returns null when
        // folderDirs is not a readable directory.
        String[] list = folderDirs.list();
        for (String dirs : list) {
            if (dirs.compareToIgnoreCase("ri") == 0) {
                dirs = "ri=re,ei";
            }
            else if (dirs.compareToIgnoreCase("pr") == 0) {
                dirs = "pr=pe,er";
            }
            else if (dirs.compareToIgnoreCase("rp") == 0) {
                dirs = "rp=re,ep";
            }

            // доб-ем в список
            if (-1 == listDirs.indexOf(dirs)) {
                listDirs.add(dirs);
            }
        }

        // сохраним список установленных каталогов/направлений, в настройках
        try {
            // The dirs file is written before the preferences, and both sit in one try, so a
            // failed file write leaves the saved list unchanged.
            updateFileDirs(folderDirs.getPath(), listDirs);
            saveListInstalledDirs(context, listDirs);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Builds a [Directions] section with one DirN line per entry, numbered from zero in list
     * order, and overwrites folderDirs/dirs with its UTF-8 bytes. For the list [ri, ab] it writes
     * [Directions], Dir0=ri=re,ei and Dir1=ab on separate lines; the list itself is not modified.
     */
    public static void updateFileDirs(String folderDirs, List<String> listDirs) throws UnsupportedEncodingException {
        String pref = "[Directions]\n";
        for (int i = 0; i < listDirs.size(); i++) {
            pref += "Dir" + i + "=" + correctDirName(listDirs.get(i)) + "\n";
        }
        PMTUtils.writeBytesToFile(new File(folderDirs.concat(FILE_DIRS)), pref.getBytes(ENCODING_FILE_DIRS));
    }

    // Переустанавливает встроенные каталоги направлений из dirs.zip.
    // В качестве параметра передаём фактически установленные каталоги.
    public static List<String> updateInstalledDirections(Context context, File folderDirs, List<String> listDirs) {

        // запишем в ArrayList исходные названия каталогов/направлений (ru-en, ru-de, ...)
        String[] dirsName = context.getResources().getStringArray(R.array.dir_internal);
        // Same conversion of dir_internal entries into folder codes as in
        // updateDirectionsPatch_V2_0_17.
        List<String> listNamePrefix = new ArrayList<>(Arrays.asList(dirsName));
        for (int i = 0; i < listNamePrefix.size(); i++) {
            String[] elements = listNamePrefix.get(i).split("_");
            listNamePrefix.set(i, String.format("%s%s", Slid.FromRFCPrefix(elements[0]).Prefix(),
                    Slid.FromRFCPrefix(elements[1]).Prefix()));
        }

        // удаляем старую версию каталогов/направлений
        for (int i = 0; i < listNamePrefix.size(); i++) {
            try {
                // Each built-in folder is deleted in its own try, so one failure does not stop the
                // others; the double slash in the path acts like a single separator.
                PMTUtils.deleteDirectory(folderDirs + "//" + listNamePrefix.get(i));
            }
            catch (Exception ex) {
            }
        }

        // Unpacks first and only then calls installDirection, which needs the folders to exist.
        // installDirection resolves folders under loadInstalledPath, so folderDirs is expected to
        // be that same path. The list saved and returned is the caller's listDirs, not the
        // unpacked names.
        try {
            // распаковываем заново
            PMTUtils.unZip(context.getAssets().open(FILE_DIRS_INTERNAL), folderDirs.getPath());

            // устанавливаем загруженный каталог/направление
            for (String dirs : listNamePrefix) {
                installDirection(context, dirs);
            }

            // сохраним список установленных каталогов/направлений, в настройках
            saveListInstalledDirs(context, listDirs);
            return listDirs;
        }
        catch (Exception ex) {
            log("updateInternalDirections()", ex);
        }
        return null;
    }

    // Распаковывает каталоги направлений в folderDirs из assets-архива dirs.zip
    public static List<String> installInternalDirections(Context context, File folderDirs) {
        return installInternalDirections(context, folderDirs, null);
    }

    /**
     * With a null list the whole install folder is wiped before unpacking, so only the archive's
     * contents remain. Otherwise built-in folders are deleted and others kept, names found on disk
     * are removed from the caller's list, and after the unzip every name present in folderDirs is
     * added back if absent, so the result holds the remaining list entries plus every name now on
     * disk.
     */
    public static List<String> installInternalDirections(Context context, File folderDirs, List<String> listInstalledDirs) {
        try {
            // если каталоги/направления не установлены
            if (listInstalledDirs == null) {
                // удалить всю папку установки
                PMTUtils.deleteDirectory(folderDirs);
            }
            else {
                // запишем в ArrayList исходные названия каталогов/направлений (ru-en, ru-de, ...)
                String[] dirsName = context.getResources().getStringArray(R.array.dir_internal);
                List<String> listNamePrefix = new ArrayList<>(Arrays.asList(dirsName));
                for (int i = 0; i < listNamePrefix.size(); i++) {
                    String[] elements = listNamePrefix.get(i).split("_");
                    listNamePrefix.set(i, String.format("%s%s", Slid.FromRFCPrefix(elements[0]).Prefix(),
                            Slid.FromRFCPrefix(elements[1]).Prefix()));
                }

                // Only exact matches are removed, so a list entry such as ri=re,ei does not equal
                // the folder name ri and stays in the list.
                for (String dirs : folderDirs.list()) {
                    if (-1 != listInstalledDirs.indexOf(dirs)) {
                        listInstalledDirs.remove(dirs);
                    }
                    // Only built-in folders are removed here; other direction folders survive the
                    // reinstall.
                    if (-1 != listNamePrefix.indexOf(dirs)) {
                        PMTUtils.deleteDirectory(folderDirs+"//"+dirs);
                    }
                }
                // удаляем файл с перечнем предыдущих направлений
                File file = new File(folderDirs + FILE_DIRS);
                if (file.exists()) {
                    file.delete();
                }
            }

            // распаковываем заново
            PMTUtils.unZip(context.getAssets().open(FILE_DIRS_INTERNAL), folderDirs.getPath());

            // доб-ем в информацию по установленным каталогам/направлениям
            List<String> list = new ArrayList<String>();
            if (listInstalledDirs != null) {
                list.addAll(listInstalledDirs);
            }
            // Every entry of the refreshed folder, built-in or kept, goes through installDirection
            // again, which rewrites .sec but leaves any existing dicts.inf and topics.ini alone.
            for (String dirs : folderDirs.list()) {
                if (-1 == list.indexOf(dirs)) {
                    list.add(dirs);
                }
                // правим файлы с информацией по каталогу/направлению
                installDirection(context, dirs);
            }

            // сохраним список установленных каталогов/направлений, в настройках
            updateFileDirs(folderDirs.getPath(), list);
            saveListInstalledDirs(context, list);
            return list;
        }
        catch (Exception ex) {
            log("installInternalDirections()", ex);
        }
        return null;
    }

    /**
     * For each direction of the pack whose folder exists in srcFolder: delete any old copy under
     * the install root, copy the folder, write its index files, store its version and add its list
     * entry. Directions missing from srcFolder are skipped silently and the method still returns
     * true. The list and the dirs file are written once at the end, so an exception midway returns
     * false with earlier folders and versions already written but the list unchanged.
     */
    public static boolean installExternalDirection(Context context, File srcFolder, LanguagePackInfo linguaPackInfo) {
        log("installExternalDirection(" + linguaPackInfo + ")");
        try {
            String desFolder = loadInstalledPath(context);
            List<String> listInstalledDirs = loadListInstalledDirs(context, false);
            if (listInstalledDirs == null) {
                listInstalledDirs = new ArrayList<String>();
            }

            for (OfflineDirectionInfo direction : linguaPackInfo.getOfflineDirs()) {
                String dirId = direction.getDirCode();

                // если папка не существует то пропускаем
                File src = new File(srcFolder.getPath().concat(File.separator).concat(dirId));
                if (!src.exists()) {
                    continue;
                }

                // удалим старый каталог, если он есть
                File des = new File(desFolder.concat(File.separator).concat(dirId));
                if (des.exists()) {
                    PMTUtils.deleteDirectory(des, null);
                }

                // скопировать каталог целиком, если он не существует
                if (!des.exists()) {
                    // mkdirs also creates the install root itself if it does not exist yet.
                    des.mkdirs();
                }
                // After a failed copy the partial folder, its version and its list entry are
                // removed, and the direction is skipped.
                if (!PMTUtils.copyDirectory(src, des, null)) {
                    log("copyDirectory(" + des.getName() + ") = false");
                    PMTUtils.deleteDirectory(des, null);
                    OfflineDirectionsController.saveVersionDir(context, dirId, null);
                    // Both the plain code and the code=cross form are removed, since either may
                    // have been saved earlier.
                    listInstalledDirs.remove(dirId);
                    listInstalledDirs.remove(dirId + "=" + direction.getCross());
                    continue;
                }

                // правим файлы с информацией по каталогу/направлению
                installDirection(context, dirId);
                // сохраним версию каталога
                OfflineDirectionsController.saveVersionDir(context, dirId, direction.getVersion());

                // если направление перекрёстное то добавим пару
                if (linguaPackInfo.isCross() && (direction.getCross() != null)) {
                    // The entry takes the code=cross form only when the pack is marked cross and
                    // the direction names a partner, so code ab with cross x,y becomes ab=x,y; the
                    // version above is still stored under the plain code.
                    dirId += "=" + direction.getCross();
                }

                // если пары направлений нет в списке
                if (!listInstalledDirs.contains(dirId)) {
                    // contains compares whole strings, so ab and ab=x,y count as different
                    // entries.
                    listInstalledDirs.add(dirId);
                }
            }

            // сохраним список установленных каталогов/направлений, в настройках
            updateFileDirs(desFolder, listInstalledDirs);
            saveListInstalledDirs(context, listInstalledDirs);
            saveIsCacheDelete(context, true);
            return true;
        }
        catch (Exception ex) {
            log("installExternalDirection()", ex);
        }
        return false;
    }

    /**
     * Mirrors installExternalDirection: for each direction it drops the list entry, removes the
     * version key and deletes the folder through a name filter, then rewrites the dirs file and
     * the list and raises the cache-delete flag. A folder that fails to delete is logged and the
     * loop goes on.
     */
    public static boolean deleteDirection(Context context, LanguagePackInfo linguaPackInfo) {
        log("deleteDirection(" + linguaPackInfo.getCode() + ")");
        try {
            String desFolder = loadInstalledPath(context);
            List<String> listInstalledDirs = loadListInstalledDirs(context, false);
            if (listInstalledDirs == null) {
                listInstalledDirs = new ArrayList<String>();
            }

            for (OfflineDirectionInfo direction : linguaPackInfo.getOfflineDirs()) {
                String dirId = direction.getDirCode();

                // Удаляем направление из списка установленных
                for (int i = 0; i < listInstalledDirs.size(); i++) {
                    String value = listInstalledDirs.get(i);
                    // A match at position 0 lets the plain code ab remove a saved ab=x,y entry;
                    // the break removes only the first match and stops before remove shifts later
                    // elements.
                    if (value.indexOf(dirId) == 0) {
                        listInstalledDirs.remove(i);
                        break;
                    }
                }

                // удалим версию каталога
                OfflineDirectionsController.saveVersionDir(context, dirId, null);

                // удалим старый каталог, если он есть
                try {
                    File des = new File(desFolder.concat(File.separator).concat(dirId));
                    // The filter answers false for names that are substrings of /dicts or /topics,
                    // such as dicts and topics, and for any name containing main.so; every other
                    // name gets true. The test runs from the constant to the name, so dicts2 gets
                    // true. How each answer is acted on is decided by PMTUtils.deleteDirectory.
                    PMTUtils.deleteDirectory(des, new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String s) {
                            if (FOLDER_DICTS.contains(s)) {
                                return false;
                            }
                            if (FOLDER_TOPICS.contains(s)) {
                                return false;
                            }
                            if (s.contains(FILTER_MAIN)) {
                                return false;
                            }
                            return true;
                        };
                    });
                }
                catch (Exception ex) {
                    log("deleteDirectory()", ex);
                }
            }

            // сохраним список установленных каталогов/направлений, в настройках
            updateFileDirs(desFolder, listInstalledDirs);
            saveListInstalledDirs(context, listInstalledDirs);
            saveIsCacheDelete(context, true);
            return true;
        }
        catch (Exception ex) {
            log("deleteOfflineDirection()", ex);
        }
        return false;
    }

    // Возвращает папки с данными
    public static List<OfflineDirectionInfo> getInstalledDirections(Context context) {

        // Builds the list in three passes: built-in offline entries from the resource arrays, then
        // saved installed directions not already listed, then built-in online entries.
        // dir_internal and dir_version are read as parallel arrays, so version i belongs to
        // direction i.
        List<OfflineDirectionInfo> options = new ArrayList<OfflineDirectionInfo>();

        // Папка с данными
        String srcFolder = OfflineDirectionsController.loadInstalledPath(context);

        // Добавил направления оффлайн (из ресурсов только оффлайн)
        String[] directions = context.getResources().getStringArray(R.array.dir_internal);
        String[] versions = context.getResources().getStringArray(R.array.dir_version);
        for (int i = 0; i < directions.length; i++) {
            // An entry has the form src_des with an optional third part; only a third part equal
            // to online, ignoring case, marks it online, so both src_des and src_des_x count as
            // offline here.
            String[] elements = directions[i].split("_");
            String src = elements[0];
            String des = elements[1];
            String mode = "";
            if (elements.length > 2) {
                mode = elements[2];
            }

            // если направление не онлайн
            if (!mode.equalsIgnoreCase("online")) {
                OfflineDirectionInfo dir = new OfflineDirectionInfo(src, des);
                dir.setInternal(true);
                dir.setDirCode(BaseConnector.getStringDirId(BaseConnector.make_dir_id(PMTUtils.getLangCode(src), PMTUtils.getLangCode(des))));
                // The version saved at install time wins; without one, the resource default at the
                // same index is used.
                String version = OfflineDirectionsController.loadVersionDir(context, dir.getDirCode());
                if (version != null) {
                    dir.setVersion(version);
                }
                else {
                    dir.setVersion(versions[i]);
                }

                // размер файлов каталога в МБ
                dir.setFilesSize(FileSystemInfo.getFolderSize(new File(srcFolder.concat(File.separator).concat(dir.getDirCode()))) /
                                 1.048576E06F);
                // The divisor 1.048576E06 is 1024 × 1024, turning the byte count into the
                // megabytes the comment above mentions.
                options.add(dir);
            }
        }

        // Добавил направления оффлайн (из папки где хранятся всегда только оффлайн)
        List<String> dirs = OfflineDirectionsController.loadListInstalledDirs(context, true);
        // cutLess=true reduces saved entries like ri=re,ei to two-character codes, which are then
        // compared below and used as folder names for the size.
        if (dirs != null) {
            for (String dirCode : dirs) {
                // направления с оффлайном в ресурсах не допишем (они там уже есть)
                boolean found = false;
                // Codes already produced from the resources are skipped, compared ignoring case,
                // so built-in directions appear only once.
                for (OfflineDirectionInfo dirInfo : options) {
                    if (dirInfo.getDirCode().equalsIgnoreCase(dirCode)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    int src = Slid.GetSource(dirCode).Id();
                    int des = Slid.GetTarget(dirCode).Id();
                    OfflineDirectionInfo dir = new OfflineDirectionInfo(PMTUtils.getLangMarker(src), PMTUtils.getLangMarker(des));
                    dir.setInternal(false);
                    dir.setDirCode(dirCode);
                    // External directions get whatever version an install saved, which is null if
                    // none was saved.
                    dir.setVersion(loadVersionDir(context, dir.getDirCode()));

                    // размер файлов каталога в МБ
                    dir.setFilesSize(FileSystemInfo.getFolderSize(new File(srcFolder.concat(File.separator).concat(dir.getDirCode()))) /
                                     1.048576E06F);
                    options.add(dir);
                }
            }
        }

        // Добавил направления онлайн (из ресурсов только онлайн)
        for (int i = 0; i < directions.length; i++) {
            String[] elements = directions[i].split("_");
            String src = elements[0];
            String des = elements[1];
            String mode = "";
            if (elements.length > 2) {
                mode = elements[2];
            }

            // если направление онлайн
            if (mode.equalsIgnoreCase("online")) {
                OfflineDirectionInfo dir = new OfflineDirectionInfo(src, des);
                dir.setInternal(true);
                dir.setOnline(true);
                dir.setDirCode(BaseConnector.getStringDirId(BaseConnector.make_dir_id(PMTUtils.getLangCode(src), PMTUtils.getLangCode(des))));
                // Online entries report a fixed version of 1.0 instead of reading any saved
                // version.
                dir.setVersion("1.0");

                // размер файлов каталога в МБ
                dir.setFilesSize(FileSystemInfo.getFolderSize(new File(srcFolder.concat(File.separator).concat(dir.getDirCode()))) /
                                 1.048576E06F);
                options.add(dir);

            }
        }

        return options;
    }

    /**
     * Fills display texts into the matching packs of list. The downloaded lp_descr_loc.xml takes
     * priority over the bundled raw resource. Only lp elements whose lang equals getAppLang,
     * ignoring case, are used; their id picks the pack by code, and each child element's type
     * attribute chooses which setter gets its text. Unknown types are ignored, and an exception
     * anywhere, such as a missing attribute, ends processing for the rest of the file.
     */
    public static void updateLangPackDescr(Context context, List<LanguagePackInfo> list) {
        log("updateLangPackDescr()");

        InputStream ist = null;
        try {
            Document dom = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded while parsing.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            File fileLpDescrLoc = getFileLpDescrLoc(context);
            // Если есть локализация направлений, берём её
            if (fileLpDescrLoc.exists()) {
                ist = new FileInputStream(fileLpDescrLoc);
            }
            else {
                ist = context.getResources().openRawResource(R.raw.lp_descr_loc);
            }
            dom = db.parse(ist);
            if (dom != null) {
                String cLang = getAppLang(context);
                NodeList nl = dom.getElementsByTagName(TAG_LP);
                // для каждого языка из xml
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    // The element-type check skips whitespace text and comment nodes that sit
                    // between elements.
                    if ((node == null) || (node.getNodeType() == Node.ELEMENT_NODE)) {
                        // если совпал текущий язык
                        if (cLang.equalsIgnoreCase(node.getAttributes().getNamedItem(ATTR_LANG).getNodeValue())) {
                            // делаем поиск в массиве линг.пакетов, по ID
                            LanguagePackInfo linguaPackDescr = getLanguagePackInfo(list, node.getAttributes().getNamedItem(ATTR_ID).getNodeValue());
                            if (linguaPackDescr != null) {
                                NodeList nl2 = node.getChildNodes();
                                for (int i2 = 0; i2 < nl2.getLength(); i2++) {
                                    Node node2 = nl2.item(i2);
                                    if ((node2 == null) || (node2.getNodeType() == Node.ELEMENT_NODE)) {
                                        // запишем тип описания
                                        String type = node2.getAttributes().getNamedItem(ATTR_TYPE).getNodeValue();
                                        // запишем описание
                                        String descript = node2.getTextContent();
                                        if (type.equalsIgnoreCase(TYPE_LP_NAME)) {
                                            linguaPackDescr.setTitle(descript);
                                        }
                                        else if (type.equalsIgnoreCase(TYPE_LP_DESCR)) {
                                            linguaPackDescr.setDescr(descript);
                                        }
                                        else if (type.equalsIgnoreCase(TYPE_DIR_NAME)) {
                                            linguaPackDescr.setDirName(descript);
                                        }
                                        else if (type.equalsIgnoreCase(TYPE_DIR_DESCR)) {
                                            linguaPackDescr.setDirDescr(descript);
                                        }
                                        else if (type.equalsIgnoreCase(TYPE_PB_NAME)) {
                                            linguaPackDescr.setPbName(descript);
                                        }
                                        else if (type.equalsIgnoreCase(TYPE_PB_DESCR)) {
                                            linguaPackDescr.setPbDescr(descript);
                                        }
                                        else if (type.equalsIgnoreCase(TYPE_ED_NAME)) {
                                            linguaPackDescr.setEdName(descript);
                                        }
                                        else if (type.equalsIgnoreCase(TYPE_ED_DESCR)) {
                                            linguaPackDescr.setEdDescr(descript);
                                        }
                                        else if (type.equalsIgnoreCase(TYPE_OCR1_NAME)) {
                                            linguaPackDescr.setOcr1Name(descript);
                                        }
                                        else if (type.equalsIgnoreCase(TYPE_OCR1_DESCR)) {
                                            linguaPackDescr.setOcr1Descr(descript);
                                        }
                                        // The ocr2 pair is tested in a second chain after the
                                        // first; since the type strings all differ, at most one
                                        // setter still fires per child.
                                        if (type.equalsIgnoreCase(TYPE_OCR2_NAME)) {
                                            linguaPackDescr.setOcr2Name(descript);
                                        }
                                        else if (type.equalsIgnoreCase(TYPE_OCR2_DESCR)) {
                                            linguaPackDescr.setOcr2Descr(descript);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            log("updateLangPackDescr()", ex);
        }
        finally {
            // The stream is closed in finally whether it came from the file or the raw resource,
            // including after a parse failure.
            if (ist != null) {
                try {
                    ist.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Case-insensitive lookup by getCode that returns the first match, or null when value or list
     * is null or nothing matches.
     */
    public static LanguagePackInfo getLanguagePackInfo(List<LanguagePackInfo> list, String value) {
        if (value != null) {
            if (list == null) {
                return null;
            }
            for (LanguagePackInfo laguagePackDescr : list) {
                if (value.equalsIgnoreCase(laguagePackDescr.getCode())) {
                    return laguagePackDescr;
                }
            }
        }
        return null;
    }

    /**
     * Only checks the tag: true for any non-null value, false for null; nothing is downloaded
     * here.
     */
    public static boolean downloadLocTmplFile(String tag) {
        return tag != null;
    }

    /**
     * Renames templates in place and returns the same map. Each Direction element's id selects a
     * template list from the map; for each topic child, the language child whose name attribute
     * equals the app language supplies the name, and if none matches, the English text is used
     * when non-empty. Topics with no usable text keep their old name. Every list in the map is
     * then sorted, but only if parsing succeeded, since the sort sits in the same try.
     */
    public static Map<String, ArrayList<BaseConnector.Template>> updateTopicName(Context context, Map<String, ArrayList<BaseConnector.Template>> templates, int topicsLocRes) {
        log("updateTopicName()");

        InputStream ist = null;
        try {
            Document dom = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            File fileTopicsLoc = getFileTopicsLoc(context);
            // Если есть локализация новых топиков, берём её
            if (fileTopicsLoc.exists()) {
                ist = new FileInputStream(fileTopicsLoc);
            }
            else {
                ist = context.getResources().openRawResource(topicsLocRes);
            }
            dom = db.parse(ist);
            if (dom != null) {
                String cLang = getAppLang(context);
                NodeList nl = dom.getElementsByTagName(TAG_DIR);
                // для каждого каталога из xml
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    if ((node == null) || (node.getNodeType() == Node.ELEMENT_NODE)) {

                        // ищем шаблоны направления по ID
                        String id = node.getAttributes().getNamedItem(ATTR_ID).getNodeValue();
                        ArrayList<BaseConnector.Template> list = templates.get(id);
                        if (list != null) {
                            NodeList nl2 = node.getChildNodes();
                            // для каждого топика из xml
                            for (int i2 = 0; i2 < nl2.getLength(); i2++) {
                                Node node2 = nl2.item(i2);
                                if ((node2 == null) || (node2.getNodeType() == Node.ELEMENT_NODE)) {
                                    // запишем ID текущего топика
                                    String topic = node2.getAttributes().getNamedItem(ATTR_ID).getNodeValue();
                                    // ищем название на текущем языке, запасное - английское
                                    String labelEng = "";
                                    boolean isConsist = false;
                                    NodeList nl3 = node2.getChildNodes();
                                    for (int i3 = 0; i3 < nl3.getLength(); i3++) {
                                        Node node3 = nl3.item(i3);
                                        if ((node3 == null) || (node3.getNodeType() == Node.ELEMENT_NODE)) {

                                            // запишем текущий язык
                                            String nameLang = node3.getAttributes().getNamedItem(ATTR_NAME).getNodeValue();
                                            // запишем описание
                                            String descript = node3.getTextContent();

                                            // English text is remembered during the scan so it can
                                            // serve as the fallback; it is used only when no child
                                            // matched the app language.
                                            if (nameLang.equalsIgnoreCase(Slid.English.RFCPrefix())) {
                                                labelEng = descript;
                                            }

                                            // если текущий язык, то пишем
                                            if (cLang.equalsIgnoreCase(nameLang)) {

                                                // Scanning stops at the first child in the app
                                                // language; when the app language is English, the
                                                // same text is simply set directly.
                                                isConsist = true;
                                                // найдём этот топик в массиве, и запишем
                                                for (BaseConnector.Template temp : list) {
                                                    if (temp.id.equalsIgnoreCase(topic)) {
                                                        temp.name = descript;
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    // если такая пара топик-название по текущему языку отсутствует
                                    // и пара topic-английское есть, то запишем
                                    if (!isConsist && !labelEng.isEmpty()) {
                                        for (BaseConnector.Template temp : list) {
                                            if (temp.id.equalsIgnoreCase(topic)) {
                                                temp.name = labelEng;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // сортировка топиков по алфавиту, General наверх
            for (ArrayList<BaseConnector.Template> list : templates.values()) {
                // A template with id General, ignoring case, sorts before the others, and the rest
                // are ordered by name ignoring case. Example: names Travel and business plus a
                // General topic sort as General, business, Travel.
                Collections.sort(list, new Comparator<BaseConnector.Template>() {
                    @Override
                    public int compare(BaseConnector.Template temp, BaseConnector.Template temp2) {
                        if (temp.id.equalsIgnoreCase("General")) {
                            return -1;
                        }
                        else if (temp2.id.equalsIgnoreCase("General")) {
                            return 1;
                        }
                        return temp.name.compareToIgnoreCase(temp2.name);
                    }
                });
            }
        }
        catch (Exception ex) {
            log("updateTopicName()", ex);
        }
        finally {
            if (ist != null) {
                try {
                    ist.close();
                }
                catch (IOException e) {
                }
            }
        }
        // The map passed in is returned, also after an exception.
        return templates;
    }

    // Устанавливает направление: пишет файл .sec и, при необходимости, dicts.inf и topics.ini
    public static void installDirection(Context context, String dirCode) throws UnsupportedEncodingException {
        // Builds paths under loadInstalledPath, not a caller-supplied folder, so the direction
        // folder must already sit in the saved install root. The .sec file is rewritten on every
        // call, while dicts.inf and topics.ini are generated only when their folder exists and the
        // file does not, so later content changes are not picked up unless the index is deleted
        // first.
        log("installDirection(" + dirCode + ")");

        String installPath = loadInstalledPath(context);
        String name = installPath.concat(File.separator).concat(dirCode);
        // записываем в файл обфусцированный код направления
        File fileSec = new File(name + FILE_SEC);
        // The .sec content is the string PMTUtils builds from dirCode and the context, stored as
        // UTF-8 bytes.
        byte[] ablowfish = PMTUtils.obfuscate(dirCode, context).getBytes(ENCODING_FILE_SEC);
        PMTUtils.writeBytesToFile(fileSec, ablowfish);

        // составляем файл dicts.inf, если папка существует
        File folderFind = new File(name + FILE_DICTS);
        File folderCurrent = new File(name + FOLDER_DICTS);
        if (folderCurrent.exists() && folderCurrent.isDirectory()) {
            // если файл не существует
            if (!folderFind.exists()) {
                String text = "";
                // Entries are numbered in File.list order, which is not sorted. For a dicts folder
                // listing a.sdc, notes.txt and b.udc, the index reads [Dicts], Dict0=a.sdc and
                // Dict1=b.udc; notes.txt is skipped.
                String[] list = folderCurrent.list();
                int idx = 0;
                text = text.concat("[Dicts]\n");
                for (String file : list) {
                    if (file.contains(".udc") || file.contains(FILTER_FILE_DICTS)) {
                        text = text + "Dict" + String.valueOf(idx) + "=" + file + "\n";
                        idx++;
                    }
                }
                // запишем в файл
                PMTUtils.writeBytesToFile(folderFind, text.getBytes(ENCODING_FILE_DICTS));
            }
        }

        // составляем файл topics.ini, если папка существует
        folderFind = new File(name + FILE_TOPICS);
        folderCurrent = new File(name + FOLDER_TOPICS);
        if (folderCurrent.exists() && folderCurrent.isDirectory()) {
            // если файл не существует
            if (!folderFind.exists()) {
                int codTopic = 0;
                String text = "";
                text = text.concat("[Topics]\n");
                // Same scheme for topics: names containing .tpi become Topic0, Topic1 and so on in
                // listing order, under a [Topics] header.
                String[] list = folderCurrent.list();
                for (String s : list) {
                    if (s.contains(FILTER_FILE_TOPICS)) {
                        String str = "Topic" + String.valueOf(codTopic);
                        codTopic++;
                        text = text.concat(str).concat("=") + s + "\n";
                    }
                }
                // Запишем в файл
                PMTUtils.writeBytesToFile(folderFind, text.getBytes(ENCODING_FILE_TOPICS));
            }
        }
    }

}
