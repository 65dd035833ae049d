/*
 * Abstract base for the app's main screen, built on a drawer-menu activity. Drawer commands become
 * either fragment pages (translator, phrasebook, dialog, history, help) that are swapped inside
 * one content frame, or separate activities and dialogs. onCreate registers the network and
 * push-action receivers, requests runtime permissions and starts the consent update that leads to
 * ad initialization. onResume and onPause register the foreground push receiver and toggle
 * isPaused, so push "screen" actions that arrive while paused wait in cmdOnActivate until the next
 * resume. Activity and permission results feed camera OCR text, voice recognition and returns from
 * settings back into the translator fragment, while subclasses supply the menu items, title,
 * tutorial and connector.
 */
package com.talsafen.offlinelib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.analytics.Tracker;
import com.talsafen.content.ContentActivity;
import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.drawermenu.MySimpleAdapter;
import com.talsafen.ocr.CameraActivity;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.offlinelib.account.AccountActivity;
import com.talsafen.offlinelib.dialog_translator.DialogTranslatorFragment;
import com.talsafen.offlinelib.phrasebook.PBFragment;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.LineBreaker;
import com.talsafen.promtservicelib.MainActivity;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;
import com.talsafen.promtservicelib.sourcelogs.SourceLogs;
import com.talsafen.promtservicelib.sourcelogs.SourceLogsHandler;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.tts.DefaultTTS;
import com.talsafen.tts.PromtTTS;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PMTProjActivityBase extends DrawerMenuActivity {

    /**
     * Process-wide recognition flag shared by every instance. It stays null until
     * setEnableRecognize is first called, and onDestroy resets it to null, so isEnableRecognize
     * reports false until it is set again.
     */
    private static AtomicBoolean enableRecognize;

    /**
     * Null-aware read of the shared flag: it gives false both before any setter call and after
     * onDestroy has cleared the holder.
     */
    public static boolean isEnableRecognize() {
        if (enableRecognize != null)
            return enableRecognize.get();

        return false;
    }

    /**
     * The language argument is ignored, so every language gets the same global answer as the
     * no-argument overload.
     */
    public static boolean isEnableRecognize(Slid lang) {
        return isEnableRecognize();
    }

    /**
     * Creates the holder lazily on first use and then stores the value; a later onDestroy drops
     * the holder again.
     */
    public static void setEnableRecognize(boolean isEnable) {
        if (enableRecognize == null)
            enableRecognize = new AtomicBoolean();

        enableRecognize.set(isEnable);
    }

    /**
     * Intent actions that Init checks so a launch can open the phrasebook or dialog page straight
     * away instead of only the current drawer item.
     */
    protected static final String ACTION_VIEW_PHRASEBOOK = "com.talsafen.pmtappfree.action.VIEW_PHRASEBOOK";
    protected static final String ACTION_VIEW_DIALOG = "com.talsafen.pmtappfree.action.VIEW_DIALOG";

    /**
     * Switches the translator to a new language pair. Spinner listeners are muted while the
     * direction and both preferences change, so the programmatic spinner update is not handled as
     * a user choice, and are re-enabled afterwards. updateOfflineMode runs last so offline state
     * matches the new pair. Nothing happens before the translator fragment exists.
     */
    public void setActiveDirection(int fromLang, int toLang) {
        if (translatorFragment == null)
            return;

        translatorFragment.setEnableSpinnersListener(false);
        if (translatorFragment.getHelper() != null)
            translatorFragment.getHelper().changeDirection(new Pair<Integer, Integer>(fromLang, toLang));

        translatorFragment.saveBothLangToPref(fromLang, toLang);
        translatorFragment.setEnableSpinnersListener(true);
        updateOfflineMode();
    }

    /**
     * Values for buySaleApp's where argument: WHERE_CLICK_BANNER picks the url_gp_promt_offline
     * string resource and WHERE_AD_OFF picks url_gp_ad_off.
     */
    public static final int WHERE_CLICK_BANNER = 0;
    public static final int WHERE_AD_OFF = 1;
    /**
     * Opens a store link chosen by where, then logs the buy event. For any other value cmd stays
     * "" and that empty URI is still handed to startOutActivity. Every exception, including a
     * missing handler activity, is swallowed, and in that case the tracker event is skipped.
     */
    public static void buySaleApp(Context ctx, int where) {
        try {
            String cmd = "";
            switch (where) {
                case WHERE_CLICK_BANNER: cmd = ctx.getString(R.string.url_gp_promt_offline);break;
                case WHERE_AD_OFF: cmd = ctx.getString(R.string.url_gp_ad_off); break;
            }

            PMTUtils.startOutActivity(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(cmd)));

            Tracker.eventPrefBuyFullVer();
        }
        catch (Exception e) {}
    }

    /**
     * Request codes used with startActivityForResult and permission requests. onActivityResult and
     * onRequestPermissionsResult dispatch on these values, so each must stay distinct from the
     * others and from the literal codes used in this class (2457, 111, 12823 and the OCR code).
     */
    protected static final int START_PREFERENCE_REQUEST_CODE = 259;
    protected static final int START_FULLSCREEN_REQUEST_CODE = 289;
    protected final static int VOICE_RECOGNITION_REQUEST_CODE = 256;
    protected static final int MY_PERMISSIONS_CAMERA = 10002;
    protected static final int MY_PERMISSIONS_READ_SMS = 10003;
    protected final static int CAMERA_PERMISSION_REQUEST_CODE = 10005;
    protected final static int SMS_PERMISSION_REQUEST_CODE = 10006;
    public final static int WES_PERMISSION_REQUEST_CODE = 10007;
    public final static int MIC_PERMISSION_REQUEST_CODE = 10008;
    public final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10001;
    public final static int MY_PERMISSIONS_MIC_0 = 10010;
    public final static int MY_PERMISSIONS_MIC_1 = 10011;

    /**
     * Shows a two-button yes/cancel dialog explaining a missing permission. The positive button
     * opens this app's system details settings with startActivityForResult(requestCode), so
     * onActivityResult can recheck the permission when the user comes back. The caller's listener,
     * when given, is called for either button, after the settings screen has been launched.
     */
    public static void showNoPermissionDialog(final Activity activity, final String info, final int requestCode, final DialogInterface.OnClickListener listener) {
        Dialogs.show(activity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivityForResult(intent, requestCode);
                        }
                        if (listener != null)
                            listener.onClick(dlg, button);
                    }
                },
                activity.getString(R.string.app_name),
                info,
                false,
                new String[]{activity.getString(R.string.yes), activity.getString(R.string.cancel)}
        );
    }

    // Фрагмент для страницы переводчика
    protected TranslatorFragment translatorFragment = null;
    /**
     * Page fragments are created lazily in startFragment and kept in these fields. Non-translator
     * pages are removed from the manager on each switch while their references stay, so reopening
     * a page re-adds the same instance.
     */
    private HelpFragment helpFragment = null;
    private PagedHistoryFragment historyFragment = null;
    private PBFragment phrasebookFragment = null;
    private DialogTranslatorFragment dialogFragment = null;

    /**
     * Command order returned by createMenuItems. A command's drawer position is its index in this
     * array, which getCmdIndex, getArrayList and onDrawerMenuItemClick(int, Intent) all rely on.
     */
    private DRAWER_MENU_CMD[] mCmdArrItems = null;

    // код запроса для активити распознавания текста с камеры
    private int ACTIVITY_OCR_RESULT = 37937;

    /**
     * Called once in onCreate. The result must be non-null, because getCmdIndex and getArrayList
     * iterate it without a check.
     */
    protected abstract DRAWER_MENU_CMD[] createMenuItems();

    protected DRAWER_MENU_CMD[] getCmdItems() {
        return mCmdArrItems;
    }

    /**
     * Gate for the phrasebook page. A false result makes onDrawerMenuItemClick return before it
     * opens the page and before super.onDrawerMenuItemClick runs.
     */
    protected abstract boolean checkPhraseBook();

    protected abstract void checkUpdates();

    public boolean isNeedPromtCloud() {
        return true;
    }

    public String getDefaultTopic() {
        return "";
    }

    public abstract int getMaxHisoryItems();

    public boolean isPhotoSupported() {
        return true;
    }

    public abstract boolean isDirAutoDetectSupported();

    /**
     * The default accepts every language; subclasses can narrow OCR support per language.
     */
    public boolean isOcrLangSupported(Slid lang) {
        return true;
    }

    public void installOcrDataActivity() {
        OcrContentManager.installOcrDataActivity(this);
    }

    /**
     * The default data-location and network checks always pass, so callers never block on them
     * unless a subclass overrides them.
     */
    public boolean checkDataLocation() {
        return true;
    }

    public boolean checkDataLocation(DialogInterface.OnClickListener listener) {
        return true;
    }

    public boolean checkNetworkConnection(DialogInterface.OnClickListener listener) { return true;  }

    //переменные для проверки сетевого подключения
    private boolean isFirstConnection = true;
    /**
     * Last observed connectivity. It is seeded in onCreate and compared by changeNetwork to tell
     * real transitions from repeated broadcasts.
     */
    private boolean hasConnection = false;

    /**
     * Receives the platform connectivity broadcast from onCreate until onDestroy and ignores every
     * other action.
     */
    protected BroadcastReceiver mNetworkStateIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                changeNetwork();
        }
    };

    // действие broadcastPushReceiver произойдет, если приложение запущено (и на переднем плане)
    // а пришло PUSH уведомление. Тогда мы создадим собственное диалоговое окно с сообщением.
    BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A dialog is shown only when the "Promt.PushData" extra is present. Its value becomes
            // the message, and the whole intent is passed along with it.
            if (intent.getExtras() != null && intent.getExtras().get("Promt.PushData") !=null) {
                String message = (String) intent.getExtras().get("Promt.PushData");
                PromtPush.showPushMessageDlg(context, intent, message);
            }
        }
    };

    // пока activity на переднем плане, принимаем PUSH уведомления (см. broadcastPushReceiver)
    private void registerPushReceiver() {
        // Registered as not exported, so broadcasts from other apps are not delivered here. This
        // pairs with unregisterPushReceiver in onPause.
        IntentFilter intentFilter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
        registerReceiver(broadcastPushReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    private void unregisterPushReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // strict onResume/onPause pairing keeps this call balanced.
        unregisterReceiver(broadcastPushReceiver);
    }

    protected boolean isNeedRateDialog() {
        return true;
    }

    /**
     * Handles push action broadcasts for the whole activity lifetime. The "action" extra is split
     * into an id and a URL: "url" opens the address, "market" opens a store page, and "screen"
     * maps the URL to a drawer command. Matching here ignores case, unlike Init and onNewIntent,
     * which compare exactly. A screen command runs at once when resumed and otherwise waits in
     * cmdOnActivate for onResume.
     */
    BroadcastReceiver broadcastPushActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without extras there is no action to parse.
            if (intent.getExtras() == null) {
                return;
            }
            String action = intent.getExtras().getString("action");
            String actionId = PromtPush.getActionId(action);
            String actionUrl = PromtPush.getActionUrl(action);

            if (actionId.compareToIgnoreCase("url") == 0) {
                PMTNetUtils.openURL(context, actionUrl, true, "");

            } else if (actionId.compareToIgnoreCase("market") == 0) {
                Intent intentMarket = PMTUtils.getPlayMarketIntent(context, actionUrl);
                PMTUtils.startOutActivity(context, intentMarket);

            } else if (actionId.compareToIgnoreCase("screen") == 0) {
                DRAWER_MENU_CMD cmd = DRAWER_MENU_CMD.findCommand(actionUrl);
                // SPACE works as the "no command" sentinel, the same value cmdOnActivate holds
                // when nothing is pending.
                if (cmd != DRAWER_MENU_CMD.SPACE) {
                    if (!isPaused) {
                        onDrawerMenuItemClick(cmd, intent);
                    } else {
                        cmdOnActivate = cmd;
                    }
                }
            }
        }
    };

    /**
     * Recomputes and caches the static flag. It is true only when the user preference is on and
     * the device is roaming. If the roaming check throws, the previously cached value is returned
     * unchanged.
     */
    public static boolean isMinimizeTrafficMode(Context context) {
        try {
            minimizeTrafficMode = getPrefMinimizeTraffic() && PMTNetUtils.isRoaming(context);
        }
        catch (Exception e) {}

        return minimizeTrafficMode;
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Storage permission is requested here only when TutorialActivity.isNeedTutorial reports
        // false for this activity.
        startTutorial();

        if (!TutorialActivity.isNeedTutorial(this))
            checkDynamicPermissions();

        // Notification posting became a runtime permission on API 33 (TIRAMISU). Request code 0
        // has no case in onRequestPermissionsResult, so its result falls through to super.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkDynamicPermission(Manifest.permission.POST_NOTIFICATIONS, 0);
        }

        // Must run before anything that calls getCmdIndex or getCmdItems, such as Init, drawer
        // clicks and push or network callbacks.
        mCmdArrItems = createMenuItems();

        // The portrait_only resource flag locks orientation, which also keeps
        // onConfigurationChanged from running for rotation.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // isFirstConnection makes the next changeNetwork call run onNetworkConnect
        // unconditionally, and hasConnection stores the current state for later transition checks.
        isFirstConnection = true;
        hasConnection = PMTNetUtils.isNetworkConnected(this);
        registerReceiver(mNetworkStateIntentReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The push-action receiver is registered not exported, while the connectivity receiver
        // above uses the plain registration.
        registerReceiver(broadcastPushActionReceiver, new IntentFilter(PromtPush.BROADCAST_PUSH_ACTION), Context.RECEIVER_NOT_EXPORTED);

        PromtPush.trackAppOpened(getIntent());

        // consent form

        r2.d_2 params = new r2.d_2.a_2()
                .b(false)
                .a();

        // consentInformation must be assigned before consentCanRequestAds is called, since that
        // method reads it without a null check.
        consentInformation = r2.f_2.a(this);
        // On success, initializeMobileAdsSdk is called at the end whether or not the nested step
        // reported an error. On failure it is called only when formError.a() returns 3, and that
        // value is stored in consentErrror. Together with the canRequestAds check below,
        // initializeMobileAdsSdk can run more than once per onCreate.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {   // Callback for success to update consent info
                    r2.f_2.b(this,
                            formError -> {
                                if (formError != null) {
                                    // Consent gathering failed.
                                    Log.w("SpeechDialog",
                                            String.format("%s: %s",
                                                    formError.a(),
                                                    formError.b()));
                                }
                                initializeMobileAdsSdk();
                            });
                },
                formError -> {  // Callback for failed to update consent info
                    // при ошибке с кодом 3 реклама всё равно разрешается (см. consentCanRequestAds)
                    if(formError.a() == 3)
                    {
                        initializeMobileAdsSdk();
                    }
                    Log.w("SpeechDialog", String.format("%s: %s",
                            formError.a(),
                            formError.b()));
                    // Kept so consentCanRequestAds can still allow ads for the value 3 even when
                    // canRequestAds is false.
                    consentErrror = formError.a();
                });

        // инициализируем рекламу сразу, если согласие уже позволяет её запрашивать
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    /**
     * Zero until a consent update fails; only the value 3 changes what consentCanRequestAds
     * returns.
     */
    private int consentErrror = 0;

    /**
     * Returns true when the permission is already held, or below API 23 where install-time grants
     * apply. Otherwise it starts a request with siCode and returns false, so the caller must
     * resume the action from onRequestPermissionsResult. Both branches of the rationale check
     * issue the same request.
     */
    protected boolean checkDynamicPermission(String permission, int siCode) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            int val = ContextCompat.checkSelfPermission(this, permission);
            if (val == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, siCode);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, siCode);
            }

            return false;
        }

        return true;
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE when it is not granted. The outcome arrives in
     * onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, where a
     * denial either closes the activity or offers the settings dialog.
     */
    protected void checkDynamicPermissions() {
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int type = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (type != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    boolean _firstFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The clipboard refresh happens only on API 29 (Q) and above; on older versions focus
        // changes do nothing here.
        boolean isFromSource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        if (!isFromSource)
            return;

        if (hasFocus) {
            // translatorFragment is dereferenced without a check, so focus must not be gained
            // before the translator page exists.
            translatorFragment.setClipboardText();
            _firstFocus = false;
        }
    }

    /**
     * Builds the drawer and tracker, opens the current drawer item, and then applies the launch
     * intent: the phrasebook action, the dialog action (which also hides the ad), or a push
     * "screen" action. Any exception is printed and leaves the activity on whatever page it had
     * reached.
     */
    protected void Init(Bundle savedInstanceState) {
        try {
            initDrawerMenu(savedInstanceState);
            initTracker();

            // The current item is opened first, so some page is always shown even when the intent
            // asks for nothing else.
            onDrawerMenuItemClick(getCurrentItem(), getIntent());

            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(ACTION_VIEW_PHRASEBOOK)) {
                onDrawerMenuItemClick(DRAWER_MENU_CMD.PHRASEBOOK, getIntent());
                PMTUtils.isTablet(this);
            } else if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(ACTION_VIEW_DIALOG)) {
                onDrawerMenuItemClick(DRAWER_MENU_CMD.DIALOG, getIntent());
                PMTUtils.isTablet(this);
                hideAd();
            } else if ((getIntent().getExtras() != null) && (getIntent().getExtras().get("action") != null)) {
                String action = getIntent().getExtras().getString("action");
                String actionId = PromtPush.getActionId(action);
                String actionUrl = PromtPush.getActionUrl(action);

                if (actionId.compareTo("screen") == 0) {
                    DRAWER_MENU_CMD cmd = DRAWER_MENU_CMD.findCommand(actionUrl);
                    if (cmd != DRAWER_MENU_CMD.SPACE) {
                        boolean isTablet = PMTUtils.isTablet(this);
                        // On a tablet, ABOUT, SETTINGS, PURCHASE and FEEDBACK first re-run the
                        // current drawer item and then the requested command. On a phone, and for
                        // other commands, only the requested command runs.
                        if (isTablet && (cmd == DRAWER_MENU_CMD.ABOUT || cmd == DRAWER_MENU_CMD.SETTINGS || cmd == DRAWER_MENU_CMD.PURCHASE || cmd == DRAWER_MENU_CMD.FEEDBACK)) {
                            onDrawerMenuItemClick(getCurrentItem(), getIntent());
                        }
                        onDrawerMenuItemClick(cmd, getIntent());
                        PMTUtils.isTablet(this);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initTracker() {
        Tracker.init(4, this);
    }

    protected abstract void updateTitle(DRAWER_MENU_CMD cmd);

    /**
     * A PromtServiceException from onInitApp is only printed, so the page can remain
     * uninitialised.
     */
    protected void InitTranslatorPage() {
        try {
            translatorFragment.onInitApp();
        } catch (PromtServiceException e) {
            e.printStackTrace();
        }
    }

    // меняет направление перевода и подставляет текст в поле исходного текста
    protected void translateText(String text, int from, int to) {
        // Spinner listeners are muted only around the direction change, while the orientation
        // listener stays off for two seconds, so the programmatic updates are not taken as user
        // input.
        translatorFragment.setEnableSpinnersListener(false);
        translatorFragment.setEnabledOrientationListener(false);

        translatorFragment.getHelper().changeDirection(new Pair<Integer, Integer>(from, to));
        translatorFragment.saveBothLangToPref(from, to);
        translatorFragment.setEnableSpinnersListener(true);

        // Empty text, for example an OCR result left as "" on cancel, keeps the current source
        // text and changes only the direction.
        if (!text.isEmpty())
            translatorFragment.onUpdateSourceText(text);

        // A one-shot Timer re-enables the orientation listener after 2000 ms on the timer's own
        // thread and then cancels itself to end that thread. It reads the field at run time, so
        // after onDestroy has nulled translatorFragment the step is skipped.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TranslatorFragment fragment = translatorFragment;
                if (fragment != null)
                    fragment.setEnabledOrientationListener(true);
                timer.cancel();
            }
        }, 2000);
    }

    /**
     * Requires the translator page to exist; there is no null check.
     */
    public void updateTemplates(int from, int to) {
        translatorFragment.updateTemplates(from, to);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything here; the history menu is added separately
        // through addHistoryMenu.
        return true;
    }

    public void addHistoryMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_menu, menu);
    }

    public void onInputVoice(View view) {
        // Forwards the view click to the translator fragment, which must already exist.
        translatorFragment.onInputVoice(view);
    }

    public void onEditTextRemove(View view) {
        translatorFragment.onEditTextRemove(view);
    }

    @Override
    protected void onPause() {
        try {
            if (!((PMTApplication) getApplication()).isDeveloperVersion()) {
                ((PMTApplication) getApplication()).isNeedAppMetrica();
            }
        } catch (Exception e) {
        }

        // The push receiver is unregistered after super.onPause. isPaused is set last, so push
        // "screen" actions from now on are queued in cmdOnActivate.
        super.onPause();
        unregisterPushReceiver();

        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (!((PMTApplication) getApplication()).isDeveloperVersion()) {
                ((PMTApplication) getApplication()).isNeedAppMetrica();
            }
        } catch (Exception e) {
        }

        // A rate dialog is attempted on every resume unless a subclass turns isNeedRateDialog off.
        if (isNeedRateDialog())
            Dialogs.tryShowRateDialog(PMTProjActivityBase.this);

        // Requests a fresh layout pass of the whole window on each resume.
        findViewById(android.R.id.content).getRootView().requestLayout();

        // A visible phrasebook fragment receives an extra onResume call from the activity.
        if (phrasebookFragment != null && phrasebookFragment.isVisible()) {
            phrasebookFragment.onResume();
        }

        registerPushReceiver();

        isPaused = false;

        // A screen command queued while paused runs once here and is reset to SPACE, so it does
        // not repeat on the next resume.
        if (cmdOnActivate != DRAWER_MENU_CMD.SPACE) {
            onDrawerMenuItemClick(cmdOnActivate, getIntent());
            cmdOnActivate = DRAWER_MENU_CMD.SPACE;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // Same push handling as Init, with an exact "screen" match. onDrawerMenuItemClick
            // receives getIntent(), the intent the activity was started with, because setIntent is
            // not called with the new one.
            if ((intent.getExtras() != null) && (intent.getExtras().get("action") != null)) {
                String action = intent.getExtras().getString("action");
                String actionId = PromtPush.getActionId(action);
                String actionUrl = PromtPush.getActionUrl(action);

                if (actionId.compareTo("screen") == 0) {
                    DRAWER_MENU_CMD cmd = DRAWER_MENU_CMD.findCommand(actionUrl);
                    if (cmd != DRAWER_MENU_CMD.SPACE)
                        onDrawerMenuItemClick(cmd, getIntent());
                }
            }

            // текст, переданный из другого приложения, показываем на странице переводчика
            if (translatorFragment.getExternalSendTo(intent)) {
                // Text sent from another app switches to the translator page by index and
                // refreshes its action bar. With a null translatorFragment the call above throws
                // and the catch skips this step.
                onDrawerMenuItemClick(getCmdIndex(DRAWER_MENU_CMD.TRANSLATOR), null);
                translatorFragment.updateActionBar(true);
            }
        } catch (Exception e) {}
    }

    /**
     * True between onPause and onResume. broadcastPushActionReceiver reads it to decide between
     * running a screen command now and deferring it.
     */
    boolean isPaused = false;

    /**
     * Pending drawer command from a push that arrived while paused; SPACE means none.
     */
    DRAWER_MENU_CMD cmdOnActivate = DRAWER_MENU_CMD.SPACE;

    protected boolean isNeedInitDlg() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Dropping the references stops later code from reusing these fragments. Resetting
        // enableRecognize makes isEnableRecognize return false until it is set again.
        translatorFragment = null;
        phrasebookFragment = null;
        historyFragment = null;
        enableRecognize = null;

        Tracker.close();

        // Each receiver is unregistered and its field nulled, so a repeated pass skips the
        // unregister call instead of throwing.
        if (mNetworkStateIntentReceiver != null)
            unregisterReceiver(mNetworkStateIntentReceiver);
        mNetworkStateIntentReceiver = null;

        if (broadcastPushActionReceiver != null)
            unregisterReceiver(broadcastPushActionReceiver);
        broadcastPushActionReceiver = null;

        super.onDestroy();
    }

    /**
     * Hook for the feedback commands; by default they open the help fragment page.
     */
    protected void startFeedback(DRAWER_MENU_CMD cmd, Intent intent) {
        startFragment(cmd, intent);
    }

    /**
     * Maps a command to its drawer index, with fallbacks when the command is not in this menu:
     * FEEDBACK and HELP_FEEDBACK stand in for each other, and PURCHASE falls back to OFFLINE. If
     * the fallback is missing too, -1 reaches the int overload, where the array access throws and
     * is caught, and super still runs with -1.
     */
    public void onDrawerMenuItemClick(DRAWER_MENU_CMD cmd, Intent intent) {
        int index = getCmdIndex(cmd);
        if (-1 == index && cmd == DRAWER_MENU_CMD.FEEDBACK) {
            index = getCmdIndex(DRAWER_MENU_CMD.HELP_FEEDBACK);
        } else if (-1 == index && cmd == DRAWER_MENU_CMD.HELP_FEEDBACK) {
            index = getCmdIndex(DRAWER_MENU_CMD.FEEDBACK);
        } else if (-1 == index && cmd == DRAWER_MENU_CMD.PURCHASE) {
            index = getCmdIndex(DRAWER_MENU_CMD.OFFLINE);
        }

        onDrawerMenuItemClick(index, intent);
    }

    protected Tracker.Screen getActiveScreenId() {
        DRAWER_MENU_CMD cmd = getActiveCommandId();
        // Every command other than the four page commands reports as Translator, so tracker events
        // after settings, SMS or about name the translator screen.
        switch (cmd) {
            case TRANSLATOR:
                return Tracker.Screen.Translator;
            case DIALOG:
                return Tracker.Screen.Dialog;
            case PHRASEBOOK:
                return Tracker.Screen.Phrasebook;
            case HISTORY:
                return Tracker.Screen.History;
            default:
                return Tracker.Screen.Translator;
        }
    }

    protected abstract DRAWER_MENU_CMD getActiveCommandId();

    protected abstract boolean isDeveloperVersion();

    /**
     * Core page switch, done in a single FragmentTransaction. It restores the action bar, sets the
     * title and the bar and drawer colour from cmd.tb_color, then hides the translator or adds it
     * once and removes the other pages before adding the target. The translator is only hidden and
     * never removed, so its state survives page changes. Commands without a branch commit an empty
     * transaction and still reach the ad step.
     */
    @SuppressLint("NewApi")
    private void startFragment(DRAWER_MENU_CMD cmd, Intent intent) {
        ResoreActionBar();

        FragmentManager manager = getSupportFragmentManager();

        if (manager == null)
            return;

        updateTitle(cmd);
        int frameId = getContentFrameId();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(cmd.tb_color)));

        setActiveItemColor(cmd.tb_color);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbarMain);
        if (tb != null) {
            tb.setTitleTextColor(getResources().getColor(R.color.tb_title_color));
            ViewCompat.setElevation(tb, 0);
        }

        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        BaseFragment activeFragment = null;

        switch (cmd) {
            case TRANSLATOR:
                // setMenuItem returns at once on API 11 and later, so the mic shortcut is set up
                // only on older versions.
                setMenuItem(R.id.menu_mic);
                if (translatorFragment != null) {
                    translatorFragment.setMyArguments(intent);
                    translatorFragment.setUserVisibleHint(true);
                }

                // Every other page is removed, and one back stack entry, left by a previous
                // non-translator page that called addToBackStack, is popped.
                removeFragment(manager, fragmentTransaction, historyFragment);
                removeFragment(manager, fragmentTransaction, helpFragment);
                removeFragment(manager, fragmentTransaction, phrasebookFragment);
                removeFragment(manager, fragmentTransaction, dialogFragment);
                if (manager.getBackStackEntryCount() > 0)
                    manager.popBackStack();

                // The translator is added only the first time; afterwards the show() call after
                // the switch simply makes it visible again.
                if (translatorFragment == null) {
                    translatorFragment = TranslatorFragment.newInstance(this);
                    translatorFragment.setMyArguments(intent);
                    translatorFragment.setUserVisibleHint(true);
                    fragmentTransaction.add(frameId, translatorFragment, cmd.toString());
                }

                activeFragment = translatorFragment;
                break;
            case PHRASEBOOK:
                // Non-translator pages put the transaction on the back stack and hide the
                // translator rather than remove it, so it keeps its state underneath.
                fragmentTransaction.addToBackStack(null);
                if (translatorFragment != null) {
                    fragmentTransaction.hide(translatorFragment);
                    translatorFragment.setUserVisibleHint(false);
                }

                removeFragment(manager, fragmentTransaction, historyFragment);
                removeFragment(manager, fragmentTransaction, helpFragment);
                removeFragment(manager, fragmentTransaction, dialogFragment);
                // The kept instance is re-added each time, since earlier page transactions removed
                // it from the manager.
                if (phrasebookFragment == null)
                    phrasebookFragment = PBFragment.newInstance(this);
                fragmentTransaction.add(frameId, phrasebookFragment, cmd.toString());
                phrasebookFragment.setUserVisibleHint(true);
                activeFragment = phrasebookFragment;
                break;

            case DIALOG:
                fragmentTransaction.addToBackStack(null);
                if (translatorFragment != null) {
                    translatorFragment.setUserVisibleHint(false);
                    fragmentTransaction.hide(translatorFragment);
                }

                removeFragment(manager, fragmentTransaction, historyFragment);
                removeFragment(manager, fragmentTransaction, helpFragment);
                removeFragment(manager, fragmentTransaction, phrasebookFragment);

                // createDialogTranslator is a hook, so a subclass can supply its own dialog page.
                if (dialogFragment == null)
                    dialogFragment = createDialogTranslator();

                fragmentTransaction.add(frameId, dialogFragment, cmd.toString());
                dialogFragment.setUserVisibleHint(true);

                activeFragment = dialogFragment;
                break;

            case HISTORY:
                fragmentTransaction.addToBackStack(null);
                if (translatorFragment != null) {
                    fragmentTransaction.hide(translatorFragment);
                    translatorFragment.setUserVisibleHint(false);
                }

                removeFragment(manager, fragmentTransaction, helpFragment);
                removeFragment(manager, fragmentTransaction, phrasebookFragment);
                removeFragment(manager, fragmentTransaction, dialogFragment);
                if (historyFragment == null)
                    historyFragment = new PagedHistoryFragment();

                fragmentTransaction.add(frameId, historyFragment, cmd.toString());
                historyFragment.setUserVisibleHint(true);
                activeFragment = historyFragment;
                break;

            // Both feedback commands share one help fragment instance built by createHelpFragment.
            case FEEDBACK:
            case HELP_FEEDBACK:
                fragmentTransaction.addToBackStack(null);
                if (translatorFragment != null) {
                    translatorFragment.setUserVisibleHint(false);
                    fragmentTransaction.hide(translatorFragment);
                }

                removeFragment(manager, fragmentTransaction, phrasebookFragment);
                removeFragment(manager, fragmentTransaction, dialogFragment);
                removeFragment(manager, fragmentTransaction, historyFragment);

                if (helpFragment == null)
                    helpFragment = createHelpFragment();

                fragmentTransaction.add(frameId, helpFragment, cmd.toString());
                helpFragment.setUserVisibleHint(true);

                activeFragment = helpFragment;
                break;
            default:
                break;
        }

        // The chosen page receives the intent arguments here. The translator already got them in
        // its own branch, before it was added, so it is skipped.
        if (activeFragment != null) {
            if (cmd != DRAWER_MENU_CMD.TRANSLATOR) {
                activeFragment.setMyArguments(intent);
            }
            fragmentTransaction.show(activeFragment);
        }

        // commit schedules the transaction on the main thread. showAd is posted to the UI thread
        // from a short-lived thread, which queues it behind that commit.
        fragmentTransaction.commit();
        if (cmd != DRAWER_MENU_CMD.DIALOG) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAd();
                        }
                    });
                }
            }).start();
        } else {
            // The dialog page hides the ad straight away.
            hideAd();
        }
    }

    protected HelpFragment createHelpFragment() {
        return new HelpFragment();
    }

    protected void updateDialogPage() {
        // Exceptions while refreshing the dialog directions are printed only.
        try {
            if (dialogFragment != null)
                dialogFragment.updateDirs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected boolean isDialogVisible() {
        // False before the dialog page was first created; otherwise it follows the fragment's
        // resumed state.
        if (dialogFragment == null)
            return false;

        return dialogFragment.isResumed();
    }

    protected DialogTranslatorFragment createDialogTranslator() {
        return DialogTranslatorFragment.newInstance(this);
    }

    /**
     * Clears the visibility hint and queues the removal in the caller's transaction. The field
     * reference is kept by the caller for reuse.
     */
    private void removeFragment(FragmentManager manager, FragmentTransaction fragmentTransaction, Fragment fragmentToRemove) {
        if (fragmentToRemove == null)
            return;

        fragmentToRemove.setUserVisibleHint(false);
        fragmentTransaction.remove(fragmentToRemove);
    }

    /**
     * Dispatches by drawer position: page commands go through startFragment, and the rest launch
     * activities or dialogs. Exceptions, including an out-of-range position such as -1, are
     * printed and super.onDrawerMenuItemClick still runs. A failed phrasebook check, or PURCHASE
     * while DataLocationManager.isInProcess() is true, returns early and skips super.
     */
    @Override
    public void onDrawerMenuItemClick(int postion, Intent intent) {
        try {
            ShowBackButton(false);

            DRAWER_MENU_CMD[] commands = getCmdItems();
            DRAWER_MENU_CMD cmd = commands[postion];
            // Captured before the switch so the about dialog can report, on dismiss, the screen it
            // was opened from.
            Tracker.Screen parentScreen = getActiveScreenId();

            switch (cmd) {
                case TRANSLATOR:
                case DIALOG:
                case HISTORY:
                    startFragment(cmd, intent);
                    break;
                case PHRASEBOOK:
                    if (!checkPhraseBook())
                        return;

                    startFragment(cmd, intent);
                    break;
                case FEEDBACK:
                case HELP_FEEDBACK:
                    Tracker.eventShowScreen(this, Tracker.Screen.Feedback.name());
                    startFeedback(cmd, intent);
                    break;
                // Without READ_SMS a request is started, and the SMS flow is opened later from
                // onRequestPermissionsResult once the permission is granted.
                case SMS:
                    if (!checkDynamicPermission(Manifest.permission.READ_SMS, MY_PERMISSIONS_READ_SMS))
                        break;
                    runSmsActivity();
                    break;
                case PURCHASE:
                    if (DataLocationManager.isInProcess())
                        return;

                    Tracker.eventShowScreen(this, Tracker.Screen.Offline.name());
                    // The offline dictionary is closed before ContentActivity starts.
                    PMTApplication.closeOfflineDictionary();
                    ContentActivity.start(this);
                    break;

                case SETTINGS:
                    Tracker.eventShowScreen(this, Tracker.Screen.Settings.name());
                    onStartPreferences();
                    break;
                case OFFLINE:
                    Tracker.eventShowScreen(this, Tracker.Screen.Offline.name());
                    onStartOfflineDlg();
                    break;
                case ABOUT:
                    showAbout(parentScreen.name());
                    break;
                case PREMIUM:
                    showAccountActivity(false);
                    break;
            }

            // закрепление меню меняется только при переходе на страницы-фрагменты
            if (cmd == DRAWER_MENU_CMD.TRANSLATOR || cmd == DRAWER_MENU_CMD.DIALOG
                    || cmd == DRAWER_MENU_CMD.HISTORY || cmd == DRAWER_MENU_CMD.PHRASEBOOK) {
                // Opening the phrasebook releases the held drawer. Leaving the phrasebook for
                // another page holds it again when not in portrait, the same rule
                // onConfigurationChanged applies. getCurrentItem still gives the previous item
                // here, because super.onDrawerMenuItemClick runs only afterwards.
                if (cmd == DRAWER_MENU_CMD.PHRASEBOOK)
                    setHoldDrawerMenu(false);
                else if (getCurrentItem() == getCmdIndex(DRAWER_MENU_CMD.PHRASEBOOK))
                    setHoldDrawerMenu(!PMTUtils.isPortrait(this));
            }
        } catch (Exception ex) {
            System.out.print(ex);
        }

        super.onDrawerMenuItemClick(postion, intent);
    }

    protected void runSmsActivity() {
        // The current screen is captured so that cancelling the SMS dialog re-reports it, while
        // the click listener switches to the translator page.
        final Tracker.Screen lastScreen = getActiveScreenId();
        Tracker.eventShowScreen(this, Tracker.Screen.TranslateSms.name());

        PMTActivityHelper.smsClickHandler(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Tracker.eventShowScreen(PMTProjActivityBase.this, lastScreen.name());
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDrawerMenuItemClick(getCmdIndex(DRAWER_MENU_CMD.TRANSLATOR), null);
            }
        }, translatorFragment);

    }

    // показать диалоговое окно о оффлайн словарях
    protected void onStartOfflineDlg() {}

    // запуск настроек из пункта о главного меню активности
    protected void onStartPreferences() {
    }

    public void showAbout(final String screen) {
        // Reports About while the dialog is open and reports the caller-supplied screen name again
        // when it is dismissed.
        Tracker.eventShowScreen(this, Tracker.Screen.About.name());
        MainActivity.showAbout(this, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface inter) {
                Tracker.eventShowScreen(PMTProjActivityBase.this, screen);
            }
        });
    }

    /**
     * @param menuId Идентификатор пункта меню в левой кнопке для показа
     */
    public void setMenuItem(int menuId) {
        // Returns at once on API 11 and later. On older versions menuId 0 hides the image,
        // menu_mic wires it to voice input, and menu_clear installs an empty click handler.
        if (PMTUtils.isAPI11plus()) {
            return;
        }

        ImageView imgMic = getActionBarItem0();
        if (imgMic == null)
            return;

        imgMic.setVisibility(menuId == 0 ? View.GONE : View.VISIBLE);
        if (menuId == R.id.menu_mic) {
            imgMic.setImageResource(R.drawable.ic_mic);
            imgMic.setContentDescription(getString(R.string.speak_title));
            imgMic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    translatorFragment.onInputVoice(view);
                }
            });
        }
        else
            if (menuId == R.id.menu_clear) {
                imgMic.setImageResource(R.drawable.ic_clear);
                imgMic.setContentDescription(getString(R.string.clear));
                imgMic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
    }

    public boolean isLocalHelp() {
        return false;
    }

    protected Slid getTransSourceLID() {
        // Unknown is returned while the translator page does not exist yet.
        if (translatorFragment != null)
            return Slid.FromId(translatorFragment.getSourceLangID());

        return Slid.Unknown;
    }

    protected Slid getTransTargetLID() {
        if (translatorFragment != null)
            return Slid.FromId(translatorFragment.getTargetLangID());

        return Slid.Unknown;
    }

    /**
     * minimizeTrafficMode caches the result of the last isMinimizeTrafficMode or setEconomyTraffic
     * call and is shared across instances. prefMinimizeTraffic changes only through the private
     * setter.
     */
    private static boolean minimizeTrafficMode = false;
    private static boolean prefMinimizeTraffic = false;

    public static boolean getPrefMinimizeTraffic() { return prefMinimizeTraffic; }
    private static void setPrefMinimizeTraffic(boolean minTraffic) {
        prefMinimizeTraffic = minTraffic;
    }

    /**
     * Stores the mode, runs onMinimizeTraffic only when enabling, and always calls
     * onNetworkDisconnect afterwards, including when onNetworkConnect disables the mode because
     * the device is not roaming.
     */
    protected void setEconomyTraffic(boolean minimizeService) {
        minimizeTrafficMode =  minimizeService;

        if (minimizeTrafficMode)
            onMinimizeTraffic();

        onNetworkDisconnect();
    }

    protected void onMinimizeTraffic() {
    }

    protected void onNetworkDisconnect() {
    }

    /**
     * Defaults to true and is exposed to subclasses through getNeeedUpdate and setNeedUpdate.
     */
    private boolean needUpdate = true;

    /**
     * Проверка сетевого состояния.
     */
    protected void changeNetwork() {
        // При первом запуске приложения имитируем подключение к сети с целью синхронизации состояния компонентов
        if (isFirstConnection) {
            onNetworkConnect();
            // hasConnection keeps the value seeded in onCreate on this path.
            isFirstConnection = false;
        } else {
            // Later calls act only on transitions against hasConnection. For example, with
            // hasConnection true, a broadcast with isConnect false calls onNetworkDisconnect and
            // stores false, and a second false broadcast calls nothing.
            boolean isConnect = PMTNetUtils.isNetworkConnected(this);
            if (isConnect && !hasConnection) {
                // Подключение. Если не первый запуск
                onNetworkConnect();
            } else if (!isConnect && hasConnection) {
                // Отключение
                onNetworkDisconnect();
            }

           hasConnection = isConnect;
        }

        // Offline mode is refreshed on every broadcast, whether or not the state changed.
        updateOfflineMode();
    }

    protected abstract void startTutorial();

    /**
     * Вызывается при подключении к сети.
     */
    protected void onNetworkConnect() {
        // When roaming, control goes to onShowRoamingDialog, which is empty by default, and the
        // economy mode is left as it was. Otherwise the mode is switched off, which also calls
        // onNetworkDisconnect.
        if (PMTNetUtils.isRoaming(this)) {
            onShowRoamingDialog();
        }
        else {
            setEconomyTraffic(false);
        }
    }

    protected void onShowRoamingDialog() {
    }

    public void alertEconomyTrafficDialogTwo(
            final Context ctx,
            final int stringId,
            final Runnable onNegative) {
    }

    @Override
    protected void updateOfflineMode() {
        // Only the translator page holds offline state, so nothing happens before it exists.
        if (translatorFragment != null)
            translatorFragment.updateOfflineMode();
    }

    public abstract ClipboardTranslator createClipboardTranslator();

    public void onTranslate() {
    }

    public void onInitUI() {
    }

    public abstract IPromtConnector createConnector() throws PromtServiceException;

    public boolean isLongDirName() {
        return false;
    }

    public boolean isMWMode() {
        // Multi-window mode exists only from API 24 (N); on earlier versions this is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return isInMultiWindowMode();

        return false;
    }

    private r2.c_2 consentInformation;

    public boolean consentCanRequestAds(){

        // Ads are allowed when consent permits them or when the last consent update failed with
        // the value 3. consentInformation is assigned in onCreate, so calling this earlier throws
        // NullPointerException.
        return consentInformation.canRequestAds() || consentErrror == 3;
    }

    protected void initializeMobileAdsSdk(){
    }

    /**
     * Photo translation entry point. It reads the input language from preferences, where a missing
     * key gives -1. Auto shows an error dialog, missing OCR data for the language opens the
     * install screen, and otherwise the camera starts once permission is held. Exceptions are
     * logged by class name.
     */
    public void showPhotoActivity() {
        try {
            // определяем что поддерживается только для тех языков на которые есть оффлайн-словари OCR
            SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", MODE_PRIVATE);
            int inLang = sp.getInt("PREF_IN_LANG", -1);
            sp.getInt("PREF_OUT_LANG", 0);

            if (Slid.FromId(inLang) == Slid.Auto) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.ocr_auto_lang_err).setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .show();
                return;
            } else {
                // проверяем что для распознования выбранного языка установлены необходимые данные
                String langCode = Slid.FromId(inLang).OCRPrefix();
                if (!OcrContentManager.isInstalledOcrData(this, langCode)) {
                    // если данные не установлены, то необходимо предложить их скачивание
                    installOcrDataActivity();
                    return;
                } else {
                    // If the camera permission is not held, a request starts here, and the
                    // MY_PERMISSIONS_CAMERA case of onRequestPermissionsResult calls
                    // runCameraActivity on grant.
                    if (checkDynamicPermission(Manifest.permission.CAMERA, MY_PERMISSIONS_CAMERA))
                        runCameraActivity();
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
    }

    /**
     * Builds the drawer rows. SMS is hidden unless the device is on a mobile connection, and
     * PREMIUM is hidden for subscribers. A title id of 0 gives an empty title, 1 gives "-", and
     * any other id is loaded as a string resource. Each row stores the command's index in
     * mCmdArrItems, so skipped rows do not shift the positions of later commands.
     */
    @Override
    protected ArrayList<HashMap<String, Object>> getArrayList() {
        ArrayList<HashMap<String, Object>> lstArr = new ArrayList<HashMap<String, Object>>();

        boolean isSubscribed = PromtPassportUtils.isSubscribed(this);

        DRAWER_MENU_CMD[] cmdItems = getCmdItems();
        for (DRAWER_MENU_CMD commandId : cmdItems) {
            if (commandId == DRAWER_MENU_CMD.SMS) {
                if (!PMTNetUtils.isConnectedToMobile(this))
                    continue;
            } else if (commandId == DRAWER_MENU_CMD.PREMIUM) {
                if (isSubscribed)
                    continue;

            }

            String s = "";
            if (commandId.getResTitleId() != 0 && commandId.getResTitleId() != 1) {
                s = getString(commandId.getResTitleId());
            } else if (commandId.getResTitleId() == 1) {
                s = "-";
            }

            MySimpleAdapter.addArrayItem(lstArr, commandId.getResIconId(), s, getCmdIndex(commandId), commandId.isSelected(), commandId.getBgColor(), commandId.getTextColor());
        }
        return lstArr;
    }

    protected boolean getNeeedUpdate() {
        return needUpdate;
    }

    protected void setNeedUpdate(boolean needUpdate) {this.needUpdate = needUpdate;}

    public PromtTTS getTTs(TextToSpeech.OnInitListener listener) {
        // A new DefaultTTS is built on every call, and the caller owns the instance.
        return new DefaultTTS(this, listener);

    }

    /**
     * Функция для получения пути извне к файлу базы данных
     *
     * @param fileName имя базы данных
     */
    @Override
    public File getDatabasePath(String fileName) {
        return super.getDatabasePath(fileName);
    }

    /**
     * Функция для открытия/создания базы всего приложения
     *
     * @param fileName имя базы данных
     * @param mode     режим открытия
     * @param factory  фабрика курсоров
     * @return объект SQLiteDatabase
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String fileName, int mode,
                                               SQLiteDatabase.CursorFactory factory) {
        return super.openOrCreateDatabase(fileName, mode, factory);
    }

    /**
     * Linear search that returns -1 when the command is absent, which callers must handle. It
     * requires mCmdArrItems to have been set in onCreate.
     */
    protected int getCmdIndex(DRAWER_MENU_CMD command) {
        for (int i = 0; i < mCmdArrItems.length; i++) {
            if (mCmdArrItems[i] == command)
                return i;
        }

        return -1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // While the phrasebook is visible the drawer hold is left alone; otherwise the drawer is
        // held in landscape and released in portrait.
        if (phrasebookFragment != null && phrasebookFragment.isVisible())
            return;

        setHoldDrawerMenu(!PMTUtils.isPortrait(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Voice results: a non-empty list goes to the translator's result dialog, and failures
        // there are ignored.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
                try {
                    translatorFragment.showSpeechResultDlg(thingsYouSaid);
                } catch (Exception e) {
                }
            }
            // Returning here skips super.onActivityResult for voice requests, unlike every other
            // branch.
            return;
        } else if (requestCode == 2457
                || requestCode == START_PREFERENCE_REQUEST_CODE
                || requestCode == 111
                || requestCode == START_FULLSCREEN_REQUEST_CODE) {

            // Returns from settings-like screens (2457, 111, preferences, fullscreen) re-report
            // the active screen and then refresh the login pane and offline mode. Only 2457 also
            // restarts the application connector.
            Tracker.eventShowScreen(this, getActiveScreenId().name());

            if (START_FULLSCREEN_REQUEST_CODE == requestCode) {
                // The static clipboard-copy flag is cleared only when the translator page exists.
                if (translatorFragment != null)
                    TranslatorFragment.enableClipboardCopy = false;
            }

            if (requestCode == 2457) {
                try {
                    IPromtConnector connect = ((PMTApplication) getApplication()).getConnector(PMTProjActivityBase.this);
                    connect.restart();
                } catch (Exception e) {
                }
            }

            updateLoginPane();
            updateOfflineMode();
        }
        else
        if (ACTIVITY_OCR_RESULT == requestCode) {
            // обработчик завершения активити с распознаным текстом
            if (data != null && data.getExtras() != null) {
                // The text defaults to "" on cancel or when the reflective lookup of
                // CameraActivity's static OCR_TEXT_RESULT key fails. The language extras read as 0
                // when missing. The text is passed through LineBreaker, tagged with the PHOTO
                // source log, and handed to translateText, where "" changes only the direction.
                String result = "";
                if (resultCode == RESULT_OK) {
                    try {
                        Field field = CameraActivity.class.getDeclaredField("OCR_TEXT_RESULT");
                        result = data.getExtras().getString((String) field.get(null));
                    } catch (Exception e) {
                        result = "";
                    }
                }

                int currentInLang = data.getExtras().getInt("PREF_IN_LANG");
                int currentOutLang = data.getExtras().getInt("PREF_OUT_LANG");

                try {
                    result = LineBreaker.Convert(result);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                SourceLogsHandler.setSourceLog(SourceLogs.PHOTO);
                translateText(result, currentInLang, currentOutLang);
            }
        }
        else
        if (CAMERA_PERMISSION_REQUEST_CODE == requestCode) {
            // Return from the settings screen opened by showNoPermissionDialog: the permission is
            // checked again and the flow continues if it is now granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                runCameraActivity();
            }
        }
        else
        if (SMS_PERMISSION_REQUEST_CODE == requestCode) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                    == PackageManager.PERMISSION_GRANTED) {
                runSmsActivity();
            }
        }
        else
        if (WES_PERMISSION_REQUEST_CODE == requestCode) {
            // Storage still not granted after the settings screen closes the activity.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
        else
        if (TutorialActivity.TUTORIAL_CHECK_PERMISSION == requestCode
                && resultCode == TutorialActivity.TUTORIAL_CHECK_PERMISSION_FAILED) {
            // The tutorial's failed permission check closes the activity.
            finish();
        }

        // Every branch except the voice one also passes the result to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shared counter of started activities; onStart and onStop must stay paired.
        ActivityLifeCounter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeCounter.onStop();
    }

    @Override
    public void onDrawerMenuOpened(View drawerView) {
        super.onDrawerMenuOpened(drawerView);
        // Any failure in hideKeyboard, including a null translatorFragment, is ignored.
        try {
            translatorFragment.hideKeyboard();
        } catch (Exception e) {}
    }

    @Override
    protected void showAccountActivity(boolean actionRequested) {
        try {
            getPackageManager().getInstallerPackageName(getPackageName());

            // "CLOSE_AFTER_LOGIN" carries actionRequested. Request code 12823 has no branch in
            // onActivityResult here, so its result reaches only super.
            Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
            intent.putExtra("CLOSE_AFTER_LOGIN", actionRequested);
            startActivityForResult(intent, 12823);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the camera with the preference languages, defaulting to -1 and 0 when unset. The
     * result comes back under ACTIVITY_OCR_RESULT, and launch failures are swallowed.
     */
    protected void runCameraActivity() {
        SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", MODE_PRIVATE);
        int inLang = sp.getInt("PREF_IN_LANG", -1);
        int outLang = sp.getInt("PREF_OUT_LANG", 0);

        try {
            Intent activity = new Intent(this, CameraActivity.class);
            activity.putExtra("PREF_IN_LANG", inLang);
            activity.putExtra("PREF_OUT_LANG", outLang);
            startActivityForResult(activity, ACTIVITY_OCR_RESULT);
        } catch (Exception e) {
        }
    }

    /**
     * Back handling in order: close an open drawer, let a visible phrasebook consume the press,
     * and return to the translator from any other page. Only on the translator page, or after an
     * exception, does the activity finish.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            if (closeDrawerMenu())
                return;

            if (phrasebookFragment != null && !phrasebookFragment.isRemoving() && phrasebookFragment.isVisible())
            {
                if (phrasebookFragment instanceof PBFragment && phrasebookFragment.back())
                    return;
            }

            if (getCurrentItem() != getCmdIndex(DRAWER_MENU_CMD.TRANSLATOR))
            {
                onDrawerMenuItemClick(getCmdIndex(DRAWER_MENU_CMD.TRANSLATOR), null);
                return;
            }
        }
        catch (Exception e)
        {

        }

        finish();
    }

    /**
     * May be called from any thread; the work hops to the UI thread and opens ShowTextActivity
     * with the translation under the "target" key.
     */
    public void onClickShowPhrase(final PhraseBookItem phrase) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle b = new Bundle();
                    b.putString("target", phrase.getTranslation());
                    Intent i = new Intent(PMTProjActivityBase.this, ShowTextActivity.class);
                    i.putExtras(b);
                    PMTProjActivityBase.this.startActivity(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * A storage denial is fatal. When no rationale is to be shown, the settings dialog is offered
     * and Cancel finishes; otherwise the tutorial is told to close and the activity finishes. For
     * camera and SMS a grant resumes the flow, and a denial without rationale offers settings. An
     * empty grantResults array from an interrupted request counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showNoPermissionDialog(this, getString(R.string.no_permission_memory), WES_PERMISSION_REQUEST_CODE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE)
                                    finish();
                            }
                        });
                    }
                    else {
                        sendBroadcast(new Intent(TutorialActivity.ACTION_CLOSE));
                        finish();
                    }
                }
                return;
            }

            case MY_PERMISSIONS_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runCameraActivity();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.CAMERA)) {
                        showNoPermissionDialog(this, getString(R.string.no_permission_camera), CAMERA_PERMISSION_REQUEST_CODE, null);
                    }
                }
                break;
            }

            case MY_PERMISSIONS_READ_SMS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runSmsActivity();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {
                        showNoPermissionDialog(this, getString(R.string.no_permission_sms), SMS_PERMISSION_REQUEST_CODE, null);
                    }
                }
                break;
            }

            default:
                // Unknown request codes, such as 0 for notifications, go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
