/*
 * Talks to Microsoft Graph on behalf of one account owner: it resolves the drive root, lists
 * folders, downloads and uploads drawings, and keeps a folder in the drive root as a session
 * marker that works like a lease. Most calls go through graph(), which resolves routes against the
 * Graph v1.0 base, checks the URL, fetches a token for the owner and turns non-2xx replies into
 * OneDriveHttp failures. Items carry their owning account, and the methods that take an Item check
 * that it belongs to this client before any request. A lease is created or inspected by
 * acquireLease, kept alive by renewLease with If-Match on its eTag, and deleted by releaseLease
 * only when the marker is empty.
 */
package bg.zaldalix.viewer;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OneDriveClient {
    /**
     * Called once per graph() request and once per download, so token refresh is left to the
     * implementation.
     */
    interface Tokens { String get(String owner) throws IOException; }
    /**
     * Immutable snapshot of a drive entry; modifiedAt is derived from the modified text by
     * OneDriveDates.parse.
     */
    static final class Item {
        final String owner, drive, id, parent, name, etag, modified;
        final long size, modifiedAt; final boolean folder;
        Item(String owner, String drive, String id, String parent, String name, String etag, long size, boolean folder) {
            this(owner, drive, id, parent, name, etag, size, folder, "");
        }
        Item(String owner, String drive, String id, String parent, String name, String etag, long size, boolean folder,
             String modified) {
            this.owner = owner; this.drive = drive; this.id = id; this.parent = parent; this.name = name; this.etag = etag;
            // A null modified value becomes "" so json() and the parser always receive a string.
            this.size = size; this.folder = folder; this.modified = modified == null ? "" : modified;
            modifiedAt = OneDriveDates.parse(this.modified);
        }
        /**
         * Writes the same keys that stored() reads back, so an Item survives a JSON round trip.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("owner", owner).put("drive", drive).put("id", id).put("parent", parent)
                    .put("name", name).put("etag", etag).put("size", size).put("folder", folder)
                    .put("lastModifiedDateTime", modified);
        }
        /**
         * owner, drive, id, parent and name are required (getString throws); etag, size, folder
         * and modified default to "", 0, false and "".
         */
        static Item stored(JSONObject o) throws JSONException {
            return new Item(o.getString("owner"), o.getString("drive"), o.getString("id"), o.getString("parent"),
                    o.getString("name"), o.optString("etag"), o.optLong("size"), o.optBoolean("folder"),
                    o.optString("lastModifiedDateTime"));
        }
    }
    static final class Lease {
        final String id, tag; final long renewed; final int childCount;
        Lease(JSONObject o) throws IOException {
            id = o.optString("id"); tag = o.optString("eTag");
            JSONObject system = o.optJSONObject("fileSystemInfo");
            // fileSystemInfo.lastModifiedDateTime is preferred because patchLease writes that
            // field; the top-level value is used when it is absent.
            renewed = OneDriveDates.parse(system == null ? o.optString("lastModifiedDateTime")
                    : system.optString("lastModifiedDateTime", o.optString("lastModifiedDateTime")));
            JSONObject folder = o.optJSONObject("folder");
            // -1 means the child count is unknown, which makes releaseLease query the children
            // before deleting.
            childCount = folder == null ? -1 : folder.optInt("childCount", -1);
            // A marker must be a folder with an id and eTag, so an ordinary file with the marker
            // name is rejected here.
            if (id.isEmpty() || tag.isEmpty() || folder == null) throw new IOException("Invalid OneDrive session marker.");
        }
    }
    /**
     * In every result acquireLease returns, exactly one of owned and peer is non-null.
     */
    static final class LeaseResult { final Lease owned, peer; LeaseResult(Lease own, Lease peer) { owned = own; this.peer = peer; } }

    private final Tokens tokens; private final OneDriveHttp http; private final String owner;
    OneDriveClient(Context context, String owner) { this(owner, new MicrosoftSignIn(context)::token, new OneDriveHttp()); }
    OneDriveClient(String owner, Tokens tokens, OneDriveHttp http) {
        this.owner = owner; this.tokens = tokens; this.http = http;
    }
    /**
     * URLEncoder uses form encoding, which turns spaces into "+"; path segments need %20, so "My
     * Plan.dwg" becomes "My%20Plan.dwg".
     */
    static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); } catch (UnsupportedEncodingException impossible) { throw new AssertionError(impossible); } }
    static String path(Item item) { return "/drives/" + encode(item.drive) + "/items/" + encode(item.id); }

    private JSONObject graph(String method, String route, Map<String, String> headers, JSONObject body) throws IOException {
        return graph(method, route, headers, body, "Reading OneDrive information");
    }
    private JSONObject graph(String method, String route, Map<String, String> headers, JSONObject body, String operation) throws IOException {
        // Absolute routes arrive from @odata.nextLink paging; relative routes get the Graph v1.0
        // prefix.
        String url = route.startsWith("https:") ? route : "https://graph.microsoft.com/v1.0" + route;
        // The URL is checked before the token is fetched, so a rejected page link never receives a
        // bearer token.
        if (!OneDriveHttp.graph(OneDriveHttp.https(url))) throw new IOException("OneDrive returned an invalid Graph page URL.");
        byte[] encoded = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        Map<String, String> allHeaders = new HashMap<>();
        if (headers != null) allHeaders.putAll(headers);
        if (encoded != null) allHeaders.put("Content-Type", "application/json");
        String token = tokens.get(owner);
        try (OneDriveHttp.Reply reply = http.request(method, url, token, allHeaders, encoded, 0, encoded == null ? 0 : encoded.length)) {
            if (reply.status < 200 || reply.status >= 300) throw OneDriveHttp.failure(reply, operation);
            // A 204 reply has no body; an empty object lets callers' optString calls fall back to
            // their defaults.
            return reply.status == 204 ? new JSONObject() : reply.json();
        }
    }

    /**
     * parentReference, when present, overrides the supplied drive and parent; otherwise the
     * caller's values are kept.
     */
    private Item item(JSONObject o, String drive, String defaultParent) throws IOException {
        try {
            JSONObject parent = o.optJSONObject("parentReference");
            String actualDrive = parent == null ? drive : parent.optString("driveId", drive);
            String actualParent = parent == null ? defaultParent : parent.optString("id", defaultParent);
            String id = o.getString("id"), name = o.getString("name");
            // Empty identity fields are raised as JSONException so they end in the same
            // IOException as missing keys.
            if (id.isEmpty() || actualDrive.isEmpty() || name.isEmpty()) throw new JSONException("missing item identity");
            return new Item(owner, actualDrive, id, actualParent, name, o.optString("eTag"), o.optLong("size"), o.has("folder"), o.optString("lastModifiedDateTime"));
        } catch (JSONException invalid) { throw new IOException("OneDrive returned incomplete file information."); }
    }
    Item root() throws IOException {
        String drive = graph("GET", "/me/drive", null, null).optString("id");
        if (drive.isEmpty()) throw new IOException("This Microsoft account does not have an available OneDrive.");
        // The root has no parentReference here, so its parent falls back to "".
        return item(graph("GET", "/drives/" + encode(drive) + "/root", null, null), drive, "");
    }
    /**
     * Passing the old drive and parent keeps them when the reply lacks a parentReference.
     */
    Item refresh(Item item) throws IOException { checkOwner(item); return item(graph("GET", path(item), null, null), item.drive, item.parent); }
    List<Item> children(Item folder) throws IOException {
        checkOwner(folder); List<Item> result = new ArrayList<>();
        // Each page asks for at most 200 entries and only the fields item() reads.
        String route = path(folder) + "/children?$top=200&$select=id,name,size,eTag,folder,parentReference,lastModifiedDateTime";
        Set<String> pages = new HashSet<>();
        while (route != null && !route.isEmpty()) {
            // The set stops a nextLink that repeats a page, and a 101st distinct page fails,
            // capping a listing at 100 pages.
            if (!pages.add(route) || pages.size() > 100) throw new IOException("This OneDrive folder is too large. Choose a smaller folder.");
            JSONObject body = graph("GET", route, null, null); JSONArray values = body.optJSONArray("value");
            if (values == null) throw new IOException("OneDrive returned an invalid folder listing.");
            for (int i = 0; i < values.length(); i++) {
                try {
                    Item child = item(values.getJSONObject(i), folder.drive, folder.id);
                    // Session marker folders are hidden; other entries are kept only if they are
                    // folders, CAD drawings or PDFs.
                    if (!child.name.startsWith("ZaldaLix-session-") &&
                            (child.folder || cadFile(child.name) || PdfFiles.named(child.name))) result.add(child);
                } catch (JSONException invalid) { throw new IOException("OneDrive returned an invalid item."); }
            }
            // optString yields "" when no nextLink is present, which ends the loop.
            route = body.optString("@odata.nextLink");
            // Checked after each whole page, so the list can briefly exceed 10000 before this
            // fails.
            if (result.size() > 10000) throw new IOException("This OneDrive folder contains too many drawings.");
        }
        // false sorts before true, so folders come first, then names in case-insensitive order.
        result.sort(Comparator.comparing((Item item) -> !item.folder).thenComparing(item -> item.name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Tries to create the marker folder with conflictBehavior fail; a 409 or 412 means it already
     * exists, so the existing marker is read and either renewed (same id as ownId), deleted when
     * stale, or returned as a peer. A marker that vanishes or changes between steps leads to a
     * second attempt.
     */
    LeaseResult acquireLease(String name, String ownId) throws IOException {
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                JSONObject body = new JSONObject().put("name", name).put("folder", new JSONObject())
                        .put("@microsoft.graph.conflictBehavior", "fail");
                return new LeaseResult(new Lease(graph("POST", "/me/drive/root/children", null, body)), null);
            } catch (OneDriveHttp.Problem problem) {
                if (problem.status != 409 && problem.status != 412) throw problem;
            } catch (JSONException impossible) { throw new IOException(impossible); }
            try {
                Lease peer = readLease(name);
                // The caller already holds this marker, so it is renewed instead of reported as a
                // peer.
                if (peer.id.equals(ownId)) return new LeaseResult(patchLease(peer), null);
                // A timestamp that does not parse to a positive value cannot prove staleness, so
                // the attempt fails instead of deleting.
                if (peer.renewed <= 0) throw new IOException("OneDrive session timestamp unavailable.");
                // A marker not renewed within three minutes is treated as abandoned and removed before retrying.
                if (System.currentTimeMillis() - peer.renewed > 180_000) releaseLease(peer);
                else return new LeaseResult(null, peer);
            } catch (FileNotFoundException ignored) {
            } catch (OneDriveHttp.Problem seen) { if (seen.status != 412) throw seen; }
        }
        // Reached only when both attempts ended in deletion, disappearance or a 412.
        throw new IOException("OneDrive session changed while checking. Retrying.");
    }
    Lease readLease(String name) throws IOException {
        // The no-cache header asks for the current marker, which matters because staleness is
        // judged from its timestamp.
        return new Lease(graph("GET", "/me/drive/root:/" + encode(name) + "?$select=id,eTag,folder,fileSystemInfo,lastModifiedDateTime",
                Collections.singletonMap("Cache-Control", "no-cache"), null));
    }
    /**
     * On 412 the marker is reread; if it has the same id, the patch is retried with the fresh
     * eTag. Otherwise the original failure is rethrown, with any reread failure attached as
     * suppressed.
     */
    Lease renewLease(String name, Lease owned) throws IOException {
        try { return patchLease(owned); }
        catch (OneDriveHttp.Problem problem) {
            if (problem.status != 412) throw problem;
            try {
                Lease current = readLease(name);
                if (current.id.equals(owned.id)) return patchLease(current);
            } catch (IOException verification) { problem.addSuppressed(verification); }
            throw problem;
        }
    }
    /**
     * Writes the current UTC time, to the second, into fileSystemInfo with If-Match on the known
     * eTag, so only the holder of the latest tag can renew. Callers must keep the returned Lease,
     * because its tag replaces the old one.
     */
    private Lease patchLease(Lease owned) throws IOException {
        try {
            SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            clock.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = clock.format(new Date());
            JSONObject body = new JSONObject().put("fileSystemInfo", new JSONObject().put("lastModifiedDateTime", now));
            return new Lease(graph("PATCH", "/me/drive/items/" + encode(owned.id) + "?$select=id,eTag,folder,fileSystemInfo,lastModifiedDateTime",
                    Collections.singletonMap("If-Match", owned.tag), body));
        } catch (JSONException impossible) { throw new IOException(impossible); }
    }
    void releaseLease(Lease owned) throws IOException {
        String route = "/me/drive/items/" + encode(owned.id);
        // A known non-zero child count means files were put in the marker, so it is never deleted.
        if (owned.childCount > 0) throw new IOException("OneDrive session marker contains files.");
        if (owned.childCount < 0) {
            // With an unknown count, a one-entry children query must come back empty before
            // deletion.
            JSONArray values = graph("GET", route + "/children?$top=1&$select=id", null, null).optJSONArray("value");
            if (values == null || values.length() != 0) throw new IOException("Could not verify an empty OneDrive session marker.");
        }
        // If-Match makes the delete fail with 412 when someone renewed the marker after it was
        // read.
        graph("DELETE", route, Collections.singletonMap("If-Match", owned.tag), null);
    }
    /**
     * Suffix check is case-insensitive, so "PLAN.DWG" qualifies.
     */
    static boolean cadFile(String name) { String lower = name.toLowerCase(Locale.ROOT); return lower.endsWith(".dwg") || lower.endsWith(".dxf") || lower.endsWith(".zaldalix"); }
    static void validName(String name) throws IOException {
        // Names must be 1–240 characters, have no leading or trailing whitespace, not end in a
        // dot, and carry a CAD extension.
        if (name == null || name.isEmpty() || name.length() > 240 || !name.equals(name.trim()) ||
                name.endsWith(".") || name.matches("") || !cadFile(name))
            throw new IOException("Choose a valid filename ending in .dwg, .dxf or .zaldalix.");
    }
    Item destination(Item folder, String name) throws IOException {
        checkOwner(folder); validName(name);
        String route = path(folder) + ":/" + encode(name);
        // A 404 yields a placeholder with empty id and etag, which upload() treats as a new file.
        try { return item(graph("GET", route, null, null, "Checking the OneDrive save destination"), folder.drive, folder.id); }
        catch (FileNotFoundException missing) { return new Item(owner, folder.drive, "", folder.id, name, "", 0, false); }
    }
    Item download(Item item, File target, long maximum) throws IOException {
        // A fresh copy gives the current size and eTag, so an oversized file is refused before any
        // bytes are transferred.
        Item current = refresh(item);
        if (current.folder || current.size > maximum) throw new IOException("The OneDrive drawing exceeds the mobile file limit.");
        String route = "https://graph.microsoft.com/v1.0" + path(current) + "/content", bearer = tokens.get(owner); long received = 0;
        try {
            for (int redirects = 0; redirects < 6; redirects++) {
                try (OneDriveHttp.Reply reply = http.request("GET", route, bearer, null, null, 0, 0)) {
                    if (reply.status == 301 || reply.status == 302 || reply.status == 303 || reply.status == 307 || reply.status == 308) {
                        if (reply.location == null) throw new IOException("OneDrive returned an invalid download redirect.");
                        // The bearer token is dropped after the first redirect, so the redirected
                        // host never receives it; at most six requests are made.
                        route = OneDriveHttp.https(reply.location).toString(); bearer = null; continue;
                    }
                    if (reply.status != 200) throw OneDriveHttp.failure(reply, "Downloading the OneDrive file");
                    try (OutputStream output = new FileOutputStream(target)) {
                        byte[] buffer = new byte[65536]; int read;
                        while ((read = reply.body.read(buffer)) != -1) {
                            // Interruption is checked once per 64 KiB buffer, so cancellation
                            // stops within one read.
                            if (Thread.currentThread().isInterrupted()) throw new IOException("OneDrive download cancelled.");
                            // The count is checked while streaming because the server size can
                            // differ from the bytes actually sent.
                            received += read; if (received > maximum) throw new IOException("The OneDrive drawing exceeds the mobile file limit.");
                            output.write(buffer, 0, read);
                        }
                    }
                }
                Item confirmed = refresh(current);
                // The eTag must be unchanged since the pre-download refresh and the byte count
                // must equal the server size, so a file edited mid-transfer is rejected.
                if (!current.etag.equals(confirmed.etag) || confirmed.size != received || received == 0)
                    throw new IOException("The OneDrive file changed while downloading. Please open it again.");
                return confirmed;
            }
            throw new IOException("OneDrive returned too many download redirects.");
        } catch (IOException failure) { target.delete(); throw failure; }
    }

    /**
     * Uses a resumable upload session: creates it, sends the file in 5 MiB chunks whose positions
     * the server must confirm, and cancels the session unless the final chunk returns the saved
     * item.
     */
    Item upload(Item target, File source) throws IOException {
        checkOwner(target); validName(target.name); long length = source.length();
        if (!source.isFile() || length <= 0 || length > Long.MAX_VALUE) throw new IOException("The exported drawing is empty or exceeds the mobile file limit.");
        Map<String, String> headers = new HashMap<>(); String route;
        if (!target.id.isEmpty()) {
            if (target.etag.isEmpty()) throw new IOException("Open the latest OneDrive file before overwriting it.");
            // An eTag that changed on the server fails like a 412 before any session is created,
            // and If-Match repeats the check on the server.
            Item latest = refresh(target); if (!target.etag.equals(latest.etag)) throw OneDriveHttp.failure(412);
            headers.put("If-Match", target.etag);
            route = path(target) + "/createUploadSession";
        } else route = "/drives/" + encode(target.drive) + "/items/" + encode(target.parent) + ":/" + encode(target.name) + ":/createUploadSession";
        JSONObject body = new JSONObject();
        try {
            // "fail" keeps a new upload from overwriting a file that appeared with the same name;
            // existing items use "replace".
            JSONObject item = new JSONObject().put("@microsoft.graph.conflictBehavior", target.id.isEmpty() ? "fail" : "replace");
            if (target.id.isEmpty()) item.put("name", target.name);
            body.put("item", item);
        } catch (JSONException impossible) { throw new AssertionError(impossible); }
        JSONObject session;
        try {
            session = graph("POST", route, headers, body, "Creating the OneDrive upload session");
        } catch (OneDriveHttp.Problem problem) {
            // Only overwrites of existing items retry, with an empty body, when OneDriveHttp
            // reports a session-compatibility problem.
            if (target.id.isEmpty() || !problem.sessionCompatibility()) throw problem;
            session = graph("POST", route, headers, new JSONObject(), "Creating the OneDrive upload session");
        }
        // The upload URL goes through OneDriveHttp.https before any bytes are sent.
        String uploadUrl = session.optString("uploadUrl"); OneDriveHttp.https(uploadUrl);
        long offset = 0; byte[] buffer = new byte[5 * 1024 * 1024]; boolean complete = false;
        try (InputStream input = new FileInputStream(source)) {
            while (offset < length) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("OneDrive upload cancelled.");
                // For example, a 12 MiB file goes out as chunks of 5, 5 and 2 MiB.
                int wanted = (int) Math.min(buffer.length, length - offset), read = 0;
                // A single read may return fewer bytes than asked, so reading repeats until the
                // chunk is full or the stream ends.
                while (read < wanted) {
                    int part = input.read(buffer, read, wanted - read); if (part == -1) break; read += part;
                }
                // A short chunk means the file shrank after its length was taken.
                if (read != wanted) throw new IOException("The exported file changed during upload.");
                Map<String, String> chunk = new HashMap<>();
                chunk.put("Content-Type", "application/octet-stream");
                // The range end is inclusive: the first chunk of a 12 MiB file is "bytes
                // 0-5242879/12582912".
                chunk.put("Content-Range", "bytes " + offset + "-" + (offset + read - 1) + "/" + length);
                // The upload URL carries its own authorization, so no bearer token is sent.
                try (OneDriveHttp.Reply reply = http.request("PUT", uploadUrl, null, chunk, buffer, 0, read)) {
                    // A 200 or 201 means the upload is committed; it is accepted only on the last
                    // chunk, with a matching size, id and eTag.
                    if (reply.status == 200 || reply.status == 201) {
                        if (offset + read != length) throw new IOException("OneDrive committed an incomplete upload.");
                        Item saved = item(reply.json(), target.drive, target.parent);
                        if (saved.size != length || saved.id.isEmpty() || saved.etag.isEmpty())
                            throw new IOException("OneDrive did not confirm the complete saved file.");
                        complete = true; return saved;
                    }
                    if (reply.status != 202) throw OneDriveHttp.failure(reply, "Uploading the OneDrive file");
                    JSONArray expected = reply.json().optJSONArray("nextExpectedRanges");
                    String nextRange = expected == null ? "" : expected.optString(0);
                    // A 202 must name the next range starting right after this chunk; otherwise
                    // the offsets no longer match the server.
                    if (!nextRange.startsWith((offset + read) + "-"))
                        throw new IOException("OneDrive could not confirm the upload position. Try Save As again.");
                    offset += read;
                }
            }
            // Reached if every chunk got a 202 and none returned the saved item.
            throw new IOException("OneDrive did not confirm the saved file. Check OneDrive before retrying.");
        } finally {
            // Unless the upload completed, the session is deleted, and any error from that delete
            // is ignored so the original failure propagates.
            if (!complete) {
                try {
                    try (OneDriveHttp.Reply ignored = http.request("DELETE", uploadUrl, null, null, null, 0, 0)) {}
                } catch (IOException ignored) {}
            }
        }
    }
    /**
     * Compares the item's owner with this client's owner, so items from another signed-in account
     * are rejected.
     */
    private void checkOwner(Item item) throws IOException { if (!owner.equals(item.owner)) throw new IOException("This drawing belongs to a different Microsoft account."); }
}
