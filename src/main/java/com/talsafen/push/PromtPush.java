/*
 * Wraps a push-notification client library: it sets the library up, maps incoming push payloads to
 * app actions, and keeps subscription tags in line with the user's news and sales switches.
 * initialize installs a notification-opened callback that runs each payload through parseMessage
 * and then handleAction, which opens the Play Store, starts the launch activity or broadcasts to
 * running screens. Tag registration goes through _registersChannels, which reads the current tags
 * in a callback and then writes the wanted set. Switch states, the next-registration time, a tag
 * hash and the last country are kept in one private SharedPreferences store. tryConvertPreferences
 * moves older values into that store.
 */
package com.talsafen.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.onesignal.s2_2;
import com.onesignal.z3_2;
import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Клас-хелпер, для работы с пуш-уведомлениями.
*/
public class PromtPush {

    /**
     * Same value as the bundle key under which handleAction passes the action JSON to the launch
     * activity and to broadcast receivers.
     */
    public static final String PUSH_ACTION_DATA = "action";
    public static final String PUSH_CLOSE_CHILDS = "close_childs";

    /**
     * Each id becomes the trailing segment of a channel id built by getChannelId; an empty id
     * (Unknown, Purchage) leaves the segment out.
     */
    public enum ComponentType {
        Unknown(""),
        Purchage(""),
        Translator("main"),
        PhraseBook("pb"),
        OfflineDict("dict");

        /**
         * Set once by the constructor and read through getId.
         */
        private String _id;
        ComponentType(String id) {
            _id = id;
        }

        public String getId() {
            return _id;
        }
    }

    /**
     * Ключи настроек и префиксы каналов пуш-уведомлений.
     */
    private final static String  FIRST_DLG_SETIING = "firstdlg";
    /**
     * Base name of the preference store; getPreferences appends "_" plus a version suffix to it.
     */
    private final static String  PUSH_SETTINGS = "push_settings";
    private final static String  COUNTRY_SETIING = "country";
    private final static String  COUNTRY_DATE_SETIING = "country_date";
    /**
     * Holds the next registration time as epoch milliseconds, written by setRegistration and read
     * by isNeedRegistration; 0 means never registered.
     */
    private final static String  NEXT_REG_SETTING = "lastreg";
    /**
     * Holds String.hashCode of the last registered tag JSON, so isChangedChannels can compare sets
     * without storing them.
     */
    private final static String  CHANNELS_SETIING = "channels_hash";
    /**
     * Prefixes chosen by getChannelId: "installed" when its flag is true, "in-app" otherwise.
     */
    private final static String  TYPE_PURCHAGED = "in-app";
    private final static String  TYPE_INTERNAL = "installed";
    /**
     * These two names act both as preference keys for the user's switches and as tag keys sent
     * during registration.
     */
    private final static String  CHANNEL_SALES = "subscribe_sales";
    private final static String  CHANNEL_NEWS = "subscribe_news";

    /**
     * Resolves to "com.talsafen.push.PromtPush_push_action"; handleAction broadcasts with this
     * action when a screen action arrives while the app is in the foreground.
     */
    public final static String BROADCAST_PUSH_ACTION = PromtPush.class.getName() + "_push_action";

    private final static String SINGLE_LOCATION_UPDATE_ACTION =
            "com.talsafen.push.PromtPush.SINGLE_LOCATION_UPDATE_ACTION";
    /**
     * Built in initialize as a broadcast PendingIntent with request code 0; it stays null if
     * initialize was never called or threw before reaching that step.
     */
    private static PendingIntent singleUpatePI = null;

    /**
     * Reads the JSON string from the "com.parse.Data" extra and returns a map with push_hash and
     * parsePushId. It returns null when there are no extras or no such extra, and an empty map
     * when the string is not valid JSON. optString yields "" for an absent key, so each key that
     * is added may hold an empty value.
     */
    static Map getDimensionsFromIntent(Intent intent) {
        Map dimensions = new HashMap<>();
        String data;
        if (intent != null && intent.getExtras() != null) {
            data = intent.getExtras().getString("com.parse.Data");
        } else {
            data = null;
        }

        if (data == null) return null;
        try {
            JSONObject json = new JSONObject(data);
            if (json.optString("push_hash") != null) {
                dimensions.put("push_hash", json.optString("push_hash"));
            }
            if (json.optString("parsePushId") != null) {
                dimensions.put("parsePushId", json.optString("parsePushId"));
            }
        } catch (JSONException e) {
        }
        return dimensions;
    }


    public static void trackAppOpened(Intent intent) {
    }

    /**
     * Инициализация - запуск получения настроек пуш-уведомлений.
     * Необходимо вызвать при старте приложения.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void initialize(final Context context) {
        // One try block covers the whole setup. A failure at any step skips the remaining steps,
        // including the PendingIntent, and is only logged.
        try {
            z3_2.j1(true);
            z3_2.K1(true);
            // Preference migration runs before N0 receives the context. Its own flag makes it do
            // work only on the first start.
            tryConvertPreferences(context);
            z3_2.N0(context);
            z3_2.I1(new z3_2.z_2() {
                @Override
                public void notificationOpened(s2_2 result) {

                    // The class of the app's launch activity is resolved so handleAction can start
                    // it when the app is in the background. cls stays null if the lookup throws.
                    Intent launchIntent = context.getPackageManager().
                            getLaunchIntentForPackage(context.getPackageName());
                    Class cls = null;
                    try {
                        cls = Class.forName(launchIntent.getComponent().getClassName());
                    } catch (Exception e) {}
                    String res_message = result.d().h();
                    // If the raw payload cannot be reformatted, parseMessage returns null and the
                    // unformatted text is passed on. handleAction then finds no action object in
                    // it and does nothing.
                    JSONObject msg = parseMessage(context, res_message);
                    if (msg != null) {
                        res_message = msg.toString();
                    }
                    handleAction(context, null, cls, res_message);
                }
            });
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // action and request code instead of creating a second one.
            singleUpatePI = PendingIntent.getBroadcast(
                    context, 0,
                    new Intent(SINGLE_LOCATION_UPDATE_ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            Log.d("PromtPush", "initialize: " + e.toString());
        }
    }

    /**
     * With version "1" this opens the store "push_settings_1"; MODE_PRIVATE keeps it readable only
     * by this app.
     */
    private static SharedPreferences getPreferences(Context context, String version) {
        return context.getSharedPreferences(String.format("%s_%s", PUSH_SETTINGS, version), Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPreferences(Context context) {
        return getPreferences(context, "1");
    }

    // Позволяет сохранить настройки подписки, записанные версией приложения 2.0.52.
    private static void tryConvertPreferences(Context context) {
        if (!getPreferences(context).getBoolean("tryconvert", true)) return;
        // This is the same current store that getPreferences(context) returns elsewhere. The "old"
        // name only marks it as the target of the copy.
        SharedPreferences oldSett = getPreferences(context);

        // The source store has the suffix 2.0.52, giving the file name "push_settings_2.0.52".
        SharedPreferences oldSett2 = getPreferences(context, "2.0.52");

        // Пропишем флаг в текущие параметры
        if (oldSett2.contains(FIRST_DLG_SETIING)) {
            // Each key is copied and then removed from the source. A later run would therefore
            // find nothing to overwrite in the current store.
            oldSett.edit().putBoolean(FIRST_DLG_SETIING, oldSett2.getBoolean(FIRST_DLG_SETIING, true)).commit();
            oldSett2.edit().remove(FIRST_DLG_SETIING).commit();
        }

        if (oldSett2.contains(CHANNEL_SALES)) {
            oldSett.edit().putBoolean(CHANNEL_SALES, oldSett2.getBoolean(CHANNEL_SALES, true)).commit();
            oldSett2.edit().remove(CHANNEL_SALES).commit();
        }

        if (oldSett2.contains(CHANNEL_NEWS)) {
            oldSett.edit().putBoolean(CHANNEL_NEWS, oldSett2.getBoolean(CHANNEL_NEWS, true)).commit();
            oldSett2.edit().remove(CHANNEL_NEWS).commit();
        }
        if (oldSett2.contains(COUNTRY_SETIING)) {
            oldSett.edit().putString(COUNTRY_SETIING, oldSett2.getString(COUNTRY_SETIING, "")).commit();
            oldSett2.edit().remove(COUNTRY_SETIING).commit();
        }
        if (oldSett2.contains(COUNTRY_DATE_SETIING)) {
            oldSett.edit().putLong(COUNTRY_DATE_SETIING, oldSett2.getLong(COUNTRY_DATE_SETIING, 0L)).commit();
            oldSett2.edit().remove(COUNTRY_DATE_SETIING).commit();
        }
        if (oldSett2.contains(CHANNELS_SETIING)) {
            oldSett.edit().putInt(CHANNELS_SETIING, oldSett2.getInt(CHANNELS_SETIING, 0)).commit();
            oldSett2.edit().remove(CHANNELS_SETIING).commit();
        }
        // The done flag is written only after every copy step has returned, so an exception
        // part-way through leaves it unset.
        getPreferences(context).edit().putBoolean("tryconvert", false).commit();
    }


    /**
     * Установка каналов сервиса пуш-уведомлений.
     *
     * @param context - контекст
     * @param newChannels - наименование каналов
     */

    public static void registersChannels(Context context, String[] newChannels) {
        // Registration is skipped entirely while no activity is in the foreground, so calls made
        // from background work change nothing.
        if (ActivityLifeCounter.isAppInBackground()) {
            return;
        }
        // When the first-run dialog is wanted, registration is put off until the dialog is
        // dismissed. A non-Activity context in this branch registers nothing.
        if (isNeedFirstDialog(context)) {
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.showPushSettingsDlg(context, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Registration runs first, then the flag is cleared so the dialog
                                // is not shown again.
                                _registersChannels(context, newChannels);
                                setNeedFirstDialog(context, false);
                            }
                        });
                    }
                });
            }
        } else {
            _registersChannels(context, newChannels);
        }
    }

    /**
     * Builds the wanted tag set with value 1 per name. The news and sales tags are added only when
     * their stored switches are on, whatever the array holds. For example, ["x","subscribe_news"]
     * with news off and sales on gives {"subscribe_sales":1,"x":1}. Duplicate names collapse into
     * one JSON key.
     */
    private static void _registersChannels(Context context, final String[] newChannels) {
        JSONObject putTags = new JSONObject();
        try {if (getNewsChannelEnabled(context)) {putTags.put(CHANNEL_NEWS, 1);}} catch (Exception e) {}
        try {if (getSalesChannelEnabled(context)) {putTags.put(CHANNEL_SALES, 1);}} catch (Exception e) {}
        for (String str : newChannels) {
            // These two names are controlled only by the stored switches, so copies passed in the
            // array are ignored.
            if (str.compareTo(CHANNEL_NEWS) == 0 || str.compareTo(CHANNEL_SALES) == 0 ) continue;
            try {
                putTags.put(str, 1);
            } catch (Exception e) {}
        }
        _registersChannels(context, putTags);
    }

    /**
     * Works in two phases inside the tags callback. Current tags that are not in the new set are
     * collected, and the new set is then written and recorded with setRegistration. Exceptions
     * inside the callback are swallowed, so a failed write also skips setRegistration.
     */
    private static void _registersChannels(final Context context, final JSONObject newChannels) {
            try {
                    z3_2.x0(new z3_2.y_2() {
                        @Override
                        public void tagsAvailable(final JSONObject tags) {
                            try {
                                if (tags != null) {
                                    Iterator<String> iter = newChannels.keys();
                                    while (iter.hasNext()) {
                                        tags.remove(iter.next());
                                    }
                                    if (tags.names() != null) {
                                        // names() is null when every current tag is also wanted,
                                        // so this call is skipped in that case.
                                        z3_2.E(tags.names().toString());
                                    }
                                }
                                // This also runs when the callback gets null tags; then no names
                                // are passed for removal and only the new set is sent.
                                z3_2.C1(newChannels);
                                // Stores the next registration time and the hash of exactly the
                                // JSON string that was sent.
                                setRegistration(context, newChannels.toString());
                            } catch(Exception e) {}
                        }
                    });
            } catch (Exception e) {
                e.printStackTrace();
            }
    }


    /**
     * An unset switch counts as on, so a fresh install subscribes to news by default.
     */
    public static boolean getNewsChannelEnabled(Context context) {
        return getPreferences(context).getBoolean(CHANNEL_NEWS, true);
    }
    public static boolean getSalesChannelEnabled(Context context) {
        return getPreferences(context).getBoolean(CHANNEL_SALES, true);
    }

    /**
     * commit writes synchronously, so a following _registersChannels already reads the new value.
     */
    public static void setNewsChannel(Context context, boolean val) {
        getPreferences(context).edit().putBoolean(CHANNEL_NEWS, val).commit();
    }
    public static void setSalesChannel(Context context, boolean val) {
        getPreferences(context).edit().putBoolean(CHANNEL_SALES, val).commit();
    }

    /**
     * The switch is stored first because _registersChannels decides whether to include the news
     * tag from the stored value, not from val.
     */
    public static void setNewsChannel(Context context, boolean val, boolean reregister) {
        setNewsChannel(context, val);
        if (reregister) {
            ArrayList<String> channels = getChannels(context);
            // null means the current tags did not arrive within getChannels' wait. Only the single
            // tag is then changed through sendSwitch.
            if (channels == null) {
                sendSwitch(CHANNEL_NEWS, val);
                return;
            }
            // The news name is taken out of the current list; _registersChannels adds it back only
            // if the stored switch is on.
            removeChannel(context, CHANNEL_NEWS, channels);
            setChannels(context, channels);
        }
    }

    /**
     * Same flow as the news overload. The sales switch is stored before re-registration reads it.
     */
    public static void setSalesChannel(Context context, boolean val, boolean reregister) {
        setSalesChannel(context, val);
        if (reregister) {
            ArrayList<String> channels = getChannels(context);
            if (channels == null) {
                sendSwitch(CHANNEL_SALES, val);
                return;
            }
            removeChannel(context, CHANNEL_SALES, channels);
            setChannels(context, channels);
        }
    }

    /**
     * Used when the current tags did not come in time: only the switch's own tag is sent or
     * deleted, so the other tags stay as they are.
     */
    private static void sendSwitch(String channel, boolean val) {
        try {
            if (val) {
                z3_2.C1(new JSONObject().put(channel, 1));
            } else {
                z3_2.E(new JSONArray().put(channel).toString());
            }
        } catch (Exception e) {}
    }

    public static void TestNotifyDlg(Context context) {
    }

    /**
     * Reformats a service payload into {title, text, action}. For example,
     * {"title":"T","alert":"Hi","custom":"{\"a\":{\"page\":\"history\"}}"} becomes
     * {"title":"T","text":"Hi","action":{"type":"screen","value":"History","text":"OK"}}. It
     * returns null when the payload or the custom string is not valid JSON. Without "custom", the
     * result carries no action.
     */
    public static JSONObject parseMessage(Context context, String mess) {
        try {
            // Формат сообщения: "title", "alert" и "custom" с описанием действия ("a" или "u")
            JSONObject jsonObject = new JSONObject(mess);
            JSONObject formatedMess = new JSONObject();


            formatedMess.put("title", jsonObject.optString("title"));
            formatedMess.put("text", jsonObject.optString("alert"));

            if (jsonObject.has("custom")) {
                // The custom field is read as a string and parsed again, so it must hold JSON
                // text; a failure here makes the whole method return null.
                jsonObject = new JSONObject(jsonObject.getString("custom"));
                JSONObject jsonActionDst = null;
                JSONObject jsonAction = jsonObject.optJSONObject("a");
                if (jsonAction != null) {
                    jsonActionDst = new JSONObject();
                    if (jsonAction.has("page")) {
                        String page = "";
                        // A page name not listed below leaves value as an empty string, yet the
                        // action type is still "screen".
                        switch (jsonAction.optString("page")) {
                            case "translation":
                                page = "Translator";
                                break;
                            case "phrasebook":
                                page = "Phrasebook";
                                break;
                            case "history":
                                page = "History";
                                break;
                            case "download":
                                page = "Offline";
                                break;
                            case "settings":
                                page = "Settings";
                                break;
                            case "help":
                                page = "HelpFeedback";
                                break;
                            case "dialog":
                            case "dialoge":
                            case "dialogue":
                                page = "Dialog";
                                break;
                            case "about":
                                page = "About";
                                break;

                        }


                        jsonActionDst.put("type", "screen");
                        jsonActionDst.put("value", page);
                    } else if (jsonAction.has("market")) {
                        jsonActionDst.put("type", "market");
                        jsonActionDst.put("value", jsonAction.optString("market"));
                    }
                } else if (jsonObject.has("u")) {
                    // Ссылка
                    jsonActionDst = new JSONObject();

                    jsonActionDst.put("type", "url");
                    jsonActionDst.put("value", jsonObject.optString("u"));
                }
                if (jsonActionDst != null) {
                    formatedMess.put("action", jsonActionDst);
                    // The button label is always "OK" here; showPushMessageDlg shows this label on
                    // its positive button.
                    jsonActionDst.put("text", "OK");
                }
            }
            return formatedMess;
        } catch (Exception e) {}
        return null;
    }

    /**
     * Picks one entry from the "message" array. It returns the first entry whose locale equals the
     * device locale's country ignoring case, for example "us" for US. Failing that, it returns the
     * last entry with an empty locale. It returns null when neither exists or the payload is not
     * valid JSON.
     */
    public static JSONObject parseMessageOld(Context context, String mess) {
        // Сервис может вернуть сообщение для разных локалей
        JSONObject retMess = null;
        try {
            JSONObject emptyLocaleMess = null;
            JSONArray jsonArray = new JSONObject(mess).getJSONArray("message");
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    // A malformed entry is skipped on its own without ending the search.
                    JSONObject jsonMess = jsonArray.getJSONObject(i);
                    String locale = jsonMess.optString("locale");
                    // This is not a break: a later empty-locale entry replaces an earlier one, and
                    // the search goes on for an exact country match.
                    if (locale.isEmpty()) {
                        emptyLocaleMess = jsonMess;
                    }
                    // Отбор сообщения для страны текущей локали
                    if (locale.compareToIgnoreCase(context.getResources().getConfiguration().locale.getCountry()) == 0) {
                        retMess = jsonMess;
                        break;
                    }
                    // Если не найдем сообщения для текущей локали - по умолчанию берем последнее сообщение
                    // с пустым признаком локали.
                } catch (Exception e) {
                }
            }
            if (retMess == null) {
                retMess = emptyLocaleMess;
            }
            return retMess;
        } catch (Exception e) {}
        return retMess;
    }

    /**
     * Shows the formatted message from parseMessage as a non-cancelable dialog. The positive
     * button hands the whole message to handleAction, and the negative button only closes the
     * dialog. It returns without showing anything when "text" is missing (getString throws and the
     * catch block is reached) or when the text is empty.
     */
    public static void showPushMessageDlg(final Context context, final Intent intent, String message) {
        try {
            final JSONObject jsonObject = new JSONObject(message);

            String title = jsonObject.optString("title");
            final String text = jsonObject.getString("text");
            String textOK = "";

            if (jsonObject.optJSONObject("action") != null) {
                textOK = jsonObject.optJSONObject("action").getString("text");
            }

            final JSONObject action = jsonObject.optJSONObject("action");
            final String actionId = action.optString("type");
            final String actionUrl = action.optString("value");

            if (text.isEmpty()) return;

            if (title.isEmpty()) {
                // With no title, the application label from the package manager is used instead.
                title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.push_msg_dlg, null);

            TextView textView = (TextView) view.findViewById(R.id.msg);

            textView.setText(text);
            if (textOK.isEmpty()) {
                // An empty button label falls back to the app's localized "ok" string.
                textOK = context.getResources().getString(R.string.ok);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setView(view).setTitle(title).setCancelable(false).setIcon(context.getApplicationInfo().icon).
                    setPositiveButton(
                            textOK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The intent given to this method is passed through, so
                                    // handleAction can read its extras after the action runs.
                                    handleAction(context, intent, jsonObject.toString());
                                    dialogInterface.cancel();
                                }
                            }
                    ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // The dialog is created and shown on the UI thread only for an Activity context; with
            // any other context the builder is thrown away and nothing appears.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    public static void handleAction(Context context, Intent intent, String message) {
        handleAction(context, intent, null, message);
    }

    /**
     * Dispatches on the action type in the "action" object, ignoring case. "url" does nothing.
     * "market" opens the store page after a delay, and "screen" either starts cls or broadcasts to
     * running screens. A message without an "action" object, or one that is not JSON, ends in the
     * catch block with no effect.
     */
    public static void handleAction(Context context, Intent intent,  Class cls, String message) {
        try {
            final JSONObject action = new JSONObject(message).optJSONObject("action");

            final String actionId = action.optString("type");
            final String actionUrl = action.optString("value");

            if (actionId.compareToIgnoreCase("url") == 0) {
                // Ссылки не обрабатываются.
            } else if (actionId.compareToIgnoreCase("market") == 0) {
                // The store intent is started 2000 ms later on a Timer thread.
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = PMTUtils.getPlayMarketIntent(context, actionUrl);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }, 2000);
            } else if (actionId.compareToIgnoreCase("screen") == 0) {
                // Возможно, приложение еще не запущено - тогда откроем приложение по умолчанию,
                // а в его настройках диспатчер ПУШа обработает это событие
                if (ActivityLifeCounter.isAppInBackground()) {
                    // In the background the launch class gets the action JSON as its "action"
                    // extra. When cls is null, as with the three-argument overload, nothing is
                    // started.
                    if (cls != null) {
                        Intent _intent = new Intent(context, cls);
                        Bundle bundle = new Bundle();
                        bundle.putString("action", action.toString());
                        _intent.putExtras(bundle);
                        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(_intent);
                    }
                } else {
                    // In the foreground the same bundle is broadcast twice: first with
                    // BROADCAST_PUSH_ACTION, then with PUSH_CLOSE_CHILDS after setAction changes
                    // the intent's action.
                    Bundle bundle = new Bundle();
                    bundle.putString("action", action.toString());
                    Intent _intent = new Intent(PromtPush.BROADCAST_PUSH_ACTION);
                    _intent.putExtras(bundle);
                    context.sendBroadcast(_intent);
                    _intent.setAction(PUSH_CLOSE_CHILDS);
                    context.sendBroadcast(_intent);
                }
            }
            // Runs after any action type, including "url", as long as the earlier steps did not
            // throw.
            if (intent != null) {
                getDimensionsFromIntent(intent);
                trackAppOpened(intent);
            }
        } catch (Exception e) {
            // Игнорируем.
        }
    }

    /**
     * Asks the platform Geocoder for up to two addresses at the location and returns the first
     * non-empty country code. It returns "" when the lookup throws or yields no usable code.
     */
    private static String getCountryName(Context context, Location location) {
        Geocoder geoCoder = new Geocoder(context);
        List<Address> matches = null;
        try {
            matches = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
        } catch (Exception e) {}
        if (matches != null) {
            for (Address address : matches) {
                if (address.getCountryCode().isEmpty()) continue;
                return address.getCountryCode();
            }
        }
        return "";
    }

    // Проверим, подошло ли время повторной регистрации
    private static boolean isNeedRegistration(Context context) {
        // Returns true when no time is stored, when the stored time has passed, or when it lies
        // more than 5 whole days ahead. For example, a time 3 days ahead gives delta 3 and false,
        // while one 6 days ahead gives true.
        SharedPreferences sett = getPreferences(context);
        java.util.Calendar nextReqCal = Calendar.getInstance();
        long timeReq = sett.getLong(NEXT_REG_SETTING, 0);
        if (0L == timeReq) return true;
        java.util.Date nextReq = new Date(timeReq);

        if (nextReqCal.getTime().after(nextReq)) return true;
        // Integer division floors to whole days, so 5 days and 23 hours ahead gives delta 5 and
        // counts as not due.
        long delta = (nextReq.getTime() - nextReqCal.getTime().getTime()) / (1000 * 60 * 60 * 24);
        // ограничение на обновление
        if (delta < 0 || delta > 5) {
            return true;
        }
        return false;
    }

    /**
     * Schedules the next registration 5 calendar days from now and records the hash of the sent
     * tag JSON. The two writes are separate commits.
     */
    private static void setRegistration(Context context, String tags) {
        SharedPreferences sett = getPreferences(context);
        java.util.Calendar nextReqCal = Calendar.getInstance();
        // Через пять дней повторная регистрация.
        nextReqCal.add(Calendar.DAY_OF_MONTH, 5);
        // Stored as epoch milliseconds, which isNeedRegistration turns back into a Date.
        sett.edit().putLong(NEXT_REG_SETTING, nextReqCal.getTime().getTime()).commit();
        sett.edit().putInt(CHANNELS_SETIING, tags.hashCode()).commit();
    }

    private static boolean isNeedFirstDialog(Context context) {
        return false;
    }

    /**
     * Stores the flag in the current store under the key that tryConvertPreferences migrates.
     */
    private static void setNeedFirstDialog(Context context, boolean needFlag) {
        getPreferences(context).edit().putBoolean(FIRST_DLG_SETIING, needFlag).commit();
    }
    /**
     * Returns "" when the package lookup throws; otherwise it returns versionName as reported.
     */
    private static String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }
    /**
     * Both keys come from string resources, so each build flavor can supply its own values.
     */
    private static String getClientKey(Context context) {
        return context.getResources().getString(R.string.push_client_key);
    }
    private static String getApplicationId(Context context) {
        return context.getResources().getString(R.string.push_app_id);
    }

    /**
     * @param Country - обозначение страны.
     */
    static private void setLastCountry(Context context, String Country) {
        // Country codes are upper-cased before storing, so "us" and "US" are saved alike; the save
        // time goes in as epoch milliseconds in a second commit.
        getPreferences(context).edit().putString(COUNTRY_SETIING, Country.toUpperCase()).commit();
        getPreferences(context).edit().putLong(COUNTRY_DATE_SETIING, new Date().getTime()).commit();
    }

    /**
     * Stores "" when the geocoder finds no country for the location.
     */
    private static void setLastCountry(Context context, Location location) {
        setLastCountry(context, getCountryName(context, location));
    }

    private static void registerLastCountry(Context context, String country) {
    }

    public static void addComponentChannel(String channel, ComponentType type, boolean ThisDefine) {
    }

    public static void removeComponentChannel(String channel, ComponentType type, boolean ThisDefine) {
    }

    /**
     * Expects the inner action object, such as the "action" extra set by handleAction, not the
     * whole message. It returns "" when the text is not JSON or has no "type".
     */
    public static String getActionId(String mess) {
        try {
            JSONObject actionObj = new JSONObject(mess);
            return actionObj.getString("type");
        } catch (Exception e) {
            // Игнорируем.
            return "";
        }
    }
    /**
     * Same rules as getActionId, but reads "value": a screen name, a market id or a URL, depending
     * on the type.
     */
    public static String getActionUrl(String mess) {
        try {
            JSONObject actionObj = new JSONObject(mess);
            return actionObj.getString("value");
        } catch (Exception e) {
            // Игнорируем.
            return "";
        }
    }

    /**
     * 0 and "" mean nothing has been stored yet.
     */
    private static long getLastCountryDate(Context context) {
        return getPreferences(context).getLong(COUNTRY_DATE_SETIING, 0);
    }

    private static String getLastCountry(Context context) {
        return getPreferences(context).getString(COUNTRY_SETIING, "");
    }



    /**
     * Compares String.hashCode of the given tag JSON with the one stored by setRegistration. Equal
     * hashes count as unchanged, and a store without a hash holds 0.
     */
    private static boolean isChangedChannels(Context context, String curChan) {
        return getPreferences(context).getInt(CHANNELS_SETIING, 0) != curChan.hashCode();
    }


    /**
     * Builds an id such as "installed_en_pb" for ("en", PhraseBook, true), or "in-app_en" for
     * ("en", Purchage, false), where the empty component id drops the last segment.
     */
    public static String getChannelId(String lang, ComponentType type, boolean ThisDefine) {
        if (!type.getId().isEmpty()) {
            return String.format("%s_%s_%s", ThisDefine ? TYPE_INTERNAL : TYPE_PURCHAGED, lang, type.getId());
        } else {
            return String.format("%s_%s", ThisDefine ? TYPE_INTERNAL : TYPE_PURCHAGED, lang);
        }
    }


    /**
     * Позволяет обозначить невозможность сбора и передачи данных.
     * @param ThisDefine - true - обрабатывать данные, false - нельзя обрабатывать и передавать данные.
     */
    public static void provideUserConsent(boolean ThisDefine) {
        z3_2.j1(ThisDefine);
    }

    /**
     * Adds or removes one channel name in the current tag list and re-registers the result. It
     * does nothing when the tags did not arrive in time.
     */
    private static void enableChannel(final Context context, final String channel, boolean ThisDefine) {
        ArrayList<String> lang = getChannels(context);
        if (lang == null) return;
        int idx = -1;
        for (int i = 0; i < lang.size(); ++i) {
            if (lang.get(i).compareTo(channel) == 0) {
                idx = i;
                break;
            }
        }
        // Only the first match is removed when disabling. When enabling, an absent name goes to
        // the front; in every other case the list is re-registered unchanged.
        if (!ThisDefine && idx != -1) {
            lang.remove(idx);
        } else
        if (ThisDefine && idx == -1) {
            lang.add(0, channel);
        }
        setChannels(context, lang);
    }

    /**
     * Removes every copy of the name from the list in place; for example, removing "b" from
     * [a,b,b] leaves [a].
     */
    private static void removeChannel(Context context, String channel, ArrayList<String> channels) {
        for (int i = 0; i < channels.size(); ++i) {
            if (channels.get(i).compareTo(channel) == 0) {
                channels.remove(i);
                // Stepping the index back re-checks the element that shifted into the removed
                // slot, so adjacent copies are not skipped.
                --i;
            }
        }
    }

    /**
     * Copies the list into an array for the String[] overload, which drops the news and sales
     * names and re-adds them from the stored switches.
     */
    private static void setChannels(Context context, ArrayList<String> channels) {
        _registersChannels(context, new ArrayList<String>(channels).toArray(new String[channels.size()]));
    }

    /**
     * Blocks the caller for up to 1000 ms until the callback runs. The latch is released on both
     * the null and non-null paths, so the wait ends as soon as the callback returns. If the
     * callback has not run when the wait ends, null is returned.
     */
    private static ArrayList<String> getChannels(final Context context) {
        // Filled from the callback thread with the names of the current tags; the values are not
        // kept.
        final ArrayList<String> lang = new ArrayList<String>();
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            z3_2.x0(new z3_2.y_2() {
                @Override
                public void tagsAvailable(final JSONObject se_tags) {
                    if (se_tags != null) {
                        try {
                            Iterator<String> iters = se_tags.keys();
                            while (iters.hasNext()) {
                                lang.add(iters.next());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Counted down in finally, so a failure while reading keys still
                            // releases the waiting caller with a partial list.
                            latch.countDown();
                        }
                    } else {
                        latch.countDown();
                    }
                }
            });
            boolean done = false;
            try {
                done = latch.await(1000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
            if (!done) return null;
        } catch (Exception e) {
            // If the request itself throws, an empty list is returned instead of null. Callers
            // then re-register from an empty set rather than falling back to sendSwitch.
            return new ArrayList<String>();
        }

        return lang;
    }

    /**
     * Sends a GET to the given URL, reads the whole body as UTF-8 and returns the string at
     * resultField from the JSON reply. It returns "" on any error, and the error is only logged.
     */
    private static String getCountryCodeFromIP(URL url, String resultField) {
        HttpURLConnection con = null;
        String _res = "";
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // Only the read timeout is set; the connect timeout is left at the connection's
            // default.
            con.setReadTimeout(4000);
            BufferedInputStream in = new BufferedInputStream(con.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line breaks, so a JSON body split over several lines is joined before
            // parsing.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            final JSONObject jsonObject = new JSONObject(sb.toString());
            _res = jsonObject.getString(resultField);
        } catch (Exception e) {
            Log.d("PromtPush", e.toString());
        } finally {
            con.disconnect();
        }

        return _res;
    }
}
