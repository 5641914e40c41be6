/*
 * Walks a folder picked through the Storage Access Framework once, in the constructor, and records
 * each drawing or font file in three ways: by lower-cased relative path, by lower-cased file name
 * and by document key. root and resolve copy documents into a private cache directory and reuse
 * copies by document key. A second map links each cache file back to its entry, so resolve can
 * read a reference relative to the folder of the file that made it, and snapshot can report
 * relative paths. Depth, entry count, file count and byte limits stop the scan or the copy with an
 * IOException. close deletes the cache, and the constructor calls it when indexing fails.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Indexes a selected XREF folder and copies referenced drawings and fonts into bounded cache files. */
final class XrefFiles implements NativeCad.Resolver, AutoCloseable {
    /**
     * Caps the total bytes copied for referenced files, and also caps any single file that
     * DrawingProject.isProject accepts.
     */
    private static final long TOTAL_LIMIT = 512L * 1024L * 1024L;
    /**
     * The per-file cap for referenced drawings that are neither fonts nor projects.
     */
    private static final long FILE_LIMIT = 256L * 1024L * 1024L;

    private final Context context;
    private final Uri tree;
    private final File cache;
    /**
     * Lower-cased relative path to entry; two paths that differ only in case are rejected during
     * indexing.
     */
    private final Map<String, Entry> relative = new HashMap<>();
    /**
     * Lower-cased file name to every entry with that name, used when a reference matches only by
     * its last segment.
     */
    private final Map<String, List<Entry>> names = new HashMap<>();
    /**
     * Document key to its cache copy, so each document is copied at most once.
     */
    private final Map<String, File> files = new HashMap<>();
    /**
     * Cache file path, both absolute and canonical, back to the entry it was copied from.
     */
    private final Map<String, Entry> local = new HashMap<>();
    private final Map<String, Entry> documents = new HashMap<>();
    /**
     * Document IDs already listed, so a folder reached twice is skipped.
     */
    private final Set<String> directories = new HashSet<>();
    private int scanned;
    /**
     * Bytes copied for referenced files only; the root file is not counted.
     */
    private long copied;

    private static final class Entry { final Uri uri; final String relative;
        Entry(Uri uri, String relative) { this.uri = uri; this.relative = relative; } }

    XrefFiles(Context context, Uri tree) throws IOException {
        this.context = context;
        this.tree = tree;
        // A random name gives each instance its own directory, and mkdir fails if it already
        // exists.
        cache = new File(context.getCacheDir(), "xref-" + UUID.randomUUID());
        if (!cache.mkdir()) throw new IOException("Cannot create XREF cache");
        if (tree != null) {
            try { index(DocumentsContract.getTreeDocumentId(tree), "", 0); }
            catch (Exception e) { close(); throw new IOException("Cannot index XREF folder: " + e.getMessage(), e); }
        }
    }

    /**
     * Authority plus document ID, so one document reached through different tree URIs gets the
     * same key; URIs that are not document URIs fall back to their full string.
     */
    private static String key(Uri uri) {
        try { return uri.getAuthority() + ":" + DocumentsContract.getDocumentId(uri); }
        catch (Exception e) { return uri.toString(); }
    }

    private void index(String documentId, String prefix, int depth) throws IOException {
        // The tree root is depth 0, so nesting down to depth 12 is allowed.
        if (depth > 12) throw new IOException("XREF folder nesting exceeds 12 levels");
        if (!directories.add(documentId)) return;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        String[] projection = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor c = context.getContentResolver().query(children, projection, null, null, null)) {
            if (c == null) throw new IOException("Cannot list XREF folder");
            while (c.moveToNext()) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("Import cancelled");
                // Counts every row in every folder, including folders and skipped files.
                if (++scanned > 20000) throw new IOException("Selected folder has too many entries; choose a narrower folder");
                String childId = c.getString(0), display = c.getString(1), type = c.getString(2);
                // A name with a separator would corrupt the relative paths built from it, so it is
                // skipped.
                if (display == null || display.contains("/") || display.contains("\\")) continue;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {
                    // The prefix builds up the relative path: "plans/" plus "a.dwg" gives
                    // "plans/a.dwg".
                    index(childId, prefix + display + "/", depth + 1); continue;
                }
                String lower = display.toLowerCase(Locale.ROOT);
                if (!lower.endsWith(".dwg") && !lower.endsWith(".dxf")
                        && !lower.endsWith(".ttf") && !lower.endsWith(".otf")) continue;
                // Checked before adding, so at most 2000 files are recorded, and fonts count too.
                if (relative.size() >= 2000) throw new IOException("More than 2000 drawings in XREF folder");
                Entry entry = new Entry(DocumentsContract.buildDocumentUriUsingTree(tree, childId),
                        prefix + display);
                String normalized = entry.relative.toLowerCase(Locale.ROOT);
                if (relative.putIfAbsent(normalized, entry) != null)
                    throw new IOException("Ambiguous case-insensitive XREF path: " + entry.relative);
                // Keyed by lower-cased name only, so "A.dwg" in two folders ends up as two
                // candidates under "a.dwg".
                names.computeIfAbsent(lower, __ -> new ArrayList<>()).add(entry);
                documents.put(key(entry.uri), entry);
            }
        }
    }
    /**
     * If the picked file is inside the indexed tree, its relative path is kept; otherwise the
     * given name stands in for it. The root copy skips the size limits.
     */
    File root(Uri uri, String name) throws IOException {
        Entry entry = documents.get(key(uri));
        if (entry == null) entry = new Entry(uri, name);
        return copy(entry, true);
    }
    DrawingProject.Snapshot snapshot(File root, String name) throws IOException {
        DrawingProject.Snapshot result = new DrawingProject.Snapshot(root, name);
        // Root lookup is by absolute path, which copy records for every cache file.
        Entry r = local.get(root.getAbsolutePath());
        if (r != null) result.sourceRelativePath = r.relative;
        for (File f : files.values()) {
            // The root is reported as the source, not as one of its own references.
            if (f.equals(root)) continue;
            Entry e = local.get(f.getAbsolutePath());
            if (e != null) result.references.put(e.relative, f);
        }
        return result;
    }

    private File copy(Entry entry, boolean root) throws IOException {
        String k = key(entry.uri);
        File exact = files.get(k);
        // Reusing a copy leaves the file count and byte count untouched.
        if (exact != null) return exact;
        // Checked before copying, so at most 64 cache files, root included.
        if (files.size() >= 64) throw new IOException("XREF file limit exceeded (64)");
        // Named from the current count, so the third copy becomes drawing-2.cad.
        File out = new File(cache, "drawing-" + files.size() + ".cad");
        try (InputStream in = context.getContentResolver().openInputStream(entry.uri);
             OutputStream o = new FileOutputStream(out)) {
            if (in == null) throw new IOException("Cannot read XREF: " + entry.relative);
            byte[] buffer = new byte[65536];
            long total = 0;
            for (int r; (r = in.read(buffer)) != -1; ) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("Import cancelled");
                total += r;
                if (!root) copied += r;
                long fileLimit = entry.relative.toLowerCase(Locale.ROOT).matches(".*\\.(ttf|otf)$") ? DrawingFonts.FILE_LIMIT
                        : DrawingProject.isProject(entry.relative) ? TOTAL_LIMIT : FILE_LIMIT;
                // Checked after a chunk is read but before it is written, so a file that goes over
                // the limit is never fully written.
                if (!root && (total > fileLimit || copied > TOTAL_LIMIT))
                    throw new IOException("XREF file/batch size limit exceeded");
                o.write(buffer, 0, r);
            }
        } catch (Exception e) { out.delete(); throw e; }
        files.put(k, out);
        local.put(out.getAbsolutePath(), entry);
        // The canonical path is also recorded, so a sourcePath in either form finds the entry.
        local.put(out.getCanonicalPath(), entry);
        return out;
    }
    /**
     * Drops empty and "." segments and pops one segment for each ".."; "a/../b.dwg" becomes
     * "b.dwg", while "../b.dwg" escapes the root and returns null. The result is lower-cased to
     * match the keys.
     */
    private static String normalize(String requested) {
        ArrayDeque<String> parts = new ArrayDeque<>();
        for (String part : requested.replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (parts.isEmpty()) return null;
                parts.removeLast();
                continue;
            }
            parts.add(part);
        }
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) out.append('/');
            out.append(part);
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }

    @Override public String resolve(String requested, String sourcePath) throws IOException {
        // An empty string means the reference was not found.
        if (tree == null || requested == null) return "";
        String path = requested.replace('\\', '/');
        // A leading slash or a drive prefix such as "C:" marks the path as absolute, and only the
        // file-name fallback applies to it.
        boolean absolute = path.startsWith("/")
                || path.matches("^[A-Za-z]:.*");
        Entry referencing = local.get(sourcePath);
        String base = "";
        if (referencing != null) {
            int slash = referencing.relative.lastIndexOf('/');
            // Resolves against the folder of the file making the reference: "plans/site.dwg" gives
            // the base "plans/".
            if (slash >= 0) base = referencing.relative.substring(0, slash + 1);
        }
        Entry entry = null;
        String normalized = absolute ? null : normalize(base + path);
        if (normalized != null) entry = relative.get(normalized);
        if (entry == null) {
            String leaf = path.substring(path.lastIndexOf('/') + 1)
                    .toLowerCase(Locale.ROOT);
            List<Entry> candidates = names.get(leaf);
            // Accepted only when the name matches exactly one file; an ambiguous name resolves to
            // "".
            if (candidates != null && candidates.size() == 1) entry = candidates.get(0);
        }
        if (entry == null) return "";
        // Copied as a reference, so it counts toward the byte and file limits.
        return copy(entry, false).getAbsolutePath();
    }
    @Override public void close() {
        File[] all = cache.listFiles();
        // Deletes the files, then the directory; the directory delete only works when it is empty,
        // and copy writes only flat files into it.
        if (all != null) for (File f : all) f.delete();
        cache.delete();
    }
}
