/* Local stand-in for the app's servers: the SOAP translation service (Initialize, GetServices, Translate, SaveTranslation, GetForvoURL), translating word by word with the glossaries in data/glossary. */
package localserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Requests are the connector's SOAP envelopes (TranslateRuConnector, BaseConnector.callMethod);
 * replies carry the elements it looks up by tag name: reqId; errCode; PROMTServiceResult with
 * directions and templates; strResult, dirCode, format and url.
 */
final class Translation {

    /** The languages the stand-in knows: RFC code, the app's one-letter prefix and numeric id. */
    static final class Lang {
        final String rfc, prefix, name, ocr;
        final int id;

        Lang(String rfc, String prefix, int id, String name, String ocr) {
            this.rfc = rfc;
            this.prefix = prefix;
            this.id = id;
            this.name = name;
            this.ocr = ocr;
        }
    }

    static final List<Lang> LANGS = Arrays.asList(
            new Lang("en", "e", 0x0001, "English", "eng"),
            new Lang("ru", "r", 0x0002, "Russian", "rus"),
            new Lang("de", "g", 0x0004, "German", "deu"),
            new Lang("fr", "f", 0x0008, "French", "fra"),
            new Lang("it", "i", 0x0010, "Italian", "ita"),
            new Lang("es", "s", 0x0020, "Spanish", "spa"));

    static Lang lang(String rfcOrPrefix) {
        for (Lang l : LANGS)
            if (l.rfc.equalsIgnoreCase(rfcOrPrefix) || l.prefix.equalsIgnoreCase(rfcOrPrefix))
                return l;
        return null;
    }

    /** Packed direction id as the app makes it: source id in the low 16 bits, target above. */
    static int dirId(Lang s, Lang t) {
        return (t.id << 16) | s.id;
    }

    /** Topics offered for every direction (id, English name, Russian name). */
    static final String[][] TOPICS = {{"General", "General", "Общая лексика"}, {"Travel", "Travel", "Путешествия"}};

    /** Parts of speech of the glossary files and the psp numbers sent in word articles (the app's R.array.PartsSpeech). */
    static final List<String> PSP = Arrays.asList("", "n", "adj", "v", "pron", "adv", "prep", "conj", "int", "num", "part");

    static final class Entry {
        final String target, pos;

        Entry(String target, String pos) {
            this.target = target;
            this.pos = pos;
        }
    }

    /** "en-ru" -> source word -> its translations, in file order. */
    private final Map<String, Map<String, List<Entry>>> glossaries = new LinkedHashMap<>();
    private final AtomicLong reqIds = new AtomicLong(System.currentTimeMillis() % 100000);

    Translation(File dataDir) throws IOException {
        File[] files = new File(dataDir, "glossary").listFiles((d, n) -> n.matches("[a-z]{2}-[a-z]{2}\\.txt"));
        if (files == null || files.length == 0)
            throw new IOException("no glossary in " + new File(dataDir, "glossary"));
        Arrays.sort(files);
        for (File f : files) {
            String s = f.getName().substring(0, 2), t = f.getName().substring(3, 5);
            if (lang(s) == null || lang(t) == null)
                continue;
            Map<String, List<Entry>> fwd = glossaries.computeIfAbsent(s + "-" + t, k -> new LinkedHashMap<>());
            Map<String, List<Entry>> back = glossaries.computeIfAbsent(t + "-" + s, k -> new LinkedHashMap<>());
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.trim().isEmpty())
                    continue;
                String[] c = line.split("\t");
                if (c.length < 2)
                    continue;
                String pos = c.length > 2 ? c[2].trim() : "";
                fwd.computeIfAbsent(c[0].trim(), k -> new ArrayList<>()).add(new Entry(c[1].trim(), pos));
                back.computeIfAbsent(c[1].trim(), k -> new ArrayList<>()).add(new Entry(c[0].trim(), pos));
            }
        }
    }

    /** Directions with a glossary, as {source, target}. */
    List<Lang[]> directions() {
        List<Lang[]> r = new ArrayList<>();
        for (String k : glossaries.keySet())
            r.add(new Lang[] {lang(k.substring(0, 2)), lang(k.substring(3))});
        return r;
    }

    /** The direction's glossary in the offline engine's format: "source<TAB>target" lines, UTF-8. */
    byte[] glossaryFile(Lang s, Lang t) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<Entry>> e : glossaries.get(s.rfc + "-" + t.rfc).entrySet())
            for (Entry x : e.getValue())
                sb.append(e.getKey()).append('\t').append(x.target).append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    Map<String, List<Entry>> glossary(Lang s, Lang t) {
        return glossaries.get(s.rfc + "-" + t.rfc);
    }

    /** Word by word: known words take the glossary's first translation in the source word's case. */
    String translateText(Lang s, Lang t, String text) {
        Map<String, List<Entry>> g = glossary(s, t);
        StringBuilder out = new StringBuilder();
        int i = 0, n = text.length();
        while (i < n) {
            int j = i;
            while (j < n && isWordChar(text.charAt(j)))
                j++;
            if (j == i) {
                out.append(text.charAt(i++));
                continue;
            }
            String w = text.substring(i, j);
            List<Entry> e = g == null ? null : g.get(w.toLowerCase(Locale.ROOT));
            out.append(e == null ? w : withCase(w, e.get(0).target));
            i = j;
        }
        return out.toString();
    }

    /** How many words of the text the direction's glossary knows. */
    int known(Lang s, Lang t, String text) {
        Map<String, List<Entry>> g = glossary(s, t);
        int n = 0;
        if (g != null)
            for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}\\p{Mn}]+"))
                if (g.containsKey(w))
                    n++;
        return n;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || Character.getType(c) == Character.NON_SPACING_MARK;
    }

    private static String withCase(String source, String target) {
        if (target.isEmpty())
            return target;
        boolean upper = source.length() > 1 && source.equals(source.toUpperCase(Locale.ROOT))
                && !source.equals(source.toLowerCase(Locale.ROOT));
        if (upper)
            return target.toUpperCase(Locale.ROOT);
        if (Character.isUpperCase(source.charAt(0)))
            return target.substring(0, 1).toUpperCase(Locale.ROOT) + target.substring(1);
        return target;
    }

    /** The word article WordTranlationResultParser reads, or null when the word is not known. */
    String wordArticle(Lang s, Lang t, String word) {
        String key = word.trim().toLowerCase(Locale.ROOT);
        Map<String, List<Entry>> g = glossary(s, t);
        List<Entry> entries = g == null ? null : g.get(key);
        if (entries == null)
            return null;
        // one cform per part of speech, each with its translations
        Map<String, List<String>> byPos = new LinkedHashMap<>();
        for (Entry e : entries)
            byPos.computeIfAbsent(e.pos, k -> new ArrayList<>()).add(e.target);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><article>");
        sb.append("<sourcelid>").append(s.id).append("</sourcelid>");
        sb.append("<targetlid>").append(t.id).append("</targetlid>");
        sb.append("<dirid>").append(dirId(s, t)).append("</dirid>");
        for (Map.Entry<String, List<String>> p : byPos.entrySet()) {
            int psp = Math.max(0, PSP.indexOf(p.getKey()));
            sb.append("<cform ipsp=\"").append(psp).append("\">");
            sb.append("<source>").append(xmlEscape(key)).append("</source>");
            sb.append("<psp>").append(psp).append("</psp>");
            sb.append("<prpForvo prInForvo=\"true\"/>");
            sb.append("<translations>");
            for (String tr : p.getValue())
                sb.append("<translation><result>").append(xmlEscape(tr))
                        .append("</result><dictionary>General Dict</dictionary><dictName>General</dictName></translation>");
            sb.append("</translations></cform>");
        }
        return sb.append("</article>").toString();
    }

    // ---------------------------------------------------------------- SOAP

    LocalServer.Reply soap(LocalServer.Request r) throws Exception {
        if (!"POST".equals(r.method))
            return LocalServer.Reply.html(200, "Translator", "Translation service (local stand-in). POST SOAP requests here.");
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
        } catch (Exception e) {
            return fault("Client", "bad request: " + e.getMessage());
        }
        String action = r.header("SOAPAction");
        action = action == null ? "" : action.replace("\"", "");
        action = action.substring(action.lastIndexOf('/') + 1);
        if (action.isEmpty()) {
            NodeList body = doc.getElementsByTagNameNS("*", "Body");
            for (Node n = body.getLength() > 0 ? body.item(0).getFirstChild() : null; n != null; n = n.getNextSibling())
                if (n instanceof Element) {
                    action = n.getLocalName();
                    break;
                }
        }
        switch (action) {
            case "Initialize":
                return reply(action, "<errCode>0</errCode><reqId>" + reqIds.incrementAndGet() + "</reqId>");
            case "GetServices":
                return getServices();
            case "Translate":
                return translate(r, doc);
            case "SaveTranslation": {
                Lang[] d = direction(text(doc, "dirCode"));
                if (d == null)
                    return reply(action, "<errCode>2</errCode>");
                return reply(action, "<errCode>0</errCode><url>" + xmlEscape(link(r.base, text(doc, "dirCode"),
                        text(doc, "tmplCode"), text(doc, "sText"))) + "</url>");
            }
            case "GetForvoURL": {
                String dir = text(doc, "dirCode"), word = text(doc, "word").trim();
                Lang l = dir.isEmpty() ? null : lang(dir.substring(0, 1));
                if (l == null || word.isEmpty())
                    return reply(action, "<errCode>2</errCode>");
                return reply(action, "<errCode>0</errCode><url>" + xmlEscape(r.base + "/forvo/" + l.rfc + "/"
                        + pct(word.toLowerCase(Locale.ROOT)) + ".wav") + "</url>");
            }
            default:
                return fault("Client", "Server did not recognize the value of HTTP Header SOAPAction: " + action + ".");
        }
    }

    private LocalServer.Reply getServices() {
        StringBuilder sb = new StringBuilder("<PROMTServiceResult><errCode>0</errCode><directions>");
        for (Lang[] d : directions())
            sb.append("<direction><id>").append(d[0].prefix).append(d[1].prefix).append("</id><name>")
                    .append(d[0].name).append('-').append(d[1].name).append("</name></direction>");
        sb.append("</directions><templates>");
        for (String[] t : TOPICS)
            sb.append("<template><id>").append(t[0]).append("</id><name>").append(t[1]).append("</name></template>");
        sb.append("</templates></PROMTServiceResult>");
        return reply("GetServices", sb.toString());
    }

    /**
     * errCode 4 (the connector's "no translation") for empty text, 2 for an unknown direction.
     * format word: the article of a known word, else the word as text; url: a local page's URL.
     */
    private LocalServer.Reply translate(LocalServer.Request r, Document doc) {
        String dirCode = text(doc, "dirCode"), tmpl = text(doc, "tmplCode"), src = text(doc, "sText");
        String format = text(doc, "format").trim().toLowerCase(Locale.ROOT);
        Lang[] d = direction(dirCode);
        if (d == null)
            return reply("Translate", "<errCode>2</errCode><dirCode>" + xmlEscape(dirCode) + "</dirCode>");
        if (src.trim().isEmpty())
            return reply("Translate", "<errCode>4</errCode><strResult></strResult><dirCode>" + dirCode + "</dirCode>");
        // text written in the target language: answered in the reverse direction, whose code is returned
        if (!"url".equals(format) && known(d[0], d[1], src) == 0 && known(d[1], d[0], src) > 0) {
            d = new Lang[] {d[1], d[0]};
            dirCode = d[0].prefix + d[1].prefix;
        }
        String result, outFormat = "text";
        if ("url".equals(format)) {
            result = r.base + "/web?dir=" + dirCode + "&url=" + pct(src.trim());
            outFormat = "url";
        } else if ("word".equals(format) && (result = wordArticle(d[0], d[1], src)) != null) {
            outFormat = "word";
        } else {
            result = translateText(d[0], d[1], src);
        }
        return reply("Translate", "<errCode>0</errCode><strResult>" + xmlEscape(result) + "</strResult><dirCode>"
                + dirCode + "</dirCode><format>" + outFormat + "</format><url>"
                + xmlEscape(link(r.base, dirCode, tmpl, src)) + "</url>");
    }

    private Lang[] direction(String dirCode) {
        if (dirCode == null || dirCode.length() != 2)
            return null;
        Lang s = lang(dirCode.substring(0, 1)), t = lang(dirCode.substring(1));
        if (s == null || t == null || glossary(s, t) == null)
            return null;
        return new Lang[] {s, t};
    }

    private static String link(String base, String dirCode, String tmpl, String text) {
        return base + "/t/" + pct(dirCode) + "/" + pct(tmpl == null || tmpl.isEmpty() ? "General" : tmpl) + "/" + pct(text);
    }

    private static LocalServer.Reply reply(String action, String inner) {
        return LocalServer.Reply.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><" + action + "Response xmlns=\"http://tempuri.org/\"><" + action + "Result>" + inner
                + "</" + action + "Result></" + action + "Response></soap:Body></soap:Envelope>");
    }

    private static LocalServer.Reply fault(String code, String message) {
        return LocalServer.Reply.of(500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:" + code + "</faultcode><faultstring>" + xmlEscape(message)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
    }

    private static String text(Document doc, String localName) {
        NodeList l = doc.getElementsByTagNameNS("*", localName);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent();
    }

    // ---------------------------------------------------------------- pages: links, web, Forvo

    LocalServer.Reply page(LocalServer.Request r) {
        String p = r.path;
        if (p.startsWith("/forvo/")) {
            String[] parts = p.substring("/forvo/".length()).split("/", 2);
            if (parts.length < 2 || lang(parts[0]) == null || !parts[1].endsWith(".wav"))
                return LocalServer.Reply.notFound();
            // Each letter becomes a tone from wav, so any non-empty word in a known language gets
            // a sound, where the public pronunciation service this stands in for links to
            // recordings of people speaking the word.
            return new LocalServer.Reply(200, "audio/wav", wav(parts[1].substring(0, parts[1].length() - 4)));
        }
        if (p.equals("/web")) {
            String url = r.query.getOrDefault("url", "");
            return LocalServer.Reply.html(200, "Translated page", "The local stand-in fetches no web pages; asked to translate <b>"
                    + xmlEscape(url) + "</b> (" + xmlEscape(r.query.getOrDefault("dir", "")) + ").");
        }
        String[] parts = p.substring(3).split("/", 3);
        Lang[] d = parts.length == 3 ? direction(parts[0]) : null;
        if (d == null)
            return LocalServer.Reply.notFound();
        return LocalServer.Reply.html(200, d[0].name + "-" + d[1].name, xmlEscape(parts[2]) + "</p><p>"
                + xmlEscape(translateText(d[0], d[1], parts[2])));
    }

    /** A short 8 kHz 16-bit mono WAV: one tone per letter of the word (at most 8). */
    static byte[] wav(String word) {
        int rate = 8000, per = rate / 10;
        String w = word.isEmpty() ? "a" : word.substring(0, Math.min(8, word.length()));
        int samples = per * w.length();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        writeAscii(out, "data");
        writeInt(out, samples * 2, 4);
        for (int k = 0; k < w.length(); k++) {
            double freq = 300 + (w.charAt(k) * 37) % 500;
            for (int i = 0; i < per; i++) {
                double env = Math.min(1.0, Math.min(i, per - i) / 80.0);
                writeInt(out, (int) (Math.sin(2 * Math.PI * freq * i / rate) * 8000 * env), 2);
            }
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write((v >> (8 * i)) & 0xFF);
    }

    // ---------------------------------------------------------------- helpers

    static String xmlEscape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Percent-encoding with %20 for spaces, so links hold no '+'. */
    static String pct(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }
}
