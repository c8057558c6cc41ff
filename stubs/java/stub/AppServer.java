// Stand-in for the app's own server.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's own server, which can't be had here: the API (POST /api, scene=api and
 * parts=...), the series downloads (GET /download) and the offer wall's reward postback
 * (GET /reward?user_id=session). It keeps its state in memory and answers "key=value&key=value"
 * bodies. The series are served from folders holding a mapping.xml and its images.
 */
public class AppServer {

    public static final int PORT = 8765;

    /** Series 6 is stamp series 001, for the sessions that bought this sku. */
    private static final String SERIES_6_SKU = "tv.calriza.kyawasta.stamp_001";

    /** The app version that the server holds current; an older app_ver must update. */
    public String currentVersion = System.getProperty("kyawasta.server.version", "1.0");

    private final HttpServer mServer;
    private final File mSeriesDir;
    private final Map<String, String> mSessions = new HashMap<String, String>();
    private final Set<String> mRewarded = new HashSet<String>();
    private final Map<String, Set<String>> mRegIds = new HashMap<String, Set<String>>();
    private final Map<String, String> mPayloads = new HashMap<String, String>();
    private final Map<String, Set<String>> mOwned = new HashMap<String, Set<String>>();

    private AppServer(int port, File seriesDir) throws IOException {
        mSeriesDir = seriesDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                AppServer.this.handle(exchange);
            }
        });
        mServer.start();
    }

    public static AppServer start(int port, File seriesDir) throws IOException {
        return new AppServer(port, seriesDir);
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized Set<String> getRegIds(String sess) {
        Set<String> ids = mRegIds.get(sess);
        return ids == null ? new HashSet<String>() : new HashSet<String>(ids);
    }

    public synchronized boolean owns(String sess, String itemId) {
        return mOwned.containsKey(sess) && mOwned.get(sess).contains(itemId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (path.equals("/api") && exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            api(exchange, parse(body));
        } else if (path.equals("/download")) {
            download(exchange, query);
        } else if (path.equals("/reward") && mSessions.containsValue(query.get("user_id"))) {
            mRewarded.add(query.get("user_id"));
            send(exchange, 200, "status=ok");
        } else {
            send(exchange, 404, "status=ng");
        }
    }

    private void api(HttpExchange exchange, Map<String, String> form) throws IOException {
        String parts = String.valueOf(form.get("parts"));
        String sess = form.get("sess");
        boolean known = mSessions.containsValue(sess);
        if (!"api".equals(form.get("scene"))) {
            send(exchange, 404, "status=ng");
        } else if (parts.equals("user_regist")) {
            String udid = form.get("udid");
            if (udid == null || udid.equals("")) {
                send(exchange, 200, "status=ng");
                return;
            }
            if (!mSessions.containsKey(udid)) {
                mSessions.put(udid, UUID.randomUUID().toString().replace("-", ""));
            }
            send(exchange, 200, "status=ok&sess=" + mSessions.get(udid));
        } else if (parts.equals("version_check")) {
            boolean old = compareVersion(String.valueOf(form.get("app_ver")), currentVersion) < 0;
            send(exchange, 200, old ? "update=need" : "update=ok");
        } else if (parts.equals("check_metapsRW")) {
            send(exchange, 200, mRewarded.contains(sess) ? "status=ok" : "status=ng");
        } else if (parts.equals("gcm_regist") || parts.equals("gcm_unregist")) {
            if (!known || form.get("regId") == null) {
                send(exchange, 403, "status=ng");
                return;
            }
            if (!mRegIds.containsKey(sess)) {
                mRegIds.put(sess, new HashSet<String>());
            }
            if (parts.equals("gcm_regist")) {
                mRegIds.get(sess).add(form.get("regId"));
            } else {
                mRegIds.get(sess).remove(form.get("regId"));
            }
            send(exchange, 200, "status=ok");
        } else if (parts.equals("regist_payload")) {
            String payload = form.get("payload");
            String itemId = form.get("item_id");
            if (!known || isEmpty(payload) || isEmpty(itemId) || isEmpty(form.get("pay"))) {
                send(exchange, 200, "status=NG");
                return;
            }
            mPayloads.put(sess + " " + payload, itemId);
            send(exchange, 200, "status=OK");
        } else if (parts.equals("verify_payload")) {
            String itemId = mPayloads.get(sess + " " + form.get("payload"));
            if (!known || itemId == null) {
                send(exchange, 200, "status=NG");
                return;
            }
            // A verified payment gives the session its item from then on; status 2 is the store's
            // confirmation of an earlier one.
            if (!mOwned.containsKey(sess)) {
                mOwned.put(sess, new HashSet<String>());
            }
            mOwned.get(sess).add(itemId);
            send(exchange, 200, "status=OK");
        } else {
            send(exchange, 404, "status=ng");
        }
    }

    /**
     * The series as the app unpacks it: item_<id>/mapping.xml and the images beside it.
     */
    private void download(HttpExchange exchange, Map<String, String> query) throws IOException {
        String itemId = String.valueOf(query.get("item_id"));
        String sess = query.get("sess");
        File dir = new File(mSeriesDir, itemId);
        if (!mSessions.containsValue(sess)) {
            send(exchange, 403, "status=ng");
        } else if (!itemId.matches("[0-9]+") || !new File(dir, "mapping.xml").isFile()) {
            send(exchange, 404, "status=ng");
        } else if (itemId.equals("6") && !owns(sess, SERIES_6_SKU)) {
            send(exchange, 403, "status=ng");
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(bos);
            for (File file : dir.listFiles()) {
                zos.putNextEntry(new ZipEntry("item_" + itemId + "/" + file.getName()));
                zos.write(Files.readAllBytes(file.toPath()));
                zos.closeEntry();
            }
            zos.close();
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            send(exchange, 200, bos.toByteArray());
        }
    }

    private static int compareVersion(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? Integer.parseInt(as[i]) : 0;
            int y = i < bs.length ? Integer.parseInt(bs[i]) : 0;
            if (x != y) {
                return x - y;
            }
        }
        return 0;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.equals("");
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
