/*
 * Static front end that turns app events into category, action, label and value tuples and
 * forwards them to one ITracker backend. init either picks the backend by version number (legacy,
 * v3 or Firebase) or installs a given one, and it must run first, because each send swallows the
 * failure and drops the event while no backend is set. Each event method builds a TrackEvent, adds
 * custom variables for template, languages and offline mode to linguistic and translation events,
 * and sends it synchronously on the calling thread. The last screen name is kept under a lock for
 * getActiveScreen, and close releases the backend so init can set one again.
 */
package com.talsafen.analytics;

import android.app.Activity;
import android.content.Context;

import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker {

    /**
     * Dispatch period passed to the backend when online mode turns on; -1 is passed when it turns
     * off.
     */
    private static final int GA_DISPATCH_PERIOD = 60;
    private static final String CATEGORY_INIT = "Init";
    private static final String CATEGORY_LINGUISTIC = "Linguistic";
    private static final String CATEGORY_SCREEN = "Screen";
    private static final String CATEGORY_SOCIAL = "Social";
    private static final String CATEGORY_SYSTEM = "System";
    private static final String CATEGORY_SERVICE = "Service";
    private static final String CATEGORY_TRANSLATE = "Translate";
    private static final String CATEGORY_PRONOUNCE = "Pronounce";
    private static final String CATEGORY_SETTINGS = "Settings";
    private static final String CATEGORY_LINK = "Link";
    private static final String CATEGORY_FEEDBACK = "Feedback";
    /**
     * Shared backend, null until init and again after close; every call through it sits in a try
     * block, so a null backend only drops the call.
     */
    private static ITracker tracker;

    /**
     * Created by either init and shut down by close; events themselves are sent without it.
     */
    private static ExecutorService executor;
    /**
     * Last name passed to eventShowScreen, empty until the first screen is shown; it is read and
     * written only under activeScreenLock.
     */
    private static String activeScreen = "";
    private static Object activeScreenLock = new Object();
    /**
     * Version numbers accepted by init(int, Context): 1, 3 and 4 select the legacy, v3 and
     * Firebase backends.
     */
    public static final int GA_VERSION_V1 = 1;
    public static final int GA_VERSION_V3 = 3;
    public static final int GA_VERSION_V4 = 4;

    /**
     * Closes the backend and shuts down the executor, then clears both even when one of those
     * calls throws, so a later init creates fresh ones.
     */
    public static void close() {
        try{
            if(tracker != null ){ tracker.close(); }
            if(executor != null){ executor.shutdown(); }
        } catch ( Exception e ){ /*ignore*/ }
        tracker = null;
        executor = null;
    }

    /**
     * Has no effect when init has not run, and backend failures are ignored.
     */
    public static void endSession() {
        try{
            if( tracker != null ) tracker.endSession();
        }catch ( Exception e ){/*ignore*/}
    }

    // Track quantity of symbols inserted automatically from the clipboard
    public static void eventBufferInsert(int nSymCount,
                                         final String template,
                                         final String from,
                                         final String to,
                                         final String interfaceLanguage){

        // The value carries the inserted symbol count, and setStandartEvent then adds the four
        // context custom variables.
        TrackEvent event = new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_AUTO_INSERT, nSymCount);
        setStandartEvent(event, template, from, to, interfaceLanguage);

        execute(event);
    }

    // Clear text fields
    public static void eventClearText(){

        execute(new TrackEvent(CATEGORY_SERVICE, ACTION_TEXT, LABEL_CLEAN, 1));
    }

    // Copy symbols of translation
    public static void eventCopyButtonToBuffer( int nSymCount) {
        execute(new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_BUTTON_COPY, nSymCount));
    }

    // Send symbols to an external application
    public static void eventExternalSendTo( int nSymCount) {
        execute(new TrackEvent(CATEGORY_SERVICE, ACTION_EXTERNAL, LABEL_SEND_TO, nSymCount));
    }

    public static void eventFeedbackAppstore(){
        execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_SETTINGS, LABEL_APPSTORE, 1));
    }

    public static void eventFeedbackRiminderAppstore(){
        execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, LABEL_APPSTORE, 1));
    }
    public static void eventFeedbackRiminderNoThanks(){
        execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, LABEL_NO_THANKS, 1));
    }
    public static void eventFeedbackRiminderOpen(){
        execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, LABEL_OPEN, 1));
    }
    public static void eventFeedbackRiminderPostpone(){
        execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, LABEL_POSTPONE, 1));
    }
    public static void eventFeedbackSendEmail(){
        execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_SETTINGS, LABEL_EMAIL, 1));
    }

    // Track application initialization
    public static void eventInitApp( final String report, final String stage ) {
        // The report and stage strings become the action and the label directly.
        execute(new TrackEvent(CATEGORY_INIT, report, stage, 1));
    }

    // Track intercept texts from other applications.
    public static void eventInterceptClipboard( int nSymCount){
        execute(new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_GRAB, nSymCount));
    }

    // Track automatic language detection
    public static void eventLangAuto( final String template,
                                      final String from,
                                      final String to,
                                      final String interfaceLanguage ) {

        TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_AUTO, 1);
        setStandartEvent(event, template, from, to, interfaceLanguage);

        execute(event);
    }

    // Track usage of revert button ( swap fields )
    public static void eventLangRevert( final String template,
                                        final String from,
                                        final String to,
                                        final String interfaceLanguage ){
        TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_REVERT, 1);
        setStandartEvent(event, template, from, to, interfaceLanguage);

        execute(event);
    }

    // Track click on statusbar notification
    public static void eventOpenAppOfNotify( int nSymCount){
        execute(new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_FULL_OPEN, nSymCount));
    }

    // Auto paste clipboard content.
    public static void eventPrefAutoPasteClipboard( boolean isAutoPaste ) {
        // Settings toggles share one shape: the action names the setting and the label is Set or
        // Unset, so true sends Settings/Buffer/Set with value 1.
        execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_BUFFER, isAutoPaste ? LABEL_SET : LABEL_UNSET, 1));
    }

    // Do translation when user change 'from' language
    public static void eventPrefAutoTrLangChanged( boolean isAutoTr ) {
        execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_LANG_CHANGE_TRANSLATE, isAutoTr ? LABEL_SET : LABEL_UNSET, 1));
    }

    // Do translation when user change 'template'
    public static void eventPrefAutoTrTplChanged( boolean isAutoTr ) {
        execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_TEMPLATE_CHANGE_TRANSLATE, isAutoTr ? LABEL_SET : LABEL_UNSET, 1));
    }

    // Click on "go to full version"
    public static void eventPrefBuyFullVer() {
        // Sends an empty label with value 1.
        execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_GET_PAID_VERSION, "", 1));
    }

    // Minimize traffic on roaming.
    public static void eventPrefMinimizeTrafficOnRoaming( boolean isSaveTraffic ){
        execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_SAVINGS_TRAFFIC_ON_ROAMING, isSaveTraffic ? LABEL_SET : LABEL_UNSET, 1));
    }

    // Track if roaming on or off
    public static void eventRoaming( boolean isRoaming ){
        execute(new TrackEvent(CATEGORY_SYSTEM, ACTION_ROAMING, isRoaming ? LABEL_SET : LABEL_UNSET, 1));
    }

    // Track sending of translation by user
    public static void eventSendTranslation( final String to, int nSymCount) {
        // The destination name becomes the label and the symbol count becomes the value.
        execute(new TrackEvent(CATEGORY_SOCIAL, ACTION_SEND, to, nSymCount));
    }

    // Track "About" show event
    public static void eventShowAbout(){
        execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_OPEN, LABEL_ABOUT, 1));
    }

    // Track open "Declination" link
    public static void eventShowDeclination(){
        execute(new TrackEvent(CATEGORY_LINK, ACTION_DICTIONARY, LABEL_DECLINATION, 1));
    }

    // Track open "Home" link
    public static void eventShowFeedback() {
        execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_OPEN, LABEL_HOME, 1));
    }

    // Track open "Samples" link
    public static void eventShowSamples() {
        execute(new TrackEvent(CATEGORY_LINK, ACTION_DICTIONARY, LABEL_SAMPLES, 1));
    }

    // Track open screen event
    public static void eventShowScreen( Activity context, String screenName ){
        // The screen is recorded as active after the send attempt, even if the backend call fails.
        executeScreen(context, screenName);
        synchronized (activeScreenLock) {
            activeScreen = screenName;
        }
    }

    // Track Forvo word pronunciation event
    public static void eventSpeakForvo( final String word ) {
        // The label is the word and the value is its length, so a null word throws
        // NullPointerException to the caller before any try block.
        execute(new TrackEvent(CATEGORY_PRONOUNCE, ACTION_FORVO, word, word.length()));
    }

    // Track speak text symbols count
    public static void eventSpeakText( int nSymCount ){
        execute(new TrackEvent(CATEGORY_PRONOUNCE, ACTION_TEXT, "", nSymCount));
    }

    // User changed "from language"
    public static void eventSrcLangChange( final String template,
            final String from,
            final String to,
            final String interfaceLanguage ) {

        TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_SRC_CHANGE, 1);
        setStandartEvent(event, template, from, to, interfaceLanguage);

        execute(event);
    }

    // User changed Translation template
    public static void eventTemplateChange( final String template,
            final String from,
            final String to,
            final String interfaceLanguage ) {

        TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_TEMPLATE, LABEL_CHANGE, 1);
        setStandartEvent(event, template, from, to, interfaceLanguage);

        execute(event);
    }

    // Track translate text from SMS symbols count
    public static void eventTranslateSMS( int nSymCount ){
        execute(new TrackEvent(CATEGORY_SERVICE, ACTION_EXTERNAL, LABEL_SMS, nSymCount));
    }

    // Track site translation
    public static void eventTranslateSite( final String site,
                                           final String template,
                                           final String from,
                                           final String to,
                                           final String interfaceLanguage ){
        TrackEvent event = new TrackEvent(CATEGORY_TRANSLATE, ACTION_SITE, site, 1);
        setStandartEvent( event, template, from, to, interfaceLanguage );

        execute(event);
    }

    // Track text translation
    public static void eventTranslateText( final String word,
                                           final String template,
                                           final String from,
                                           final String to,
                                           final String interfaceLanguage,
                                           boolean isOffline ) {

        // Unlike eventTranslateWord, the text itself is not sent: only its length goes as the
        // value, and a null word throws here.
        TrackEvent event = new TrackEvent(CATEGORY_TRANSLATE, ACTION_TEXT, "", word.length());
        setStandartEvent( event, template, from, to, interfaceLanguage );

        // Offline mode adds a fifth custom variable with id 5 (the ordinal of Reserved), name
        // Reserved and value Offline.
        if( isOffline ){
            ECustomVar variant = ECustomVar.Reserved;
            event.setCustomVar(variant.ordinal(), variant.name(), VALUE_OFFLINE, 3 );
        }
        execute(event);
    }

    // Track word translation
    public static void eventTranslateWord( final String word,
                                           final String template,
                                           final String from,
                                           final String to,
                                           final String interfaceLanguage,
                                           boolean isOffline ){

        // For the word "house" in offline mode this sends Translate/Word/house with value 5,
        // custom variables 1 to 4 for template, source, target and interface language, plus
        // variable 5 set to Offline.
        TrackEvent event = new TrackEvent(CATEGORY_TRANSLATE, ACTION_WORD, word, word.length());
        setStandartEvent(event, template, from, to, interfaceLanguage);

        if( isOffline ){
            ECustomVar variant = ECustomVar.Reserved;
            event.setCustomVar(variant.ordinal(), variant.name(), VALUE_OFFLINE, 3 );
        }

        execute(event);
    }

    // User changed "To lang"
    public static void eventTrgLangChange( final String template,
                                      final String from,
                                      final String to,
                                      final String interfaceLanguage ) {

        TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_TRG_CHANGE, 1);
        setStandartEvent(event, template, from, to, interfaceLanguage);
        execute(event);
    }

    // Track quantity of symbols recognized by voice
    public static void eventVoiceInput( int nSymCount ) {
        execute(new TrackEvent(CATEGORY_SERVICE, ACTION_VOICE, LABEL_INPUT, nSymCount));
    }

    /**
     * Custom variable value attached by the two translate methods when isOffline is true.
     */
    private static final String VALUE_OFFLINE = "Offline";


    /**
     * The ordinals serve as custom variable ids (Template 1 through Reserved 5), so reordering or
     * inserting constants changes the ids sent; Null holds 0 and no method here sends it.
     */
    private enum ECustomVar {
        Null,
        Template,
        SrcLang,
        TrgLang,
        UserLang, // язык интерфейсу, а не гугла
        Reserved,
    }

    /**
     * Action and label strings are sent verbatim, so renaming one changes the reported data.
     */
    private static final String ACTION_EXTERNAL = "External";
    private static final String ACTION_GET_PAID_VERSION = "GetPaidVersion";
    private static final String ACTION_LANG_CHANGE_TRANSLATE = "LangChangeTranslate";
    private static final String ACTION_BUFFER = "Buffer";
    private static final String ACTION_FORVO = "Forvo";
    private static final String ACTION_LANGUAGE = "Language";
    private static final String ACTION_ROAMING = "Roaming";
    private static final String ACTION_DICTIONARY = "Dictionary";
    private static final String ACTION_OPEN = "Open";
    private static final String ACTION_SAVINGS_TRAFFIC_ON_ROAMING = "SavingsTrafficOnRoaming";
    private static final String ACTION_SCREEN = "Screen";
    private static final String ACTION_SEND = "Send";
    private static final String ACTION_SETTINGS = "Settings";
    private static final String ACTION_SITE = "Site";
    private static final String ACTION_TEMPLATE = "Template";
    private static final String ACTION_TEMPLATE_CHANGE_TRANSLATE = "TemplateChangeTranslate";
    private static final String ACTION_TEXT = "Text";
    private static final String ACTION_VOICE = "Voice";
    private static final String ACTION_WORD = "Word";
    private static final String ACTION_REMINDER = "Reminder";

    private static final String LABEL_ABOUT = "About";
    private static final String LABEL_AUTO_INSERT = "AutoInsert";
    private static final String LABEL_BUTTON_COPY = "ButtonCopy";
    private static final String LABEL_CHANGE = "Change";
    private static final String LABEL_CLEAN = "Clean";
    private static final String LABEL_DECLINATION = "Declination";
    private static final String LABEL_EMAIL = "Email";
    private static final String LABEL_GRAB = "Grab";
    private static final String LABEL_FULL_OPEN = "FullOpen";
    private static final String LABEL_HOME = "Home";
    private static final String LABEL_INPUT = "Input";
    private static final String LABEL_OPEN = "Open";
    private static final String LABEL_SAMPLES = "Samples";
    private static final String LABEL_SEND_TO = "SendTo";
    private static final String LABEL_SET = "Set";
    private static final String LABEL_SMS = "SMS";
    private static final String LABEL_SRC_CHANGE = "SrcChange";
    private static final String LABEL_TRG_CHANGE = "TrgChange";
    private static final String LABEL_UNSET = "Unset";
    private static final String LABEL_APPSTORE = "AppStore";
    private static final String LABEL_REVERT = "Revert";
    private static final String LABEL_AUTO = "Auto";
    private static final String LABEL_NO_THANKS = "NoThanks";
    private static final String LABEL_POSTPONE = "Postpone";


    /**
     * Payload of one event; value is widened to long when passed to ITracker.send, and
     * listCustomVar starts empty and grows through setCustomVar.
     */
    private static class TrackEvent implements Runnable {
        public String category = "";
        public String action = "";
        public String label = "";
        public int value = 1;
        public ArrayList<CustomVar> listCustomVar = new ArrayList<CustomVar>();

        public TrackEvent( final String category, final String action, final String label, int value ) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }

        @Override
        public void run() {
            try{
                tracker.send(category, action, label, value, listCustomVar);
            } catch ( Exception e ){ }/*ignore*/
        }

        /**
         * Appends in call order, so entries with the same id are all kept rather than replaced.
         */
        public void setCustomVar(int id, String action, String label, int value) {
            listCustomVar.add(new CustomVar(id, action, label, value));
        }
    }

    /**
     * Sets a backend only when none exists, so a second call with another version keeps the first.
     * A version other than 1, 3 or 4 leaves it null, and later events are dropped. Case 4 falls
     * through to the empty default, which changes nothing. Any exception, such as a missing
     * resource, is swallowed.
     */
    public static void init(int version, Context context ) {
        try{
            PMTUtils.isDeveloperMode( context );

            if( tracker == null ) {
                switch (version) {
                case 1:
                    // Only the legacy backend also receives the tracking id string resource.
                    tracker = new TrackerV1( context.getString(R.string.ga_trackingId), context);
                    break;
                case 3:
                    tracker = new TrackerV3(context);
                    break;
                case 4:
                    tracker = new TrackerFirebase(context);
                default:
                    break;
                }
            }

            if( executor == null ) {
                executor = Executors.newSingleThreadExecutor();
            }
        }catch ( Exception e){ }/*ignore*/
    }

    /**
     * Sends synchronously on the caller's thread; a null backend or any backend failure is
     * swallowed and the event is lost.
     */
    private static void execute( TrackEvent event ){
        try{
            tracker.send(event.category, event.action, event.label, event.value, event.listCustomVar);
        }catch (Exception e){/*ignore*/}
    }

    private static void executeScreen( Activity context, String screenName ){
        try{
            tracker.sendScreen( context, screenName );
        }catch (Exception e){/*ignore*/}
    }

    /**
     * Returns an empty string until the first eventShowScreen call.
     */
    public static String getActiveScreen(){
        synchronized (activeScreenLock) { return activeScreen; }
    }

    /**
     * Replaces any existing backend unconditionally, unlike init(int, Context), and does not use
     * the context.
     */
    public static void init( ITracker tracker, Context context ) {
        Tracker.tracker = tracker;
        if( executor == null ) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Starts false, so a first setOnlineMode(false) returns without touching the backend.
     */
    private static boolean onlineMode = false;
    public static void setOnlineMode( boolean isOnlineMode ){
        // Repeated calls with the same value are ignored; the flag is stored before the backend
        // call, so it changes even if that call fails.
        if(onlineMode == isOnlineMode) return;
        onlineMode = isOnlineMode;
        try{
            // Online mode passes 60 and offline mode passes -1 to the backend.
            tracker.setDispatchPeriod( isOnlineMode ? GA_DISPATCH_PERIOD : -1);
        } catch ( Exception e ){/*ignore*/}
    }

    /**
     * Adds the template, source, target and interface language as custom variables with ids 1 to 4
     * and value 3 each; a null event is ignored, and null strings are stored as they are.
     */
    private static void setStandartEvent( TrackEvent event,
                                          final String template,
                                          final String from,
                                          final String to,
                                          final String interfaceLanguage) {

        if( event == null ) return;
        event.setCustomVar(ECustomVar.Template.ordinal(), ECustomVar.Template.name(), template, 3);
        event.setCustomVar(ECustomVar.SrcLang.ordinal(), ECustomVar.SrcLang.name(), from, 3);
        event.setCustomVar(ECustomVar.TrgLang.ordinal(), ECustomVar.TrgLang.name(), to, 3);
        event.setCustomVar(ECustomVar.UserLang.ordinal(), ECustomVar.UserLang.name(), interfaceLanguage, 3);
    }

    /**
     * Has no effect before init, and backend failures are ignored.
     */
    public static void startSession() {
        try{
            if(tracker != null) tracker.startSession();
        }catch (Exception e){}
    }

    public static enum Screen {
        Translator, Phrasebook, History, Offline, Settings, TranslateSms, HelpFeedback, Feedback, About, SendTo, FullScreen, Notification, Dialog, ContextAction
    }
}
