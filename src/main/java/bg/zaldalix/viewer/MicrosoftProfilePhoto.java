/*
 * Keeps the active account's profile photo in memory and in a file under the app cache, and
 * refreshes it from Microsoft Graph. load answers at once from memory when the photo was checked
 * within the last fifteen minutes; otherwise a single daemon worker reads the cached file,
 * delivers it, and, when the last check is stale, fetches, stores and delivers a new one. Every
 * worker delivery goes through the main looper and is dropped if the active account has changed.
 * The memory cache and per-owner check times are static and shared by all callers; forget clears
 * both and deletes the file.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Private account-scoped cache for the single active Microsoft profile photo. */
final class MicrosoftProfilePhoto {
    /**
     * Cap of 2 MiB on encoded photo bytes, applied to both network replies and cached files.
     */
    static final int BYTE_LIMIT = 2 * 1024 * 1024;
    /**
     * Fifteen minutes in milliseconds between network checks for one owner.
     */
    private static final long REFRESH = 15L * 60L * 1_000L;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with a queue of 16; when full, the oldest queued task is discarded, and that
     * task's callback is never called.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new java.util.concurrent.ArrayBlockingQueue<Runnable>(16),
            runnable -> {
                Thread thread = new Thread(runnable, "Microsoft profile photo");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Holds up to four bitmaps, one per owner.
     */
    private static final android.util.LruCache<String, Bitmap> memory = new android.util.LruCache<>(4);
    /**
     * Time of the last network check per owner, recorded before fetching so a failed fetch also
     * waits a full REFRESH.
     */
    private static final java.util.Map<String, Long> checked = new java.util.concurrent.ConcurrentHashMap<>();

    interface Tokens { String token(String owner) throws IOException; }

    static Bitmap cached(String owner) { return memory.get(owner); }

    static String owner(Context context) {
        return context.getSharedPreferences("onedrive-account", Context.MODE_PRIVATE)
                .getString("active", "");
    }

    /**
     * Names the file by the hex SHA-256 of the owner (64 characters plus .png), so the account id
     * never appears in the path.
     */
    private static java.io.File photoFile(Context context, String owner) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(owner.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte value : digest) name.append(String.format(java.util.Locale.ROOT, "%02x", value & 255));
            return new java.io.File(new java.io.File(context.getCacheDir(), "microsoft-profile"),
                    name + ".png");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    static Bitmap decode(byte[] bytes) throws IOException {
        if (bytes.length > BYTE_LIMIT) throw new IOException("Profile photo exceeds the image limit.");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // A 1x1 image is treated as no photo and returns null.
        if (bounds.outWidth == 1 && bounds.outHeight == 1) return null;
        // Sizes of 1 or less, which include an unreadable stream, and sides above 8192 are
        // rejected.
        if (bounds.outWidth <= 1 || bounds.outHeight <= 1 || bounds.outWidth > 8192
                || bounds.outHeight > 8192)
            throw new IOException("Invalid profile photo dimensions.");
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Doubles the sample size until the longer side fits 256 px: 1000 px gives 1000, 500, then
        // 250 at sample size 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 256) {
            decode.inSampleSize *= 2;
        }
        Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        if (photo == null) throw new IOException("Invalid profile photo.");
        return photo;
    }

    private static byte[] bytes(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = stream.read(buffer)) != -1; ) {
            // Checks before writing, so reading stops as soon as the total would pass the limit.
            if (output.size() + read > BYTE_LIMIT)
                throw new IOException("Profile photo exceeds the image limit.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static Bitmap fetch(String owner, Tokens tokens, OneDriveHttp http) throws IOException {
        try (OneDriveHttp.Reply reply = http.request("GET",
                "https://graph.microsoft.com/v1.0/me/photo/$value", tokens.token(owner),
                java.util.Collections.singletonMap("Accept", "image/*"), null, 0, 0)) {
            // 404 means the account has no photo, so null is returned; any other status but 200
            // becomes an exception.
            if (reply.status == 404) return null;
            if (reply.status != 200) throw OneDriveHttp.failure(reply.status);
            return decode(bytes(reply.body));
        }
    }

    private static void deliver(Context context, String owner, Bitmap photo,
                                java.util.function.Consumer<Bitmap> callback) {
        // The owner is checked again on the main thread just before the callback runs.
        main.post(() -> { if (owner.equals(owner(context))) callback.accept(photo); });
    }

    static void load(Context context, java.util.function.Consumer<Bitmap> callback) {
        Context app = context.getApplicationContext();
        String owner = owner(app);
        // Without an owner, and when the memory photo is fresh, the callback runs at once on the
        // caller's thread.
        if (owner.isEmpty()) { callback.accept(null); return; }
        Bitmap cached = memory.get(owner);
        long last = checked.getOrDefault(owner, 0L);
        long now = System.currentTimeMillis();
        // now >= last stops a clock set backwards from making an old check look fresh.
        if (cached != null && now >= last && now - last < REFRESH) {
            callback.accept(cached);
            return;
        }
        worker.execute(() -> {
            // Skips work if the active account changed while the task was queued.
            if (!owner.equals(owner(app))) return;
            File file = photoFile(app, owner);
            Bitmap value = memory.get(owner);
            if (value == null && file.isFile() && file.length() <= BYTE_LIMIT) {
                try (InputStream input = new android.util.AtomicFile(file).openRead()) {
                    value = decode(bytes(input));
                    if (value != null) memory.put(owner, value);
                } catch (IOException | RuntimeException | OutOfMemoryError ignored) {}
            }
            // Delivers the cached result before any network call so something shows quickly.
            deliver(app, owner, value, callback);
            long current = System.currentTimeMillis();
            long previous = checked.getOrDefault(owner, 0L);
            // Also checks again when the clock has moved back.
            if (current < previous || current - previous >= REFRESH) {
                checked.put(owner, current);
                try {
                    MicrosoftSignIn auth = new MicrosoftSignIn(app);
                    Bitmap fetched = fetch(owner, auth::token, new OneDriveHttp());
                    if (!owner.equals(owner(app))) return;
                    // No photo on the server: the memory entry and file are removed and null is
                    // delivered.
                    if (fetched == null) {
                        memory.remove(owner);
                        new android.util.AtomicFile(file).delete();
                        deliver(app, owner, null, callback);
                    } else {
                        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
                            throw new IOException("Profile cache unavailable.");
                        android.util.AtomicFile stored = new android.util.AtomicFile(file);
                        FileOutputStream output = null;
                        // AtomicFile commits only in finishWrite; failWrite discards the partial
                        // file, and the rethrow reaches the outer catch, which skips caching and
                        // delivery.
                        try {
                            output = stored.startWrite();
                            if (!fetched.compress(Bitmap.CompressFormat.PNG, 100, output))
                                throw new IOException("Profile cache unavailable.");
                            stored.finishWrite(output);
                        } catch (Throwable failure) {
                            if (output != null) stored.failWrite(output);
                            throw failure;
                        }
                        // Owner checked again because the account may have changed during the
                        // fetch and write.
                        if (owner.equals(owner(app))) {
                            memory.put(owner, fetched);
                            deliver(app, owner, fetched, callback);
                        }
                    }
                } catch (IOException | RuntimeException | OutOfMemoryError ignored) {}
            }
        });
    }

    /**
     * Memory and check time are cleared at once, while the file deletion is queued on the single
     * worker and runs after tasks already queued there.
     */
    static void forget(Context context, String owner) {
        Context app = context.getApplicationContext();
        memory.remove(owner);
        checked.remove(owner);
        worker.execute(() -> new android.util.AtomicFile(photoFile(app, owner)).delete());
    }
}
