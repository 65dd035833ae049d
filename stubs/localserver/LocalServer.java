/* Local stand-in for the app's servers (translation service, content store, phrasebooks, OCR data, passport, cloud favourites, Forvo): one small HTTP server on 127.0.0.1, built on the JDK's com.sun.net.httpserver. */
package localserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, under one base URL (http://127.0.0.1:PORT):
 * SOAP_PATH (translation service), CONTENT_PATH/offlinedict/android/... (store catalogue, configs,
 * pack files, phrasebook and OCR lists), PASSPORT_PATH/... (sign-in), CLOUD_PATH/Synchronize
 * (favourites), /forvo/... (pronunciation WAVs), /t/... and /web (translation links).
 * The app finds it through trru_config.xml, see writeConfig.
 */
public class LocalServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String SOAP_PATH = "/services/Translator.asmx";
    public static final String CONTENT_PATH = "/content";
    public static final String PASSPORT_PATH = "/passport/api/Account";
    public static final String CLOUD_PATH = "/cloud/api/Favourites";
    public static final String REGISTER_PATH = "/passport/register";
    public static final String RESTORE_PATH = "/passport/restore";

    private final File dataDir;
    private final Translation translation;
    private final Content content;
    private final Accounts accounts;
    private HttpServer server;
    private ExecutorService executor;

    public LocalServer() throws IOException {
        this(new File(System.getProperty("localserver.data", "stubs/localserver/data")));
    }

    public LocalServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        translation = new Translation(dataDir);
        content = new Content(dataDir, translation);
        accounts = new Accounts();
    }

    public File getDataDir() {
        return dataDir;
    }

    /** Listens on 127.0.0.1:port; 0 takes any free port. */
    public synchronized void start(int port) throws IOException {
        if (server != null)
            throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "localserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** The full catalogue URL, e.g. for ContentActivity's EXTRA_URL. */
    public static String catalogueUrl(String baseUrl) {
        return baseUrl + CONTENT_PATH + Content.FOLDER + Content.CATALOGUE;
    }

    /**
     * Writes externalStorageDir/PROMT/configs/trru_config.xml (read by ConfigFile) with every URL key
     * pointing at baseUrl. ConfigFile reads the file once per process, so write it before first use.
     */
    public static File writeConfig(File externalStorageDir, String baseUrl) throws IOException {
        File dir = new File(externalStorageDir, "PROMT/configs");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        File file = new File(dir, "trru_config.xml");
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- written by localserver.LocalServer: the app's servers point at the local stand-in -->\n"
                + "<config>\n"
                + "<URL>" + baseUrl + SOAP_PATH + "</URL>\n"
                + "<PassportApiUrl>" + baseUrl + PASSPORT_PATH + "</PassportApiUrl>\n"
                + "<CloudApiUrl>" + baseUrl + CLOUD_PATH + "</CloudApiUrl>\n"
                + "<RegistrationUrl>" + baseUrl + REGISTER_PATH + "</RegistrationUrl>\n"
                + "<RestorePasswordUrl>" + baseUrl + RESTORE_PATH + "</RestorePasswordUrl>\n"
                + "<ContentUrl>" + baseUrl + CONTENT_PATH + "</ContentUrl>\n"
                + "</config>\n";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** args: [port (default 8765)] [data dir] [external storage dir to write trru_config.xml into] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        LocalServer s = args.length > 1 ? new LocalServer(new File(args[1])) : new LocalServer();
        s.start(port);
        System.out.println("localserver: " + s.getBaseUrl() + " (data " + s.getDataDir() + ")");
        System.out.println("localserver: catalogue " + catalogueUrl(s.getBaseUrl()));
        if (args.length > 2)
            System.out.println("localserver: wrote " + writeConfig(new File(args[2]), s.getBaseUrl()));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- requests and replies

    static final class Request {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        Headers headers;
        byte[] body;
        String base;

        String header(String name) {
            return headers.getFirst(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Form fields of an application/x-www-form-urlencoded body. */
        Map<String, String> form() {
            return parseQuery(bodyText());
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply of(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply xml(String body) {
            return of(200, "text/xml; charset=utf-8", body);
        }

        static Reply json(int status, String body) {
            return of(status, "application/json; charset=utf-8", body);
        }

        static Reply html(int status, String title, String text) {
            return of(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                    + Translation.xmlEscape(title) + "</title></head><body><p>" + text + "</p></body></html>");
        }

        static Reply notFound() {
            return of(404, "text/plain; charset=utf-8", "not found\n");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Request r = new Request();
        try {
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            r.path = URLDecoder.decode(r.path.replace("+", "%2B"), "UTF-8");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null)
                r.query = parseQuery(q);
            r.headers = ex.getRequestHeaders();
            r.body = readAll(ex.getRequestBody());
            String host = r.header("Host");
            r.base = "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + getPort());
            reply = route(r);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.of(500, "text/plain; charset=utf-8", "error: " + e + "\n");
        }
        send(ex, r, reply);
    }

    private Reply route(Request r) throws Exception {
        String p = r.path;
        if (p.equalsIgnoreCase(SOAP_PATH))
            return translation.soap(r);
        if (p.startsWith("/t/") || p.equals("/web") || p.startsWith("/forvo/"))
            return translation.page(r);
        if (p.startsWith(CONTENT_PATH + "/"))
            return content.get(r, p.substring(CONTENT_PATH.length()));
        if (p.startsWith("/passport/") || p.startsWith("/cloud/"))
            return accounts.handle(r);
        if (p.equals("/"))
            return Reply.html(200, "Local server", "Local stand-in for the app's servers.");
        return Reply.notFound();
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** GET answers honour a single "Range: bytes=N-[M]" with 206 and Content-Range. */
    private static void send(HttpExchange ex, Request r, Reply reply) throws IOException {
        try {
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", reply.type);
            for (Map.Entry<String, String> e : reply.headers.entrySet())
                h.set(e.getKey(), e.getValue());
            int status = reply.status;
            byte[] body = reply.body;
            String range = r.headers == null ? null : r.header("Range");
            if (status == 200 && "GET".equals(r.method)) {
                h.set("Accept-Ranges", "bytes");
                Matcher m = range == null ? null : RANGE.matcher(range.trim());
                if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                    long total = body.length, from, to;
                    if (m.group(1).isEmpty()) { // suffix range: the last N bytes
                        from = Math.max(0, total - Long.parseLong(m.group(2)));
                        to = total - 1;
                    } else {
                        from = Long.parseLong(m.group(1));
                        to = m.group(2).isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(m.group(2)));
                    }
                    if (from >= total || from > to) {
                        h.set("Content-Range", "bytes */" + total);
                        status = 416;
                        body = new byte[0];
                    } else {
                        h.set("Content-Range", "bytes " + from + "-" + to + "/" + total);
                        status = 206;
                        byte[] part = new byte[(int) (to - from + 1)];
                        System.arraycopy(body, (int) from, part, 0, part.length);
                        body = part;
                    }
                }
            }
            if ("HEAD".equals(r.method)) {
                h.set("Content-Length", Integer.toString(body.length));
                ex.sendResponseHeaders(status, -1);
            } else {
                ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        } finally {
            ex.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : q.split("&")) {
            if (part.isEmpty())
                continue;
            int i = part.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), "UTF-8");
                m.put(k, v);
            } catch (Exception e) {
                // a malformed pair is left out
            }
        }
        return m;
    }
}
