/*
 * Creates uniquely named export files in a cache subdirectory and serves them read-only to other
 * apps through content URIs. create picks the file, the caller writes it, and uri turns its name
 * into a content URI. openFile and query then resolve that URI back through file, which accepts
 * only existing pdf, dwg, dxf or zaldalix files directly inside the directory. Each create deletes
 * files in the directory older than 24 hours.
 */
package bg.zaldalix.viewer;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public final class LayoutShareProvider extends ContentProvider {
    static final String AUTHORITY = "bg.zaldalix.viewer.layout-share";

    static File create(Context context, String title) throws IOException {
        return create(context, title, "pdf");
    }

    static File create(Context context, String title, String extension) throws IOException {
        // Only these four extensions are accepted, matching the pattern file checks when the URI
        // is opened.
        if (!extension.matches("pdf|dwg|dxf|zaldalix")) throw new IOException("Unsupported share format");
        File dir = new File(context.getCacheDir(), "layout-share");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create layout share cache");
        File[] old = dir.listFiles();
        if (old != null) for (File file : old) {
            if (file.isFile() && System.currentTimeMillis() - file.lastModified() > 86400000L) file.delete();
        }
        // Path separators, reserved characters and control characters become underscores, so "Plan
        // A/B" becomes "Plan A_B". Names over 100 characters are cut, and blank ones become
        // "Layout".
        String safe = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (safe.length() > 100) safe = safe.substring(0, 100);
        if (safe.trim().isEmpty()) safe = "Layout";
        // The random UUID prefix is 36 characters plus "_", which is the 37 characters that query
        // strips from display names.
        return new File(dir, UUID.randomUUID() + "_" + safe + "." + extension);
    }

    static Uri uri(File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(file.getName()).build();
    }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            // Canonical paths resolve ".." and links, so a name resolving anywhere other than
            // directly inside the share directory is rejected. Every failure becomes
            // FileNotFoundException.
            if (!AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1) throw new IOException();
            File root = new File(getContext().getCacheDir(), "layout-share").getCanonicalFile();
            File file = new File(root, uri.getLastPathSegment()).getCanonicalFile();
            if (!root.equals(file.getParentFile()) || !file.isFile() || !file.getName().matches(".*\\.(pdf|dwg|dxf|zaldalix)")) throw new IOException();
            return file;
        } catch (IOException ex) {
            throw new FileNotFoundException("Shared drawing is unavailable");
        }
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // "zaldalix" files fall through to octet-stream.
        if (name != null && name.endsWith(".dwg")) return "image/vnd.dwg";
        if (name != null && name.endsWith(".dxf")) return "image/vnd.dxf";
        if (name != null && name.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", including "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Shared layouts are read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            // A null projection reports display name and size; requested columns other than these
            // two stay null in the row.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            String name = file.getName();
            // Removes the UUID prefix, so "…-…_Plan.pdf" is shown as "Plan.pdf".
            if (name.length() > 37) name = name.substring(37);
            for (int i=0; i<row.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = name;
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ex) { return null; }
    }
    @Override public boolean onCreate() { return true; }
    /**
     * Writing through the provider is unsupported; files only enter the directory through create.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
