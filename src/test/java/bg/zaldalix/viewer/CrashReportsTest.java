/*
 * Checks the crash report cycle in Robolectric activities. A stage label and a thread name are
 * recorded with the throwable, and an oversized report is capped. While the activity is finishing,
 * the report is left alone. The next activity shows it in a dialog, and dismissing that dialog
 * clears it.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** CrashReports: a crash is written, capped, shown at the next start and then removed. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {
    @Test
    public void reportWrittenAndShownOnce() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The stage set here is written into the next record, as the "Stage:" line just ahead of
        // the "Thread:" line.
        CrashReports.stage("Opening plan.dwg");
        CrashReports.record(a, "worker-1", new IllegalStateException("boom"));
        String report = CrashReports.read(a);
        assertTrue(report, report.contains("Stage: Opening plan.dwg\nThread: worker-1\n"));
        assertTrue(report.contains("IllegalStateException: boom"));
        // 70,000 characters are more than the cap, so the file must end at exactly 64 × 1024 =
        // 65,536 bytes.
        char[] big = new char[70_000];
        Arrays.fill(big, 'x');
        CrashReports.record(a, "main", new RuntimeException(new String(big)));
        assertEquals(64 * 1024, new java.io.File(a.getFilesDir(), "last-crash.txt").length());

        // A finishing activity leaves the report for the next start.
        a.finish();
        // A finishing activity gets no dialog, and the report stays on disk for the activity built
        // next.
        CrashReports.showPending(a);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        CrashReports.showPending(next);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // The main looper's queued work is run after the dismissal; only then is the report
        // expected to read as empty.
        ShadowLooper.idleMainLooper();
        assertEquals("", CrashReports.read(next));
    }
}
