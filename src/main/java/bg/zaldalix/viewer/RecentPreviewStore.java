/*
 * Creates 320×224 PNG thumbnails for recent drawings, stores them under an app-private directory,
 * and reads them back through a shared in-memory LRU cache of decoded bitmaps. Each file is named
 * by the SHA-256 hex of its URI, and each cache entry is keyed by that file's absolute path. All
 * disk work runs on one shared daemon worker thread, and results go back to the main thread
 * through a Handler. Every capture stamps its file name with a new generation number in versions.
 * The job re-checks current() before each costly step and before committing, so a newer capture
 * for the same URI, a retain() that drops the entry, or close() makes an older job give up. Files
 * are written to a .tmp sibling and then renamed, and trim() deletes hashed files outside the
 * retained set.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Local thumbnails for recently opened drawings. */
final class RecentPreviewStore implements AutoCloseable {
    /**
     * Both capture paths render into exactly this size.
     */
    private static final int WIDTH = 320, HEIGHT = 224;
    /**
     * These are the limits load() enforces before decoding a file from disk. A thumbnail written
     * here is 320×224, so it passes them.
     */
    private static final int MAX_SOURCE_WIDTH = 640, MAX_SOURCE_HEIGHT = 480,
            MAX_SOURCE_BYTES = 2 * 1024 * 1024;

    /**
     * With one thread, captures, trims and loads run strictly one at a time in submission order,
     * across every store instance because the field is static. When 16 tasks are already queued,
     * DiscardOldestPolicy silently drops the oldest queued task, so its saved or load callback
     * never runs.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16), runnable -> {
        Thread thread = new Thread(runnable, "ZaldaLix recent previews");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * The 1 MiB budget is measured in allocated bytes. One 320×224 ARGB_8888 thumbnail takes
     * 320*224*4 = 286,720 bytes, so about three fit before the least recently used one is evicted.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final File directory;
    /**
     * Created lazily on the worker and reused across captures. It is dropped after an
     * OutOfMemoryError and on close().
     */
    private LayoutPreviewView.Renderer renderer;
    /**
     * Holds the file names (hash plus ".png") whose thumbnails may stay. The set is always
     * replaced whole rather than changed in place, so worker and main threads each read one
     * complete set.
     */
    private volatile Set<String> retainedNames = Collections.emptySet();
    /**
     * Maps each file name to the version of its newest capture. A job stays valid only while its
     * own number is still the one stored here.
     */
    private final ConcurrentMap<String, Long> versions = new ConcurrentHashMap<>();
    /**
     * Supplies version numbers. close() also advances it.
     */
    private volatile long generation;
    private volatile boolean closed;

    RecentPreviewStore(Context context) {
        // The application context is kept, and it outlives any Activity passed in.
        this.context = context.getApplicationContext();
        directory = new File(this.context.getFilesDir(), "recent-previews");
    }

    private File file(String uri) { return new File(directory, key(uri) + ".png"); }

    /**
     * The 32-byte digest becomes 64 lowercase hex characters, which is the shape trim() matches.
     * The platform always provides SHA-256, so the catch is not expected to be reached.
     */
    private static String key(String uri) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(uri.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(64);
            // Masking with 0xff stops a negative byte from sign-extending. For example, byte -1
            // gives "ff" rather than "ffffffff".
            for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Only the first min(LIMIT, size) entries are kept. An empty list yields an empty set, which
     * makes trim() delete every thumbnail.
     */
    private Set<String> keep(List<RecentDrawings.Entry> entries) {
        Set<String> names = new HashSet<>();
        for (int index = 0, limit = Math.min(RecentDrawings.LIMIT, entries.size());
             index < limit; index++) names.add(key(entries.get(index).uri) + ".png");
        return names;
    }

    private void trim(Set<String> keep) {
        // listFiles() returns null when the directory is missing or unreadable, and then nothing
        // is deleted.
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            // The pattern restricts deletion to files this class names. A ".tmp" name is never in
            // the keep set, so leftover temp files are always removed. This cannot hit a file
            // being written, because trim only ever runs on the same single worker thread as the
            // writes.
            if (file.isFile() && file.getName().matches("[a-f0-9]{64}\\.png(?:\\.tmp)?")
                    && !keep.contains(file.getName())) {
                // The cache entry is dropped along with the file, so load() cannot hand back a
                // bitmap whose file is gone.
                CACHE.remove(file.getAbsolutePath());
                file.delete();
            }
        }
    }

    /** Removes thumbnails that do not belong to the first few recent entries. */
    void retain(List<RecentDrawings.Entry> entries) {
        retainedNames = keep(entries);
        // Dropping the versions of removed names makes pending captures for them fail current()
        // and abandon their work.
        versions.keySet().removeIf(name -> !retainedNames.contains(name));
        if (closed) return;
        // The task reads retainedNames when it runs, so it trims against the newest set even if
        // retain() is called again first.
        WORKER.execute(() -> {
            if (!closed) trim(retainedNames);
        });
    }

    private boolean current(String fileName, long version) {
        // Long.valueOf(...).equals(null) is false, so a name whose version was removed also counts
        // as stale.
        return !closed && retainedNames.contains(fileName)
                && Long.valueOf(version).equals(versions.get(fileName));
    }

    /** Renders a sampled drawing snapshot on the worker and persists it through a temporary file. */
    void capture(String uri, DrawingData data, DisplaySettings display,
                 List<RecentDrawings.Entry> entries, Runnable saved) {
        // For null input, nothing is scheduled and saved never runs.
        if (closed || uri == null || data == null) return;
        // The display settings are captured on the caller's thread. Null falls back to a default
        // DisplaySettings.
        DisplaySettings stableDisplay = display == null ? new DisplaySettings() : display.copy();
        Set<String> keep = keep(entries);
        retainedNames = keep;
        versions.keySet().removeIf(name -> !keep.contains(name));
        String fileName = key(uri) + ".png";
        // For example, two captures of the same URI get versions 5 and 6. The job holding 5 then
        // finds 6 in versions and returns at its next check.
        long version = ++generation;
        versions.put(fileName, version);
        WORKER.execute(() -> {
            if (!current(fileName, version)) return;
            // data is read on the worker while the caller may keep editing it. If editRevision
            // moves during sampling or rendering, the preview is stale and is not written.
            long revision = data.editRevision;
            File temporary = null;
            try {
                DrawingData sample = LayoutPreviewData.sample(data);
                if (!current(fileName, version) || data.editRevision != revision) return;
                // The renderer is copied into a local so a concurrent close() or OOM reset cannot
                // null it mid-render. A new renderer is published only while the store is open.
                LayoutPreviewView.Renderer worker = renderer;
                if (worker == null) {
                    worker = new LayoutPreviewView.Renderer(context);
                    if (!closed) renderer = worker;
                }
                Bitmap bitmap = worker.render(sample, stableDisplay, WIDTH, HEIGHT);
                if (!current(fileName, version) || data.editRevision != revision) return;
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IOException("Cannot create recent thumbnail cache");
                File target = file(uri);
                // The temp file sits beside the target, so the rename stays inside one directory.
                temporary = new File(directory, target.getName() + ".tmp");
                try (OutputStream output = new BufferedOutputStream(new FileOutputStream(temporary))) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                        throw new IOException("Cannot encode recent thumbnail");
                }
                // This is the last validity check before the existing thumbnail is replaced.
                if (!current(fileName, version) || data.editRevision != revision) return;
                // The old file is removed before the rename. If either step fails, the exception
                // path lets finally delete the temp file.
                if (target.exists() && !target.delete())
                    throw new IOException("Cannot replace recent thumbnail");
                if (!temporary.renameTo(target))
                    throw new IOException("Cannot commit recent thumbnail");
                // Clearing the reference stops finally from deleting the file that was just
                // committed.
                temporary = null;
                // The rendered bitmap is cached so the next load() for this URI skips decoding.
                CACHE.put(target.getAbsolutePath(), bitmap);
                trim(retainedNames);
                // saved runs on the main thread, and only if this capture is still current at that
                // moment.
                if (saved != null) main.post(() -> {
                    if (current(fileName, version)) saved.run();
                });
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                // On memory exhaustion, every cached bitmap and the renderer are released. The job
                // then ends without calling saved.
                if (exception instanceof OutOfMemoryError) {
                    CACHE.evictAll();
                    renderer = null;
                }
                Log.w("ZaldaLix", "Recent thumbnail could not be saved", exception);
            } finally {
                if (temporary != null) temporary.delete();
            }
        });
    }

    /** Scales a supplied bitmap into a thumbnail and persists it on the worker. */
    void captureBitmap(String uri, Bitmap source, List<RecentDrawings.Entry> entries,
                       Runnable saved) {
        if (closed || uri == null || source == null) return;
        Set<String> keep = keep(entries);
        retainedNames = keep;
        String fileName = key(uri) + ".png";
        long version = ++generation;
        versions.put(fileName, version);
        WORKER.execute(() -> {
            if (!current(fileName, version)) return;
            File temporary = null;
            try {
                Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT,
                        Bitmap.Config.ARGB_8888);
                // The gray fill shows around the scaled source, which is letterboxed inside an 8
                // px margin.
                bitmap.eraseColor(Color.GRAY);
                Canvas canvas = new Canvas(bitmap);
                // For example, a 1000×500 source gives scale min(304/1000, 208/500) = 0.304. It is
                // drawn at 304×152 from (8,36) to (312,188).
                float scale = Math.min((WIDTH - 16f) / source.getWidth(),
                        (HEIGHT - 16f) / source.getHeight());
                float drawWidth = source.getWidth() * scale;
                float drawHeight = source.getHeight() * scale;
                canvas.drawBitmap(source, null, new RectF(
                        (WIDTH - drawWidth) / 2f, (HEIGHT - drawHeight) / 2f,
                        (WIDTH + drawWidth) / 2f, (HEIGHT + drawHeight) / 2f),
                        new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IOException("Cannot create recent thumbnail cache");
                File target = file(uri);
                temporary = new File(directory, target.getName() + ".tmp");
                try (OutputStream output = new BufferedOutputStream(
                        new FileOutputStream(temporary))) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                        throw new IOException("Cannot encode recent thumbnail");
                }
                // Validity is rechecked after encoding. There is no editRevision check because the
                // source is a fixed bitmap.
                if (!current(fileName, version)) return;
                if (target.exists() && !target.delete())
                    throw new IOException("Cannot replace recent thumbnail");
                if (!temporary.renameTo(target))
                    throw new IOException("Cannot commit recent thumbnail");
                temporary = null;
                CACHE.put(target.getAbsolutePath(), bitmap);
                trim(retainedNames);
                if (saved != null) main.post(() -> {
                    if (current(fileName, version)) saved.run();
                });
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                Log.w("ZaldaLix", "PDF recent thumbnail could not be saved", exception);
            } finally {
                if (temporary != null) temporary.delete();
            }
        });
    }

    /** Loads a thumbnail from memory or disk and delivers it, or null, on the main thread. */
    void load(String uri, Consumer<Bitmap> callback) {
        if (closed || uri == null) return;
        File file = file(uri);
        String cacheKey = file.getAbsolutePath();
        // A hit is still posted rather than delivered directly, so the callback always runs later
        // on the main thread.
        Bitmap cached = CACHE.get(cacheKey);
        if (cached != null) {
            main.post(() -> {
                if (!closed) callback.accept(cached);
            });
            return;
        }
        WORKER.execute(() -> {
            if (closed) return;
            Bitmap bitmap = null;
            try {
                // The file size is checked before any decoding, so oversized files produce a null
                // result.
                if (file.isFile() && file.length() <= MAX_SOURCE_BYTES) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // The bounds-only decode reads dimensions without allocating pixels. An
                    // unreadable file leaves outWidth non-positive, is skipped, and delivers null.
                    BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                    if (bounds.outWidth > 0 && bounds.outHeight > 0
                            && bounds.outWidth <= MAX_SOURCE_WIDTH
                            && bounds.outHeight <= MAX_SOURCE_HEIGHT) {
                        BitmapFactory.Options decode = new BitmapFactory.Options();
                        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
                        if (bitmap != null) CACHE.put(cacheKey, bitmap);
                    }
                }
            } catch (RuntimeException | OutOfMemoryError exception) {
                if (exception instanceof OutOfMemoryError) CACHE.evictAll();
                Log.w("ZaldaLix", "Recent thumbnail could not be loaded", exception);
            }
            // This effectively final copy is what the main-thread lambda captures.
            Bitmap loaded = bitmap;
            main.post(() -> {
                if (!closed) callback.accept(loaded);
            });
        });
    }

    @Override public void close() {
        // After close, every pending job fails current() and every pending callback is suppressed.
        // The static worker and cache are left running.
        closed = true;
        generation++;
        versions.clear();
        renderer = null;
    }
}
