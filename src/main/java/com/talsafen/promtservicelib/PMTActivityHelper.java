/*
 * Drives a translation screen through an IPromtActivityHelperCallback: it fills the language and
 * template spinners the callback owns, reads the chosen direction back from them, and runs
 * translations of URLs, offline dictionary words and online text. Text and word results become
 * HTML pages, with matching phrase book entries added, and go back through the callback's
 * onTranslateResult. Online and URL work runs in AsyncTask subclasses. Their onPostExecute runs on
 * the main thread, closes the single shared progress dialog and maps errors to alerts. Shared
 * state is the word parser, the progress dialog field, the language name maps built at
 * construction, and public static flags that every instance reads.
 */
package com.talsafen.promtservicelib;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.FormatterClosedException;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves one callback at a time. setHelperCallback swaps the callback and its cached
 * resources and context, while the name maps and parser built at construction stay.
 */
public class PMTActivityHelper {

    public static final String PREF_FEEDBACK_NORATE = "PREF_FEEDBACK_NORATE";
    public static final String PREF_FEEDBACK_NORATE_VERSION = "PREF_FEEDBACK_NORATE_VERSION";
    public static final String PREF_FEEDBACK_COUNTER = "PREF_FEEDBACK_COUNTER";
    public static final String PREF_LAST_CLIPBOARD_TEXT = "PREF_LAST_CLIPBOARD_TEXT";
    public static final String PMT_SHARED_PREF_NAME = "PMT_FREE_SHARED_PREF_NAME";
    public static final String PREF_AUTO_PASTE_CLIPBOARD = "PREF_AUTO_PASTE_CLIPBOARD2";
    public static final String PREF_IN_LANG = "PREF_IN_LANG";
    public static final String PREF_OUT_LANG = "PREF_OUT_LANG";
    /**
     * Template code compared case-insensitively in fillTeplateList to pick the default topic when
     * the requested code is not in the list.
     */
    public static final String TOPIC_ID_GENERAL = "General";
    /**
     * Language id to display name, filled once by the constructor. fillDirectionList lists only
     * languages that have an entry here, so an id missing from the resources never appears in a
     * spinner.
     */
    private Map<Integer, String> mDirName;
    /**
     * Language id to the names used in direction titles. Index 0 is always set; index 1 is null
     * when the resource array has only three items.
     */
    private Map<Integer, String[]> mTranslateName;
    private IPromtActivityHelperCallback mHelperCallback;
    private Resources mAppResources;
    private Context mAppContext;
    /**
     * The single progress dialog. While it is non-null, both showProgressDialog variants refuse to
     * open another; dismissProgressDialog or the Cancel button clears it.
     */
    private ProgressDialog mProgressDlg;
    /**
     * Stateful parser shared by every path. doTranslateOffline and TranslateTask overwrite its
     * word list; getShortTranslation and the offline branch of translate read the first word from
     * whatever was parsed last.
     */
    private WordTranlationResultParser mWordresParser;
    /**
     * With mCurrentTranslate this allows at most one phrase book promotion per helper instance.
     * See TranslateTask.onPostExecute for when the counter advances.
     */
    private boolean mIsNewPhraseBookShown = true;
    private int mCurrentTranslate = 0;
    /**
     * Broadcast actions sent around ConnectTask, formed by appending the suffix to the canonical
     * class name, e.g. com.talsafen.promtservicelib.PMTActivityHelperLOAD_DATA_START.
     */
    public static String LOAD_DATA_START = PMTActivityHelper.class.getCanonicalName().concat("LOAD_DATA_START");
    public static String LOAD_DATA_STOP = PMTActivityHelper.class.getCanonicalName().concat("LOAD_DATA_STOP");

    /**
     * loadTranslationUrl calls it on the main thread once its background step ends, whether or not
     * that step failed.
     */
    public interface ResultCallback
    {
        public void OnTaskComplete();
    }

    /**
     * These switches are static, so they apply to every instance. The HTML builders and translate
     * read them at call time, so a change affects the next page or request, not pages already
     * built.
     */
    public static boolean SPEAKER_ENABLE = true;
    public static boolean LINK_ED_VISIBLE = false;
    public static boolean TRANSLATE_URL_ENABLED = false;
    public static boolean SHARETEXT_ENABLE = false;
    public static boolean CLIPBOARD_ENABLE = false;
    public static boolean SHARETEXT_NOICON = false;
    public static boolean FORVO_ENABLE = false;
    public static boolean SHOW_RESULT_HEADER = true;
    public static boolean SHOW_ONLINE_DECLINATION = true;
    public static boolean SHOW_ONLINE_SAMPLES = true;

    /**
     * Needs the callback's resources and context at once. Each item of the Langs array references
     * another string array laid out as {id, display name, title name, optional second title name}.
     * For example {"2", "A", "B"} maps 2 to "A" in mDirName and 2 to {"B", null} in
     * mTranslateName.
     */
    @SuppressLint("UseSparseArrays")
    public PMTActivityHelper(IPromtActivityHelperCallback helper)
    {
        mHelperCallback = helper;
        mAppResources = helper.getResources();
        mAppContext = mHelperCallback.getContext();

        mWordresParser = new WordTranlationResultParser(mAppResources, R.array.PartsSpeech);

        mDirName = new HashMap<>();
        mTranslateName = new HashMap<>();
        Resources r = mAppResources;
        //Parse dirNames XML array
        TypedArray rfc = r.obtainTypedArray(R.array.Langs);
        for(int i = 0; i < rfc.length(); ++i)
        {
            int resId = rfc.getResourceId(i, 0);
            // Items that are not resource references return 0 and are skipped. A later array with
            // the same id overwrites an earlier one in both maps.
            if(resId > 0)
            {
                String[] names = r.getStringArray(resId);
                // names[0] must be decimal text. A non-numeric value throws NumberFormatException
                // out of the constructor, and fewer than three items throws an index exception.
                mDirName.put(Integer.parseInt(names[0]), names[1]);
                mTranslateName.put(Integer.parseInt(names[0]), new String[]{names[2], (names.length > 3) ? names[3] : null});
            }
        }
        // The TypedArray is recycled only after the loop has read every item, because reading
        // after recycle is not allowed.
        rfc.recycle();
    }


    /**
     * Renders phrase book items as a titled table. Each item adds a grey rule row and a clickable
     * row that calls the page's showPhraseBookItem script with the item id and its source and
     * target markers. A right-to-left target adds a third, full-width row for the translation.
     */
    private static String HtmlFormat(Context context, ArrayList<PhraseBookItem> pb) {
        StringBuffer sbHtmlBuf = new StringBuffer();
        sbHtmlBuf.append("<font color = \"#357EC7\"><b>" + context.getString(R.string.phrase_book_title)
                        + "</b></font>");
        sbHtmlBuf.append("<table width=\"100%\">");
        for (PhraseBookItem item : pb) {
            Slid lang1 = Slid.FromRFCPrefix(item.getLang().getSource());
            Slid lang2 = Slid.FromRFCPrefix(item.getLang().getTarget());

            // Builds the inline click handler; the id and both markers go into single-quoted
            // JavaScript literals.
            String action = "showPhraseBookItem('" + item.getId() + "','" + item.getLang().getSource() + "','" + item.getLang().getTarget() + "')";
            sbHtmlBuf.append("<tr><th colspan=\"2\"><hr size=1 color=\"#C0C0C0\"/></th></tr><tr onClick=\"" + action + "\"><td>");

            // An Arabic or Hebrew source phrase is wrapped in a right-to-left span; any other
            // phrase is written as is, followed by a line break.
            sbHtmlBuf.append(((lang1 == Slid.Arabic || lang1 == Slid.Hebrew) ? "<span style='direction:rtl;'>" : "") + item.getPhrase() + ((lang1 == Slid.Arabic || lang1 == Slid.Hebrew) ? "</span>" : "") + "<br>");
            // A left-to-right translation goes in small italics under the phrase in the same cell.
            // A right-to-left one is left out here and written in its own row below.
            if (lang2 != Slid.Arabic && lang2 != Slid.Hebrew) {
                sbHtmlBuf.append("<i style=\"font-size:85%\">");
                sbHtmlBuf.append(item.getTranslation());
                sbHtmlBuf.append("</i>");
            }
            sbHtmlBuf.append("</td><td style=\"padding: 0px 5px;\" align=\"right\">&gt;");
            sbHtmlBuf.append("</td></tr>");

            if (lang2 == Slid.Arabic || lang2 == Slid.Hebrew) {
                sbHtmlBuf.append("<tr><td colspan=\"2\" style=\"direction:rtl;\"  ><i style=\"font-size:85%;direction:rtl;margin-right:20px;\">");
                sbHtmlBuf.append(item.getTranslation());
                sbHtmlBuf.append("</i></td></tr>");
            }
        }
        sbHtmlBuf.append("</table>");
        // The row handlers call this function, which passes the three values to jsObj only when
        // jsObj is not null.
        sbHtmlBuf.append("<script type=\"text/javascript\">function showPhraseBookItem(id, source, target) { if(null != jsObj) {jsObj.showPhraseBookItem(id, source, target);}}</script>");
        return sbHtmlBuf.toString();
    }

    /**
     * Produces a complete page: a table with an optional header row, the translation cell with
     * speaker, share and copy controls chosen by the static flags, and an optional row for
     * mResultMarkers. htmlHead follows after a rule, then the script functions the controls call.
     * A single word keeps its controls in the same row as the text; a sentence gets a separate
     * top-aligned control cell.
     */
    public static String buildSentenceHTMLCode(Resources r,
                                               String sentence,
                                               String mResultMarkers,
                                               Pair<Integer, Integer> langPair,
                                               String hetaderTxt,
                                               boolean isAvailableSound,
                                               String htmlHead)
    {
        // toHexString of an opaque ARGB colour gives eight digits, and substring(2) drops the
        // alpha. For example 0xFF357EC7 gives "ff357ec7", then "#357ec7".
        String titleCol = "#" + Integer.toHexString(r.getColor(R.color.mainHeadColor)).substring(2);
        String txtCol = "#" + Integer.toHexString(r.getColor(R.color.translation_fragment_edittext_color)).substring(2);

        boolean isWord = PMTUtils.isWord(sentence);
        String html = sentence;
        // Escaping happens before the line breaks become <br>, so the inserted tags are not
        // escaped. Swapping the two steps would show "&lt;br&gt;" as text.
        html = BaseConnector.normalizeForXML(html);

        // The raw sentence, not the XML-escaped one, is escaped separately because it is passed as
        // a JavaScript string argument to the speak, share and copy functions.
        String javaScriptSentence = BaseConnector.normalizeForJS(sentence);

        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><title>Translate</title>"
                + "<style type=\"text/css\">.headerText{color: " + titleCol + ";font-size: 75%}.translationText{color: " + txtCol + ";}</style>"
                + "</head><body style=\"word-wrap: break-word;\">";
        header += "<table width=\"100%\" border=\"0\" cellspacing=\"0\">";

        // A null header leaves the row out; when present it spans all four possible columns.
        if(hetaderTxt != null)
        {
            header += "<tr>";
            header += "<td colspan=\"4\">";
            header += "<span class=\"headerText\">";
            header += hetaderTxt;
            header += "</span>";
            header += "</td>";
            header += "</tr>";
        }


        header += "<tr>";

        // Sentences take full width and are top-aligned so the control cell stays beside their
        // first line. Words get no extra styling here.
        String width = isWord ? "" : "width:99%;";
        String align = isWord ? "" : " valign=\"top\"";

        Slid lang = Slid.FromId(langPair.right);
        boolean rtl = Slid.Arabic == lang || Slid.Hebrew == lang;
        // A right-to-left target switches the cell direction. It also forces full width for words,
        // which otherwise get none.
        if (rtl) {
            width += "direction:rtl;";
            if (isWord)
                width += "width:99%;";
        }
        header += "<td " + align + " style=\"" + width + "\" class=\"translationText\">" + "<div style=\"word-break: break-word\">";
        // For a word the speaker icon comes before the text inside the same cell. It appears only
        // when speech is enabled globally and available for the target language.
        if(isWord && SPEAKER_ENABLE && isAvailableSound)
            header += PromtJavaScript.getSpeakTextHTML(javaScriptSentence, PMTUtils.getLangMarker(langPair.right), true,false);

        // "\r\n" is replaced first so a Windows line ending gives one <br>. With "\n" handled
        // first, "a\r\nb" would become "a\r<br>b" and then "a<br><br>b".
        html = html.replace("\r\n", "<br>");
        html = html.replace("\n", "<br>");
        html = html.replace("\r", "<br>");
        header += html;


        // A sentence closes its text cell here and opens a top-aligned cell for the speaker icon,
        // so the share and copy icons below stack under it.
        if(!isWord)
        {
            header += "</div></td>";
            header += "<td valign=\"top\">";
            if(SPEAKER_ENABLE && isAvailableSound)
                header += PromtJavaScript.getSpeakTextHTML(javaScriptSentence, PMTUtils.getLangMarker(langPair.right), false,false);
        }


        // A word ends its text cell and puts share and copy in a right-aligned cell on the same
        // line.
        if(isWord)
            header += "</td><td align=\"right\">";

        if(SHARETEXT_ENABLE)
        {
            // A <br> only separates stacked sentence icons; word icons stay side by side.
            if(!isWord)
                header += "<br>";

            header += PromtJavaScript.getShareTextHTML(javaScriptSentence);
        }

        if(CLIPBOARD_ENABLE)
        {
            if(!isWord)
                header += "<br>";

            header += PromtJavaScript.getCopyClipboardHTML(javaScriptSentence);
        }
        header += "</td></tr>";

        //Comments
        if(!mResultMarkers.isEmpty())
        {
            // mResultMarkers must not be null, since isEmpty is called on it; an empty string
            // omits the row. Its text is escaped and line-broken the same way as the sentence.
            header += "<tr>";

            header += "<td valign=\"top\" " + "style=\"width:99%;\"" + " class=\"translationText\">";
            String comments = mResultMarkers;

            comments = BaseConnector.normalizeForXML(comments);

            comments = comments.replace("\r\n", "<br>");
            comments = comments.replace("\n", "<br>");
            comments = comments.replace("\r", "<br>");
            header += comments;

            header += "</td></tr>";
        }

        header += "</table>";
        String footer = "";

        // The page is assembled in order: the table, then the optional block after a rule, then
        // one script element, then the closing tags.
        footer += header;

        if(htmlHead != null)
        {
            footer += "<hr>" + htmlHead;
        }

        // Only functions for controls that were emitted are declared, except showDeclination,
        // which every page declares whatever the flags are.
        footer += "<script type=\"text/javascript\" charset=\"utf-8\">";
        if(SHARETEXT_ENABLE)
            footer += PromtJavaScript.getHTMLFunction("shareText(text)");

        footer += PromtJavaScript.getHTMLFunction("showDeclination(word, dirid, cform, psp, loc)");

        if(CLIPBOARD_ENABLE)
            footer += PromtJavaScript.getHTMLFunction("copyTextToClipboard(text)");

        if(SPEAKER_ENABLE && isAvailableSound)
            footer += PromtJavaScript.getHTMLFunction("speakText(text, lang)");
        footer += "</script>";

        footer += "</body></html>";
        return footer;
    }

    /**
     * Closes the shared dialog if one is showing. Any exception from dismiss, such as a window
     * already gone, is swallowed.
     */
    private void dismissProgressDialog() {
        try
        {
            // The field is cleared only inside this check, so the next showProgressDialog can
            // create a new dialog.
            if ((mProgressDlg != null) && (mProgressDlg.isShowing())) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
        } catch (Exception exp) {
        }
    }

    /**
     * Marks beta languages for the spinner lists, e.g. name "X" becomes "X (beta)".
     */
    private String getDirName4List(int dirId, String name) {
        if (Slid.FromId(dirId).isBeta())
            return name + " (beta)";
        else
            return name;
    }

    /**
     * Looks up every parsed word as a keyword in the installed phrase book, first for the
     * requested pair and then for the reverse pair. It returns the items of the first direction
     * that gives any match, or null when none does.
     */
    @SuppressLint("UseSparseArrays")
    private static ArrayList<PhraseBookItem> findSuitablePhraseBookItems(Context context, ArrayList<WordInfo> words, String fromLang, String toLang)
    {
        Map<Integer, PhraseBookItem> pbItems = new HashMap<Integer, PhraseBookItem>();

        PhraseBook.Lang direction[] = {
                PhraseBook.Lang.parseLang(fromLang, toLang),
                PhraseBook.Lang.parseLang(toLang, fromLang)
        };

        // The loop stops at the first direction with hits. A pair with no installed book, or one
        // whose book fails to load as null, is passed over.
        for(PhraseBook.Lang d : direction)
        {
            if(PhraseBookHelper.hasInstalledPhraseBook(context, d.getSource(), d.getTarget()))
            {
                PhraseBook phraseBook = PhraseBookHelper.getPhraseBook(context, d);

                if(phraseBook != null)
                {
                    for(WordInfo word : words)
                    {
                        ArrayList<PhraseBookItem> ids = phraseBook.findKeyWord(word.getWord());

                        // Items are keyed by id, so a phrase matched by several words appears
                        // once. The returned order follows HashMap iteration, not word order.
                        for(PhraseBookItem id  : ids)
                            pbItems.put(id.getId(), id);
                    }

                    if(!pbItems.isEmpty())
                        return new ArrayList<PhraseBookItem>(pbItems.values());
                }
            }
        }
        return null;
    }

    /**
     * Same search order as the word variant, but it looks up the whole text as one phrase. It
     * returns the first non-empty result, or null when no direction has an installed book with a
     * match.
     */
    static ArrayList<PhraseBookItem> findSuitablePhraseBookItems(Context context, String text, String fromLang, String toLang)
    {
        PhraseBook.Lang direction[] = {
                PhraseBook.Lang.parseLang(fromLang, toLang),
                PhraseBook.Lang.parseLang(toLang, fromLang)
        };

        for(PhraseBook.Lang d : direction)
        {
            if(PhraseBookHelper.hasInstalledPhraseBook(context, d.getSource(), d.getTarget()))
            {
                PhraseBook phraseBook = PhraseBookHelper.getPhraseBook(context, d);

                if(phraseBook != null)
                {
                    //Find phrase
                    ArrayList<PhraseBookItem> result = phraseBook.findPhrase(text);

                    if(result != null && !result.isEmpty())
                    {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Overload that takes the direction from the connector's current active direction.
     */
    public static String getHtml4Translation(Context ctx, IPromtConnector connector, WordTranlationResultParser mWordresParser, String text, String mResultMarkers, String httpLinkToTranslation, boolean isWord, boolean showDirHeader)
    {
        return getHtml4Translation(ctx, connector.getActiveDirection(), mWordresParser, text, mResultMarkers, httpLinkToTranslation, isWord, showDirHeader);
    }

    /**
     * Rebuilds a result page from stored data. For a word, mResultMarkers holds the raw
     * translation and is re-parsed through mWordresParser, which replaces the parser's word list;
     * a failed parse gives "". A sentence goes through buildSentenceHTMLCode with no markers or
     * header. Phrase book failures are swallowed so the page still renders without that block.
     */
    public static String getHtml4Translation(Context ctx, Pair<Integer,Integer> dir, WordTranlationResultParser mWordresParser, String text, String mResultMarkers, String httpLinkToTranslation, boolean isWord, boolean showDirHeader)
    {
        PMTUtils.getLocaleToDirId(dir.left).getLanguage();
        PMTUtils.getLocaleToDirId(dir.right).getLanguage();

        String htmlCode = null;

        String phraseBook = null;

        if(isWord)
        {
            if(mWordresParser.parseResult(text, mResultMarkers, Integer.toString(dir.left)))
            {
                String titleCol = "#" + Integer.toHexString(ctx.getResources().getColor(R.color.mainHeadColor)).substring(2);
                //Phrase Book
                try
                {
                    ArrayList<PhraseBookItem> pbItems = findSuitablePhraseBookItems(ctx, mWordresParser.getWordsInfo(), PMTUtils.getLangMarker(dir.left), PMTUtils.getLangMarker(dir.right));
                    if(pbItems != null && !pbItems.isEmpty())
                        phraseBook = HtmlFormat(ctx, pbItems);
                }catch(Exception err)
                {

                }

                // A successful parse is assumed to hold at least one word; a word with no
                // translations gives an empty name.
                final String mPlayWordName = mWordresParser.getWordsInfo().get(0).getTranslations().size() > 0 ? mWordresParser.getWordsInfo().get(0).getTranslations().get(0) : "";

                htmlCode = mWordresParser.getHTMLCode(null, phraseBook, true, titleCol, showDirHeader);
            }
            else
            {
                htmlCode = "";
            }
        }
        else
        {
            String mSource = mResultMarkers;

            // A server answer wrapped in an XML document is cut down to the text between <result>
            // and </result>. For example, with <result> at index 20 and </result> at 30,
            // characters 28 and 29 are kept. Without both tags in order the text stays whole.
            if (mSource.indexOf("<?xml ") == 0) {
                int startTag = mSource.indexOf("<result>");
                int endTag = mSource.indexOf("</result>");
                if (startTag > 0 && endTag > startTag) {
                    mSource = String.copyValueOf(mSource.toCharArray(),
                            startTag + "<result>".length(),
                            endTag - startTag - "<result>".length());
                }
            }

            // Speech controls are offered only when the TTS engine reports the target language
            // available.
            boolean isAvailableSound = TTSEngine.isLangAvailable(dir.right);

            //Phrase Book
            try
            {
                ArrayList<PhraseBookItem> pbItems = findSuitablePhraseBookItems(ctx, text, PMTUtils.getLangMarker(dir.left), PMTUtils.getLangMarker(dir.right));
                if(pbItems != null && !pbItems.isEmpty())
                    phraseBook = HtmlFormat(ctx, pbItems);
            }catch(Exception err)
            {

            }

            if (LINK_ED_VISIBLE) {
                PMTUtils.isWord(text);
            }
            htmlCode = PMTActivityHelper.buildSentenceHTMLCode(ctx.getResources(), mSource, "", dir, null, isAvailableSound, phraseBook);
        }

        return htmlCode;
    }

    /**
     * Puts speech recognition output into etText; a null etText does nothing. Any failure is only
     * printed.
     */
    public static void showSpeechResultDlg(Context context, final ArrayList<String> matches, final EditText etText)
    {
        if(etText == null)
            return;

        try {

            // A single match is taken directly, with the cursor at the end of the text, and its
            // length is tracked.
            if(matches.size() == 1)
            {
                String text = matches.get(0);

                Log.d("TranslationFragment", "showSpeechResultDlg - 1");

                etText.setText(text);
                etText.setSelection(etText.getText().length(), etText.getText().length());

                Log.d("TranslationFragment", "showSpeechResultDlg - 2");

                Tracker.eventVoiceInput(text.length());
            }
            else
            {
                // Several matches open a chooser with no preselected item (-1). Picking one sets
                // the text, tracks its length and closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.speak_title)
                        .setIcon(context.getApplicationInfo().icon)
                        .setSingleChoiceItems(matches.toArray(new CharSequence[matches.size()]), -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String text = matches.get(which);

                                etText.setText(text);
                                Tracker.eventVoiceInput(text.length());
                                dialog.cancel();
                            }
                        }).show();
            }
        } catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Overload with no dismiss or pick listener.
     */
    public static void smsClickHandler(final Context context, final IPromtActivityHelperCallback helperCallback)
    {
        smsClickHandler(context, null, null, helperCallback);
    }

    /**
     * Shows the SMS inbox in a dialog; picking a message with a body sends that text to
     * helperCallback.onUpdateSourceText. Both listeners are optional: c hears every dismissal and
     * onSomethingClicked hears picks that carried a body.
     */
    public static void smsClickHandler(final Context context, final DialogInterface.OnCancelListener c, final DialogInterface.OnClickListener onSomethingClicked, final IPromtActivityHelperCallback helperCallback)
    {


        try {

            // The resolver throws SecurityException when the SMS read permission is missing. It is
            // a RuntimeException, so the outer catch shows its message as an alert.
            final Cursor c2sms = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                    new String[] { "_id", "address", "person", "date", "body" },
                    null, null, null);
            final int cc = c2sms.getCount();

            if (cc > 0) {
                final String[] from = new String[] {"address", "date", "body" };
                final int[] to = new int[] { R.id.address_entry, R.id.time_entry, R.id.message_entry};
                // The cursor is shared by the adapter and the pick handler. It is closed only when
                // the dialog is dismissed, or at once when the inbox is empty.
                final SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.sms_info_item, c2sms,from, to);

                adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
                {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
                    {
                        // The date column holds epoch milliseconds as text; they are parsed and
                        // formatted with the localized pattern sms_info_date_fmt. Returning false
                        // lets the adapter bind address and body as plain text.
                        if (cursor.getColumnIndex("date") == columnIndex)
                        {
                            String s = cursor.getString(columnIndex);
                            ((TextView)view).setText(new SimpleDateFormat(context.getString(R.string.sms_info_date_fmt), Locale.getDefault()).format(new Date(Long.parseLong(s))));
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SMSDialogStyle);

                builder.setTitle(R.string.sms_title);
                builder.setNegativeButton(R.string.close, null);
                // Closing the cursor here covers every way the dialog ends, including after a
                // pick, and the dismissal is then passed to c.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface p1) {
                        c2sms.close();
                        if (c != null)
							c.onCancel(p1);
                    }
                });
                // Item 0 is shown checked at first. A tap moves the shared cursor to that row
                // before reading its body column.
                builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface p1, int position)
                    {
                        c2sms.moveToPosition(position);

                        String s = c2sms.getString(c2sms.getColumnIndex("body"));

                        // A null or empty body skips tracking, the callback and the forwarded
                        // click, but the dialog still closes.
                        if (s != null && s.length() > 0) {
                            Tracker.eventTranslateSMS(s.length());

                            if (null != helperCallback)
                            {
                                helperCallback.onUpdateSourceText(s);
                            }

                            if(onSomethingClicked != null)
                            {
                                onSomethingClicked.onClick(p1, position);
                            }
                        }

                        p1.dismiss();
                    }

                })
                        .show();
            }
            else
            {
                c2sms.close();
                showAlert(context, context.getString(R.string.no_sms_translate_alert), false);
            }

        } catch (RuntimeException e) {
            // A null or empty exception message falls back to err_unknown inside showAlert.
            showAlert(context, e.getLocalizedMessage(), false);
        }
    }

    /**
     * Shows msg as a dialog only when bShowDialog is true and the build is not the corporate
     * version; otherwise it shows a long toast. A null or empty msg becomes err_unknown. Runtime
     * failures, such as a context that cannot host a dialog, are swallowed.
     */
    public static void showAlert(Context ctx, String msg, boolean bShowDialog)
    {
        try
        {
            if(msg == null || msg.length() == 0)
                msg = ctx.getString(R.string.err_unknown);

            if ((!PhraseBookHelper.isCorporateVersion()) && bShowDialog)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                builder.setMessage(msg != null ? msg : ctx.getString(R.string.err_unknown))
                        .setTitle(ctx.getString(R.string.app_name))

                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
            else
            {
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            }
        } catch(RuntimeException err)
        {
            err.getMessage();
        }
    }

    /**
     * Turns a service error into user text. A message already on the exception is used as is,
     * except code 1001. Without a message the code picks the text: -1 unknown, 400 and 404 server
     * not found, 401 access denied, 503 unavailable, 1000 incomplete translation, 1003 storage.
     * Any other non-zero code is formatted into err_srv_error.
     */
    public void showAlert(PromtServiceException exp, boolean showFS)
    {
        String msg = exp.getMessage();

        boolean showAlert = true;

        if (msg == null)
        {
            int code = exp.getCode();
            if(code == -1)
            {
                msg = mAppContext.getString(R.string.err_unknown);
            }else {
                switch(code) {
                // In corporate builds the static showAlert always falls back to a toast. The
                // message appears that way, the callback's server connection dialog follows, and
                // the final alert is skipped.
                case 400:
                case 404:
                    msg = mAppContext.getString(R.string.err_srv_not_found);

                    if (PhraseBookHelper.isCorporateVersion())
                    {
                        showAlert(mAppContext, msg, showFS);
                        mHelperCallback.showServerConnectionDialog(msg);
                        return;
                    }
                    break;
                // 401 in a corporate build hands over to the callback's login dialog instead of
                // the final alert.
                case 401:
                    msg = mAppContext.getString(R.string.err_acc_denied);

                    if (PhraseBookHelper.isCorporateVersion())
                    {
                        showAlert(mAppContext, msg, showFS);
                        mHelperCallback.showLoginAndPasswordDialog(msg);
                        return;
                    }
                    break;
                case 503:
                    msg = mAppContext.getString(R.string.err_srv_not_available);

                    if (PhraseBookHelper.isCorporateVersion())
                    {
                        showAlert(mAppContext, msg, showFS);
                        mHelperCallback.showServerConnectionDialog(msg);
                        return;
                    }
                    break;

                case 1000:
                    // Incomplete translation is never shown as a dialog, whatever showFS is.
                    msg = mAppContext.getString(R.string.trans_not_coml_alert);

                    showAlert = false;
                    break;
                case 1003:
                    msg = mAppContext.getString(R.string.external_storage_alert);
                    break;
                default:
                    // For example, code 500 gives err_srv_error formatted with "500". Code 0, or a
                    // pattern that fails to format, leaves msg null, which the static showAlert
                    // turns into err_unknown.
                    if (exp.getCode() != 0) {
                        try {
                            msg = String.format(mAppContext.getString(R.string.err_srv_error), Integer.toString(exp.getCode()));
                        } catch(IllegalFormatException err) {
                        } catch (FormatterClosedException err) {

                        }
                    }
                }
            }
        }
        else if (exp.getCode() == 1001)
        {
            // With code 1001 the exception's message is put into the trans_not_coml_alert pattern
            // and shown only as a toast. A formatting failure keeps the raw message.
            try {
                msg = String.format(mAppContext.getString(R.string.trans_not_coml_alert), exp.getMessage());
            } catch(IllegalFormatException err) {
            } catch (FormatterClosedException err) {

            }

            showAlert = false;
        }

        // A dialog appears only when the code allows one and the caller asked for one.
        showAlert(mAppContext, msg, showAlert && showFS);
    }

    /**
     * The output list is rebuilt first from the connector's targets for direction.left, preferring
     * direction.right, so the output search below runs over the new list. Each spinner keeps its
     * previous selection when the wanted id is not listed.
     */
    public void changeDirection(Pair<Integer, Integer> direction) //позволяет задать направление перевода, при условии что его можно выбрать в текущем списке
    {
        Spinner spInDir = mHelperCallback.getInDirCtrl();
        Spinner spOutDir = mHelperCallback.getOutDirCtrl();

        ArrayAdapter<SpinnerData> adOutDir = (ArrayAdapter<SpinnerData>) spOutDir.getAdapter();

        ArrayList<Integer> outLangs = mHelperCallback.getConnector().getOutputLangs(direction.left);
        fillDirectionList(outLangs, spOutDir, direction.right, adOutDir);

        int count = spInDir.getCount();
        for(int i = 0; i < count; i++)
        {
            SpinnerData data = (SpinnerData)spInDir.getItemAtPosition(i);
            // SpinnerData.value holds the language id as decimal text; a non-numeric value throws
            // out of this method.
            if(Integer.parseInt(data.value) == direction.left)
            {
                spInDir.setSelection(i, true);
                break;
            }
        }

        count = spOutDir.getCount();
        for(int i = 0; i < count; i++)
        {
            SpinnerData data = (SpinnerData)spOutDir.getItemAtPosition(i);
            if(Integer.parseInt(data.value) == direction.right)
            {
                spOutDir.setSelection(i, true);
                break;
            }
        }
    }

    public IPromtActivityHelperCallback getIPromtActivityHelperCallback()
    {
        return mHelperCallback;
    }


    /**
     * Rebinds to another callback and refreshes the cached resources and context. The name maps
     * and parser keep their existing data.
     */
    public void setHelperCallback(IPromtActivityHelperCallback helper)
    {
        mHelperCallback = helper;
        mAppResources = mHelperCallback.getResources();
        mAppContext = mHelperCallback.getContext();
    }

    public IPromtActivityHelperCallback getHelperCallback()
    {
        return mHelperCallback;
    }

    //region Translate text
    //return offline translate
    public String doTranslateOffline(String text, int fromId, int toId)
    {
        // Returns null when offline lookups are not allowed, no dictionary is loaded, or the
        // lookup fails or finds nothing. On a hit it returns the word page and leaves the parser,
        // the connector's direction and its text link set to this translation.
        if(!mHelperCallback.isOfflineDictionaryAllowed())
            return null;

        // Lookup and state updates run under the lock object the callback supplies, so two calls
        // of this method never interleave their dictionary access or parser writes.
        synchronized (mHelperCallback.getOfflineDictionarySync())
        {
            IOfflineDictionary od = mHelperCallback.getOfflineDictionary();

            //для случае невыверки количества оффлайн словарей в настройках
            if(od == null)
                return null;

            IOfflineDictionary.Direction dir = new IOfflineDictionary.Direction(fromId, toId);
            ArrayList<WordInfo> wordsInfo = null;

            try
            {
                // Any exception from the dictionary is handled the same way as no result.
                wordsInfo = od.translate(text, dir);
            }catch (Exception err)
            {

            }

            if(wordsInfo != null)
            {
                ArrayList<WordInfo> wi = wordsInfo;

                // The parser receives the words first, because getShortTranslation and translate
                // later read the first word from it.
                mWordresParser.setWorldTranslations(text, wi);
                mWordresParser.setActiveDirection(dir.srcLang, dir.tgtLang);

                IPromtConnector pc = mHelperCallback.getConnector();

                pc.setActiveDirection(dir.srcLang, dir.tgtLang, true);

                try
                {
                    // The connector's link is built from both language markers, the template code
                    // and the text URL-encoded as UTF-8. Every Java platform must support UTF-8,
                    // so this catch is not reached in practice.
                    pc.setTrTextUrl(String.format("http://translate.ru/%s-%s/%s/%s", PMTUtils.getLangMarker(dir.srcLang), PMTUtils.getLangMarker(dir.tgtLang), mHelperCallback.getTplCode(), URLEncoder.encode(text, "utf-8")));
                }catch (UnsupportedEncodingException err)
                {

                }

                // With the header enabled the title gets an "(offline)" suffix; otherwise the page
                // has no direction header.
                String dirText = (SHOW_RESULT_HEADER) ? getTransDirectionText(pc.getActiveDirection()) + " (offline)" : null;
                String titleCol = "#" + Integer.toHexString(mAppResources.getColor(R.color.mainHeadColor)).substring(2);

                String phraseBook = null;

                //Phrase Book
                ArrayList<PhraseBookItem> pbItems = findSuitablePhraseBookItems(mAppContext, wordsInfo, PMTUtils.getLangMarker(dir.srcLang), PMTUtils.getLangMarker(dir.tgtLang));
                if(pbItems != null && !pbItems.isEmpty())
                    phraseBook = HtmlFormat(mAppContext, pbItems);

                return mWordresParser.getHTMLCode(dirText, phraseBook, false, titleCol, true);
            }
        }

        return null;
    }

    /**
     * Carries back from doInBackground to onPostExecute either a value with its offline and word
     * flags, or an exception. The exception constructor leaves both flags false. A bare null
     * argument selects the exception constructor, giving a result with neither value nor error.
     */
    private class AsyncTaskResult <T>{
        private T mResult;
        private Exception mException;
        private boolean mIsOffline;
        private boolean mIsWord;

        public AsyncTaskResult(T r, boolean isOffline, boolean isWord)
        {
            mException = null;
            mResult = r;
            mIsWord = isWord;
            mIsOffline = isOffline;
        }

        public AsyncTaskResult(Exception err)
        {
            mResult = null;
            mIsOffline = false;
            mException = err;
        }

        public Exception getError()
        {
            return mException;
        }

        public T getResult()
        {
            return mResult;
        }

        public boolean isIsWord() {
            return mIsWord;
        }

        public boolean isOffline() {
            return mIsOffline;
        }

    }

    /**
     * Opens the non-cancellable loading dialog unless one is already up or the activity is
     * finishing. Failures are only logged.
     */
    private void showProgressDialog(int title)
    {
        try
        {
            if((mProgressDlg == null) && (!mHelperCallback.getActivity().isFinishing()))
            {
                mProgressDlg = ProgressDialog.show(mAppContext, mAppContext.getString(R.string.app_name),
                        mAppContext.getString(title), true);

                mProgressDlg.setIcon(mAppContext.getApplicationInfo().icon);
            }
        }catch(Exception err)
        {
            Log.e("PMTActivityHelper", "showProgressDialog()", err);
        }
    }

    /**
     * Like the other variant, but back and outside touches cannot cancel it. The only way out is
     * the Cancel button, which runs onCancel and then clears the field so a new dialog can open;
     * onCancel must not be null.
     */
    private void showProgressDialog(int title, final DialogInterface.OnCancelListener onCancel)
    {
        try
        {
            if((mProgressDlg == null) && (!mHelperCallback.getActivity().isFinishing()))
            {
                mProgressDlg = new ProgressDialog(mAppContext);

                mProgressDlg.setTitle(mAppContext.getString(R.string.app_name));
                mProgressDlg.setMessage(mAppContext.getString(title));
                mProgressDlg.setIndeterminate(true);
                mProgressDlg.setCancelable(false);
                mProgressDlg.setOnCancelListener((DialogInterface.OnCancelListener)null);

                mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, mAppContext.getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onCancel.onCancel(dialog);
                        mProgressDlg = null;
                    }
                });

                mProgressDlg.show();
                mProgressDlg.setIcon(mAppContext.getApplicationInfo().icon);
            }
        }catch(Exception err)
        {
            Log.e("PMTActivityHelper", "showProgressDialog()", err);
        }
    }

    /**
     * text[0] is the page URL. It checks connectivity, then that the site responds, before asking
     * the connector for the address of the translated page.
     */
    private class TranslateUrlTask extends AsyncTask<String, Void, PMTActivityHelper.AsyncTaskResult <String> >
    {
        @Override
        protected PMTActivityHelper.AsyncTaskResult <String> doInBackground(String... text)
        {
            try
            {
                if(!PMTNetUtils.isNetworkConnected(mAppContext))
                    return new PMTActivityHelper.AsyncTaskResult <String>(new Exception(mAppContext.getString(R.string.err_network_unavailable)));

                // An unreachable site becomes a plain exception with the not_valid_url_alert text,
                // shown later as a toast.
                if(PMTNetUtils.isSiteExist(text[0]))
                {
                    String url = mHelperCallback.getConnector().tarnslateUrl(text[0]);
                    return new PMTActivityHelper.AsyncTaskResult <String>(url, false, false);
                }
                else
                    return new PMTActivityHelper.AsyncTaskResult <String>(new Exception(mAppContext.getString(R.string.not_valid_url_alert)));
            } catch (PromtServiceException err)
            {
                return new PMTActivityHelper.AsyncTaskResult <String>(err);
            } catch(RuntimeException err)
            {
                return new PMTActivityHelper.AsyncTaskResult <String>(err);
            }
        }

        @Override
        protected void onPostExecute(PMTActivityHelper.AsyncTaskResult <String> result)
        {
            super.onPostExecute(result);

            dismissProgressDialog();

            // Service errors go through the code mapping with dialogs allowed; other errors become
            // toasts. Either way the callback gets nulls and a final false.
            if(result.getError() != null)
            {
                if(PromtServiceException.class.isInstance(result.getError()))
                    showAlert((PromtServiceException)result.getError(), true);
                else
                    showAlert(mAppContext, result.getError().getLocalizedMessage(), false);

                mHelperCallback.onTranslateResult(null, null, false, false, false);
            }
            else
            {
                // Tracking uses the spinner selection at completion time and runs only when the
                // callback reports a source.
                String topic = mHelperCallback.getTplCode();
                String langUserDir = getUserDir();
                String toLang = null;
                String fromLang = null;
                toLang = PMTUtils.getLocaleToDirId(getTargetLangID()).getLanguage();
                fromLang = PMTUtils.getLocaleToDirId(getSourceLangID()).getLanguage();

                if (mHelperCallback.getSource()!=null)
                {
                    Tracker.eventTranslateSite(mHelperCallback.getSource(), topic, fromLang, toLang, langUserDir);
                }

                //Open in Out Applications
                PMTNetUtils.openURL(mAppContext, result.getResult());
                // The translated page opens in another app. The callback gets no HTML, only a
                // final true.
                mHelperCallback.onTranslateResult(null, null, false, false, true);
            }
        }
    }

    /**
     * Runs an online or connector-side translation off the main thread and builds the result page.
     * Its result pairs the HTML with a plain text that onPostExecute passes on, trimmed, as the
     * title.
     */
    private class TranslateTask extends AsyncTask<Object, Void, PMTActivityHelper.AsyncTaskResult <Pair<String, String>> >
    {
        @Override
        protected PMTActivityHelper.AsyncTaskResult <Pair<String, String>> doInBackground(Object... textNHListener)
        {
            try
            {
                // textNHListener[0] must be the source String; any other type throws
                // ClassCastException, which becomes the result's error.
                String text = (String)textNHListener[0];
                IPromtConnector connector = mHelperCallback.getConnector();
                String langUserDir = getUserDir();

                Pair<String, Boolean> result;
                try
                {
                    // translateText returns the raw translation in left and, in right, whether it
                    // is a word result to parse as a dictionary entry.
                    result = connector.translateText(text);

                    // An empty translation yields a result with neither value nor error, which the
                    // callback receives as a null page.
                    if(result.left.isEmpty())
                        return new PMTActivityHelper.AsyncTaskResult <Pair<String, String>>(null);
                }catch (Exception err)
                {
                    // A failure while online with no network becomes the network-unavailable
                    // message, which onPostExecute recognises by its text. Any other failure is
                    // rethrown to the outer catches.
                    if(mHelperCallback.getConnector() != null && !mHelperCallback.getConnector().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(mAppContext))
                    {
                        return new PMTActivityHelper.AsyncTaskResult <Pair<String, String>>(new Exception(mAppContext.getString(R.string.err_network_unavailable)));
                    }
                    else
                        throw err;
                }

                String phraseBook = null;
                String sHtmlPrsSpeech = "";
                String dirText = null;
                String html = null;

                Pair<Integer, Integer> dir = connector.getActiveDirection();

                if(SHOW_RESULT_HEADER)
                {
                    dirText = getTransDirectionText(dir);
                    if(connector.isTranslateOffline())
                        dirText += " (offline)";
                }

                String topic = mHelperCallback.getTplCode();
                String fromLang = PMTUtils.getLocaleToDirId(dir.left).getLanguage();
                String toLang = PMTUtils.getLocaleToDirId(dir.right).getLanguage();

                // A word result is parsed into mWordresParser. When parsing fails, html stays null
                // and the title text stays "", with no tracking.
                if(result.right.booleanValue())
                {
                    if(mWordresParser.parseResult(text, result.left, Integer.toString(dir.left)))
                    {
                        String titleCol = "#" + Integer.toHexString(mAppResources.getColor(R.color.mainHeadColor)).substring(2);

                        //Phrase Book
                        try
                        {
                            ArrayList<PhraseBookItem> pbItems = findSuitablePhraseBookItems(mAppContext, mWordresParser.getWordsInfo(), PMTUtils.getLangMarker(dir.left), PMTUtils.getLangMarker(dir.right));
                            if(pbItems != null && !pbItems.isEmpty())
                                phraseBook = HtmlFormat(mAppContext, pbItems);
                        }catch(Exception err)
                        {

                        }

                        // The first translation of the first word becomes the title; a word with
                        // no translations gives "".
                        sHtmlPrsSpeech = mWordresParser.getWordsInfo().get(0).getTranslations().size() > 0 ? mWordresParser.getWordsInfo().get(0).getTranslations().get(0) : "";
                        html = mWordresParser.getHTMLCode(dirText, phraseBook, true, titleCol, true);
                        Tracker.eventTranslateWord(text, topic, fromLang, toLang, langUserDir, connector.isTranslateOffline());
                    }
                }
                else
                {
                    String textMarker = "";
                    String sentence = result.left;
                    // A trailing bracketed marker is split off into the comments row. For "Hallo
                    // [x]", textMarker is "[x]" and sentence is "Hallo", since one more character
                    // before "[" is dropped. Math.max keeps the end index at 0 when "[" is first.
                    if (sentence.indexOf("]") == sentence.length() - 1 && sentence.contains("[")) {
                        textMarker = sentence.substring(sentence.indexOf("["), sentence.indexOf("]") + 1);
                        sentence = sentence.substring(0, Math.max(0, sentence.indexOf("[") - 1));
                    }

                    // Same XML unwrapping as in getHtml4Translation: only the text inside <result>
                    // is kept when the answer starts with the prolog.
                    if (sentence.indexOf("<?xml ") == 0) {
                        int startTag = sentence.indexOf("<result>");
                        int endTag = sentence.indexOf("</result>");
                        if (startTag > 0 && endTag > startTag) {
                            sentence = String.copyValueOf(sentence.toCharArray(),
                                    startTag + "<result>".length(),
                                    endTag - startTag - "<result>".length());
                        }
                    }

                    boolean isAvailableSound = TTSEngine.isLangAvailable(dir.right);

                    //Phrase Book
                    try
                    {
                        ArrayList<PhraseBookItem> pbItems = findSuitablePhraseBookItems(mAppContext, text, PMTUtils.getLangMarker(dir.left), PMTUtils.getLangMarker(dir.right));
                        if(pbItems != null && !pbItems.isEmpty())
                            phraseBook = HtmlFormat(mAppContext, pbItems);
                    }catch(Exception err)
                    {

                    }

                    // For a single word whose direction also has an offline dictionary, a
                    // clickable hint row is placed above any phrase book block.
                    if (LINK_ED_VISIBLE) {
                        if (PMTUtils.isWord(text)) {
                            boolean edExists = false;
                            try
                            {
                                edExists = mHelperCallback.isOfflineDictionaryExists(dir.left, dir.right);
                            }catch (Exception err)
                            {

                            }

                            if (edExists) {
                                String edPhraseBook = (phraseBook != null) ? phraseBook : "";

                                try
                                {
                                    // The hint row calls showDialogSettingsED through jsObj,
                                    // followed by the original phrase book HTML. If the string
                                    // lookup fails, the block stays as it was.
                                    phraseBook = "<table width=\"100%\"><tr><td align=\"center\" onClick=\"showDialogSettingsED()\"><font color=\"gray\"><i>" +
                                            mHelperCallback.getResources().getString(R.string.translate_result_action_ed) +
                                            "</i></font></td></tr></table><hr><br>" + edPhraseBook +
                                            "<script type=\"text/javascript\">function showDialogSettingsED() { if(null != jsObj) {jsObj.showDialogSettingsED();}}</script>";
                                }catch (Exception err)
                                {
                                    phraseBook = edPhraseBook;
                                }
                            }
                        }
                    }

                    // The direction title becomes the page header row, and the split-off marker
                    // becomes the comments row.
                    html = PMTActivityHelper.buildSentenceHTMLCode(mAppResources, sentence, textMarker, dir, dirText, isAvailableSound, phraseBook);

                    Tracker.eventTranslateText(text, topic, fromLang, toLang, langUserDir, connector.isTranslateOffline());
                    sHtmlPrsSpeech = sentence;
                }

                // isOffline is set only for sentence results from an offline connector; word
                // results report isWord instead.
                return new PMTActivityHelper.AsyncTaskResult <Pair<String, String>>(new Pair<String, String>(html, sHtmlPrsSpeech), connector.isTranslateOffline() && !result.right, result.right);
            } catch (PromtServiceException err)
            {
                err.printStackTrace();
                return new PMTActivityHelper.AsyncTaskResult <Pair<String, String>>(err);
            } catch(RuntimeException err)
            {
                err.printStackTrace();
                return new PMTActivityHelper.AsyncTaskResult <Pair<String, String>>(err);
            } catch(Exception err)
            {
                err.printStackTrace();
                return new PMTActivityHelper.AsyncTaskResult <Pair<String, String>>(err);
            }
        }

        @Override
        protected void onPostExecute(PMTActivityHelper.AsyncTaskResult <Pair<String, String>> result)
        {
            super.onPostExecute(result);

            dismissProgressDialog();

            // Service errors get the mapped alert. Other errors show a toast, except the
            // network-unavailable case.
            if(result.getError() != null) {
                if (PromtServiceException.class.isInstance(result.getError())) {
                    showAlert((PromtServiceException) result.getError(), true);
                    mHelperCallback.onTranslateResult(null, null, false, false, true);
                } else {
                    // The network case is matched by comparing localized message text. It goes to
                    // the callback as the title argument with no alert and a final false; other
                    // errors alert and pass true.
                    if (!mAppContext.getString(R.string.err_network_unavailable).equals(result.getError().getLocalizedMessage())) {
                        showAlert(mAppContext, result.getError().getLocalizedMessage(), false);

                        mHelperCallback.onTranslateResult(null, null, false, false, true);
                    } else {
                        mHelperCallback.onTranslateResult(null, mAppContext.getString(R.string.err_network_unavailable), false, false, false);
                    }
                }

            }else if(mHelperCallback.getConnector().isCanceled())
            {
                // A connector cancelled during the request reports a null page even when a result
                // arrived.
                mHelperCallback.onTranslateResult(null, null, false, false, true);
            }
            else
            {
                // The promotion shows only when install prompts are enabled, traffic saving is
                // off, and no phrase book is installed.
                if(PhraseBookHelper.isShowInstallDialog())
                    if(!MainActivity.isMinimizeTrafficMode(mAppContext))
                        if(!PhraseBookHelper.hasInstalledPhraseBook(mAppContext))
                        {
                            // Short-circuit evaluation means the counter advances only for word
                            // results in non-free versions. For example, two word translations in
                            // a row bring it to 2 and show the message on the second. Once shown,
                            // mIsNewPhraseBookShown blocks it for this helper.
                            if(mIsNewPhraseBookShown)
                                if(PhraseBookHelper.isFreeVersion() || !result.isIsWord() || ++mCurrentTranslate == 2)
                                {
                                    mIsNewPhraseBookShown = false;
                                    PhraseBookHelper.showNewPhraseBookMessage(mAppContext, false);
                                }
                        }

                String title = null;

                try {
                    // The title is the trimmed plain text. It stays null when the result or its
                    // text is null, because the NullPointerException is swallowed.
                    title = result.getResult().right.trim();
                } catch (Exception err) {

                }


                mHelperCallback.onTranslateResult(result.getResult() != null ? result.getResult().left : null, title, result.isIsWord(), result.isOffline(), true);
            }
        }
    }

    /**
     * First translation of the first word from the last parse. It throws when the parser holds no
     * words or that word has no translations.
     */
    public String getShortTranslation()
    {
        return mWordresParser.getWordsInfo().get(0).getTranslations().get(0);
    }

    /**
     * Overload that always shows the cancellable progress dialog.
     */
    public void translate(String text)
    {
        translate(text, true);
    }

    /**
     * Picks a path for text. With URL translation enabled, a URL goes to TranslateUrlTask.
     * Otherwise the offline dictionary is tried first when the callback enables it, and
     * TranslateTask runs only if that gives nothing.
     */
    public void translate(String text, boolean bProgress)
    {
        if(TRANSLATE_URL_ENABLED && PMTNetUtils.isURL(text.toLowerCase(Locale.getDefault())))
        {
            // Automatic source detection is refused for URLs: the callback gets nulls and a final
            // false with no task started.
            if(getSourceLangID() == Slid.Auto.Id())
            {
                showAlert(mAppContext, mAppContext.getString(R.string.url_autotr_alert), false);
                mHelperCallback.onTranslateResult(null, null, false, false, false);
                return;
            }

            showProgressDialog(R.string.translating_url_alert);
            new TranslateUrlTask().execute(text);
        }
        else
        {
            // An offline hit is reported at once on the calling thread, as a word result flagged
            // offline, and no task is created.
            if(mHelperCallback.isOfflineDictionaryEnabled())
            {
                String offlineResult = doTranslateOffline(text, getSourceLangID(), getTargetLangID());
                if(offlineResult != null)
                {
                    String topic = mHelperCallback.getTplCode();
                    String langUserDir = getUserDir();
                    String toLang = PMTUtils.getLocaleToDirId(getTargetLangID()).getLanguage();
                    String fromLang  = PMTUtils.getLocaleToDirId(getSourceLangID()).getLanguage();

                    try
                    {
                        // A tracking failure must not block the offline result, so it is ignored.
                        Tracker.eventTranslateWord(mWordresParser.getWordsInfo().get(0).getWord(), topic, fromLang, toLang, langUserDir, true);
                    }
                    catch (Exception e)
                    {

                    }

                    // doTranslateOffline has just filled the parser, so its first translation
                    // serves as the title.
                    String translation = mWordresParser.getWordsInfo().get(0).getTranslations().get(0);

                    mHelperCallback.onTranslateResult(offlineResult, translation, true, true, true);
                    return;
                }
            }

            TranslateTask tt = new TranslateTask();

            if(bProgress)
            {
                // Without bProgress no dialog is shown, and the task runs with no way to cancel it
                // from here.
                showProgressDialog(R.string.translating_alert, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        IPromtConnector connector = mHelperCallback.getConnector();
                        connector.cancel();

                        // An offline connector is only told to cancel. An online task is also
                        // cancelled with interruption, and a cancelled AsyncTask skips
                        // onPostExecute, so the callback gets no result for it.
                        if(!connector.isTranslateOffline())
                            tt.cancel(true);
                    }
                });
            }

            tt.execute(text);
        }
    }
    //endregion

    //region Initialization
    private class ConnectTask extends AsyncTask<Void, Void, PMTActivityHelper.AsyncTaskResult <Object>>
    {
        /**
         * Before the background step, on the main thread, it shows the loading dialog and
         * broadcasts LOAD_DATA_START. onPostExecute sends LOAD_DATA_STOP after the step.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            showProgressDialog(R.string.loading_alert);

            mAppContext.sendBroadcast(new Intent(LOAD_DATA_START));
        }

        @Override
        protected PMTActivityHelper.AsyncTaskResult <Object> doInBackground(Void... param) {
            Thread.currentThread().setName("Init_App");
            try
            {
                // TTS setup comes before the callback's own initialisation; either one throwing
                // ends the step with that error.
                TTSEngine.init(mHelperCallback);//init text to speech engine
                mHelperCallback.onInitApp();

                Log.d("ConnectTask", "mHelperCallback.getConnector()");

            } catch (PromtServiceException err) {
                return new PMTActivityHelper.AsyncTaskResult <Object>(err);
            } catch (RuntimeException err) {
                return new PMTActivityHelper.AsyncTaskResult <Object>(err);
            }

            // A bare null selects the exception constructor, here meaning success with no value.
            return new PMTActivityHelper.AsyncTaskResult <Object>(null);
        }

        @Override
        protected void onPostExecute(PMTActivityHelper.AsyncTaskResult <Object> result) {
            super.onPostExecute(result);

            try
            {
                Log.d("ConnectTask", "mHelperCallback.getConnector()");
                // The connector sync runs on the main thread after initialisation, even when it
                // failed, and its errors are ignored.
                if(mHelperCallback.getConnector() != null)
                    mHelperCallback.getConnector().syncService();
            } catch(Exception err)
            {

            }

            dismissProgressDialog();

            // LOAD_DATA_STOP is broadcast before errors are reported or onAppConnected is called,
            // so listeners see the stop whatever the outcome.
            mAppContext.sendBroadcast(new Intent(LOAD_DATA_STOP));

            if (result.getError() != null) {
                if (PromtServiceException.class.isInstance(result.getError()))
                    showAlert((PromtServiceException) result.getError(), true);
                else
                    showAlert(mAppContext, result.getError().getLocalizedMessage(), false);
            } else {
                mHelperCallback.onAppConnected();
            }
        }
    }

    /**
     * Initialises TTS and the callback either in a ConnectTask or directly on the calling thread.
     * The direct path schedules the connector sync on a timer thread instead of after the task,
     * and demo versions suppress error alerts.
     */
    public void initApp(boolean async, boolean isDemoVersion)
    {
        if(async)
        {
            try
            {
                // A new ConnectTask is made on each call, since a single AsyncTask can execute
                // only once. A runtime failure from execute is ignored.
                new ConnectTask().execute();
            }catch(RuntimeException err)
            {

            }
        }
        else
        {
            try
            {
                TTSEngine.init(mHelperCallback);
                mHelperCallback.onInitApp();

                Timer syncServiceTimer = new Timer();

                // A single run 1000 ms later on the timer's own thread. The timer cancels itself
                // after a success or a failure, so that thread does not linger.
                syncServiceTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        Thread.currentThread().setName("Sync_Service");

                        try {
                            if(mHelperCallback != null)
                                mHelperCallback.getConnector().syncService();

                            syncServiceTimer.cancel();
                            syncServiceTimer.purge();

                        } catch (Exception e) {
                            syncServiceTimer.cancel();
                            Log.e("PMTActivityHelper", "syncService()", e);
                        }
                    }
                }, 1000);
            } catch (PromtServiceException err)
            {
                if(!isDemoVersion) {
                    showAlert(err, true);
                }
            } catch (RuntimeException err)
            {
                if(!isDemoVersion) {
                    showAlert(mAppContext, err.getLocalizedMessage(), true);
                }
            }
        }
    }
    //endregion

    //region Directions
    private String getUserDir()
    {
        // Source and target markers joined by a hyphen, read from the spinners at call time; e.g.
        // markers "en" and "ru" give "en-ru".
        String userDir = PMTUtils.getLangMarker(getTargetLangID());
        return PMTUtils.getLangMarker(getSourceLangID()) + "-" + userDir;
    }

    /**
     * Overload that lets fillDirectionList build a new output adapter.
     */
    public void SwapDirection()
    {
        SwapDirection(null);
    }

    /**
     * Swaps source and target in the spinners and on the connector. A failure at any step is
     * swallowed and leaves whatever was changed so far.
     */
    public void SwapDirection(ArrayAdapter<SpinnerData> adOutDir)
    {
        try
        {
            int newDir = getTargetLangID();

            int oldDir = getSourceLangID();

            // Automatic detection cannot become a target, so nothing changes while it is the
            // source.
            if(Slid.Auto.Id() == oldDir)
                return;

            Spinner spInDir = mHelperCallback.getInDirCtrl();

            boolean dirOk = false;

            // The old target is selected as the new source when the input list contains it.
            for (int i = 0; i < spInDir.getCount(); i++)
            {
                SpinnerData data = (SpinnerData)spInDir.getItemAtPosition(i);
                if (Integer.parseInt(data.value) == newDir)
                {
                    dirOk = true;
                    spInDir.setSelection(i);
                    break;
                }
            }

            IPromtConnector connector = mHelperCallback.getConnector();

            //region New Out langs
            if (!dirOk)
            {
                // Otherwise the input list falls back to the entry matching the first input
                // language the connector reports for the old target, or to position 0 when there
                // is none.
                ArrayList<Integer> inLangs = connector.getInputLangs(newDir);
                if (inLangs.size() > 0)
                {
                    SpinnerData data = null;
                    for (int i = 0; i < spInDir.getCount(); i++)
                    {
                        data = (SpinnerData)spInDir.getItemAtPosition(i);
                        if (inLangs.get(0) == Integer.parseInt(data.value))
                        {
                            spInDir.setSelection(i);
                        }
                    }
                }
                else
                    spInDir.setSelection(0);
            }
            //endregion

            //Out Lang
            newDir = getSourceLangID();
            // The source is re-read after the selection change, so the output list is built for
            // the new source and prefers the old source as target. For example, 5→7 becomes 7→5
            // when both lists allow it.
            ArrayList<Integer> outLangs = connector.getOutputLangs(newDir);
            fillDirectionList(outLangs, mHelperCallback.getOutDirCtrl(), oldDir, adOutDir);

            // The connector takes whatever target the rebuilt output spinner ended up selecting.
            connector.setActiveDirection(newDir, getTargetLangID(), false);
        }
        catch (Exception err)
        {

        }
    }

    /**
     * Shows the send dialog, calls the connector's getTrTextUrl off the main thread and ignores
     * any error. cb then runs on the main thread after the dialog closes, in every case.
     */
    public void loadTranslationUrl(final ResultCallback cb)
    {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                showProgressDialog(R.string.send_title);
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    IPromtConnector connector = mHelperCallback.getConnector();

                    connector.getTrTextUrl();
                }catch (Exception err)
                {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v)
            {
                super.onPostExecute(v);

                dismissProgressDialog();

                cb.OnTaskComplete();

            }
        };

        task.execute();
    }

    /**
     * The selected input language id: -1 when the spinner is empty, 0 when reading or parsing the
     * selection fails.
     */
    public int getSourceLangID()
    {
        try
        {
            return (mHelperCallback.getInDirCtrl().getCount() > 0) ? Integer.parseInt(((SpinnerData)mHelperCallback.getInDirCtrl().getSelectedItem()).value) : -1;
        } catch(Exception err)
        {
            return 0;
        }
    }

    /**
     * Same rules as getSourceLangID, for the output spinner.
     */
    public int getTargetLangID()
    {
        try
        {
            return (mHelperCallback.getOutDirCtrl().getCount() > 0) ? Integer.parseInt(((SpinnerData)mHelperCallback.getOutDirCtrl().getSelectedItem()).value) : -1;
        } catch(Exception err)
        {
            return 0;
        }
    }

    /**
     * Display names joined by a hyphen. Any exception yields "".
     */
    public final String getLangPairName(Pair<Integer,Integer> Dir)
    {
        try
        {
            return String.format("%s-%s", mDirName.get(Dir.left), mDirName.get(Dir.right));
        } catch(Exception err)
        {
            return "";
        }
    }

    /**
     * resText needs two %s slots, filled with the source title name and the target name. Any
     * failure, such as an unknown id, yields "".
     */
    public final String getTransDirectionText(Pair<Integer,Integer> Dir, int resText)
    {
        try
        {
            String nameTo = mDirName.get(Dir.right);

            // Under a German default locale the target uses a title name: index 0 in corporate
            // builds, index 1 otherwise.
            if (Locale.getDefault().equals(Locale.GERMANY) || Locale.getDefault().equals(Locale.GERMAN)) {
                nameTo = PhraseBookHelper.isCorporateVersion() ? mTranslateName.get(Dir.right)[0] : mTranslateName.get(Dir.right)[1];
            }

            return String.format(mAppContext.getString(resText), mTranslateName.get(Dir.left)[0], nameTo);
        } catch(Exception err)
        {
            return "";
        }
    }

    /**
     * Uses translate_title as the pattern.
     */
    public final String getTransDirectionText(Pair<Integer,Integer> Dir)
    {
        return getTransDirectionText(Dir, R.string.translate_title);
    }
    //endregion

    //region Fill Ctrls
    public void fillTeplateList(int LangFromID, int LangToID, String CurTplCode)
    {
        // Overload that builds a new adapter.
        fillTeplateList(LangFromID, LangToID, CurTplCode, null);
    }

    /**
     * Fills the template spinner with the connector's templates for the pair. The adapter passed
     * in is cleared and reused, or a new one is made. The spinner selects the current code when it
     * is listed, otherwise the General topic. Any exception leaves the spinner untouched or
     * half-filled, silently.
     */
    public void fillTeplateList(int LangFromID, int LangToID, String CurTplCode, ArrayAdapter<SpinnerData> ad)
    {
        try
        {
            if(ad == null)
            {
                ad = new ArrayAdapter<SpinnerData>(mAppContext, android.R.layout.simple_spinner_item);
            }
            else
            {
                ad.clear();
            }

            int indx = -1;

            ArrayList<Pair<String, String> > list = mHelperCallback.getConnector().getTemplates(LangFromID, LangToID);
            int dindx = -1;
            int generalIndex = -1;
            for (Pair<String, String> item : list)
            {
                ++dindx;
                ad.add(new SpinnerData(item.left.trim(), item.right, item.left.trim()));
                if (item.right.compareToIgnoreCase(TOPIC_ID_GENERAL) == 0) {
                    generalIndex = dindx;
                }
                // An empty CurTplCode never matches. When a code appears twice, the later entry
                // wins, as it also does for General.
                if(CurTplCode.length() > 0 && CurTplCode.compareToIgnoreCase(item.right) == 0)
                    indx = dindx;
            }

            ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            Spinner spTplList = mHelperCallback.getTplCtrl();

            if(spTplList != null)
            {
                spTplList.setAdapter(ad);
                spTplList.setSelection((-1 == indx) ? generalIndex : indx, true);
            }
        } catch(Exception err)
        {

        }
    }

    /**
     * Overload that builds a new adapter.
     */
    public int fillDirectionList(ArrayList<Integer> supportedLanguages, Spinner sp, int langToID)
    {
        return fillDirectionList(supportedLanguages, sp, langToID, null);
    }

    /**
     * Lists the named languages sorted by name, with automatic detection first when supported, and
     * selects langToID. It returns the id at the original list position of the match, or
     * supportedLanguages.get(0) when there is none. For [Auto, 5, 7] with langToID 7, it selects
     * entry 7 and returns 7. An empty list returns -1, because get(0) throws and is caught.
     */
    public int fillDirectionList(ArrayList<Integer> supportedLanguages, Spinner sp, int langToID, ArrayAdapter<SpinnerData> ad)
    {
        try
        {
            if(ad == null)
            {
                ad = new ArrayAdapter<SpinnerData>(mAppContext, android.R.layout.simple_spinner_item);
            }
            else
            {
                ad.clear();
            }

            int indx = 0, autoIndx = -1, langToIndx = 0;

            SpinnerData langToData = null;

            // -1 asks for the device locale's language instead.
            if(langToID == -1)
                langToID = PMTUtils.getLocaleLang();

            for (int index = 0; index < supportedLanguages.size(); index++)
            {
                Integer lang = supportedLanguages.get(index);
                if (Slid.Auto.Id() == lang.intValue())
                    autoIndx = index;
                else if (mDirName.containsKey(lang))
                {
                    String rfc;
                    // Both Chinese variants get the code "ZH"; other languages use their RFC
                    // prefix in upper case.
                    if (Slid.Auto.Id() == lang.intValue())
                        rfc = Slid.FromId(lang).RFCPrefix();
                    else if (Slid.TChinese.Id() == lang || Slid.Chinese.Id() == lang)
                        rfc = "ZH";
                    else
                        rfc = Slid.FromId(lang).RFCPrefix().toUpperCase();

                    SpinnerData sd = new SpinnerData(getDirName4List(lang.intValue(), mDirName.get(lang)), Integer.toString(lang), rfc);

                    ad.add(sd);
                    // The requested language is remembered as an object, because sorting moves
                    // positions.
                    if (langToID == lang.intValue()) {
                        langToIndx = index;
                        langToData = sd;
                    } else if ((index == 0) && (langToIndx == 0) && (langToData == null)) {
                        langToData = sd;
                    }
                }
            }

            ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Sorting is case-insensitive by display name and runs before Auto is inserted, so
            // Auto always stays at position 0.
            ad.sort(new Comparator<SpinnerData>()
            {
                @Override
                public int compare(SpinnerData s1, SpinnerData s2)
                {
                    return s1.spinnerText.compareToIgnoreCase(s2.spinnerText);
                }
            });

            if (-1 != autoIndx) {

                Integer lang = Slid.Auto.Id();
                if (mDirName.containsKey(lang))
                {
                    SpinnerData sd = new SpinnerData(getDirName4List(lang.intValue(), mDirName.get(lang)), Integer.toString(lang), Slid.FromId(lang).RFCPrefix());
                    ad.insert(sd, 0);
                    // the automatic detection entry is returned only when it was requested
                    if (langToID == lang.intValue()) {
                        langToIndx = autoIndx;
                    }
                }
            }

            // The position is looked up after sorting and the Auto insert; with no remembered
            // entry, position 0 is used.
            indx = (langToData != null) ? ad.getPosition(langToData) : 0;

            if(sp != null)
            {
                sp.setAdapter(ad);
                sp.setSelection(indx, true);
            }
            // langToIndx indexes supportedLanguages, not the adapter, so the result is an id from
            // the caller's list.
            return supportedLanguages.get(langToIndx).intValue();
        } catch(Exception err)
        {

        }

        return -1;
    }
    //endregion

    public void showOfflineTranslationAlert(String title, String btnName, DialogInterface.OnClickListener onClick)
    {
        // A non-cancellable alert with the caller's neutral button and an OK that only closes it.
        AlertDialog.Builder altDlg = new AlertDialog.Builder(mAppContext);
        altDlg.setMessage(title)
                .setTitle(mAppContext.getString(R.string.app_name))
                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                .setNeutralButton(btnName, onClick)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Shuts down the text-to-speech engine that initApp started; the helper's other state is left
     * as it is.
     */
    public void destroy()
    {
        TTSEngine.destroy();
    }
}
