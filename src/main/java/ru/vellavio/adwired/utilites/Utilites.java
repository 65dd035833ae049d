/*
 * Static helpers shared across the SDK: lenient string-to-number parsing, keyword list splitting,
 * blank checks, screen queries, path and file name extraction with regular expressions, and
 * building of query-string fragments. The integer and decimal parsers return a default value on
 * malformed text. The URL helpers only concatenate and leave any encoding to the caller.
 */
package ru.vellavio.adwired.utilites;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class Utilites {

    public static final String CURRENT_VERSION = "android:3.2.4";

    public static final String PORTRAIT_IMG = "portrait";

    public static final String LANDSCAPE_IMG = "landscape";

    public static String SLAVE_SERVER;


    public static int getScreenRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        return display.getRotation();
    }

    /**
     * Splits on commas, trims and lower-cases each part and drops blanks, so " Sport, NEWS ,, "
     * gives [sport, news]. Null or blank input returns null rather than an empty list.
     */
    public static ArrayList<String> getKeyWordsArray(String keyWords) {
        ArrayList<String> arrayKeyWords = null;
        if (!isEmptyString(keyWords)) {
            arrayKeyWords = new ArrayList<String>();
            String[] splitKeyWords = keyWords.split(",");
            for (String keyWord : splitKeyWords) {
                String tmpItem = keyWord.trim();
                if (!isEmptyString(tmpItem)) {
                    arrayKeyWords.add(tmpItem.toLowerCase(Locale.UK));
                }
            }
        }
        return arrayKeyWords;
    }

    /**
     * Any text Integer.parseInt rejects, including null and "12a", yields 0, so the result cannot
     * be told apart from a real zero.
     */
    public static int StringToInt(String str) {
        int i = 0;
        try {
            i = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
        }
        return i;
    }

    public static long StringToLong(String str) {
        long l = 0;
        try {
            l = Long.parseLong(str);
        } catch (NumberFormatException nfe) {
        }
        return l;
    }

    public static float StringToFloat(String str) {
        float f = 0;
        try {
            f = Float.parseFloat(str);
        } catch (NumberFormatException nfe) {
        }
        return f;
    }

    /**
     * Only the trimmed text "1" is true; "true", "0" or anything else gives false.
     */
    public static boolean StringToBoolean(String str) {
        boolean b = false;
        try {
            b = str.trim().equals("1");
        } catch (NumberFormatException nfe) {
        }
        return b;
    }

    public static long getCurrentTime() {
        // Unix time in whole seconds, truncated, so 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }


    public static Point getDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point pointScreen = new Point(display.getWidth(), display.getHeight());
        return pointScreen;
    }

    public static String getDirFromPath(String path) {
        // The greedy group keeps everything up to the last slash that is followed by a name with a
        // dot and 3 or 4 more characters. So "/data/ads/banner.jpg" gives "/data/ads/", and the
        // method returns null when nothing matches.
        Pattern pDir = Pattern.compile("(.+/).+?\\.....?");
        Matcher mDir = pDir.matcher(path);
        String directory = mDir.find() ? mDir.group(1) : null;
        return directory;
    }

    public static String getFileNameFromUrl(String path) {
        // Takes the first slash, not directly after another slash, whose following non-slash
        // text reaches a dot and 3 or 4 more characters. For example, "/ads/banner.jpeg" gives
        // "banner.jpeg". Returns null when nothing matches.
        Pattern fName = Pattern.compile("(?<!/)/([^/]*\\.....?)");
        Matcher filename = fName.matcher(path);
        String file = filename.find() ? filename.group(1) : null;
        return file;
    }

    public static boolean isEmptyString(String string) {
        // Whitespace-only strings count as empty.
        return string == null || string.trim().length() == 0;
    }

    public static <T> boolean isEmptyArray(ArrayList<T> array) {
        return array == null || array.size() == 0;
    }

    public static <T> boolean isEmptyJArray(JSONArray array) {
        return array == null || array.length() == 0;
    }

    /**
     * Метод выполняет проверку строки и вовзращает строку, в которой присутствуют только цифры и
     * буквы.
     * @param string - строка
     * @return обработанная строка
     */
    public static String getLetterOrDigitCharacters(String string) {
        String result;
        // Uses Unicode letter and digit rules, so Cyrillic letters stay while punctuation goes,
        // and "a-b_1" gives "ab1"; null or blank input gives an empty string.
        if (!Utilites.isEmptyString(string)) {
            StringBuilder sb = new StringBuilder(string);
            StringBuilder resultBuilder = new StringBuilder();
            for (int i = 0; i < sb.length(); i++) {
                boolean isLetterOrDigit = Character.isLetterOrDigit(sb.charAt(i));
                if (isLetterOrDigit) {
                    resultBuilder.append(sb.charAt(i));
                }
            }
            result = resultBuilder.toString();
        } else {
            result = "";
        }
        return result;
    }

/**
 * Возвращает строку, добавляем в начало которую &, а затем параметры в формате tag=value.
 * например: "&param1=value1".
 *
 * @param tag
 */
public static String paramURL(String tag, String value) {
    return commonParamURL("&", tag, value);
}

/**
 * Возвращает строку, добавляем в начало которую ?, а затем параметры в формате tag=value.
 * например: "?param1=value1".
 * @param tag  название поля
 * @param value значение поля
 */
public static String firstParamURL(String tag, String value) {
   return commonParamURL("?", tag, value);
}
private static String commonParamURL(String firstChar, String tag, String value) {
    String result;
    try {
        // Plain concatenation with no URL encoding. A null value appears as the text "null", so
        // paramURL("udid", null) gives "&udid=null".
        result = firstChar + tag + "=" + value;
    } catch (Exception e) {
        AWLog.getInstance().writeErrorLine(e);
        result = "";
    }
    return result;
}
}
