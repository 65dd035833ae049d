/*
 * Synchronizes locally stored favourites with a cloud API and handles the passport token that
 * authorizes it. synchronize checks connectivity and the stored token, wraps the favourite log in
 * an Entries JSON object and posts it to the configured URL plus /Synchronize with a bearer token.
 * The returned JSON array becomes history elements that replace the local favourites, and then the
 * log is reset. Every HTTP helper reports through a two-argument callback: the body and null on
 * success, or null and the exception text on failure. passportTokenReceived either stores a new
 * token or signs the user out and clears favourites.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.WordTranlationResultParser;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.promtservicelib.favoritelogs.FavoriteLog;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.services.ClipboardTranslator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods for requests to Cloud API.
 */
public class Synchronize {
    ClipboardTranslator _ct = null;

    /**
     * This is an inner class, so static code can only create one through a Synchronize instance,
     * as cloudSynchronizeFavourites does with new Synchronize().new Callback2.
     */
    abstract public class Callback2<TArg1, TArg2> {
        abstract public void Call(TArg1 arg1, TArg2 arg2);
    }

    /**
     * Deletes and then recreates the favourite log, so the next sync starts from an empty list of
     * local changes; processResponse calls this only after the server result has been written to
     * favourites.
     */
    private static void clearLog(Context context) {
        FavoriteLog fl = new FavoriteLog(context);
        fl.fileDeleted(context);
        fl.fileCreated(context);
    }

    /**
     * Posts the log JSON with the bearer token. When an error is reported, it is logged, and the
     * limit toast is shown if the text mentions too many favourites.
     */
    public static void cloudSynchronizeFavourites(String json, final Context context) {
        final String url = ConfigFile.getCloudApiUrl(context);
        sendRequestJson(url + "/Synchronize", json, context, true, new Synchronize().new Callback2<String, String>() {
            public void Call(String arg1, String arg2) {
                if (!TextUtils.isEmpty(arg2)) {
                    Log.i("AVEAVE exception", arg2);
                    if (arg2.contains("Too much favourites"))
                        showError(context);
                }
                // On failure arg1 is null, so processResponse does nothing and local favourites
                // and the log are left as they were.
                processResponse(arg1, context);
            }
        });
    }

    /**
     * Drops one trailing character, e.g. "a,b," becomes "a,b"; null and empty strings come back
     * unchanged.
     */
    private static String deleteLastSymbolOfString(String st) {
        if ((st != null) && (st.length() > 0)) {
            st = st.substring(0, st.length() - 1);
        }
        return st;
    }

    /**
     * Clears stored favourites first, so the queue read back is the cleared one; the server list
     * is then appended and saved as the full new content.
     */
    private synchronized static void emptyFavorites(ArrayList<HistoryElement> hel, Context context) {
        Favorites favourites = new Favorites();

        favourites.clear(context);
        Queue<HistoryElement> elements = favourites.getElements(context);
        elements.addAll(hel);
        favourites.save(context, elements);
    }

    /**
     * Reads the file with favourites history.
     *
     * @return a string of json with entries from favourites history
     */
    private static String getFavouritesHistory(Context context) {
        String entries = new FavoriteLog(context).read(context);
        String result;
        // With no log, an empty entry list is sent.
        if (entries == null) {
            result = "{\"Entries\":[]}";
        } else {
            // Expects one separator after the last logged entry: a log of {"a":1},{"b":2}, becomes
            // {"Entries":[{"a":1},{"b":2}]}.
            result = "{\"Entries\":[" + deleteLastSymbolOfString(entries) + "]}";
        }
        return result;
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when the platform reports no active network or one that is not yet connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String parseToken(String tokenString) {
        String resultString = "";
        final String START_MARKER = "{\"access_token\":\"";
        final String END_MARKER = "\",\"token_type\":\"";
        // Non-greedy capture of the text between the markers, so the access token must appear
        // exactly as the first key with no whitespace:
        // {"access_token":"abc","token_type":"bearer"} yields "abc"; all matches are concatenated,
        // and no match gives "".
        Pattern word = Pattern.compile(Pattern.quote(START_MARKER) + "(.*?)" + Pattern.quote(END_MARKER));
        Matcher match = word.matcher(tokenString);

        while (match.find()) {
            resultString += match.group(1);
        }

        if (resultString.equals("")) {
            return "";
        } else {
            return resultString;
        }
    }

    public static void processResponse(String arg1, Context context) {
        if (arg1 != null) {
            // Parsing comes first, so a response that is not a JSON array returns null and leaves
            // favourites and the log untouched.
            ArrayList<HistoryElement> hel = splitToArray(arg1, context);
            if (hel == null)
                return;
            // The order matters: replace favourites, add through the size-limited path, and only
            // then reset the log that fed this sync.
            emptyFavorites(hel, context);
            updateFavorites(hel, context);
            clearLog(context);
        }
    }

    /**
     * Sends json data to url using POST method
     *
     * @param arg1 url
     * @param arg2 string with json data
     * @param arg4 callback
     */
    synchronized static void sendRequest(String arg1, String arg2, Context context, String contentType, boolean setAuthToken, Callback2<String, String> arg4) {
        // Declared outside the try so the finally block can disconnect on every exit path.
        HttpURLConnection conn = null;
        try {
            // Turns escaped quotes back into plain ones, e.g. {\"a\":1} is sent as {"a":1}.
            String json = arg2.replace("\\\"", "\"");
            conn = (HttpURLConnection) new URL(arg1).openConnection();
            conn.setRequestMethod("POST");
            // Only the connect phase is limited to 10000 ms.
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // The stored token file holds the full token response; parseToken extracts just the
            // access token for the header.
            if (setAuthToken) {
                String parsedToken;
                // a token that cannot be read ends the request silently
                try {
                    String token = PromtPassportUtils.readTokenFile(context);
                    parsedToken = parseToken(token);
                } catch (Exception exception) {
                    return;
                }
                conn.setRequestProperty("Authorization", "Bearer " + parsedToken);
            }

            byte[] bytes = json.getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", contentType);
            // The length is the byte count of the UTF-8 encoding, not the character count; a
            // single é counts as 2.
            conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.close();
            // This call sends the request and blocks for the status, so on Android it has to run
            // off the main thread.
            int code = conn.getResponseCode();

            if (code == 401) {
                PromtPassportUtils.refreshToken(context);
                String token = PromtPassportUtils.readTokenFile(context);
                token = parseToken(token);
            }
            // Only 200, or a lower code, reaches the success callback; 201 to 399 and 400 and
            // above both end in the catch below.
            if ((code > 200) && (code < 400)) {
                InputStream is = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0)
                    sb.append((char) c);
                String s = sb.toString();
                // Throwing passes the body to the catch, so the callback receives text such as
                // "java.lang.Exception: <body>", which cloudSynchronizeFavourites searches for the
                // limit message.
                throw new Exception(s);
            } else if (code >= 400) {
                // For 400 and above the body is read from the error stream, because the normal
                // input stream throws for these codes.
                InputStream is = conn.getErrorStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0)
                    sb.append((char) c);
                String s = sb.toString();
                throw new Exception(s);
            } else {
                InputStream is = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0)
                    sb.append((char) c);
                String s = sb.toString();
                arg4.Call(s, null);
            }
        } catch (Exception exc) {
            // Every exception, including those thrown deliberately above, reaches the callback as
            // (null, text).
            arg4.Call(null, exc.toString());
        } finally {
            // Also runs when a token that cannot be read causes the early return.
            if (conn != null)
                conn.disconnect();
        }
    }

    static void sendRequestJson(String arg1, String arg2, Context context, boolean setAuthToken, Callback2<String, String> arg4) {
        sendRequest(arg1, arg2, context, "application/json", setAuthToken, arg4);
    }

    private static void showError(final Context context) {
        // Posting to the main looper lets the network-thread callback show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.limit_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Parses string with json of favourites into a list of history elements
     *
     * @param hp respond from api with json string
     */
    private static ArrayList<HistoryElement> splitToArray(String hp, Context context) {
        ArrayList<HistoryElement> hel = new ArrayList<HistoryElement>();
        JSONArray jsonArr = null;
        try {
            // Invalid JSON yields null, which processResponse treats as leaving everything as it
            // is.
            jsonArr = new JSONArray(hp);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        for (int i = 0; i < jsonArr.length(); i++) {
            // Once more than 1000 elements have been collected, the remaining entries are skipped,
            // so at most 1001 are returned.
            if (hel.size() > 1000)
                continue;

            JSONObject jObject = null;
            try {
                jObject = jsonArr.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HistoryElement historyElement = new HistoryElement();
            try {
                // Entries missing any of source, topic, from, to, type or translation throw
                // JSONException and are skipped by the continue below.
                historyElement.key = jObject.getString("source");
                historyElement.template = jObject.getString("topic");
                historyElement.favorite = true;
                historyElement.srcId = PMTUtils.getLangCode(jObject.getString("from"));
                historyElement.trgId = PMTUtils.getLangCode(jObject.getString("to"));
                historyElement.word = jObject.getString("type").equals("word");
                Pair langPair = new Pair(historyElement.srcId, historyElement.trgId);
                if (jObject.getString("type").equals("word")) {
                    // For words, only the text before the first comma is kept, e.g. "cat, kitten"
                    // gives "cat"; the translation is set to "0" instead of HTML.
                    historyElement.short_translation = jObject.getString("translation").split(",")[0];
                    historyElement.translation = "0";
                }
                if (!jObject.getString("type").equals("word")) {
                    historyElement.short_translation = jObject.getString("translation");
                    // For any other type, the full translation is kept, and the HTML rendering is
                    // built from it with the part-of-speech names.
                    historyElement.translation = PMTActivityHelper.getHtml4Translation(context, langPair,
                            new WordTranlationResultParser(context.getResources(), R.array.PartsSpeech),
                            historyElement.key, historyElement.short_translation, historyElement.template,
                            historyElement.word, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            hel.add(historyElement);
        }


        // Reversed so the server's last entry comes first in the list added to favourites.
        Collections.reverse(hel);
        return hel;
    }

    public static synchronized void synchronize(Context context) {
        if (context == null)
            return;

        // An empty token means no signed-in account; in that case nothing is sent.
        String token = PromtPassportUtils.readTokenFile(context);

        Log.d("AVEAVE", "token read, empty: " + token.isEmpty());

        if (!isNetworkAvailable(context) || token.isEmpty()) {
            // Toast.makeText throws on a thread without a Looper; the empty catch swallows that,
            // so the method quietly does nothing there.
            try {
                if (!isNetworkAvailable(context)) {
                    Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
                } else if (token.isEmpty()) {
                    Toast.makeText(context, R.string.sign_in_to_work_with_favorites, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Unknown error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception exception) {

            }
        } else {
            // Network and token are both present: the log is wrapped and sent, and the response is
            // applied asynchronously through the callback.
            String json = getFavouritesHistory(context);
            cloudSynchronizeFavourites(json, context);
        }
    }

    /**
     * Adds each element through the Favorites singleton with a limit of 1000; an oversized list is
     * only logged here.
     */
    private static void updateFavorites(ArrayList<HistoryElement> hel, Context context) {
        if (hel.size() > 1000) {
            Log.d("AVEAVE", String.valueOf(hel.size()));
        }
        for (HistoryElement el : hel) {
            Favorites.get().add(context, el, 1000);
        }
    }

    /*Parsing methods*/
    public String parseRefreshToken(String tokenString) {
        // Captures the text between "refresh_token":" and the next ",", so the refresh token
        // cannot be the last key: "refresh_token":"xyz","scope" yields "xyz"; no match gives "".
        String resultString = "";
        final String START_MARKER = "\"refresh_token\":\"";
        final String END_MARKER = "\",\"";
        Pattern word = Pattern.compile(Pattern.quote(START_MARKER) + "(.*?)" + Pattern.quote(END_MARKER));
        Matcher match = word.matcher(tokenString);

        while (match.find()) {
            resultString += match.group(1);
        }

        if (resultString.equals("")) {
            return "";
        } else {
            return resultString;
        }
    }

    /**
     * Stores the received passport token, or signs out and clears favourites if an error is reported.
     */
    public synchronized void passportTokenReceived(String arg1, String arg2, Context context) {
        // Any error text signs the user out: favourites are cleared, the log is deleted, the token
        // file and in-memory token are reset, and the login labels return to the sign-in state.
        if (!TextUtils.isEmpty(arg2)) {
            emptyFavorites(context);
            FavoriteLog log = new FavoriteLog(context.getApplicationContext());
            // Unlike clearLog, the log is only deleted here, not recreated.
            log.fileDeleted(context.getApplicationContext());

            PromtPassportUtils.deleteTokenFile(context.getApplicationContext());
            PromtPassportUtils.setPromtToken(context, null);
            PromtPassportUtils.updateLoginInfo(context, R.string.account, R.string.sign_in);
            return;
        }
        JSONObject jsonObject = null;
        try {
            // Parsing checks that the body is a JSON object; if it is not, the existing token file
            // is kept.
            jsonObject = new JSONObject(arg1);
        } catch (Exception paramString) {
            paramString.printStackTrace();
            return;
        }
        // The old file is removed before the re-serialized JSON is written.
        PromtPassportUtils.deleteTokenFile(context.getApplicationContext());
        PromtPassportUtils.writeTokenFile(jsonObject.toString(), context);
    }

    /**
     * Unlike sendRequest, this leaves the body unescaped and adds no bearer token. Any code but
     * 200 fails with text such as "java.lang.Exception: Response code: 302" instead of the body.
     */
    void sendRequestUrl(String arg1, String arg2, String contentType, Map<String, String> headers, Callback2<String, String> arg3) {
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(arg1).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            byte[] bytes = arg2.getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));

            // Extra headers are optional and are applied after Content-Type and Content-Length, so
            // they can override them.
            if (headers != null)
                for (Map.Entry<String, String> entry : headers.entrySet())
                    conn.setRequestProperty(entry.getKey(), entry.getValue());

            OutputStream os = conn.getOutputStream();
            os.write(bytes);

            int code = conn.getResponseCode();
            if (code != 200)
                throw new Exception("Response code: " + code);

            InputStream is = conn.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0)
                sb.append((char) c);
            String s = sb.toString();
            arg3.Call(s, null);
        } catch (Exception exc) {
            arg3.Call(null, exc.toString());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    void sendRequestUrlEncoded(String arg1, String arg2, Map<String, String> headers, Callback2<String, String> arg3) {
        // arg2 is sent as-is, so it must already be in key=value&key=value form.
        sendRequestUrl(arg1, arg2, "application/x-www-form-urlencoded", headers, arg3);
    }

    /**
     * Clears all favourites.
     */
    private synchronized void emptyFavorites(Context context) {
        // Instance overload that only clears storage; unlike the static one, it adds nothing back.
        new Favorites().clear(context.getApplicationContext());
    }

}
