/*
 * Runs as a started service that watches the clipboard and posts a notification translating each
 * new text. On API 11 and later a clipboard listener delivers changes. On older systems a
 * low-priority thread polls once a second while the screen is on, and a screen receiver pauses and
 * resumes it. Each accepted text goes to runNewNotification, which on its own thread filters it,
 * reads language settings, asks the static translator set through start up to twice, records
 * analytics and posts the notification. The notification's close action comes back through
 * onStartCommand.
 */
package com.talsafen.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talsafen.analytics.Tracker;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.NotificationBuilderFactory;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.sourcelogs.SourceLogs;
import com.talsafen.promtservicelib.sourcelogs.SourceLogsHandler;

public class InterceptClipboardService extends Service {
    private static final String LOG_TAG = InterceptClipboardService.class.getSimpleName();

    // in milliseconds
    private static final long TIME_CHECK_CLIPBOARD = 1 * 1000;

    /**
     * Every notification uses this one ID, so posting replaces the previous one and removeNotify
     * cancels it.
     */
    private final int NOTIFY_ID = 4096;

    /**
     * Suffix only: createNotify prefixes it with the package name, and onStartCommand matches it
     * with contains.
     */
    private static final String ACTION_CLOSE_NOTIFY = ".ACTION_CLOSE_NOTIFY";

    /**
     * Set on destroy or screen off; the poll loop checks it once per pass and exits, and
     * runProcessClipboardChanged does not start while it is set.
     */
    private boolean stopProcess = false;

    /**
     * Non-null only when the API 11+ branch of onCreate registered it, which tells onDestroy
     * whether to unregister.
     */
    private ClipboardListener clipboardListener;

    private static final String[] SUPPORTED_BRANDS_API18 = {"sony"};

    /**
     * Backend the service translates through; isOffline is passed on to the analytics events.
     */
    public interface SvcTranslate {
        boolean isOffline();

        int getActiveDirId();

        ClipboardTranslateResult translate(Context ctx, String prefix, String text,
                                           String tpl) throws PromtServiceException;
    }

    /**
     * Static, so one translator is shared by this class and every subclass; the last setTranslator
     * call wins, and _lock guards reads and writes.
     */
    private static SvcTranslate _translator = null;
    private static final Object _lock = new Object();

    protected static void setTranslator(SvcTranslate a_translator) {
        synchronized (_lock) {
            _translator = a_translator;
        }
    }

    protected SvcTranslate getTranslator() {
        synchronized (_lock) {
            return _translator;
        }
    }

    /**
     * Requires a translator to have been set; with none, getTranslator returns null and this call
     * throws, as does translate below.
     */
    protected int getActiveDirId() {
        return getTranslator().getActiveDirId();
    }

    protected ClipboardTranslateResult translate(Context ctx, String prefix, String text, String tpl)
            throws PromtServiceException {
        return getTranslator().translate(ctx, prefix, text, tpl);
    }

    /**
     * Null-tolerant debug logging, so callers may pass values that can be missing.
     */
    protected static void log(String msg) {
        if (msg != null)
            Log.d(LOG_TAG, msg);
        else
            Log.d(LOG_TAG, "log(): msg = null");
    }

    protected static void log(Exception e) {
        if (e != null)
            log(e.toString());
        else
            Log.d(LOG_TAG, "log(): e = null");
    }

    /**
     * Reads the user's on/off setting for clipboard interception; a missing key or any failure
     * reading preferences counts as off.
     */
    public static boolean checkSettings(Context context) {
        Context ctx = null;
        try {
            ctx = context;
            SharedPreferences sp;
            sp = ctx.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME",
                    Context.MODE_PRIVATE);
            boolean use = sp.getBoolean("PREF_INTERCEPT_CLIPBOARD", false);
            return use;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Always true, so in start only checkSettings decides.
     */
    public static boolean isSupport() {
        return true;
    }

    /**
     * Stores the translator before the setting check, so it is kept even when the service is not
     * started; any failure is only logged.
     */
    public static void start(Context context, SvcTranslate a_translator) {
        log("start");
        Context ctx = null;
        try {
            setTranslator(a_translator);
            ctx = context;

            if (isSupport() && checkSettings(ctx)) {
                Intent intent = new Intent(ctx, InterceptClipboardService.class);
                ctx.startService(intent);
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Stops this base class's service only; each subclass stops its own class through its own
     * stop.
     */
    public static void stop(Context context) {
        log("stop");
        Context ctx = null;
        try {
            ctx = context;

            Intent intent = new Intent(ctx, InterceptClipboardService.class);
            ctx.stopService(intent);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Posts the translation under NOTIFY_ID with the original text as title; a null text or
     * translation posts nothing, and failures are logged.
     */
    @SuppressLint("InlinedApi")
    public void createNotify(Context context, String text, String translate) {
        if (text == null)
            return;
        if (translate == null)
            return;

        try {
            Context ctx = context;
            final NotificationManager mgr = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notif;
            NotificationCompat.Builder builder = NotificationBuilderFactory
                    .createBuilder(ctx)
                    .setSmallIcon(R.drawable.statusbaricon)
                    .setContentTitle(text)
                    .setContentText(translate)
                    .setTicker(ctx.getString(R.string.notify_intercept_clipboard_ticker))
                    .setAutoCancel(true);

            // Big text style lets a long translation show in full when expanded.
            NotificationCompat.Style style = new NotificationCompat.BigTextStyle().bigText(translate);
            builder.setStyle(style);

            // The share action carries the translation; FLAG_CANCEL_CURRENT cancels any earlier
            // matching PendingIntent so its old extras are not reused.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, PMTUtils
                            .getShareIntent(ctx, translate, false),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(R.drawable.ic_noti_share, ctx.getString(R.string.notify_action_share),
                    pendingIntent);

            // getClass() gives the running subclass, so the close action returns to whichever
            // service posted the notification and arrives in onStartCommand.
            Intent serviceIntent = new Intent(ctx, getClass());
            serviceIntent.setAction(getPackageName() + ACTION_CLOSE_NOTIFY);
            PendingIntent pendingIntentService = PendingIntent.getService(ctx, 0, serviceIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(R.drawable.ic_noti_close, ctx.getString(R.string.close),
                    pendingIntentService);

            // Tapping the notification body shares the original text instead, tagged with the
            // TRANSLATE extra set to 1.
            Intent spellCheckerIntent = PMTUtils.getShareIntent(ctx, text, true);
            spellCheckerIntent
                    .putExtra("com.talsafen.offline.extra.TRANSLATE", 1);
            PendingIntent piSpellChecker = PendingIntent.getActivity(ctx, 0, spellCheckerIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(piSpellChecker);

            notif = builder.build();

            mgr.notify(NOTIFY_ID, notif);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called by the clipboard manager on each primary clip change; runNewNotification moves the
     * translation off this thread.
     */
    @SuppressLint("NewApi")
    class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
        @Override
        public void onPrimaryClipChanged() {
            // Null means no usable text, so the change is ignored.
            String data = PMTUtils.getClipboardText(getApplicationContext(), true);
            if (data == null)
                return;

            // ignore repeated changes within the same second
            long time = System.currentTimeMillis() / 1000;
            // Seconds since the epoch: changes at 5200 ms and 5900 ms both give 5, so only the
            // first is handled; one at 6100 ms gives 6 and passes.
            if (oldTime == time)
                return;
            oldTime = time;

            log("ClipboardManager => onPrimaryClipChanged()");
            try {
                runNewNotification(data);
            } catch (Exception e) {
                log(e);
            }
        }
    }

    /**
     * Second of the last accepted clipboard change, read and written only by the listener
     * callback.
     */
    long oldTime = 0;

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate()");

        try {
            // Android v3.0+
            if (PMTUtils.isAPI11plus()) {
                // Event-driven path: no polling thread or screen receiver is created here.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardListener = new ClipboardListener();
                clipboard.addPrimaryClipChangedListener(clipboardListener);
            } else {
                // Polling starts before the receiver exists; stopProcess is still false at this
                // point, so the first loop runs at once.
                runProcessClipboardChanged();
                initReceiver();
                IntentFilter screenStateFilter = new IntentFilter();
                screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
                screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
                // Screen off sets stopProcess, which ends the polling loop. Screen on clears the
                // flag and starts the loop again if it has ended.
                registerReceiver(powerScreenReceiver, screenStateFilter);
            }
        } catch (Exception e) {
            log(e);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");

        // Set first so a running poll loop exits at its next check, up to one sleep interval
        // later.
        stopProcess = true;

        try {
            // Android v3.0+
            if (clipboardListener != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.removePrimaryClipChangedListener(clipboardListener);
            }
            // The receiver exists only if the pre-API 11 branch ran, so one that was never
            // registered is not unregistered.
            if (powerScreenReceiver != null) {
                unregisterReceiver(powerScreenReceiver);
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Created only by initReceiver, from the polling branch of onCreate.
     */
    private BroadcastReceiver powerScreenReceiver = null;

    private void initReceiver() {
        powerScreenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;

                String action = intent.getAction();
                if (action == null)
                    return;

                if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                    log("ACTION_SCREEN_ON");
                    // Restarts only when polling was paused; if the old thread is still alive, for
                    // example still sleeping after a quick off-on, clearing the flag lets it keep
                    // running, so no second loop is started.
                    if (stopProcess) {
                        stopProcess = false;
                        if (pollThread == null || !pollThread.isAlive())
                            runProcessClipboardChanged();
                    }
                } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                    log("ACTION_SCREEN_OFF");
                    // The polling thread exits at its next check; the receiver stays registered so
                    // screen on can resume it.
                    stopProcess = true;
                }
            }
        };
    }

    private boolean isSupportBrandApi18() {
        try {
            String brand = Build.BRAND.toString();
            if (brand != null && brand.length() > 0) {
                for (String item : SUPPORTED_BRANDS_API18)
                    if (brand.equalsIgnoreCase(item)) {
                        return true;
                    }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Last clipboard text the poll loop has acted on, compared with newText on each pass.
     */
    String oldText;

    private void runProcessClipboardChanged() {
        if (stopProcess)
            return;

        log("runProcessClipboardChanged()");

        // Bound to the calling thread's looper, so handleMessage reads the clipboard on that
        // thread, not on the polling thread. It stores the text in newText, and when the Boolean
        // is true it also copies it to oldText, so the loop sees no change and posts nothing.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    Pair<String, Boolean> newItem = PMTUtils.getClipboardTextPro(
                            getApplicationContext(), true);
                    if (newItem.left != null) {
                        newText = newItem.left;
                        if (newItem.right) {
                            oldText = newText;
                            return false;
                        }
                        return true;
                    }
                } catch (Exception e) {
                    log(e);
                }
                return false;
            }
        });

        // Seeds newText with the current clipboard, null becoming empty, so the thread's first
        // oldText equals it and text already present at start is not translated.
        newText = PMTUtils.getClipboardText(getApplicationContext(), true);
        if (newText == null)
            newText = "";

        // polls the clipboard until the service is stopped
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                oldText = newText;

                while (true) {
                    if (stopProcess)
                        break;

                    try {

                        // The return value only says whether the message was queued; the read it
                        // triggers updates newText on the handler's thread, so a change may be
                        // seen on this pass or a later one.
                        boolean res = handler.sendEmptyMessage(0);
                        if (res) {
                            if (newText != null && oldText != null) {
                                // A changed text triggers a notification; either way oldText then
                                // takes the current value, so the same text is handled once.
                                if (!oldText.toString().equals(newText.toString())) {
                                    log("runNewNotification()");
                                    runNewNotification(newText);
                                }

                                oldText = new String(newText.toString());
                            }
                        }
                    } catch (Exception e) {
                        log(e);
                    }

                    try {
                        // Waits TIME_CHECK_CLIPBOARD, one second, between passes; an interrupt is
                        // only logged and the loop goes on.
                        Thread.sleep(TIME_CHECK_CLIPBOARD);
                    } catch (InterruptedException e) {
                        log(e);
                    }
                }// while
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        // Kept so the screen-on handler can tell whether a loop is still running.
        pollThread = thread;

    }

    private Thread pollThread;

    /**
     * Latest clipboard text seen; the seeding read and the handler callback write it, and the poll
     * loop reads it.
     */
    String newText;

    /**
     * Handles one text on its own low-priority thread, so callers return at once; any failure is
     * logged and ends that text's handling.
     */
    private void runNewNotification(final String original) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    log("getClipboardText() = " + original);

                    // Data Location is changing ?
                    PMTApplication app = (PMTApplication) getApplication();
                    // No translation while the application reports that its data location is
                    // changing.
                    if (app.isDataLocationChanging())
                        return;
                    if (original == null)
                        return;
                    if (original.equalsIgnoreCase(""))
                        return;

                    // URLs and numbers are left untranslated.
                    if (PMTNetUtils.isURL(original))
                        return;

                    if (PMTUtils.isNumber(original))
                        return;

                    // Prefix & other
                    String prefix = null;
                    // Defaults: the General template and no prefix, unless the stored settings
                    // below supply values.
                    String tpl = "General";
                    int inLang = 0, outLang = 0;
                    SharedPreferences sp;
                    try {
                        sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME",
                                Context.MODE_PRIVATE);
                        String item;

                        item = sp.getString("PREF_TPL_2", null);
                        if (item != null)
                            tpl = item;

                        inLang = sp.getInt("PREF_IN_LANG", -1);
                        outLang = sp.getInt("PREF_OUT_LANG", 0);
                        // The prefix is built only when both stored languages are set: inLang 0
                        // with outLang 3 passes, while the default inLang -1 or outLang 0 leaves
                        // prefix null, and null is passed to translate.
                        if (inLang >= 0 && outLang > 0) {
                            int dir = Slid.MakeDirId(Slid.FromId(inLang), Slid.FromId(outLang));
                            prefix = Slid.PrefixFromDirId(dir);
                        }
                    } catch (Exception e) {
                        log(e);
                    }
                    
                    // Marks the clipboard as the source and prepares the tracker before
                    // translating; Tracker.endSession closes it after an event is sent.
                    SourceLogsHandler.setSourceLog(SourceLogs.CLIPBOARD);
                    Tracker.getActiveScreen();
                    Tracker.init(4, getApplicationContext());
                    int i = 0;

                    ClipboardTranslateResult res;

                    // Up to two attempts: a null or empty translation moves on to the next one,
                    // while an exception from translate ends the thread through the outer catch
                    // without a retry.
                    while (i < 2) {
                        res = translate(getApplicationContext(), prefix, original, tpl);
                        String translation = res.translation;

                        if (translation != null) {
                            if (!translation.equalsIgnoreCase("")) {
                                // Clears the previous notification before the new one is posted.
                                removeNotify();

                                try {

                                    // Languages for analytics come from the result's prefix, the
                                    // direction actually used, while the pair string below comes
                                    // from the stored settings.
                                    String sourceLang = PMTUtils.getLangMarker(
                                            Slid.GetSource(res.prefix).Id());
                                    String targetLang = PMTUtils.getLangMarker(
                                            Slid.GetTarget(res.prefix).Id());

                                    Tracker.eventInterceptClipboard(translation.length());

                                    // Chooses between the word event and the text event using the
                                    // translator's flag.
                                    boolean isWord = res.isWord;

                                    try {
                                        if (!isWord) {
                                            Tracker.eventTranslateText(translation,
                                                    tpl,
                                                    sourceLang,
                                                    targetLang,
                                                    String
                                                            .format(
                                                                    "%s-%s",
                                                                    PMTUtils
                                                                            .getLangMarker(Slid
                                                                                    .FromId(inLang)
                                                                                    .Id()),
                                                                    PMTUtils
                                                                            .getLangMarker(Slid
                                                                                    .FromId(
                                                                                            outLang)
                                                                                    .Id())),
                                                    getTranslator().isOffline());
                                        } else {
                                            Tracker.eventTranslateWord(translation,
                                                    tpl,
                                                    sourceLang,
                                                    targetLang,
                                                    String
                                                            .format(
                                                                    "%s-%s",
                                                                    PMTUtils
                                                                            .getLangMarker(Slid
                                                                                    .FromId(inLang)
                                                                                    .Id()),
                                                                    PMTUtils
                                                                            .getLangMarker(Slid
                                                                                    .FromId(
                                                                                            outLang)
                                                                                    .Id())),
                                                    getTranslator().isOffline());
                                        }

                                        Tracker.endSession();
                                    } catch (Exception e) {
                                        log(e);
                                    }
                                } catch (Exception e) {
                                    log(e);
                                }
                                // Analytics failures are caught above, so the notification is
                                // still posted.
                                log("createNotify()");
                                createNotify(getApplicationContext(), original, translation);
                                return;
                            } else {
                                log("Error. Recreate class Translator");
                            }
                        }
                        i++;
                    }// while
                    // Reached only when both attempts gave a null or empty translation.
                    log("Error unknown");
                } catch (Exception e) {
                    log(e);
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Handles both plain starts and the notification's close action; it returns the base Service's
     * default start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand(" + intent + ", " + flags + ", " + startId + ")");

        // CLOSE THE NOTIFY
        try {
            if (intent != null) {
                String action = intent.getAction();
                // contains matches the package-prefixed action built in createNotify.
                if (action != null && action.contains(ACTION_CLOSE_NOTIFY)) {
                    removeNotify();
                }
            }
        } catch (Exception e) {
            log(e);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels the single notification; when none is shown this has no effect, and any failure is
     * logged.
     */
    public void removeNotify() {
        try {
            Context ctx = this;
            final NotificationManager mgr = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.cancel(NOTIFY_ID);
        } catch (Exception e) {
            log(e);
        }
    }

}
