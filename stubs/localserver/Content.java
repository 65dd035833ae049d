/* Local stand-in for the app's servers: the content store (pack catalogue, per-item config.xml, localisation files, pack zips, flags), the phrasebook list and the OCR data list, built from data/ at start. */
package localserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Everything lives under CONTENT_PATH + FOLDER (ConfigFile's ContentUrl + "/offlinedict/android"):
 * CATALOGUE (LanguagePackInfoHandler), PB_LIST (PhraseBookHelper), OCR_LIST (OcrContentManager),
 * dirs/S_T/, dict/, phrasebook/S_T/ and ocr/LANG/ each with a config.xml and NAME.zip files,
 * flags/CODE.png, lp_descr_loc.xml and topics_loc.xml. Every BaseURL is absolute.
 */
final class Content {
    static final String FOLDER = "/offlinedict/android";
    static final String CATALOGUE = "/mobileContentOne4.xml";
    static final String PB_LIST = "/mobileContentOne3.xml";
    static final String OCR_LIST = "/mobileContent18.xml";
    /** HelpData's help pages (help/content/2.1/phone|tablet/...), served from the app's own assets/help. */
    static final String HELP = "help/content/2.1/";
    static final File HELP_DIR = new File(System.getProperty("localserver.help", "src/main/assets/help"));
    static final String VERSION = "1.0.0";
    /** The catalogue keeps a pack only if this attribute contains the app's R.string.app_market. */
    static final String MARKET = System.getProperty("localserver.market", "google,huawei");

    /** One file of a config.xml: Type, Name, Size (unpacked, served in MB), Zipped (zip bytes). */
    static final class Item {
        final String type, name, extra;
        final long size;
        final byte[] zip;

        Item(String type, String name, String extra, long size, byte[] zip) {
            this.type = type;
            this.name = name;
            this.extra = extra;
            this.size = size;
            this.zip = zip;
        }
    }

    private final Translation translation;
    /** Language packs: code "en-ru" -> its two languages. */
    private final Map<String, Translation.Lang[]> packs = new LinkedHashMap<>();
    /** Folder below FOLDER ("dirs/en_ru", "dict", ...) -> the files its config.xml lists. */
    private final Map<String, List<Item>> folders = new LinkedHashMap<>();
    private final Set<String> phrasebooks = new LinkedHashSet<>();
    private final Set<Translation.Lang> ocrLangs = new LinkedHashSet<>();

    Content(File dataDir, Translation translation) throws IOException {
        this.translation = translation;
        for (Translation.Lang[] d : translation.directions()) {
            if (packs.containsKey(d[1].rfc + "-" + d[0].rfc))
                continue;
            packs.put(d[0].rfc + "-" + d[1].rfc, d);
        }
        // offline directions: one GENERAL file whose zip holds glossary.txt for the offline engine
        for (Translation.Lang[] d : translation.directions()) {
            byte[] g = translation.glossaryFile(d[0], d[1]);
            addItem("dirs/" + d[0].rfc + "_" + d[1].rfc, "GENERAL", "main", null, entries("glossary.txt", g));
        }
        // offline dictionary: the SQLite files DataBuilder made, when present
        File dict = new File(dataDir, "dictionary");
        for (Translation.Lang l : Translation.LANGS)
            addFile(dict, "lang_" + l.rfc + ".bin", "LANGUAGE", "<Lang>" + l.rfc + "</Lang>");
        for (Translation.Lang[] d : translation.directions())
            addFile(dict, "dir_" + d[0].rfc + "_" + d[1].rfc + ".bin", "DIRECTION",
                    "<LangSrc>" + d[0].rfc + "</LangSrc><LangTgt>" + d[1].rfc + "</LangTgt>");
        addFile(dict, "dicts.bin", "DICTIONARY", "");
        // phrasebooks: the DB DataBuilder made and one WAV per phrase (named by the phrase's _id)
        for (Translation.Lang[] d : translation.directions()) {
            String st = d[0].rfc + "_" + d[1].rfc;
            File db = new File(dataDir, "phrasebook/phrasebook_" + st + ".db");
            File txt = new File(dataDir, "phrasebook/" + d[0].rfc + "-" + d[1].rfc + ".txt");
            if (!db.isFile() || !txt.isFile())
                continue;
            phrasebooks.add(st);
            addItem("phrasebook/" + st, "pbtext", db.getName(), null, entries(db.getName(), Files.readAllBytes(db.toPath())));
            Map<String, byte[]> audio = new LinkedHashMap<>();
            int id = 0;
            for (String line : Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.trim().isEmpty())
                    continue;
                String[] c = line.split("\\|");
                id++;
                audio.put("audio_" + st + "/" + id + ".mp3", Translation.wav(c.length > 3 ? c[3].replaceAll("[^\\p{L}]", "") : ""));
            }
            addItem("phrasebook/" + st, "pbaudio", "audio_" + st, null, audio);
        }
        // OCR data: a tesseract file per pack language (a real one when the machine has it)
        for (Translation.Lang[] d : packs.values())
            for (Translation.Lang l : d)
                if (ocrLangs.add(l)) {
                    String name = l.ocr + ".traineddata";
                    byte[] data = traineddata(dataDir, name);
                    addItem("ocr/" + l.ocr, "ocr", name, null, entries(name, data));
                }
    }

    private static Map<String, byte[]> entries(String name, byte[] data) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        m.put(name, data);
        return m;
    }

    private void addItem(String folder, String type, String name, String extra, Map<String, byte[]> files) throws IOException {
        long size = 0;
        for (byte[] b : files.values())
            size += b.length;
        folders.computeIfAbsent(folder, k -> new ArrayList<>()).add(new Item(type, name, extra, size, zip(files)));
    }

    private void addFile(File dir, String name, String type, String extra) throws IOException {
        File f = new File(dir, name);
        if (f.isFile())
            addItem("dict", type, name, extra, entries(name, Files.readAllBytes(f.toPath())));
    }

    private static byte[] traineddata(File dataDir, String name) throws IOException {
        List<String> dirs = new ArrayList<>();
        if (System.getenv("TESSDATA_PREFIX") != null)
            dirs.add(System.getenv("TESSDATA_PREFIX"));
        dirs.add(new File(dataDir, "ocr").getPath());
        dirs.add("/usr/share/tesseract-ocr/5/tessdata");
        dirs.add("/usr/share/tesseract-ocr/4.00/tessdata");
        for (String d : dirs) {
            File f = new File(d, name);
            if (f.isFile())
                return Files.readAllBytes(f.toPath());
        }
        return ("placeholder " + name + " from the local stand-in server\n").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            Set<String> dirs = new LinkedHashSet<>();
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                int slash = e.getKey().lastIndexOf('/');
                if (slash > 0 && dirs.add(e.getKey().substring(0, slash + 1))) {
                    ZipEntry d = new ZipEntry(e.getKey().substring(0, slash + 1));
                    d.setTime(946684800000L);
                    z.putNextEntry(d);
                    z.closeEntry();
                }
                ZipEntry ze = new ZipEntry(e.getKey());
                ze.setTime(946684800000L); // fixed, so the bytes (and Range resumes) stay the same
                z.putNextEntry(ze);
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- requests

    LocalServer.Reply get(LocalServer.Request r, String path) throws IOException {
        if (!"GET".equals(r.method) && !"HEAD".equals(r.method))
            return LocalServer.Reply.of(405, "text/plain", "GET only\n");
        if (!path.startsWith(FOLDER + "/"))
            return LocalServer.Reply.notFound();
        String p = path.substring(FOLDER.length() + 1);
        String url = r.base + LocalServer.CONTENT_PATH + FOLDER + "/";
        switch ("/" + p) {
            case CATALOGUE: return LocalServer.Reply.xml(catalogue(url));
            case PB_LIST: return LocalServer.Reply.xml(phrasebookList(url));
            case OCR_LIST: return LocalServer.Reply.xml(ocrList(url));
            case "/lp_descr_loc.xml": return LocalServer.Reply.xml(descriptions());
            case "/topics_loc.xml": return LocalServer.Reply.xml(topics());
            default: break;
        }
        if (p.startsWith(HELP)) {
            File page = new File(HELP_DIR, p.substring(HELP.length()));
            return page.isFile() ? new LocalServer.Reply(200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()))
                    : LocalServer.Reply.notFound();
        }
        if (p.startsWith("flags/") && p.endsWith(".png") && packs.containsKey(p.substring(6, p.length() - 4)))
            return new LocalServer.Reply(200, "image/png", png(p.substring(6, p.length() - 4)));
        int slash = p.lastIndexOf('/');
        if (slash < 0)
            return LocalServer.Reply.notFound();
        List<Item> items = folders.get(p.substring(0, slash));
        if (items == null)
            return LocalServer.Reply.notFound();
        String file = p.substring(slash + 1);
        if (file.equals("config.xml"))
            return LocalServer.Reply.xml(config(p.substring(0, slash), items, url));
        for (Item i : items)
            if (file.equals(i.name + ".zip"))
                return new LocalServer.Reply(200, "application/zip", i.zip);
        return LocalServer.Reply.notFound();
    }

    private static String vu(String version, String url) {
        return "<Version>" + version + "</Version><BaseURL>" + Translation.xmlEscape(url) + "</BaseURL>";
    }

    private String catalogue(String url) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MobileContent>\n");
        for (Map.Entry<String, Translation.Lang[]> p : packs.entrySet()) {
            Translation.Lang a = p.getValue()[0], b = p.getValue()[1];
            sb.append("  <LanguagePack id=\"local.content.").append(a.rfc).append('_').append(b.rfc)
                    .append("\" code=\"").append(p.getKey()).append("\" versionAppAndroid=\"1\" market=\"")
                    .append(Translation.xmlEscape(MARKET)).append("\" cross=\"false\" online=\"false\">\n");
            for (Translation.Lang[] d : new Translation.Lang[][] {{a, b}, {b, a}})
                sb.append("    <OfflineDirection src=\"").append(d[0].rfc).append("\" tgt=\"").append(d[1].rfc)
                        .append("\" online=\"false\">").append(vu(VERSION, url + "dirs/" + d[0].rfc + "_" + d[1].rfc))
                        .append("</OfflineDirection>\n");
            sb.append("    <FlagImage><BaseURL>").append(url).append("flags/").append(p.getKey()).append(".png</BaseURL></FlagImage>\n");
            sb.append("  </LanguagePack>\n");
        }
        sb.append(phrasebookEntries(url)).append(ocrEntries(url));
        if (folders.containsKey("dict"))
            sb.append("  <OfflineDictionary>").append(vu(VERSION, url + "dict")).append("</OfflineDictionary>\n");
        sb.append("  <LocalizationTopics>").append(vu(VERSION, url + "topics_loc.xml")).append("</LocalizationTopics>\n");
        sb.append("  <DescriptionFile>").append(vu(VERSION, url + "lp_descr_loc.xml")).append("</DescriptionFile>\n");
        return sb.append("</MobileContent>\n").toString();
    }

    private String phrasebookEntries(String url) {
        StringBuilder sb = new StringBuilder();
        for (String st : phrasebooks)
            sb.append("  <phrasebook src=\"").append(st, 0, 2).append("\" tgt=\"").append(st.substring(3)).append("\">")
                    .append(vu(VERSION, url + "phrasebook/" + st)).append("</phrasebook>\n");
        return sb.toString();
    }

    private String ocrEntries(String url) {
        StringBuilder sb = new StringBuilder();
        for (Translation.Lang l : ocrLangs)
            sb.append("  <ocr lang=\"").append(l.ocr).append("\" id=\"").append(l.rfc).append("\">")
                    .append(vu(VERSION, url + "ocr/" + l.ocr)).append("</ocr>\n");
        return sb.toString();
    }

    private String phrasebookList(String url) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MobileContent>\n" + phrasebookEntries(url) + "</MobileContent>\n";
    }

    private String ocrList(String url) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MobileContent>\n" + ocrEntries(url) + "</MobileContent>\n";
    }

    /** dirs/*: OfflineDirection code=...; dict: OfflineDictionary; phrasebook/*: PhraseBook; ocr/*: OcrData. */
    private String config(String folder, List<Item> items, String url) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        String root;
        if (folder.startsWith("dirs/")) {
            Translation.Lang s = Translation.lang(folder.substring(5, 7)), t = Translation.lang(folder.substring(8));
            root = "OfflineDirection";
            sb.append("<OfflineDirection code=\"").append(s.prefix).append(t.prefix).append("\">\n");
        } else if (folder.equals("dict")) {
            root = "OfflineDictionary";
            sb.append("<OfflineDictionary>\n  <Version>").append(VERSION).append("</Version>\n  <Date>2024-01-01</Date>\n  <BaseURL>")
                    .append(url).append("dict</BaseURL>\n");
        } else {
            root = folder.startsWith("ocr/") ? "OcrData" : "PhraseBook";
            sb.append('<').append(root).append(">\n");
        }
        for (Item i : items) {
            sb.append("  <File>");
            if (!i.type.equals("ocr"))
                sb.append("<Type>").append(i.type).append("</Type>");
            if (i.extra != null)
                sb.append(i.extra);
            // Size is the unpacked size in MB (the dictionary's config parser reads a whole number).
            float mb = i.size / 1048576f;
            sb.append("<Name>").append(i.name).append("</Name><Size>")
                    .append(folder.equals("dict") ? String.valueOf((int) Math.ceil(mb)) : String.valueOf(mb)).append("</Size><Zipped>")
                    .append(i.zip.length).append("</Zipped></File>\n");
        }
        return sb.append("</").append(root).append(">\n").toString();
    }

    /** lp_descr_loc.xml: names and descriptions of each pack and its parts, in en, ru and de. */
    private String descriptions() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<LanguagePacks>\n");
        String[][] words = {
                {"en", "Language pack", "Offline translator", "Phrasebook", "Dictionary", "Text recognition", "Local test data."},
                {"ru", "Языковой пакет", "Офлайн-переводчик", "Разговорник", "Словарь", "Распознавание текста", "Локальные тестовые данные."},
                {"de", "Sprachpaket", "Offline-Übersetzer", "Sprachführer", "Wörterbuch", "Texterkennung", "Lokale Testdaten."}};
        for (String[] w : words)
            for (Map.Entry<String, Translation.Lang[]> p : packs.entrySet()) {
                String a = p.getValue()[0].name, b = p.getValue()[1].name;
                sb.append("  <lp lang=\"").append(w[0]).append("\" id=\"").append(p.getKey()).append("\">");
                String[][] items = {{"name", a + " - " + b}, {"desc", w[1] + " " + a + " - " + b + ". " + w[6]},
                        {"translator.name", w[2]}, {"translator.desc", w[2] + ": " + a + " - " + b},
                        {"phrasebook.name", w[3]}, {"phrasebook.desc", w[3] + ": " + a + " - " + b},
                        {"dictionary.name", w[4]}, {"dictionary.desc", w[4] + ": " + a + " - " + b},
                        {"ocr1.name", w[5] + " (" + a + ")"}, {"ocr1.desc", w[5] + ": " + a},
                        {"ocr2.name", w[5] + " (" + b + ")"}, {"ocr2.desc", w[5] + ": " + b}};
                for (String[] i : items)
                    sb.append("<item type=\"").append(i[0]).append("\">").append(Translation.xmlEscape(i[1])).append("</item>");
                sb.append("</lp>\n");
            }
        return sb.append("</LanguagePacks>\n").toString();
    }

    /** topics_loc.xml: each direction (packed decimal id) with its topics' names in en and ru. */
    private String topics() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Directions>\n");
        for (Translation.Lang[] d : translation.directions()) {
            sb.append("  <Direction id=\"").append(Translation.dirId(d[0], d[1])).append("\">");
            for (String[] t : Translation.TOPICS)
                sb.append("<Topic id=\"").append(t[0]).append("\"><Name name=\"en\">").append(t[1])
                        .append("</Name><Name name=\"ru\">").append(t[2]).append("</Name></Topic>");
            sb.append("</Direction>\n");
        }
        return sb.append("</Directions>\n").toString();
    }

    /** A 48x32 flag of two solid bands, coloured from the pack code. */
    static byte[] png(String code) {
        int w = 48, h = 32, c1 = 0x3060C0 ^ (code.hashCode() & 0x7F7F7F), c2 = 0xF0F0F0 - (c1 & 0x404040);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            int c = y < h / 2 ? c1 : c2;
            for (int x = 0; x < w; x++) {
                raw.write(c >> 16 & 0xFF);
                raw.write(c >> 8 & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        Deflater def = new Deflater();
        def.setInput(raw.toByteArray());
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished())
            z.write(buf, 0, def.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c}, 0, 4);
    }
}
