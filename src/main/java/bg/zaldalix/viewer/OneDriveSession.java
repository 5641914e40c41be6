/*
 * Keeps an editing lease on the OneDrive item being viewed, so the app knows whether it may write
 * to that item and, if not, what read-only status to show. watch and retryEditing reset the state,
 * bump generation and queue work on a single worker thread, where tick talks to OneDriveClient.
 * tick posts its result to the main looper, which stores the validity and status, calls changed
 * when the display should update, and schedules the next tick. The lease, client and peer fields
 * are used on the worker, while uri, validUntil and generation are volatile because both threads
 * read them. Each queued step carries the generation it started with and stops once watch,
 * retryEditing or close has moved it on.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class OneDriveSession implements AutoCloseable {
    /**
     * Start of every session key built by key; 64 hex digits of a SHA-256 digest follow it.
     */
    static final String PREFIX = "ZaldaLix-session-";
    /**
     * Ticks repeat every half of this (30 s), and a successful acquire or renew grants twice this
     * (120 s) of write validity, so a few failed ticks in a row still leave editing allowed.
     */
    private static final long RENEWAL_MS = 60_000;
    /**
     * Wall-clock age in ms beyond which a peer's last renewal no longer counts as the item being
     * open elsewhere.
     */
    private static final int STALE_MS = 180_000;

    private final Context context;
    private final Runnable changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private OneDriveClient client;
    private OneDriveClient.Lease lease, peer;
    private ScheduledFuture<?> pending;
    private volatile Uri uri;
    private volatile long validUntil;
    /**
     * Stamp for the current watch; queued ticks and posted results compare against it and quit
     * when it has moved on.
     */
    private volatile int generation;
    /**
     * watchingReadOnly, once set by a peer lease, makes ticks only read that peer's lease instead
     * of trying to acquire one, until retryEditing or a new watch clears it.
     */
    private boolean checking, closed, watchingReadOnly, peerConfirmed;
    private String status = "";

    OneDriveSession(Context context, Runnable changed) {
        this.context = context.getApplicationContext();
        this.changed = changed;
    }

    /**
     * Non-OneDrive URIs become null, so watching one simply drops any current session;
     * re-selecting the same URI is a no-op.
     */
    void watch(Uri selected) {
        Uri next = OneDriveProvider.is(selected) ? selected : null;
        if (closed || Objects.equals(uri, next)) return;
        uri = next;
        validUntil = 0;
        checking = next != null;
        status = next == null ? "" : "Checking OneDrive session…";
        int id = ++generation;
        // Stops the old item's tick chain; release then runs on the worker before the first tick,
        // so the old lease is freed and the client is rebuilt for the new item's owner.
        if (pending != null) pending.cancel(false);
        worker.execute(() -> {
            release();
            if (next != null) tick(next, id);
        });
    }

    /**
     * Only offered once the first check has finished and the item is still not writable.
     */
    boolean canRetryEditing() {
        return !closed && uri != null && !checking && !writable(uri);
    }

    void retryEditing() {
        if (!canRetryEditing()) return;
        Uri request = uri;
        int id = ++generation;
        if (pending != null) pending.cancel(false);
        checking = true;
        status = "Checking OneDrive session…";
        worker.execute(() -> {
            // Skipped if a later watch or retry has already taken over.
            if (generation != id) return;
            // Clearing this sends tick back to acquireLease instead of just reading the peer's
            // lease.
            watchingReadOnly = false;
            tick(request, id);
        });
        changed.run();
    }

    /**
     * Non-OneDrive URIs are always writable; a OneDrive URI must be the watched one and the clock
     * must be before validUntil, e.g. validUntil 120000 with elapsedRealtime 121000 gives false.
     */
    boolean writable(Uri selected) {
        return !OneDriveProvider.is(selected) ||
                (selected.equals(uri) && SystemClock.elapsedRealtime() < validUntil);
    }

    String status() {
        // Covers validity running out while the last tick result was an empty status, which would
        // otherwise show no reason for being read only.
        if (status.isEmpty() && uri != null && !writable(uri)) {
            return "OneDrive session unavailable · Read only";
        }
        return status;
    }

    /**
     * Runs on the worker: acquires, renews or only reads the lease, then hands the expiry and
     * message to the main looper, which schedules the next run.
     */
    private void tick(Uri request, int id) {
        if (generation != id) return;
        long previous = validUntil;
        long next = 0;
        String message = "";
        try {
            OneDriveClient.Item item = OneDriveProvider.item(context, request);
            // One client per watched item; release clears it so the next item gets a client for
            // its own owner.
            if (client == null) client = new OneDriveClient(context, item.owner);
            long now = SystemClock.elapsedRealtime();
            String session = key(item);
            SharedPreferences prefs = context.getSharedPreferences("onedrive-session-receipts", Context.MODE_PRIVATE);
            // The receipt stores our lease id per owner and session, so a later acquire can
            // present the id we held before.
            String receipt = item.owner + ":" + session;
            if (watchingReadOnly) {
                // A read-only tick never grants write validity, and a failure here falls back to
                // zero instead of the old expiry.
                previous = 0;
                message = readOnlyStatus(session);
            } else {
                if (lease == null) {
                    OneDriveClient.LeaseResult result = client.acquireLease(session, prefs.getString(receipt, ""));
                    lease = result.owned;
                    OneDriveClient.Lease remote = result.peer;
                    // If another device holds the lease, the following ticks switch to the
                    // read-only branch.
                    watchingReadOnly = remote != null;
                    observePeer(remote);
                    if (lease != null) prefs.edit().putString(receipt, lease.id).apply();
                } else {
                    lease = client.renewLease(session, lease);
                }
                if (lease != null) {
                    // Two renewal periods from now, e.g. now 500000 gives validUntil 620000.
                    next = now + 2 * RENEWAL_MS;
                } else {
                    message = peerStatus();
                }
            }
        } catch (Exception e) {
            // A missing or superseded lease is dropped; other failures keep the previous validity.
            if (!watchingReadOnly &&
                    (e instanceof FileNotFoundException || (e instanceof OneDriveHttp.Problem problem && problem.status == 412))) {
                // A missing or rejected lease is forgotten, and next stays 0, so the item turns
                // read only and the next tick tries to acquire again.
                lease = null;
            } else {
                // A transient failure keeps the expiry from the last success.
                next = previous;
            }
            // Stays silent while the kept expiry is still ahead, e.g. previous 620000 with now
            // 560000 gives "", but with now 630000 it gives the unavailable text.
            message = lease == null || SystemClock.elapsedRealtime() >= next
                    ? unavailableStatus(e) : "";
        }
        long due = next;
        String result = message;
        main.post(() -> {
            if (generation != id) return;
            // Redraw when the initial check ends, when the shown text changes, or when writability
            // flips with the new expiry.
            boolean redraw = checking || !status().equals(result) || writable(uri) != (due > SystemClock.elapsedRealtime());
            checking = false;
            status = result;
            validUntil = due;
            if (redraw) changed.run();
            // The next tick is 30 s after this result is applied, so network time adds to the
            // interval; the chain ends when generation changes.
            pending = worker.schedule(() -> tick(request, id), RENEWAL_MS / 2, TimeUnit.MILLISECONDS);
        });
    }

    private String readOnlyStatus(String session) throws IOException {
        try {
            OneDriveClient.Lease remote = client.readLease(session);
            // The peer counts as present only if it has renewed within 180 s, e.g. a renewal 200 s
            // ago yields plain "Read only".
            if (remote.renewed > 0 && System.currentTimeMillis() - remote.renewed <= STALE_MS) {
                observePeer(remote);
                return peerStatus();
            }
        } catch (FileNotFoundException ignored) {
        }
        return "Read only";
    }

    private void observePeer(OneDriveClient.Lease remote) {
        OneDriveClient.Lease previous = peer;
        // Confirmed only when the same lease id is seen twice with a newer renewal time, or was
        // already confirmed, e.g. id A renewed at 1000 then at 31000; a first sighting or a
        // changed id reads as pending.
        peerConfirmed = previous != null && remote != null && previous.id.equals(remote.id) &&
                (peerConfirmed || remote.renewed > previous.renewed);
        peer = remote;
    }

    private String peerStatus() {
        return peerConfirmed ? "Open on another device · Read only" : "OneDrive session pending · Read only";
    }

    private String unavailableStatus(Exception exception) {
        // HTTP failures include their status code in the message; other exceptions get the generic
        // text.
        return exception instanceof OneDriveHttp.Problem problem
                ? I18n.format(context, "OneDrive session unavailable (HTTP {0}) · Read only", Integer.toString(problem.status))
                : "OneDrive session unavailable · Read only";
    }

    /**
     * Hashes the drive and item id joined by a newline, so each item maps to one fixed key of
     * PREFIX plus 64 lowercase hex digits.
     */
    private static String key(OneDriveClient.Item item) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((item.drive + "\n" + item.id).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(PREFIX);
        for (byte value : hash) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Releasing is best effort, and all worker-side state is reset even if the call fails.
     */
    private void release() {
        if (lease != null) try {
            client.releaseLease(lease);
        } catch (Exception ignored) {
        }
        lease = null;
        client = null;
        peer = null;
        watchingReadOnly = false;
        peerConfirmed = false;
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        // Bumping generation makes any already posted tick result return without rescheduling on
        // the shut-down worker.
        ++generation;
        validUntil = 0;
        if (pending != null) pending.cancel(false);
        worker.execute(this::release);
        // Tasks already queued, including the release above, still run after shutdown.
        worker.shutdown();
    }
}
