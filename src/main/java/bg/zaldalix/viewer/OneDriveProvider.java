package bg.zaldalix.viewer;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes remembered OneDrive items to other apps read-only, through random,
 * unguessable content URIs.
 */
public final class OneDriveProvider extends ContentProvider {
    static final String AUTHORITY = "bg.zaldalix.viewer.onedrive";
    /**
     * Guards the scan-then-write steps in remember and update, so that concurrent callers cannot
     * make two tokens for one item.
     */
    private static final Object lock = new Object();

    /**
     * Checks only scheme and authority; key() enforces the shape of the path.
     */
    static boolean is(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && AUTHORITY.equals(uri.getAuthority());
    }

    /** Store the Graph item metadata under a random token, reusing an existing token for the same item. */
    static Uri remember(Context context, OneDriveClient.Item item) throws IOException {
        synchronized (lock) {
            SharedPreferences store = context.getSharedPreferences("onedrive-files",
                    Context.MODE_PRIVATE);
            // A linear scan over every stored entry; entries that are not valid JSON are skipped.
            for (Map.Entry<String, ?> existing : store.getAll().entrySet()) {
                try {
                    OneDriveClient.Item stored = OneDriveClient.Item.stored(
                            new JSONObject(String.valueOf(existing.getValue())));
                    // Owner and drive must match; items are then compared by id when the new item
                    // has one, and otherwise only against stored items that also lack an id and
                    // have the same parent and name.
                    if (item.owner.equals(stored.owner) && item.drive.equals(stored.drive) &&
                            (!item.id.isEmpty() ? item.id.equals(stored.id)
                                    : stored.id.isEmpty() && item.parent.equals(stored.parent) &&
                                    item.name.equals(stored.name))) {
                        String token = existing.getKey();
                        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                .authority(AUTHORITY).appendPath("item").appendPath(token).build();
                        // While a staged upload is waiting, the stored metadata is left alone;
                        // otherwise names and location are refreshed but the stored eTag, size and
                        // modified time are kept.
                        if (!hasPending(context, uri))
                            update(context, uri, new OneDriveClient.Item(
                                    item.owner, item.drive, item.id, item.parent,
                                    item.name, stored.etag, stored.size, item.folder,
                                    stored.modified));
                        return uri;
                    }
                } catch (JSONException ignored) { }
            }
            // New tokens stop once 1000 entries are stored; reusing a token above does not count
            // against this.
            if (store.getAll().size() >= 1000)
                throw new IOException("Too many cached OneDrive links. Remove old app data before adding more.");
            // A random UUID string is 36 lowercase hex digits and hyphens, which is exactly what
            // key() accepts.
            String token = UUID.randomUUID().toString();
            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(AUTHORITY).appendPath("item").appendPath(token).build();
            if (!hasPending(context, uri)) update(context, uri, item);
            return uri;
        }
    }

    /**
     * Reads one entry without the lock; a well-formed URI with an unknown token gets
     * FileNotFoundException, and stored text that is not valid JSON gets IOException.
     */
    static OneDriveClient.Item item(Context context, Uri uri) throws IOException {
        String token = key(uri);
        String value = context.getSharedPreferences("onedrive-files", Context.MODE_PRIVATE)
                .getString(token, null);
        if (value == null)
            throw new FileNotFoundException("This OneDrive link is no longer available. Open the file again from OneDrive.");
        try {
            return OneDriveClient.Item.stored(new JSONObject(value));
        } catch (JSONException e) {
            throw new IOException("The saved OneDrive link is invalid.");
        }
    }

    static void update(Context context, Uri uri, OneDriveClient.Item item) throws IOException {
        synchronized (lock) {
            try {
                // commit() writes synchronously and returns false on failure, which becomes an
                // IOException here.
                if (!context.getSharedPreferences("onedrive-files", Context.MODE_PRIVATE).edit()
                        .putString(key(uri), item.json().toString()).commit())
                    throw new IOException("Cannot store the OneDrive file link.");
            } catch (JSONException e) {
                throw new IOException("Cannot store OneDrive file information.");
            }
        }
    }

    private static String key(Uri uri) throws IOException {
        // Requires exactly two segments: "item", then a 36-character token of lowercase hex digits
        // and hyphens; paths such as item/ABC or item/x/y are rejected.
        if (!is(uri) || uri.getPathSegments().size() != 2 ||
                !"item".equals(uri.getPathSegments().get(0)) ||
                !uri.getPathSegments().get(1).matches("[0-9a-f-]{36}"))
            throw new IOException("Invalid OneDrive file link.");
        return uri.getPathSegments().get(1);
    }

    /** Copy of the item with a different eTag. */
    static OneDriveClient.Item withTag(OneDriveClient.Item item, String etag) {
        return new OneDriveClient.Item(item.owner, item.drive, item.id, item.parent,
                item.name, etag, item.size, item.folder, item.modified);
    }

    /** Upload with the given expected eTag, if any. */
    static OneDriveClient.Item upload(Context context, Uri uri, File local, String etag)
            throws IOException {
        return upload(context, uri, local, etag, null);
    }

    /** Upload with an expected eTag, optionally through an existing client. */
    static OneDriveClient.Item upload(Context context, Uri uri, File local, String etag,
                                      OneDriveClient resume) throws IOException {
        // An expected eTag is saved first, so the stored link already carries the eTag passed to
        // client.upload even if the upload fails.
        OneDriveClient.Item item = item(context, uri);
        if (etag != null) {
            item = withTag(item, etag);
            update(context, uri, item);
        }
        // Staging happens before any network call; if client.upload throws, the pending copy
        // remains until a later upload succeeds.
        stagePending(context, uri, local);
        OneDriveClient client = resume != null ? resume
                : new OneDriveClient(context, item.owner);
        OneDriveClient.Item updated = client.upload(item, local);
        // Metadata is stored before the pending copy is deleted, so a failure between the two
        // steps still leaves the copy.
        update(context, uri, updated);
        discardPending(context, uri);
        return updated;
    }

    /**
     * The file is named after the token, as <uuid>.pending inside filesDir/onedrive-pending, and
     * the folder is created on demand; key() also validates the URI.
     */
    private static File pendingFile(Context context, Uri uri) throws IOException {
        File directory = new File(context.getFilesDir(), "onedrive-pending");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create the local OneDrive recovery folder.");
        return new File(directory, key(uri) + ".pending");
    }

    /** True while a staged upload copy exists for this link. */
    static boolean hasPending(Context context, Uri uri) {
        // An invalid URI or a folder that cannot be created counts as no pending copy.
        try { return is(uri) && pendingFile(context, uri).isFile(); }
        catch (IOException ignored) { return false; }
    }

    /** Copy a valid local save before network I/O mutates the remote item. */
    static void stagePending(Context context, Uri uri, File source) throws IOException {
        // AtomicFile writes to a side file and replaces the pending file only on finishWrite, so a
        // copy cut off midway never appears as the pending file.
        AtomicFile pending = new AtomicFile(pendingFile(context, uri));
        FileOutputStream output = null;
        try {
            output = pending.startWrite();
            try (InputStream input = new FileInputStream(source)) {
                byte[] buffer = new byte[65536]; long total = 0;
                for (int read; (read = input.read(buffer)) != -1;) {
                    // total only counts copied bytes; the check keeps the sum from overflowing a
                    // long.
                    if (read > Long.MAX_VALUE - total)
                        throw new IOException("OneDrive recovery file is too large.");
                    total += read;
                    output.write(buffer, 0, read);
                }
            }
            // Commit fsyncs the file before atomically naming it recoverable.
            pending.finishWrite(output);
        } catch (Throwable e) {
            // failWrite drops the partial side file and keeps any earlier pending copy.
            if (output != null) pending.failWrite(output);
            throw e;
        }
    }

    static void discardPending(Context context, Uri uri) throws IOException {
        // AtomicFile.delete removes the pending file together with its backup.
        new AtomicFile(pendingFile(context, uri)).delete();
    }

    /**
     * Lists one owner's links that still have a staged copy; tokens with a bad shape or unreadable
     * JSON are skipped instead of failing the scan.
     */
    static List<Uri> pending(Context context, String owner) {
        List<Uri> result = new ArrayList<>();
        for (String token : context.getSharedPreferences("onedrive-files", Context.MODE_PRIVATE)
                .getAll().keySet()) {
            try {
                Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(AUTHORITY).appendPath("item").appendPath(token).build();
                if (owner.equals(item(context, uri).owner) && hasPending(context, uri))
                    result.add(uri);
            } catch (IOException ignored) { }
        }
        return result;
    }

    /**
     * Nothing to set up, since each call reads the preferences through the Context.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        try {
            // The type comes from the name's suffix alone; unknown names, unknown tokens and
            // unreadable links all get application/octet-stream.
            String name = item(getContext(), uri).name.toLowerCase(Locale.ROOT);
            if (name.endsWith(".dwg")) return "image/vnd.dwg";
            if (name.endsWith(".dxf")) return "image/vnd.dxf";
            if (name.endsWith(".pdf")) return "application/pdf";
        } catch (IOException ignored) { }
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // A null projection defaults to display name and size; any other requested column gets
        // null.
        if (projection == null)
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            OneDriveClient.Item item = item(getContext(), uri);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? item.name
                        : OpenableColumns.SIZE.equals(projection[i]) ? Long.valueOf(item.size) : null;
            cursor.addRow(values);
        } catch (IOException ignored) { }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is served; "w", "rw" and every other mode fail, so writes go through
        // upload instead.
        if (!"r".equals(mode))
            throw new FileNotFoundException("Use ZaldaLix's confirmed OneDrive upload to save this drawing.");
        File temporary = null;
        try {
            OneDriveClient.Item item = item(getContext(), uri);
            // A staged copy takes priority, so readers see the latest local save before it reaches
            // OneDrive.
            if (hasPending(getContext(), uri))
                return ParcelFileDescriptor.open(pendingFile(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
            File cache = new File(getContext().getCacheDir(), "onedrive-downloads");
            if (!cache.isDirectory() && !cache.mkdirs())
                throw new IOException("Cannot create a OneDrive download cache.");
            temporary = File.createTempFile("drawing-", ".download", cache);
            OneDriveClient.Item downloaded = new OneDriveClient(getContext(), item.owner)
                    .download(item, temporary, Long.MAX_VALUE);
            // The metadata returned by the download replaces the stored entry.
            update(getContext(), uri, downloaded);
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    temporary, ParcelFileDescriptor.MODE_READ_ONLY);
            // The file is deleted after it is opened; the open descriptor keeps its data readable
            // until closed, so no cache file stays behind.
            temporary.delete();
            return descriptor;
        } catch (IOException e) {
            if (temporary != null) temporary.delete();
            // Each IOException reaches the caller as FileNotFoundException, the only checked
            // exception openFile may throw, with its message kept.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Inserting, updating and deleting through the provider are not supported.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
}
