/*
 * Debounces automatic saves of a cloud document through a Host. changed() schedules a save 2.5
 * seconds after the latest edit. run() retries every second while the host is not ready. failed()
 * either pauses after an authentication error or retries after 30 seconds, and saved() lifts the
 * pause and reschedules if edits arrived meanwhile. All timing uses one main-looper Runnable, so
 * removeCallbacks(due) cancels any pending attempt.
 */
package bg.zaldalix.viewer;

import android.os.Handler;
import android.os.Looper;

/** Owns debounced-save timing and error state independently of the Android Activity. */
final class OneDriveAutoSave {
    interface Host { boolean dirty(); boolean ready(); void save(); }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Host host;
    private final Runnable due = this::run;
    private String document = "";
    private boolean enabled;
    private boolean paused;

    OneDriveAutoSave(Host host) { this.host = host; }

    void configure(String cloudId, boolean autoSave) {
        String next = cloudId == null ? "" : cloudId;
        // A different document or a toggled setting clears any timer and any pause; calling again
        // with the same values keeps the existing state.
        if (!next.equals(document) || enabled != autoSave) {
            handler.removeCallbacks(due);
            paused = false;
            document = next;
            enabled = autoSave;
        }
        if (!enabled || document.isEmpty()) handler.removeCallbacks(due);
    }

    void changed() {
        handler.removeCallbacks(due);
        if (enabled && !paused && !document.isEmpty() && host.dirty()) {
            handler.postDelayed(due, 2500L);
        }
    }

    private void run() {
        if (enabled && !paused && !document.isEmpty() && host.dirty()) {
            if (!host.ready()) { handler.postDelayed(due, 1000L); return; }
            host.save();
        }
    }

    void saved() {
        paused = false;
        if (host.dirty()) changed();
    }

    void failed(boolean authentication) {
        handler.removeCallbacks(due);
        // Only an authentication failure pauses saving, and it stays paused until saved() or a new
        // configure.
        paused = authentication;
        if (enabled && !authentication && !document.isEmpty()) {
            handler.postDelayed(due, 30_000L);
        }
    }

    boolean paused() { return paused; }

    /** Cancels the pending timer and saves immediately when possible. */
    void flush() {
        handler.removeCallbacks(due);
        if (enabled && !paused && !document.isEmpty() && host.dirty() && host.ready()) host.save();
    }
    void close() { handler.removeCallbacks(due); }
}
