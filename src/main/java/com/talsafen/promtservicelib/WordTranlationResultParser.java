/*
 * Turns an XML word-lookup reply into per-word WordInfo records and renders them as HTML for a web
 * view, or as a short plain-text summary. parseResult must run first, or setWorldTranslations must
 * be called, because it fills the word list, the source text and the language and direction ids
 * that getHTMLCode and the getters read. The public constructor loads a map from part-of-speech
 * codes to display labels, which getHTMLCode uses to label each word. The HTML output embeds
 * JavaScript helpers from PromtJavaScript and relies on a page-side jsObj bridge and on flags in
 * PMTActivityHelper.
 */
package com.talsafen.promtservicelib;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WordTranlationResultParser
{
    /**
     * XML element and attribute names matched by parseResult; node names are compared
     * case-insensitively.
     */
    private static final String SOURCELID_TAG = "sourcelid";
    private static final String TARGETLID_TAG = "targetlid";
    private static final String DIRID_TAG = "dirid";
    private static final String CFORM_TAG = "cform";
    private static final String SOURCE_TAG = "source";
    private static final String PTS_PSP_ATTR = "psp";
    private static final String IPSP_ATTR = "ipsp";
    private static final String TRANSLATIONS_TAG = "translations";
    private static final String TRANSCRIPTION_TAG = "wTranscription";
    private static final String TRANSLATION_TAG = "translation";
    private static final String FORVO_TAG = "prpForvo";
    private static final String FORVO_ATTR = "prInForvo";

    /**
     * Children of a translation element; a dictName is stored only when the preceding dictionary
     * value is not DICT_GENERAL_ID.
     */
    private static final String DICT_RES_TAG = "dictionary";
    private static final String DICT_NAME_RES_TAG = "dictName";
    private static final String DICT_GENERAL_ID = "General Dict";
    private static final String INFO_VAL_RES_TAG = "infoValue";
    private static final String TR_RES_TAG = "result";

    /**
     * Placeholder strings put into the HTML while a word row is built, then swapped for the real
     * share and copy markup once that word's share text is complete.
     */
    private static final String HTML_LABEL_SHARETEXT = "labelShareText";
    private static final String HTML_LABEL_COPYTEXT = "labelCopyText";

    /**
     * Source text from the last parse; getHTMLCode shows the online-samples block only when it is
     * non-empty.
     */
    Resources mRes;
    String mSource;
    /**
     * Maps part-of-speech codes from the reply to display labels; stays empty when built by the
     * private constructor.
     */
    private HashMap<String, String> partsSpeech;
    /**
     * Direction id, read from the dirid element or derived from the two locale ids; used by the
     * declination and samples links.
     */
    private int dirId;
    private int wordLocaleId;
    private int wordTranslateLocaleId;
    /**
     * One WordInfo per cform element, in document order; null until parseResult or
     * setWorldTranslations sets it.
     */
    private ArrayList<WordInfo> wordTranslations;

    /**
     * Used only by getShortTranslations, which needs no part-of-speech labels, so the map is left
     * empty.
     */
    private WordTranlationResultParser(Resources res)
    {
        mRes = res;
        partsSpeech = new HashMap<>();
    }

    /**
     * psRes is a typed array whose items are string-array resource ids; each string array gives a
     * code at index 0 and its label at index 1. Items with no resource id (0) are skipped. A
     * RuntimeException, such as a string array with fewer than two entries, is swallowed and
     * leaves the map holding only the pairs read before it.
     */
    public WordTranlationResultParser(Resources res, int psRes)
    {
        try
        {
            mRes = res;
            partsSpeech = new HashMap<String, String>();
            TypedArray ids = res.obtainTypedArray(psRes);
            for (int i = 0; i < ids.length(); i++)
            {
                int id = ids.getResourceId(i, 0);
                if (id > 0)
                {
                    String[] psContent = res.getStringArray(id);
                    partsSpeech.put(psContent[0], psContent[1]);
                }
            }
            ids.recycle();
        } catch (RuntimeException e)
        {
        }
    }

    /**
     * The return value of parseResult is not checked: the list is created before parsing starts,
     * so after a failed parse it holds only the words read so far, or none. Up to two translations
     * per word are kept, each followed by "; ". Example: one word with a, b, c gives "a; b; " plus
     * " ...", i.e. "a; b;  ..."; with only a and b the trailing "; " is cut, giving "a; b".
     */
    public static String getShortTranslations(Resources res, String xml)
    {
        WordTranlationResultParser parser = new WordTranlationResultParser(res);
        parser.parseResult("", xml, "");
        StringBuffer text = new StringBuffer("");
        Iterator<WordInfo> iterator;
        iterator = parser.wordTranslations.iterator();
        boolean longText = false;
        while (iterator.hasNext())
        {
            WordInfo wi = iterator.next();
            ArrayList<String> translations = wi.getTranslations();
            Iterator<String> transIterator = translations.iterator();
            int translationCount = 0;
            while (transIterator.hasNext())
            {
                String tran = transIterator.next();
                // A third translation marks the text as long and stops that word only; later words
                // still add up to two each.
                if (translationCount >= 2)
                {
                    longText = true;
                    break;
                }
                translationCount++;
                text.append(tran);
                text.append("; ");
            }
        }
        if (longText)
        {
            text.append(" ...");
            return text.toString();
        }
        // Empty text (no translations at all) is returned as is, since there is no separator to
        // strip.
        if (text.length() < 2)
        {
            return text.toString();
        }
        return text.substring(0, text.length() - 2);
    }

    private static String htmlText(String text)
    {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Drops newlines and the two CDATA marker strings that can appear in values of the reply.
     */
    private String removeEscSymbols(String text)
    {
        String res = text;
        res = res.replace("\n", "");
        res = res.replace("_cdata_tag_starts_", "");
        res = res.replace("_cdata_tag_ends_", "");
        return res;
    }

    /**
     * Builds one clickable table row per phrase-book item; phrase and translation are
     * HTML-encoded, while the id and the source and target languages go straight into the
     * single-quoted JavaScript call arguments. The embedded script forwards a click to
     * jsObj.showPhraseBookItem only when jsObj is defined as non-null on the page.
     */
    public String HtmlFormat(ArrayList<PhraseBookItem> phraseBook)
    {
        StringBuffer result = new StringBuffer();
        String tbTitle = "<font color = \"#357EC7\"><b>"
                         + mRes.getString(R.string.phrase_book_title) + "</b></font>";
        result.append(tbTitle);
        result.append("<table width=\"100%\">");
        for (PhraseBookItem pbi : phraseBook)
        {
            String onclickAction = "showPhraseBookItem('" + pbi.getId() + "','" + pbi.getLang().getSource() + "','"
                + pbi.getLang().getTarget() + "')";
            result.append("<tr><th colspan=\"2\"><hr size=1 color=\"#C0C0C0\"/></th></tr>");
            result.append("<tr onClick=\"" + onclickAction + "\"><td>"
                + htmlText(pbi.getPhrase())
                + "<br><i style=\"font-size:85%\">"+ htmlText(pbi.getTranslation()) +"</i></td><td style=\"padding: 0px 5px;\""
                + " align=\"right\">&gt;</td></tr>");
        }
        result.append("</table>");
        result.append("<script type=\"text/javascript\">");
        result.append("function showPhraseBookItem(id, source, target) { if(null != jsObj) {jsObj.showPhraseBookItem(id, source, target);}}");
        result.append("</script>");
        return result.toString();
    }

    /**
     * Code "3" selects the second declination-type string; every other code selects the first.
     */
    private String getDeclinationType(String newpsp)
    {
        String decl;
        if (newpsp.equals("3"))
            decl = mRes.getString(R.string.online_ref_decl_type_2);
        else
            decl = mRes.getString(R.string.online_ref_decl_type_1);
        return decl;
    }

    /**
     * Needs wordTranslations and mSource set by parseResult or setWorldTranslations, since both
     * are dereferenced. Each word gives a header row (word, source info, part-of-speech label,
     * action buttons), an optional transcription row and a row listing its translations. fontColor
     * goes into the CSS and inline styles unescaped; headerText and plugin are inserted as raw
     * HTML.
     */
    public String getHTMLCode(String headerText, String plugin, boolean existUserTTSEngine,
                              String fontColor, boolean underPlugin)
    {
        StringBuffer htmlText = new StringBuffer();
        htmlText.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        htmlText.append("<html>")
                .append("<head>")
                .append("<title>Translate</title>")
                .append("<style type=\"text/css\">")
                .append("@font-face {font-family: MyCustomFont;src: url(\"fonts/lsansuni.ttf\")}")
                .append(".trns{font-family: MyCustomFont;vertical-align:middle;display:inline-block;color: #999999;}")
                .append(".wordGender{color: #0000FF;font-style: italic;font-size: 80%}")
                .append(".wordDict{color: #357EC7;font-style: italic;font-size: 80%}")
                .append(".headerText{color: " + fontColor + ";font-size: 75%}")
                .append("</style>")
                .append("</head>");
        htmlText.append("<body>");
        if (null != headerText)
        {
            htmlText.append("<span class=\"headerText\">");
            htmlText.append(headerText);
            htmlText.append("</span>");
        }
        htmlText.append("<table border=\"0\" width=\"100%\">");
        Iterator<WordInfo> iterator;
        iterator = wordTranslations.iterator();
        int countWords = 0;

        // For each word, shareTextBody collects the word, label, transcription and translations;
        // it joins parts with the two characters backslash and n rather than a real newline.
        while (iterator.hasNext())
        {
            WordInfo wi = iterator.next();
            // getTranscription must not return null here; an empty transcription suppresses the
            // transcription row.
            boolean empty = wi.getTranscription().equalsIgnoreCase("");
            // Looks up the label in partsSpeech; with an unknown code or an empty map, get returns
            // null.
            String ps = partsSpeech.get(wi.getPS());
            if (countWords > 0)
            {
                htmlText.append("<tr><td colspan=\"2\"><hr></td></tr>");
            }
            htmlText.append("<tr><td>");
            htmlText.append("<b>" + htmlText(wi.getWord()) + "</b>");
            htmlText.append("   ");
            String gender = wi.getSrcInfo();
            if (null != gender && gender.length() > 0)
            {
                htmlText.append("&nbsp;<span class=\"wordGender\">")
                        .append(htmlText(gender))
                        .append("</span>");
            }
            htmlText.append("&#44; <span style=\"color:" + fontColor + ";font-size:80%;\">"+"<i>" + ps + "</i></span>");
            String shareTextBody = wi.getWord() + ", " + ps + "\\n";
            htmlText.append("</td>");

            htmlText.append("<td align=\"right\">");
            // Only placeholders are written here, because the share text is not finished until all
            // translations are read; they are replaced further down.
            if (PMTActivityHelper.SHARETEXT_ENABLE)
            {
                htmlText.append(HTML_LABEL_SHARETEXT);
            }
            if (PMTActivityHelper.CLIPBOARD_ENABLE)
            {
                htmlText.append(HTML_LABEL_COPYTEXT);
            }
            if (isNeedDeclination(wi.getPS()))
            {
                String initform = wi.getWord();
                String declType = getDeclinationType(wi.getPS());
                htmlText.append(PromtJavaScript
                        .getDeclinationHTML(declType, wi.getWord(), dirId, initform, wi.getPS(), mRes.getString(R.string.id_loc)));

            }
            htmlText.append("</td></tr>");

            if (!empty)
            {
                htmlText.append("<tr><td colspan=\"2\">");
                shareTextBody += "\\n" + wi.getTranscription() + "\\n";
                // When a user TTS engine exists, the speak button is added only if that engine
                // supports the locale; otherwise it is always added.
                if (existUserTTSEngine)
                {
                    if (TTSEngine.isLangAvailable(wi.getWordLocale()))
                    {
                        htmlText.append(PromtJavaScript.getSpeakTextHTML(wi.getWord(), wi.getWordLocale(), true, true));
                    }
                } else
                {
                    htmlText.append(PromtJavaScript.getSpeakTextHTML(wi.getWord(), wi.getWordLocale(), true, true));
                }
                htmlText.append("<span class=\"trns\">"+htmlText(wi.getTranscription())+"</span></td></tr>");
            }
            htmlText.append("<tr><td style=\"padding-left:20px;\" colspan=\"2\">");
            Iterator<String> iterator2;
            iterator2 = wi.getTranslations().iterator();
            while (iterator2.hasNext())
            {
                String translText = iterator2.next();
                if (existUserTTSEngine)
                {
                    if (TTSEngine.isLangAvailable(wi.getWordTranslateLocale()))
                    {
                        htmlText.append(PromtJavaScript.getSpeakTextHTML(translText, wi.getWordTranslateLocale(), true, true));
                    }
                } else
                {
                    htmlText.append(PromtJavaScript.getSpeakTextHTML(translText, wi.getWordTranslateLocale(), true, true));
                }
                htmlText.append(htmlText(translText));
                shareTextBody += "\\n" + translText;
                // Gender and dictionary notes are looked up by the exact translation text,
                // matching the keys parseResult stored them under.
                String trgender = wi.getTrWordGender(translText);
                if (null == trgender) trgender = "";
                if (trgender.length() > 0)
                {
                    htmlText.append("&nbsp;<span class=\"wordGender\">").append(htmlText(trgender)).append("</span>");
                }

                String trdict = wi.getTrWordDict(translText);
                if (null == trdict) trdict = "";
                if (trdict.length() > 0)
                {
                    htmlText.append("<span class=\"wordDict\"> (").append(htmlText(trdict)).append(")").append("</span>");
                }
                htmlText.append("<br>");
            }

            // Replacing on the whole buffer is enough because earlier words' placeholders were
            // already replaced, so only this word's placeholders remain; the copy placeholder is
            // handled the same way next.
            String temp = htmlText.toString();
            temp = temp.replace(HTML_LABEL_SHARETEXT, PromtJavaScript.getShareTextHTML(shareTextBody));
            htmlText.replace(0, htmlText.length(), temp);

            temp = htmlText.toString();
            temp = temp.replace(HTML_LABEL_COPYTEXT, PromtJavaScript.getCopyClipboardHTML(shareTextBody));
            htmlText.replace(0, htmlText.length(), temp);
            countWords++;
            // Closes the translations cell and row opened before the translations loop.
            htmlText.append("</td></tr>");
        }
        htmlText.append("</table>");

        // The online samples block needs a source text; with no plugin and underPlugin set, a
        // separator is drawn under the content instead.
        if (!mSource.isEmpty())
        {
            if (PMTActivityHelper.SHOW_ONLINE_SAMPLES)
            {
                htmlText.append("<hr>");
                htmlText.append("<table style=\"margin-top:20px\">");
                String title = mRes.getString(R.string.online_ref_title);
                String subtitle = mRes.getString(R.string.online_ref_subtitle);
                String samplesclick = PromtJavaScript.getSamplesHTML(title, subtitle, mSource, dirId, mRes.getString(R.string.id_loc));
                htmlText.append("<tr><td>" + samplesclick + "</td></tr>");
                htmlText.append("</table>");
            }
            if (null == plugin)
            {
                if (underPlugin)
                {
                    htmlText.append("<hr>");
                }
            }
        }

        if (null != plugin)
        {
            String plugindeclaimer = "<hr>" + plugin;
            htmlText.append(plugindeclaimer);
        }

        // Each JavaScript helper is emitted only when its feature flag is on, matching the buttons
        // added above; speakText and speakForvo are always included.
        htmlText.append("<script type=\"text/javascript\">");
        if (PMTActivityHelper.SHARETEXT_ENABLE)
        {
            htmlText.append(PromtJavaScript.getHTMLFunction("shareText(text)"));
        }
        if (PMTActivityHelper.CLIPBOARD_ENABLE)
        {
            htmlText.append(PromtJavaScript.getHTMLFunction("copyTextToClipboard(text)"));
        }
        if (PMTActivityHelper.SHOW_ONLINE_DECLINATION)
        {
            htmlText.append(PromtJavaScript.getHTMLFunction("showDeclination(word, dirid, cform, psp, loc)"));
        }
        if (PMTActivityHelper.SHOW_ONLINE_SAMPLES)
        {
            htmlText.append(PromtJavaScript.getHTMLFunction("showSamples(word, dirid, loc)"));
        }
        String speakFunction = PromtJavaScript.getHTMLFunction("speakText(text, lang)");
        htmlText.append(speakFunction);
        htmlText.append(PromtJavaScript.getHTMLFunction("speakForvo(text, locale)"));
        htmlText.append("</script>");

        htmlText.append("</body>");
        htmlText.append("</html>");
        return htmlText.toString();
    }

    public int getWordLocale()
    {
        return wordLocaleId;
    }

    public int getWordTranslateLocale()
    {
        return wordTranslateLocaleId;
    }

    public ArrayList<WordInfo> getWordsInfo()
    {
        return wordTranslations;
    }

    /**
     * Always false when online declination is off. Codes 1, 2, 3, 118, 101 and 107 always qualify;
     * code 4 only when the direction's source language is German or Russian, code 100 only when it
     * is German.
     */
    private boolean isNeedDeclination(String psp)
    {

        if (!PMTActivityHelper.SHOW_ONLINE_DECLINATION)
            return false;
        switch (psp)
        {
            case "1":
                return true;
            case "2":
                return true;
            case "3":
                return true;
            case "118":
                return true;
            case "4":
                if (Slid.German == Slid.GetSource(Slid.PrefixFromDirId(dirId)) || Slid.Russian == Slid.GetSource(Slid.PrefixFromDirId(dirId)))
                {
                    return true;
                }
                break;
            case "100":
                if (Slid.German == Slid.GetSource(Slid.PrefixFromDirId(dirId)))
                {
                    return true;
                }
                break;
            case "101":
                return true;
            case "107":
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns true when every cform element was read, false on any parser error or uncaught
     * RuntimeException; in the false case the list keeps the words added so far. initialSourceText
     * becomes mSource; langDirection is the fallback for both the source and the target locale id
     * when their elements are missing.
     */
    public boolean parseResult(String initialSourceText, String plainResult, String langDirection)
    {
        String source = "";
        String targetlid = "";

        try
        {
            this.mSource = initialSourceText;
            wordTranslations = new ArrayList<WordInfo>();
            WordInfo activeWord;

            // parsing
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(plainResult)));

            try
            {
                // A missing element or an empty one makes item(0) return null, the call on it
                // throws, and the fallback applies.
                String vLocaleId = doc.getElementsByTagName(SOURCELID_TAG).item(0).getChildNodes().item(0).getNodeValue();
                source = removeEscSymbols(vLocaleId).trim();
            } catch (RuntimeException e)
            {
                source = langDirection;
            }

            try
            {
                String vLocaleId = doc.getElementsByTagName(TARGETLID_TAG).item(0).getChildNodes().item(0).getNodeValue();
                targetlid = removeEscSymbols(vLocaleId).trim();
            } catch (RuntimeException e)
            {
                targetlid = langDirection;
            }

            String directl = "";
            try
            {
                // dirid is optional; when it is absent, directl stays empty and the id is derived
                // from the two locale ids below.
                String vLocaleId = doc.getElementsByTagName(DIRID_TAG).item(0).getChildNodes().item(0).getNodeValue();
                directl = removeEscSymbols(vLocaleId).trim();
            } catch (RuntimeException e)
            {
            }

            // Both ids must be integer strings; an empty or non-numeric value throws
            // NumberFormatException, which the outer handler turns into a false result with an
            // empty list.
            wordLocaleId = Integer.parseInt(source);
            wordTranslateLocaleId = Integer.parseInt(targetlid);
            if (!directl.isEmpty())
            {
                dirId = Integer.parseInt(directl);
            } else
            {
                dirId = Slid.MakeDirId(Slid.FromId(wordLocaleId), Slid.FromId(wordTranslateLocaleId));
            }
            NodeList nlCform = doc.getElementsByTagName(CFORM_TAG);

            // One WordInfo per cform element, added even when none of its children match.
            for (int i = 0; i < nlCform.getLength(); i++)
            {
                Node nCform = nlCform.item(i);
                activeWord = new WordInfo();

                try
                {

                    // The ipsp attribute gives the first part-of-speech code; a psp child element
                    // met later in the loop passes its value to putPS again.
                    activeWord.putPS(nCform.getAttributes().getNamedItem(IPSP_ATTR).getNodeValue().trim());
                } catch (RuntimeException e)
                {
                }

                Node node = nCform.getFirstChild();
                while (node != null)
                {
                    try
                    {
                        // The source locale and target locale are attached to the word together
                        // with its text, so each word carries the ids read above.
                        if (node.getNodeName().equalsIgnoreCase(SOURCE_TAG))
                        {
                            String text = getTextContent(node);
                            activeWord.putWordLocale(source);
                            activeWord.putWordTranslateLocale(targetlid);
                            activeWord.putWord(removeEscSymbols(text));
                        } else if (node.getNodeName().equalsIgnoreCase(PTS_PSP_ATTR))
                        {
                            try
                            {
                                activeWord.putPS(node.getChildNodes().item(0).getNodeValue().trim());
                            } catch (RuntimeException e)
                            {
                            }
                        } else if (node.getNodeName().equalsIgnoreCase(TRANSLATIONS_TAG))
                        {
                            // vKEyTranslation and trType are reset for each translation element,
                            // so a dictName or infoValue that comes before its result in the
                            // element is stored under an empty key, and a dictName before its
                            // dictionary is compared against an empty type.
                            Node trNode = node.getFirstChild();
                            String vKEyTranslation = "";
                            String trType = "";
                            while (trNode != null)
                            {
                                try
                                {
                                    if (trNode.getNodeName().equalsIgnoreCase(TRANSLATION_TAG))
                                    {
                                        Node trNodeChild = trNode.getFirstChild();
                                        vKEyTranslation = "";
                                        trType = "";
                                        while (trNodeChild != null)
                                        {
                                            // Any RuntimeException here, for example from an empty
                                            // dictName or infoValue element whose item(0) is null,
                                            // ends this translation element; its later children
                                            // are skipped, the following translation elements are
                                            // still read.
                                            try
                                            {
                                                if (trNodeChild.getNodeName().equalsIgnoreCase(TR_RES_TAG))
                                                {
                                                    vKEyTranslation = getTextContent(trNodeChild);
                                                    activeWord.putTranslation(removeEscSymbols(vKEyTranslation));
                                                } else if (trNodeChild.getNodeName().equalsIgnoreCase(DICT_RES_TAG))
                                                {
                                                    String vDict = trNodeChild.getChildNodes().item(0).getNodeValue();
                                                    trType = removeEscSymbols(vDict);
                                                } else if (trNodeChild.getNodeName().equalsIgnoreCase(DICT_NAME_RES_TAG))
                                                {
                                                    // Dictionary names are kept only for translations
                                                    // from a dictionary other than the general one,
                                                    // compared case-insensitively.
                                                    if (!trType.equalsIgnoreCase(DICT_GENERAL_ID))
                                                    {
                                                        String text = trNodeChild.getChildNodes().item(0).getNodeValue();
                                                        activeWord.putTrWordDict(removeEscSymbols(vKEyTranslation), removeEscSymbols(text));
                                                    }
                                                } else if (trNodeChild.getNodeName().equalsIgnoreCase(INFO_VAL_RES_TAG))
                                                {
                                                    String text = trNodeChild.getChildNodes().item(0).getNodeValue();
                                                    activeWord.putTrWordGender(removeEscSymbols(vKEyTranslation), removeEscSymbols(text));
                                                }
                                                trNodeChild = trNodeChild.getNextSibling();
                                            } catch (RuntimeException e)
                                            {
                                                trNodeChild = null;
                                            }
                                        }
                                    }
                                    trNode = trNode.getNextSibling();
                                } catch (IndexOutOfBoundsException e)
                                {
                                    trNode = null;
                                }
                            }
                        } else if (node.getNodeName().equalsIgnoreCase(TRANSCRIPTION_TAG))
                        {
                            try
                            {
                                String text = node.getChildNodes().item(0).getNodeValue();
                                // Keeps the span from the first '[' to the first ']' inclusive: "x
                                // [ab] y" yields "[ab]". When '[' is absent, indexOf gives -1,
                                // substring throws, and nothing is stored.
                                String transcription = text.substring(text.indexOf('['), text.indexOf(']') + 1);
                                activeWord.putTranscription(transcription);
                            } catch (RuntimeException e)
                            {
                            }
                        } else if (node.getNodeName().equalsIgnoreCase(INFO_VAL_RES_TAG))
                        {
                            try
                            {
                                String text = node.getChildNodes().item(0).getNodeValue();
                                activeWord.putSrcInfo(removeEscSymbols(text));
                            } catch (RuntimeException e)
                            {
                            }
                        } else if (node.getNodeName().equalsIgnoreCase(FORVO_TAG))
                        {
                            try
                            {
                                String text = node.getAttributes().getNamedItem(FORVO_ATTR).getNodeValue();
                                // Any attribute value containing "true" enables the Forvo flag;
                                // other values leave the word untouched.
                                if (text.contains("true"))
                                {
                                    activeWord.putForvo(true);
                                }
                            } catch (RuntimeException e)
                            {
                            }
                        }
                        // A RuntimeException other than IndexOutOfBoundsException thrown in this
                        // loop outside the inner guarded blocks reaches the outer handler and ends
                        // the parse with false.
                        node = node.getNextSibling();
                    } catch (IndexOutOfBoundsException e)
                    {
                        node = null;
                    }
                }
                wordTranslations.add(activeWord);
            }

            return true;
        }

        // when an exception happens
        catch (ParserConfigurationException e1)
        {
            return false;
        } catch (SAXException e2)
        {
            return false;
        } catch (IOException e3)
        {
            return false;
        } catch (RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Recomputes the direction id the same way parseResult does when the reply has no dirid
     * element.
     */
    public void setActiveDirection(int srcId, int dstId)
    {
        dirId = Slid.MakeDirId(Slid.FromId(srcId), Slid.FromId(dstId));
    }

    /**
     * Alternative to parseResult before getHTMLCode; the given list object itself is stored, so
     * later changes made by the caller are seen here.
     */
    public void setWorldTranslations(String source, ArrayList<WordInfo> translations)
    {
        mSource = source;
        wordTranslations = translations;
    }

    /**
     * Return the text that a Node and its descendants represent. Note: this is
     * the raw text contained in the node, for example, a &lt;name&gt; node with
     * the text string "a &amp; b" will return the String "a &amp; b".
     *
     * @param node the node to get the text value of
     * @return the text string contained in the value of this node.
     */
    public static String getTextContent(Node node)
    {
        StringBuffer buf = new StringBuffer();
        getTextContent(node, buf);
        return buf.toString();
    }

    /**
     * Walks the subtree depth-first and appends into str. Text nodes add their value, entity
     * references are written back as "&name;", and any other node adds only what its children add,
     * so CDATA sections and comments, which have no children, add nothing.
     */
    static void getTextContent(Node node, StringBuffer str)
    {
        short type = node.getNodeType();
        if (type == Node.TEXT_NODE)
        {
            str.append(node.getNodeValue());
            return;
        } else if (type == Node.ENTITY_REFERENCE_NODE)
        {
            str.append('&').append(node.getNodeName()).append(';');
            return;
        } else
        {
            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                getTextContent(childNodes.item(i), str);
            }
        }

    }
}
