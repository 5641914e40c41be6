// Stands in for Microsoft Graph (https://graph.microsoft.com/v1.0), the OneDrive service: a small
// HTTPS server on 127.0.0.1:443 that keeps one drive in a folder and answers the routes the app
// calls (OneDriveClient, OneDriveSession, MicrosoftProfilePhoto); the account's photo is the one set
// by photo(byte[]), else a file photo.png beside the drive folder. It accepts only access tokens the
// MSAL stand-in (stubs/msal) handed out: it records them as system properties
// "msal.stand-in.token.<token>". The JVM points graph.microsoft.com at it (pom.xml surefire argLine:
// jdk.net.hosts.file, javax.net.ssl.trustStore, graph.stand-in.keystore made by keytool in the build).
package stubs.graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Maps each request path onto files under the root folder: route strips the version and drive
 * prefix, turns the root and path-addressed forms (items/<id>:/<relative path>:/<action>) into one
 * item file plus an action, and dispatches on method and action. Ids come from stable(), but an id
 * is found only once id() has met its file since start, so an id kept from an earlier start
 * answers 404 until that item is listed or addressed by path again. Requests run one at a time
 * under the class lock that start and stop share, and each Failure becomes a Graph-style error
 * body.
 */
public final class GraphStandIn {
    private static final String BASE = "https://graph.microsoft.com";
    private static HttpsServer server;
    private static ExecutorService threads;
    private static File root;
    private static String drive;
    private static byte[] photo;
    private static final Map<String, File> items = new HashMap<>();
    private static final Map<String, String> downloads = new HashMap<>();
    private static final Map<String, Upload> uploads = new HashMap<>();

    private static final class Upload {
        final File target; final boolean replace; final ByteArrayOutputStream data = new ByteArrayOutputStream();
        Upload(File target, boolean replace) { this.target = target; this.replace = replace; }
    }

    private static final class Failure extends Exception {
        final int status; final String code;
        Failure(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private GraphStandIn() {}

    /** Serves the drive kept in driveFolder (its files and folders are the drive's items). */
    public static synchronized void start(File driveFolder) throws Exception {
        stop();
        acceptPatch();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("graph.stand-in.password", "changeit").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("graph.stand-in.keystore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        root = driveFolder.getCanonicalFile();
        root.mkdirs();
        drive = stable(root).substring(0, 16).toLowerCase();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", GraphStandIn::handle);
        threads = Executors.newCachedThreadPool();
        server.setExecutor(threads);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) { server.stop(0); threads.shutdownNow(); }
        server = null;
        items.clear(); downloads.clear(); uploads.clear(); photo = null;
    }

    /** The account photo /me/photo/$value serves; null: none (404). */
    public static synchronized void photo(byte[] image) { photo = image; }

    /** Android's HttpURLConnection sends PATCH; the JDK's refuses it unless its method list has it. */
    private static void acceptPatch() throws Exception {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Object base = unsafe.staticFieldBase(field);
        long offset = unsafe.staticFieldOffset(field);
        String[] methods = (String[]) unsafe.getObject(base, offset);
        if (Arrays.asList(methods).contains("PATCH")) return;
        String[] more = Arrays.copyOf(methods, methods.length + 1);
        more[methods.length] = "PATCH";
        unsafe.putObject(base, offset, more);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            synchronized (GraphStandIn.class) { route(exchange, body); }
        } catch (Failure failure) {
            reply(exchange, failure.status, error(failure.code, failure.getMessage()));
        } catch (JSONException invalid) {
            reply(exchange, 400, error("invalidRequest", "Invalid request body."));
        } catch (RuntimeException fault) {
            reply(exchange, 500, error("generalException", String.valueOf(fault)));
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange exchange, byte[] body) throws Failure, IOException, JSONException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/download/") && method.equals("GET")) {
            File file = items.get(downloads.get(path.substring(10)));
            if (file == null || !file.isFile()) throw new Failure(404, "itemNotFound", "The resource could not be found.");
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
            return;
        }
        if (path.startsWith("/upload/")) { upload(exchange, method, path.substring(8), body); return; }
        if (!path.startsWith("/v1.0/")) throw new Failure(400, "BadRequest", "Invalid version.");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || System.getProperty("msal.stand-in.token." + authorization.substring(7)) == null)
            throw new Failure(401, "InvalidAuthenticationToken", "Access token validation failure.");
        path = path.substring(5);
        if (path.equals("/me/photo/$value") && method.equals("GET")) {
            File set = new File(root.getParentFile(), "photo.png");
            if (photo == null && !set.isFile()) throw new Failure(404, "ImageNotFound", "The photo wasn't found.");
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            reply(exchange, 200, photo != null ? photo : Files.readAllBytes(set.toPath()));
            return;
        }
        if (path.equals("/me/drive") && method.equals("GET")) {
            reply(exchange, 200, new JSONObject().put("id", drive).put("driveType", "personal"));
            return;
        }
        String rootId = id(root);
        if (path.startsWith("/me/drive/")) path = "/drives/" + drive + path.substring(9);
        String prefix = "/drives/" + drive + "/";
        if (!path.startsWith(prefix)) throw new Failure(404, "itemNotFound", "The drive could not be found.");
        path = path.substring(prefix.length());
        if (path.equals("root") || path.startsWith("root/") || path.startsWith("root:")) path = "items/" + rootId + path.substring(4);
        if (!path.startsWith("items/")) throw new Failure(400, "invalidRequest", "Unsupported request.");
        String[] parts = path.substring(6).split(":", -1);
        String[] head = parts[0].split("/");
        File file = items.get(decode(head[0]));
        if (file == null || !file.exists()) throw new Failure(404, "itemNotFound", "The resource could not be found.");
        String action = head.length > 1 ? head[1] : "";
        if (parts.length > 1) {
            file = new File(file, decode(parts[1].substring(1)));
            action = parts.length > 2 ? parts[2].substring(1) : "";
            if (!file.getCanonicalFile().getParentFile().getPath().startsWith(root.getPath()))
                throw new Failure(400, "invalidRequest", "Invalid path.");
            if (!file.exists() && !action.equals("createUploadSession"))
                throw new Failure(404, "itemNotFound", "The resource could not be found.");
        }
        String match = exchange.getRequestHeaders().getFirst("If-Match");
        if (match != null && file.exists() && !match.equals(etag(file)))
            throw new Failure(412, "preconditionFailed", "ETag does not match current item's value.");
        JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        switch (method + " " + action) {
            case "GET ": reply(exchange, 200, item(file)); return;
            case "GET children": children(exchange, file, path, query); return;
            case "GET content": {
                String key = UUID.randomUUID().toString();
                downloads.put(key, id(file));
                exchange.getResponseHeaders().set("Location", BASE + "/download/" + key);
                // The download key is never dropped while the server runs, so a Location URL stays
                // usable until stop, and /download/ is answered without any Authorization check.
                reply(exchange, 302, (byte[]) null);
                return;
            }
            case "POST createUploadSession": {
                JSONObject item = request.optJSONObject("item");
                String conflict = item == null ? "replace" : item.optString("@microsoft.graph.conflictBehavior", "replace");
                if (file.isDirectory() || (file.exists() && conflict.equals("fail")))
                    throw new Failure(409, "nameAlreadyExists", "The specified item name already exists.");
                String key = UUID.randomUUID().toString();
                uploads.put(key, new Upload(file, !conflict.equals("fail")));
                // The reported expiry is never checked: a session lasts until its last fragment
                // arrives, a DELETE ends it, or stop runs.
                reply(exchange, 200, new JSONObject().put("uploadUrl", BASE + "/upload/" + key)
                        .put("expirationDateTime", Instant.now().plus(1, ChronoUnit.DAYS).toString())
                        .put("nextExpectedRanges", new JSONArray().put("0-")));
                return;
            }
            case "POST children": {
                File folder = new File(file, request.getString("name"));
                if (!request.has("folder")) throw new Failure(400, "invalidRequest", "Only folders are made here.");
                if (folder.exists()) {
                    if ("fail".equals(request.optString("@microsoft.graph.conflictBehavior", "fail")))
                        throw new Failure(409, "nameAlreadyExists", "The specified item name already exists.");
                } else if (!folder.mkdir()) throw new Failure(400, "invalidRequest", "Invalid folder name.");
                reply(exchange, 201, item(folder));
                return;
            }
            case "PATCH ": {
                JSONObject system = request.optJSONObject("fileSystemInfo");
                if (system != null && system.has("lastModifiedDateTime")) {
                    try { file.setLastModified(OffsetDateTime.parse(system.getString("lastModifiedDateTime")).toInstant().toEpochMilli()); }
                    catch (RuntimeException invalid) { throw new Failure(400, "invalidRequest", "Invalid lastModifiedDateTime."); }
                }
                reply(exchange, 200, item(file));
                return;
            }
            case "DELETE ": {
                if (file.equals(root)) throw new Failure(403, "accessDenied", "The root cannot be deleted.");
                // Deletes at once and for good, children first; OneDrive instead moves a deleted
                // item to its recycle bin.
                delete(file);
                reply(exchange, 204, (byte[]) null);
                return;
            }
            default: throw new Failure(405, "invalidRequest", "Unsupported request.");
        }
    }

    private static void children(HttpExchange exchange, File folder, String path, Map<String, String> query)
            throws IOException, JSONException, Failure {
        if (!folder.isDirectory()) throw new Failure(400, "invalidRequest", "The item is not a folder.");
        String[] names = folder.list();
        Arrays.sort(names);
        // $skiptoken here is a plain offset into the sorted names, unlike Graph's opaque tokens:
        // 450 names with $top 200 give pages starting at 0, 200 and 400, and only the last has no
        // nextLink.
        int top = Integer.parseInt(query.getOrDefault("$top", "200")), skip = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
        JSONArray value = new JSONArray();
        for (int index = skip; index < Math.min(names.length, skip + top); index++) value.put(item(new File(folder, names[index])));
        JSONObject page = new JSONObject().put("value", value);
        if (skip + top < names.length)
            page.put("@odata.nextLink", BASE + "/v1.0/drives/" + drive + "/items/" + id(folder) + "/children?$top=" + top + "&$skiptoken=" + (skip + top));
        reply(exchange, 200, page);
    }

    private static void upload(HttpExchange exchange, String method, String key, byte[] body) throws Failure, IOException, JSONException {
        Upload upload = uploads.get(key);
        if (upload == null) throw new Failure(404, "itemNotFound", "The upload session was not found.");
        if (method.equals("DELETE")) { uploads.remove(key); reply(exchange, 204, (byte[]) null); return; }
        if (!method.equals("PUT")) throw new Failure(405, "invalidRequest", "Unsupported request.");
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long first, last, total;
        try {
            String[] span = range.substring(6).split("[-/]");
            first = Long.parseLong(span[0]); last = Long.parseLong(span[1]); total = Long.parseLong(span[2]);
        } catch (RuntimeException invalid) { throw new Failure(400, "invalidRequest", "Invalid Content-Range."); }
        if (!range.startsWith("bytes ") || last - first + 1 != body.length || last >= total)
            throw new Failure(400, "invalidRequest", "The Content-Range does not match the body.");
        if (first != upload.data.size()) throw new Failure(416, "invalidRange", "The fragment is not the next expected range.");
        upload.data.write(body);
        if (upload.data.size() < total) {
            reply(exchange, 202, new JSONObject().put("nextExpectedRanges", new JSONArray().put(upload.data.size() + "-")));
            return;
        }
        uploads.remove(key);
        boolean existed = upload.target.exists();
        if (existed && !upload.replace) throw new Failure(409, "nameAlreadyExists", "The specified item name already exists.");
        if (!upload.target.getParentFile().isDirectory()) throw new Failure(404, "itemNotFound", "The parent folder was not found.");
        Files.write(upload.target.toPath(), upload.data.toByteArray());
        reply(exchange, existed ? 200 : 201, item(upload.target));
    }

    private static String id(File file) {
        for (Map.Entry<String, File> entry : items.entrySet()) if (entry.getValue().equals(file)) return entry.getKey();
        String id = stable(file);
        items.put(id, file);
        return id;
    }

    /** Ids stay the same from one start to the next, as OneDrive's do (another device sees the same item);
     *  an item deleted and made again (a new inode) has a new id. */
    private static String stable(File file) {
        Object inode = "";
        try { inode = Files.readAttributes(file.toPath(), java.nio.file.attribute.BasicFileAttributes.class).fileKey(); }
        catch (IOException missing) {}
        return UUID.nameUUIDFromBytes((file.getPath() + inode).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase();
    }

    /** Changes with each write (a new modification time), and stays from one start to the next. */
    private static String etag(File file) { return "\"{" + id(file) + "}," + file.lastModified() + "\""; }

    private static void delete(File file) {
        File[] inside = file.listFiles();
        if (inside != null) for (File child : inside) delete(child);
        file.delete();
        items.values().remove(file);
    }

    private static JSONObject item(File file) throws JSONException {
        String modified = Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
        JSONObject item = new JSONObject().put("id", id(file)).put("name", file.equals(root) ? "root" : file.getName())
                .put("eTag", etag(file)).put("size", file.isFile() ? file.length() : 0)
                .put("lastModifiedDateTime", modified)
                .put("fileSystemInfo", new JSONObject().put("lastModifiedDateTime", modified));
        JSONObject parent = new JSONObject().put("driveId", drive);
        if (!file.equals(root)) parent.put("id", id(file.getParentFile()));
        item.put("parentReference", parent);
        if (file.isDirectory()) item.put("folder", new JSONObject().put("childCount", file.list().length));
        return item;
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                    .put("innerError", new JSONObject().put("date", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                            .put("request-id", UUID.randomUUID().toString())));
        } catch (JSONException impossible) { throw new AssertionError(impossible); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
        }
        return query;
    }

    private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
